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
    String prefix = withSeparator(basePath);
    if (!path.startsWith(prefix)) return null;
    return path.substring(prefix.length()).replace(File.separatorChar, '/');
  }

  /**
   * @return true if the file lies below the ancestor folder, and is not the folder itself.
   */
  public static boolean isDescendantOf(File ancestor, File file) throws IOException {
    return file.getCanonicalPath().startsWith(withSeparator(ancestor.getCanonicalPath()));
  }

  /**
   * @return the path ending with a separator, so that "/app" is no prefix of "/app2".
   */
  private static String withSeparator(String path) {
    return path.endsWith(File.separator)? path : path + File.separator;
  }

}
