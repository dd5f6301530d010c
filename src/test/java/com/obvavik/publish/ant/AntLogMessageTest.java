/*
 * Checks how AntLogMessage turns an Ant log event into a message element. toXML builds a
 * BuildEvent from a task with the given name, or from the project when the name is null, sets the
 * message at warn priority, and writes it with an XMLStringWriter that does not indent, so tests
 * compare exact markup. The cases cover progress from echo, escaping, echoxml markup, the
 * task-name prefix and a dropped XML declaration.
 */
package com.obvavik.publish.ant;

import static org.junit.Assert.assertEquals;

import com.topologi.diffx.xml.XMLStringWriter;

import java.io.IOException;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Echo;
import org.junit.Test;

/**
 * How Ant's messages become publish messages.
 */
public class AntLogMessageTest {

  @Test
  public void echoGivesProgressFromAProgressElementOrABareNumber() throws IOException {
    // Leading spaces do not stop the progress element being read: percent gives progress, text
    // gives the message.
    assertEquals("<message logged=\"false\" type=\"in-progress\" task=\"echo\" progress=\"75\">Almost</message>",
        toXML("echo", "  <progress percent=\"75\" text=\"Almost\"/>"));
    // A bare number "040" gives progress 40, yet the text stays as written.
    assertEquals("<message logged=\"false\" type=\"in-progress\" task=\"echo\" progress=\"40\">040</message>", toXML("echo", "040"));
  }

  @Test
  public void echoTextIsEscapedAndEchoxmlKeptAsMarkup() throws IOException {
    assertEquals("<message logged=\"false\" type=\"info\" task=\"echo\">a &lt;b&gt; &amp; c</message>", toXML("echo", "a <b> & c"));
    assertEquals("<message logged=\"false\" type=\"info\" task=\"echoxml\"><b>c</b></message>", toXML("echoxml", "<b>c</b>"));
  }

  @Test
  public void otherTasksPrefixTheirNameAndEscape() throws IOException {
    // Tasks other than echo and echoxml prefix "name: " to the escaped text; warn priority gives
    // type warn.
    assertEquals("<message logged=\"false\" type=\"warn\" task=\"copy\">copy: Copying &lt;1&gt; file</message>",
        toXML("copy", "Copying <1> file"));
  }

  @Test
  public void aLeadingXMLDeclarationIsDropped() throws IOException {
    // A project event gives no task attribute.
    assertEquals("<message logged=\"false\" type=\"warn\"><result/></message>",
        toXML(null, "<?xml version=\"1.0\"?><result/>"));
  }

  /**
   * The message logged at warn level by the named task, or by the project when null, as XML.
   */
  private static String toXML(String taskName, String message) throws IOException {
    Project project = new Project();
    BuildEvent event;
    if (taskName == null) {
      event = new BuildEvent(project);
    } else {
      // An Echo instance serves every name; only the task name set on it differs.
      Task task = new Echo();
      task.setProject(project);
      task.setTaskName(taskName);
      event = new BuildEvent(task);
    }
    event.setMessage(message, Project.MSG_WARN);
    XMLStringWriter xml = new XMLStringWriter(false);
    new AntLogMessage(event).toXML(xml);
    return xml.toString();
  }

}
