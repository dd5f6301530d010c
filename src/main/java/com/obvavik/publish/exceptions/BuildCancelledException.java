package com.obvavik.publish.exceptions;

import org.apache.tools.ant.BuildException;

/**
 * Thrown to stop an Ant build once its publish job has been cancelled.
 */
public final class BuildCancelledException extends BuildException {

  private static final long serialVersionUID = 1L;

  public BuildCancelledException() {
    super("Publishing cancelled");
  }

}
