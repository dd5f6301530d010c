/*
 * Stand-in for the com.weborganic.commons library, which no registry serves: the members the
 * publisher calls, written for this project.
 */
package com.weborganic.commons.io;

import java.io.File;
import java.io.IOException;

/**
 * File utilities, on canonical paths.
 */
public final class Files {

  private Files() {}

  /**
   * @return the '/'-separated path of the file under the base folder, "" for the base itself, or
   *         null when the file is not under the base.
   */
  public static String path(File base, File file) throws IOException {
    String basePath = base.getCanonicalPath();
    String path = file.getCanonicalPath();
    if (path.equals(basePath)) return "";
    if (!isDescendantOf(base, file)) return null;
    return path.substring(basePath.length()).replace(File.separatorChar, '/').replaceFirst("^/", "");
  }

  /**
   * @return true if the file lies below the ancestor folder, and is not the folder itself.
   */
  public static boolean isDescendantOf(File ancestor, File file) throws IOException {
    String ancestorPath = ancestor.getCanonicalPath();
    if (!ancestorPath.endsWith(File.separator)) {
      ancestorPath += File.separator;
    }
    return file.getCanonicalPath().startsWith(ancestorPath);
  }

}
