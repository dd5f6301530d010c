package com.obvavik.publish.utils;

import com.obvavik.publish.exceptions.AlreadyRunningException;
import com.topologi.diffx.xml.XMLWriter;
import com.topologi.diffx.xml.XMLWriterImpl;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

/**
 *
 * Tools to facilitate creation of XML responses following an error.
 *
 * This is typically an alternative to sending an HTTP error status.
 *
 *
 */
public final class ServletUtils {

  /** Private constructor. */
  private ServletUtils() {}

  /**
   * Same as the full form, but without a stack trace.
   */
  public static void writeError(String processid, String error, String msg, Map<String, String> properties, Writer out) throws IOException {
    writeError(processid, error, msg, properties, null, out);
  }

  /**
   * A generic method to display errors if a servlet fails.
   *
   * @param processid the process ID
   * @param error the error title
   * @param msg the error message
   * @param properties the parameters to list
   * @param t optional exception
   * @param out where the XML is written
   */
  public static void writeError(String processid, String error, String msg, Map<String, String> properties, Throwable t, Writer out) throws IOException {
    XMLWriter xml = new XMLWriterImpl(out);
    xml.openElement("root", true);
    xml.openElement("publish", true);
    xml.attribute("id", processid);
    xml.element("title", error);
    xml.openElement("parameters");
    // Each entry becomes an element named after its key, so keys must be valid XML names. A null
    // map or a null value throws NullPointerException.
    for (String prop : properties.keySet())
      xml.element(prop, properties.get(prop).toString());
    xml.closeElement();
      xml.element("status", "error");
        xml.openElement("message");
          xml.attribute("type", "error");
          xml.writeText(msg);
        xml.closeElement();
      // The stack trace is written only when an exception is given.
      if (t != null) {
        StringWriter stacktrace = new StringWriter();
        t.printStackTrace(new PrintWriter(stacktrace));
        xml.element("stacktrace", stacktrace.toString());
        stacktrace.close();
      }
    // Closes "publish" and then "root".
    xml.closeElement();
    xml.closeElement();
  }

  /**
   * Writes two messages: an info message describing the job that is already running, then a fixed
   * error text.
   */
  public static void alreadyRunning(String processid, AlreadyRunningException ex, Map<String, String> properties, Writer out) throws IOException {
    XMLWriter xml = new XMLWriterImpl(out);
    xml.openElement("root", true);
    xml.openElement("publish", true);
    xml.attribute("id", processid);
    xml.element("title", "Publishing Already Running");
    xml.openElement("parameters");
    for (String prop : properties.keySet())
      xml.element(prop, properties.get(prop).toString());
    xml.closeElement();
      xml.element("status", "error");
        xml.openElement("message");
          xml.attribute("type", "info");
          // The id, status and message of the running job come from the exception.
          xml.openElement("other-job");
          xml.attribute("id", ex.getJobID());
          xml.attribute("status", ex.getStatus());
          xml.attribute("message", ex.getMessage());
          xml.closeElement();
        xml.closeElement();
        xml.openElement("message");
          xml.attribute("type", "error");
          xml.writeText("A publishing action is already running on this object, please try again in a few minutes.");
        xml.closeElement();
    xml.closeElement();
    xml.closeElement();
  }

}
