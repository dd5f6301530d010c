package com.obvavik.publish.ant;

import com.obvavik.publish.PublishThread;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;

/**
 * Passes the messages that Ant logs at the given level or below on to the publish thread.
 */
public final class AntMessageListener implements BuildListener {

  private final PublishThread parent;

  /**
   * The Ant log level, such as Project.MSG_INFO.
   */
  private final int level;

  public AntMessageListener(PublishThread thread, int thelevel) {
    this.parent = thread;
    this.level = thelevel;
  }

  public void messageLogged(BuildEvent event) {
    // Lower priorities are more severe, as in Ant's own loggers.
    if (event.getPriority() <= this.level) {
      this.parent.pushAntLogMessage(new AntLogMessage(event));
    }
  }

  public void buildStarted(BuildEvent event) { /* nothing to do */ }

  public void buildFinished(BuildEvent event) { /* nothing to do */ }

  public void targetStarted(BuildEvent event) { /* nothing to do */ }

  public void targetFinished(BuildEvent event) { /* nothing to do */ }

  public void taskStarted(BuildEvent event) { /* nothing to do */ }

  public void taskFinished(BuildEvent event) { /* nothing to do */ }

}
