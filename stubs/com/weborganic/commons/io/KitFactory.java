/*
 * Stand-in for the com.weborganic.commons library, which no registry serves: the members the
 * publisher calls, written for this project.
 */
package com.weborganic.commons.io;

import org.apache.commons.io.FilenameUtils;

/**
 * Finds the kit that a location of the web app belongs to.
 */
public final class KitFactory {

  /**
   * Where the kits are, in the web app.
   */
  static final String TEMPLATES = "WEB-INF/template/";

  private KitFactory() {}

  /**
   * @return the kit that a location under WEB-INF/template/NAME/ names, once its '..' segments
   *         are resolved; the default kit for any other location.
   */
  public static Kit forLocation(String location) {
    String path = normalize(location);
    if (path != null && path.startsWith(TEMPLATES)) {
      int slash = path.indexOf('/', TEMPLATES.length());
      if (slash > TEMPLATES.length()) return new Kit(path.substring(TEMPLATES.length(), slash));
    }
    return new Kit(Kit.DEFAULT);
  }

  /**
   * @return the location with its '.' and '..' segments resolved and no leading '/', or null when
   *         it is null or climbs above the web app.
   */
  static String normalize(String location) {
    String path = location == null? null : FilenameUtils.normalize(location, true);
    return path == null? null : path.replaceFirst("^/+", "");
  }

}
