/*
 * Runs one Ant target from a script as a Runnable, and keeps a queue of log messages that callers
 * read back as XML. The constructor sets an in-progress status and a start message; run builds an
 * AntRunner with a message listener and a cancellation listener, then records one terminal status
 * of complete, cancelled or error. Cancellation is cooperative: cancel sets a volatile flag, and
 * CancelListener throws on the next build event, which run reports as cancelled. The status and
 * message queue are shared between the running thread and reader threads; pushAntLogMessage drops
 * input once the status is terminal, and getMessages trims delivered messages when not peeking.
 */
package com.obvavik.publish;

import com.obvavik.publish.ant.AntLogMessage;
import com.obvavik.publish.ant.AntMessageListener;
import com.obvavik.publish.ant.AntRunner;
import com.obvavik.publish.exceptions.BuildCancelledException;
import com.topologi.diffx.xml.XMLStringWriter;
import com.topologi.diffx.xml.XMLWriter;
import com.weborganic.commons.UnforeseenException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.weborganic.berlioz.GlobalSettings;

/**
 * This class is used to actually run the publishing tasks.
 * <p/>
 * It provides access to the current status and already logged messages.
 *
 * @see AntRunner
 */
public final class PublishThread implements Runnable {

  /**
   * Logging.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PublishThread.class.getName());

  private final String id;

  /**
   * A value of -1 means no level was chosen, so getLogLevel falls back to the global setting and
   * then to info.
   */
  private int logLevel = -1;

  private final File script;

  private final Map<String,String> properties;

  private final String target;

  /**
   * A concurrent queue, because the Ant thread appends while request threads read and remove;
   * insertion order is the order written to XML.
   */
  private final Collection<AntLogMessage> messages = new ConcurrentLinkedQueue<AntLogMessage>();

  /**
   * Volatile so a flag set by a request thread is seen by the listener running on the Ant thread.
   */
  private volatile boolean cancel = false;

  /**
   * Written by the running thread and read by isFinished from other threads.
   */
  private volatile AntLogMessage.MessageType status;

  public PublishThread(String theid, File thescript, String thetarget, Map<String,String> theproperties) {
    // the quick details
    this.id = theid;
    this.script = thescript;
    this.target = thetarget;
    // Copied so later changes to the caller's map do not alter what is passed to Ant or written as
    // parameters.
    this.properties = new HashMap<String,String>(theproperties);
    this.status = AntLogMessage.MessageType.INPROGRESS;
    // store a message to notify that we are starting the publishing job
    this.messages.add(new AntLogMessage(AntLogMessage.MessageType.INPROGRESS, "Publish Job started", "0", "starting"));
  }

  // queries
  // -------------------------------------------------------------------------

  public void setLogLevel(int level) {
    this.logLevel = level;
  }

  /**
   * Matching ignores case, so "DEBUG" gives Project.MSG_DEBUG; an unrecognised name leaves the
   * current level unchanged, while null resets it to -1.
   */
  public void setLogLevel(String level) {
    if (level == null) {
      this.logLevel = -1;
    } else if ("info".equalsIgnoreCase(level)) {
      this.logLevel = Project.MSG_INFO;
    } else if ("debug".equalsIgnoreCase(level)) {
      this.logLevel = Project.MSG_DEBUG;
    } else if ("verbose".equalsIgnoreCase(level)) {
      this.logLevel = Project.MSG_VERBOSE;
    } else if ("warn".equalsIgnoreCase(level)) {
      this.logLevel = Project.MSG_WARN;
    } else if ("error".equalsIgnoreCase(level)) {
      this.logLevel = Project.MSG_ERR;
    }
  }

  /**
   * Indicates whether publishing was finished or not
   *
   * @return true if publishing was finished
   */
  public boolean isFinished() {
    // FAIL is only ever added as a message, never set as the status, so it does not appear here.
    return (AntLogMessage.MessageType.COMPLETE == this.status||
            AntLogMessage.MessageType.CANCEL == this.status ||
            AntLogMessage.MessageType.ERROR == this.status);
  }

  /**
   * The build stops only at the next event seen by CancelListener, so a long task that logs
   * nothing runs on until it ends.
   */
  public void cancel() {
    this.cancel = true;
  }

  public boolean wasCancelled() {
    return this.cancel;
  }

  // thread functionality
  // -------------------------------------------------------------------------

  @Override
  public void run() {
    AntRunner runner = new AntRunner();
    runner.addListener(new AntMessageListener(this, getLogLevel()));
    runner.addListener(new CancelListener(this));
    try {
      runner.setProperties(this.properties, false);
      runner.init(this.script.getCanonicalPath(), null, null);
      runner.runTarget(this.target);
      // A cancel flag set after the last build event still ends the job as cancelled even though
      // the target returned normally.
      if (this.cancel) {
        this.writeCancel();
      } else {
        this.writeComplete();
      }
    } catch (BuildCancelledException ex) {
      this.writeCancel();
    } catch (Throwable ex) {
      // Any other exception after a cancel request is reported as cancelled rather than failed,
      // but is still logged.
      if (this.cancel) {
        this.writeCancel();
      } else {
        this.writeFail("An error occurred while running the Ant script: "+ex.getMessage());
      }
      LOGGER.error("Publish script failed", ex);
    } finally {
      // to help the garbage collector clean up
      runner.destroy();
      runner = null;
    }
  }

