/*
 * Stand-in for the com.topologi.diffx.xml library, which no registry serves: the members the
 * publisher calls, written for this project.
 */
package com.topologi.diffx.xml;

import java.io.StringWriter;

/**
 * An XML writer that keeps what it writes in memory; toString gives it.
 */
public final class XMLStringWriter extends XMLWriterImpl {

  private final StringWriter writer;

  /**
   * @param indent whether to indent; the publisher always passes false, and this stand-in never
   *               indents.
   */
  public XMLStringWriter(boolean indent) {
    this(new StringWriter());
  }

  private XMLStringWriter(StringWriter thewriter) {
    super(thewriter);
    this.writer = thewriter;
  }

  @Override
  public String toString() {
    return this.writer.toString();
  }

}
