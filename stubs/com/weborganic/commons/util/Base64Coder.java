/*
 * Stand-in for the com.weborganic.commons library, which no registry serves: the members the
 * publisher calls, written for this project.
 */
package com.weborganic.commons.util;

import java.util.Base64;

/**
 * Base64 encoding.
 */
public final class Base64Coder {

  private Base64Coder() {}

  /**
   * @return the Base64 characters of the given bytes, padded.
   */
  public static char[] encode(byte[] in) {
    return Base64.getEncoder().encodeToString(in).toCharArray();
  }

}
