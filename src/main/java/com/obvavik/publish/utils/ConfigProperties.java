package com.obvavik.publish.utils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.weborganic.berlioz.GlobalSettings;

/**
 * This class manages access and listing of the application's properties.
 *
 * <p>It exposes additional properties - not present in the app properties file, that can be used to access the 
 * ObvaVik Content Server.</p>
 *
 */
public final class ConfigProperties {

  /** The name of the target property for the ObvaVik URL. 
   *  The getProperty method will get the ObvaVik URL from the global publisher properties. */
  public static final String OBVAVIK_URL = "deck.api-url";
  
  /** The name of the target property for the ObvaVik Site Prefix. */
  public static final String OBVAVIK_SITE_PREFIX = "ps-publisher.siteprefix";

  /** The name of the target property for the ObvaVik Host. */
  public static final String OBVAVIK_HOST = "ps-publisher.host";

  /**
   * Null until setPSDetails is called; until then getProperty returns null for the two ObvaVik
   * names.
   */
  private static String PS_HOST = null;

  private static String PS_SITEPREFIX = null;

  private ConfigProperties() {}

  /**
   * Sets the ObvaVik host and site prefix returned by getProperty.
   */
  public static void setPSDetails(String host, String siteprefix) {
    PS_HOST = host;
    PS_SITEPREFIX = siteprefix;
  }

  /**
   * Returns the global setting names followed by the two ObvaVik names. Those two are added
   * even when unset, and appear twice if the settings also define them.
   */
  public static List<String> getPropertyNames() {
    List<String> names = new ArrayList<String>();
    Enumeration<String> propNames = GlobalSettings.propertyNames();
    while (propNames.hasMoreElements()) {
      names.add(propNames.nextElement());
    }
    names.add(OBVAVIK_HOST);
    names.add(OBVAVIK_SITE_PREFIX);
    return names;
  }

  public static String getProperty(String propertyName) {
    if (propertyName == null) return null;
    // These names are checked first, so they hide any global setting with the same name.
    if (OBVAVIK_SITE_PREFIX.equals(propertyName)) { // retrieves the ObvaVik Site Prefix
      return PS_SITEPREFIX;
    } else if (OBVAVIK_HOST.equals(propertyName)) { // retrieves the ObvaVik Host
      return PS_HOST;
    } else { // retrieves the property from the global settings.
      return GlobalSettings.get(propertyName);
    }
  }

}
