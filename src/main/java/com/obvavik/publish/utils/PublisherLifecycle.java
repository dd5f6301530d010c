package com.obvavik.publish.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.weborganic.berlioz.GlobalSettings;
import org.weborganic.berlioz.LifecycleListener;
import org.weborganic.berlioz.xml.XMLProperties;

/**
 * A lifecycle class to start and stop main Publisher processes and threads.
 * 
 * <p>If the current settings of the ObvaVik app are different to that of the Publisher properties,
 * the Publisher properties file is updated. 
 *
 */
public final class PublisherLifecycle implements LifecycleListener {

  /** Logger */
  private static final Logger LOGGER = LoggerFactory.getLogger(PublisherLifecycle.class);

  /**
   * Override the Lifecycle start method.
   * @see org.weborganic.berlioz.LifecycleListener#start()
   */
  @Override
  public boolean start() {
    System.out.println("[BERLIOZ_INIT] Lifecycle: Setting up port and scheme properties");
    boolean newScheme    = false;
    boolean newPort      = false;
    boolean newApiURL    = false;
    boolean newRedirectPorts = false;
    boolean newSiteprefix = false;
    Properties templateProperties    = getObvavikProperties("template");
    Properties globalProperties    = getObvavikProperties("global");
    String scheme  = GlobalSettings.get("publisher.scheme");
    // Values from the ObvaVik template file replace the publisher settings when they differ. A
    // missing file or key keeps the current value.
    String psscheme  = templateProperties == null ? null : templateProperties.getProperty("webSiteScheme");
    if (psscheme != null && !psscheme.equals(scheme)) {
      scheme = psscheme;
      newScheme = true;
    }
    String port  = GlobalSettings.get("publisher.port");
    String psport  = templateProperties == null ? null : templateProperties.getProperty("webSitePort");
    if (psport != null && !psport.equals(port)) {
      port = psport;
      newPort = true;
    }

    String redirectPorts = GlobalSettings.get("publisher.redirectports");
    String psredirectPorts  = globalProperties == null ? null : globalProperties.getProperty("redirectPorts");
    if (psredirectPorts != null && !psredirectPorts.equals(redirectPorts)) {
      redirectPorts = psredirectPorts;
      newRedirectPorts = true;
    }
    // store the ObvaVik host and site prefix for getProperty:
    String pshost  = templateProperties == null ? null : templateProperties.getProperty("webSiteAddress");
    String pssiteprefix  = templateProperties == null ? null : templateProperties.getProperty("sitePrefix");
    // Stored on every start, even when null, so getProperty reflects the current ObvaVik files.
    ConfigProperties.setPSDetails(pshost, pssiteprefix);
    String apiurl  = GlobalSettings.get("deck.api-url");
    String psapiport  = globalProperties == null ? null : globalProperties.getProperty("apiPort");
    if (psapiport != null && pshost != null) {
      String psapiurl = new StringBuilder("http://").append(pshost).append(":").append(psapiport).toString();
      if (!psapiurl.equals(apiurl)) {
        apiurl = psapiurl;
        newApiURL = true;
      }
    }

    // Only changed values are passed on; the others go as null.
    if (newScheme || newPort || newApiURL || newRedirectPorts || newSiteprefix)
      saveNewProperties(newScheme? scheme : null, newPort? port : null, newApiURL? apiurl : null, newRedirectPorts? redirectPorts : null);

    // start the files cleaners
    System.out.println("[BERLIOZ_INIT] Lifecycle: Starting file cleaners");
    // The cleaners start after any settings have been saved and reloaded.
    FilesCleanerThread.startSessionFilesCleaner();
    FilesCleanerThread.startWorkingFilesCleaner();

    return true;
  }

  /**
   * Override the Lifecycle stop method.
   * @see org.weborganic.berlioz.LifecycleListener#stop()
   */
  @Override
  public boolean stop() {
    System.out.println("[BERLIOZ_STOP] Lifecycle: Stopping file cleaners");

    // Stop all of the files cleaner
    FilesCleanerThread.stopAllFilesCleaner();
    return true;
  }

