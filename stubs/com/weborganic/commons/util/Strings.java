/*
 * Stand-in for the com.weborganic.commons library, which no registry serves: the members the
 * publisher calls, written for this project.
 */
package com.weborganic.commons.util;

/**
 * String utilities.
 */
public final class Strings {

  private Strings() {}

  /**
   * @return true if the string is null or has no characters.
   */
  public static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }

}
