/*
 * Stand-in for the com.topologi.diffx.xml library, which no registry serves: the members the
 * publisher calls, written for this project.
 */
package com.topologi.diffx.xml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * An XML writer that writes straight to the given writer, with no buffer to flush.
 *
 * <p>A failure of the writer is thrown as an UncheckedIOException.
 */
public class XMLWriterImpl implements XMLWriter {

  private final Writer out;

  /**
   * The names of the open elements, the last opened first.
   */
  private final Deque<String> elements = new ArrayDeque<String>();

  /**
   * Whether the start tag of the last opened element still waits for its '>'.
   */
  private boolean tagOpen = false;

  public XMLWriterImpl(Writer writer) {
    this.out = writer;
  }

  @Override
  public void openElement(String name) {
    endStartTag();
    write("<" + name);
    this.elements.push(name);
    this.tagOpen = true;
  }

  @Override
  public void openElement(String name, boolean hasChildren) {
    openElement(name);
  }

  @Override
  public void attribute(String name, String value) {
    write(" " + name + "=\"" + escape(value, true) + "\"");
  }

  @Override
  public void element(String name, String text) {
    openElement(name);
    writeText(text);
    closeElement();
  }

  @Override
  public void writeText(String text) {
    endStartTag();
    write(escape(text, false));
  }

  @Override
  public void writeXML(String markup) {
    endStartTag();
    write(markup == null? "" : markup);
  }

  @Override
  public void closeElement() {
    String name = this.elements.pop();
    write(this.tagOpen? "/>" : "</" + name + ">");
    this.tagOpen = false;
  }

  private void endStartTag() {
    if (this.tagOpen) {
      write(">");
      this.tagOpen = false;
    }
  }

  private void write(String text) {
    try {
      this.out.write(text);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  /**
   * Escapes the characters that XML reserves; quotes too in attribute values. Null gives "".
   */
  private static String escape(String text, boolean quotes) {
    if (text == null) return "";
    StringBuilder escaped = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '&') escaped.append("&amp;");
      else if (c == '<') escaped.append("&lt;");
      else if (c == '>') escaped.append("&gt;");
      else if (c == '"' && quotes) escaped.append("&quot;");
      else escaped.append(c);
    }
    return escaped.toString();
  }

}