  /**
   * Loads a ObvaVik properties file from the install directory.
   *
   * @param propertiesFileName The name of the properties file without extension
   * @return the Properties object, if found and valid, 'null' otherwise.
   */
  private static Properties getObvavikProperties(String propertiesFileName) {
    // The install folder is two levels above the repository. The file read is
    // <install>/webapp/WEB-INF/config/<name>.properties.
    File publisherWebappDir = GlobalSettings.getRepository().getParentFile();
    if (!publisherWebappDir.exists() || !publisherWebappDir.isDirectory())
      return null;
    File installDir = publisherWebappDir.getParentFile();
    if (!installDir.exists() || !installDir.isDirectory())
      return null;
    File propFile = new File(installDir, new StringBuilder("webapp").append(File.separator)
                                              .append("WEB-INF").append(File.separator)
                                              .append("config").append(File.separator)
                                              .append(propertiesFileName).append(".properties").toString());
    if (!propFile.exists() || !propFile.isFile())
      return null;
    Properties props = new Properties();
    try {
      FileInputStream propStream = new FileInputStream(propFile);
      props.load(propStream);
      propStream.close();
      return props;
    } catch (IOException ex) {
      LOGGER.error(new StringBuilder("Failed to read Obvavik properties file ").append(propertiesFileName)
                                                          .append(":").append(ex.getLocalizedMessage()).toString());
    }
    return null;
  }

  /**
   * Write new properties values to the main properties file and reload the settings.
   *
   * @param scheme the new scheme, or null if unchanged
   * @param port the new port, or null if unchanged
   * @param apiurl the new API URL, or null if unchanged
   * @param redirectports the new redirect ports, or null if unchanged
   */
  private static void saveNewProperties(String scheme, String port, String apiurl, String redirectports) {
    // Nothing is written when no value changed.
    if (scheme == null && port == null && apiurl == null && redirectports == null)
      return;
    // Every current setting is copied, so the file is rewritten with the full set and not just the
    // changed keys.
    XMLProperties newProps = new XMLProperties();
    Enumeration<String> propNames = GlobalSettings.propertyNames();
    while (propNames.hasMoreElements()) {
      String propName = propNames.nextElement();
      newProps.setProperty(propName, GlobalSettings.get(propName));
    }
    if (scheme != null) {
      newProps.setProperty("publisher.scheme", scheme);
      System.out.println(new StringBuilder("[BERLIOZ_INIT] Lifecycle: Setting publisher.scheme to ").append(scheme).toString());
    }
    if (port != null) {
      newProps.setProperty("publisher.port", port);
      System.out.println(new StringBuilder("[BERLIOZ_INIT] Lifecycle: Setting publisher.port to ").append(port).toString());
    }
    if (redirectports != null) {
      newProps.setProperty("publisher.redirectports", redirectports);
      System.out.println(new StringBuilder("[BERLIOZ_INIT] Lifecycle: Setting publisher.redirectports to ").append(redirectports).toString());
    }

    if (apiurl != null) {
      newProps.setProperty("deck.api-url", apiurl);
      System.out.println(new StringBuilder("[BERLIOZ_INIT] Lifecycle: Setting deck.api-url to ").append(apiurl).toString());
    }

    // Save the new Properties file
    try {
      FileOutputStream fos = new FileOutputStream(GlobalSettings.getPropertiesFile());
      newProps.store(fos, "This properties file was saved by the Publisher Lifecycle class.");
      fos.close();
      // Reloads so that GlobalSettings.get returns the new values.
      GlobalSettings.load();
    } catch (IOException ex) {
      LOGGER.error(new StringBuilder("Failed to store Properties file: ").append(ex.getLocalizedMessage()).toString());
    }
  }

}
