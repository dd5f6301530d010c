/*
 * Plain stand-in for the org.weborganic.berlioz web framework, which no registry serves and which
 * is not rebuilt here: just what lets the publisher's generators and lifecycle run.
 */
package org.weborganic.berlioz;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import org.weborganic.berlioz.xml.XMLProperties;

/**
 * The settings of the web app, read from WEB-INF/config/config.xml.
 *
 * <p>Until they are loaded, there are none.
 */
public final class GlobalSettings {

  /**
   * The web app's WEB-INF folder.
   */
  private static File repository = null;

  private static Properties settings = new Properties();

  private GlobalSettings() {}

  public static void setRepository(File webinf) {
    repository = webinf;
  }

  /**
   * @return the web app's WEB-INF folder.
   */
  public static File getRepository() {
    return repository;
  }

  public static File getPropertiesFile() {
    return new File(repository, "config" + File.separator + "config.xml");
  }

  /**
   * Reads the settings again from the properties file.
   */
  public static void load() throws IOException {
    XMLProperties loaded = new XMLProperties();
    InputStream in = new FileInputStream(getPropertiesFile());
    try {
      loaded.load(in);
    } finally {
      in.close();
    }
    settings = loaded;
  }

  /**
   * @return the setting, or null.
   */
  public static String get(String name) {
    return settings.getProperty(name);
  }

  @SuppressWarnings("unchecked")
  public static Enumeration<String> propertyNames() {
    return (Enumeration<String>)settings.propertyNames();
  }

}
