/*
 * Stand-in for the com.weborganic.commons library, which no registry serves: the members the
 * publisher calls, written for this project.
 */
package com.weborganic.commons.io;

import java.io.File;

/**
 * Turns '/'-separated locations into files.
 */
public final class Locations {

  private Locations() {}

  /**
   * @return the file at the location under the base folder; a null or empty location gives the
   *         base.
   */
  public static File toFile(File base, String location) {
    if (location == null || location.isEmpty()) return base;
    return new File(base, location.replace('/', File.separatorChar));
  }

}