  private int getLogLevel() {
    // 1) set by user?
    if (this.logLevel >= 0)
      return this.logLevel;

    // 2) set by global settings?
    String level = GlobalSettings.get("logging.level");
    if (level != null) {
      if ("debug".equalsIgnoreCase(level))
        return Project.MSG_DEBUG;
      else if ("verbose".equalsIgnoreCase(level))
        return Project.MSG_VERBOSE;
      else if ("info".equalsIgnoreCase(level))
        return Project.MSG_INFO;
      else if ("warn".equalsIgnoreCase(level))
        return Project.MSG_WARN;
      else if ("error".equalsIgnoreCase(level))
        return Project.MSG_ERR;
    }

    // 3) default is 'info'
    return Project.MSG_INFO;
  }

  public void pushAntLogMessage(AntLogMessage amsg) {
    // ignore events that are not relevant
    if (amsg.isEmpty() || this.isFinished()) return;

    // only keep the latest in-progress message
    if (amsg.isType(AntLogMessage.MessageType.INPROGRESS)) {
      // Matches are collected first and removed together; for example, a queue holding the start
      // message and a warning loses the start message, since it is also in progress, and the new
      // message is appended after the warning.
      List<AntLogMessage> toremove = new ArrayList<AntLogMessage>();
      for (AntLogMessage msg : this.messages) {
        if (msg.isType(AntLogMessage.MessageType.INPROGRESS)) {
          toremove.add(msg);
        }
      }
      this.messages.removeAll(toremove);
    }

    this.messages.add(amsg);
  }

  private void writeComplete() {
    this.status = AntLogMessage.MessageType.COMPLETE;
    this.messages.add(new AntLogMessage(AntLogMessage.MessageType.COMPLETE, "Publishing Complete"));
  }

  private void writeCancel() {
    this.status = AntLogMessage.MessageType.CANCEL;
    this.messages.add(new AntLogMessage(AntLogMessage.MessageType.CANCEL, "Publishing Cancelled"));
  }

  private void writeFail(String error) {
    this.status = AntLogMessage.MessageType.ERROR;
    this.messages.add(new AntLogMessage(AntLogMessage.MessageType.ERROR, error));
    // A failure adds two messages: the error text with its cause, then a FAIL summary.
    this.messages.add(new AntLogMessage(AntLogMessage.MessageType.FAIL, "Publishing Failed"));
  }

  // to XML
  // -------------------------------------------------------------------------

  public void getMessages(XMLWriter xml, boolean peek) throws IOException {
    xml.openElement("publish",true);
    xml.attribute("id", this.id);
    // open parameters
    xml.openElement("parameters");
    // Each property becomes an element named after its key.
    for (String prop : properties.keySet()) {
      xml.element(prop, properties.get(prop).toString());
    }
    xml.closeElement();
    // the status
    xml.element("status", this.status.toString());
    // the list of log messages
    synchronized (this.messages) {
      if (this.messages != null && !this.messages.isEmpty()) {
        List<AntLogMessage> toremove = new ArrayList<AntLogMessage>();
        for (Iterator<AntLogMessage> msgs = this.messages.iterator(); msgs.hasNext();) {
          AntLogMessage msg = msgs.next();
          msg.toXML(xml);
          // when not in peek mode, earlier messages are removed and
          // the last message is marked as logged
          if (!peek) {
            // With messages a, b, c and peek false, all three are written, a and b are removed and
            // c is marked logged, so the next read starts from c.
            if (msgs.hasNext()) {
              toremove.add(msg);
            } else {
              msg.setLogged(true);
            }
          }
        }
        // removed all the 'processed' messages
        this.messages.removeAll(toremove);
      }
    }
    // close publish
    xml.closeElement();
  }

  public String getMessages(boolean peek) {
    XMLStringWriter xsw = new XMLStringWriter(false);
    try {
      this.getMessages(xsw, peek);
    } catch (IOException ex) {
      LOGGER.error("Failed to write log messages as XML", ex);
      // Rethrown unchecked so getMessages(boolean) needs no throws clause.
      throw new UnforeseenException(ex);
    }
    return xsw.toString();
  }


  // inner class listening out for cancellation request
  // -------------------------------------------------------------------------

  private static final class CancelListener implements BuildListener {

    private final PublishThread parent;

    public CancelListener(PublishThread dad) {
      this.parent = dad;
    }

    public void buildFinished(BuildEvent event) { /* nothing to do */ }

    public void buildStarted(BuildEvent event) { /* nothing to do */ }

    /**
     * Each event checks the flag, so cancellation takes effect at the next message, target or task
     * boundary.
     */
    public void messageLogged(BuildEvent event) {
      if (this.parent.wasCancelled()) throw new BuildCancelledException();
    }

    public void targetFinished(BuildEvent event) {
      if (this.parent.wasCancelled()) throw new BuildCancelledException();
    }

    public void targetStarted(BuildEvent event) {
      if (this.parent.wasCancelled()) throw new BuildCancelledException();
    }

    public void taskFinished(BuildEvent event) {
      if (this.parent.wasCancelled()) throw new BuildCancelledException();
    }

    public void taskStarted(BuildEvent event) {
      if (this.parent.wasCancelled()) throw new BuildCancelledException();
    }

  }
}
