package com.obvavik.publish.utils;

/**
 * Tools for writing XML.
 */
public final class XMLTools {

  /** Private constructor. */
  private XMLTools() {}

  /**
   * Escapes the text so that it can be written as XML content: "a < b & c" gives
   * "a &lt; b &amp; c".
   *
   * @param text the text to escape, not null
   * @return the escaped text
   */
  public static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

}
