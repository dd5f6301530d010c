package com.obvavik.publish.ant;

import com.obvavik.publish.utils.XMLTools;
import com.topologi.diffx.xml.XMLWriter;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.Project;

/**
 * A Java encapsulation of an Ant message. 
 */
public final class AntLogMessage {

// nested classes ---------------------------------------------------------------------------

  public enum MessageType {
    /**
     * Lower numbers are more severe: ERROR and FAIL are 0, WARN 1, DEBUG 4. toString gives the
     * name written to the type attribute.
     */
    TARGETSTART { public String toString() { return "target-start"; } public int getPriority() { return 2; } },
    TARGETEND { public String toString() { return "target-end"; } public int getPriority() { return 2; } },
    INFO { public String toString() { return "info"; } public int getPriority() { return 2; } }, 
    WARN { public String toString() { return "warn"; } public int getPriority() { return 1; } },
    DEBUG { public String toString() { return "debug"; } public int getPriority() { return 4; } },
    INPROGRESS { public String toString() { return "in-progress"; } public int getPriority() { return 3; } },
    COMPLETE { public String toString() { return "complete"; } public int getPriority() { return 2; } },
    ERROR { public String toString() { return "error"; } public int getPriority() { return 0; } },
    FAIL { public String toString() { return "fail"; } public int getPriority() { return 0; } },
    CANCEL { public String toString() { return "cancel"; } public int getPriority() { return 2; } };
    
    public abstract int getPriority();
  }

  /**
   * Where the message came from
   */
  private final String target;

  /**
   * What was the task. 
   */
  private final String task;
  
  /**
   * The message
   */
  private final String msg;

  /**
   * The type of message
   */
  private final MessageType type;
  
  /**
   * The Ant progress level (between 0 and 100)
   */
  private final String progress;
  
  /**
   * Whether the original message was empty.
   */
  private final boolean empty;
  
  /**
   * Whether this message has been logged.
   */
  private boolean logged = false;
  

  // constructors -----------------------------------------------------------------------------

  public AntLogMessage(BuildEvent event) {
    this.target = event.getTarget() == null? null : event.getTarget().getName();
    this.task   = event.getTask()   == null? null : event.getTask().getTaskName();
    String message = event.getMessage() == null? "" : event.getMessage().trim();
    // Case where the message contains an <?xml... ?> declaration
    if (message.startsWith("<?xml")) {
      // Drops everything up to and including the first '>', so "<?xml version=\"1.0\"?><a/>"
      // becomes "<a/>".
      message = message.substring(message.indexOf('>')+1).trim();
    }
    // Set before the progress and echo handling, so a message that only becomes "" later, such as
    // a progress element without a text attribute, still counts as not empty.
    this.empty  = message.isEmpty();
    // Any other Ant priority, such as verbose, maps to INFO.
    MessageType theType = event.getPriority() == Project.MSG_ERR?  MessageType.ERROR :
                          event.getPriority() == Project.MSG_WARN? MessageType.WARN  : 
                          event.getPriority() == Project.MSG_DEBUG? MessageType.DEBUG : MessageType.INFO;
    String theProgress = null;
    
    // Check for progress value in the format: <progress percent="75" text="Example"/>
    // Note any whitespace to the left and right of the element is removed.
    Pattern pattern = Pattern.compile("^\b*<progress (.*?)/>(.*?)$");
    Matcher m = pattern.matcher(message);
    // Only the first percent and text attributes are read, and anything after "/>" is dropped.
    // Without a text attribute the message becomes "" and is stored as null.
    if (m.find()) {
      Matcher m1 = Pattern.compile("percent=\"(.*?)\"").matcher(m.group(1));
      Matcher m2 = Pattern.compile("text=\"(.*?)\"").matcher(m.group(1));
      theProgress = m1.find()? m1.group(1) : null;
      message = m2.find()? m2.group(1) : "";
      theType = MessageType.INPROGRESS;
            
    // If the message is just a number then consider it the progress value
    } else if ("echo".equals(this.task) || "echoxml".equals(this.task)) {
      try {
        // A message of "75" gives progress "75". Parsing and reformatting turns "075" into "75",
        // while text or numbers outside the int range fall to the catch and stay INFO text.
        theProgress = String.valueOf(Integer.parseInt(message));
        theType = MessageType.INPROGRESS;
      } catch (NumberFormatException nfe) {
        // Set type to level message
        theType = MessageType.INFO;
        // escape XML content if originally using echo not echoxml
        if ("echo".equals(this.task)) {
          message = XMLTools.escape(message);  
        }
      }
    
    // Task specified: prefix the message with the task name and escape
    } else if (this.task != null) {
      // Messages from other tasks are always escaped, so any markup in them is output as text.
      message = XMLTools.escape(this.task + ": " + message);
    
    // No task and the message doesn't start with XML, escape
    } else if (!message.startsWith("<")) {
      // A message with no task that starts with '<' is kept as markup, and toXML writes it
      // unescaped.
      message = XMLTools.escape(message);
    }
    this.type     = theType;
    this.progress = theProgress;
    // An empty result becomes null, so toXML writes no content for it.
    this.msg      = message.isEmpty()? null : message;
  }
  
  public AntLogMessage(MessageType theType, String theMessage, String theProgress, String theTarget, String theTask) {
    this.type     = theType;
    // A null message gives msg "" with empty false. Any other text is always escaped here, unlike
    // in the event constructor.
    this.empty    = theMessage == null? false : theMessage.isEmpty();
    this.msg      = theMessage == null? "" : XMLTools.escape(theMessage);
    this.progress = theProgress;
    this.target   = theTarget;
    this.task     = theTask;
  }

  public AntLogMessage(MessageType theType, String theMessage, String theProgress, String theTarget) {
    this.type     = theType;
    this.empty    = theMessage == null? false : theMessage.isEmpty();
    this.msg      = theMessage == null? "" : XMLTools.escape(theMessage);
    this.progress = theProgress;
    this.target   = theTarget;
    this.task     = null;
  }
  
  public AntLogMessage(MessageType theType, String theMessage) {
    this(theType, theMessage, null, null);
  }
  
  /**
   * @return whether the original message was empty.
   */
  public boolean isEmpty() {
    return this.empty;
  }

  public void setLogged(boolean log) {
    this.logged = log;
  }
  
  public boolean isType(MessageType t) {
    // A null type never matches, even when t is null.
    if (this.type != null && this.type == t) return true;
    return false;
  }
  
  public MessageType getType() {
    return this.type;
  }
  
  /**
   * Write this message in XML.
   * 
   * @param xml The XMLWriter to use.
   * @throws IOException 
   */
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("message");
    // logged is always written; the other attributes appear only when not null.
    xml.attribute("logged", this.logged? "true" : "false");
    if (this.type != null) {
      xml.attribute("type", this.type.toString());
    }
    if (this.target != null) {
      xml.attribute("target", this.target);
    }
    if (this.task != null) {
      xml.attribute("task", this.task);
    }
    if (this.progress != null) {
      xml.attribute("progress", this.progress);
    }
    if (this.msg != null) {
      // msg is inserted as markup, which is why the constructors escape text not meant as XML.
      xml.writeXML(this.msg);
    }
    xml.closeElement();
  }
  
  @Override
  public String toString() {
    return "["+task+"]: "+this.msg+" ("+this.target+")";
  }

}
