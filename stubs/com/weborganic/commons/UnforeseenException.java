/*
 * Stand-in for the com.weborganic.commons library, which no registry serves: the members the
 * publisher calls, written for this project.
 */
package com.weborganic.commons;

/**
 * An unchecked exception for a failure that the code did not expect.
 */
public final class UnforeseenException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public UnforeseenException(Throwable cause) {
    super(cause);
  }

}
