/*
 * Stand-in for the com.topologi.diffx.xml library, which no registry serves: the members the
 * publisher calls, written for this project.
 */
package com.topologi.diffx.xml;

import java.io.IOException;

/**
 * Writes XML, one element at a time.
 */
public interface XMLWriter {

  /**
   * Opens an element; attributes may follow until content is written.
   */
  void openElement(String name) throws IOException;

  /**
   * Opens an element, saying whether it will hold other elements.
   */
  void openElement(String name, boolean hasChildren) throws IOException;

  /**
   * Adds an attribute to the element just opened; a null value is written as empty.
   */
  void attribute(String name, String value) throws IOException;

  /**
   * Writes an element holding only the given text; a null text is written as empty.
   */
  void element(String name, String text) throws IOException;

  /**
   * Writes text, escaped.
   */
  void writeText(String text) throws IOException;

  /**
   * Writes markup as it is.
   */
  void writeXML(String markup) throws IOException;

  /**
   * Closes the element opened last.
   */
  void closeElement() throws IOException;

}
