/*
 * Plain stand-in for the org.weborganic.berlioz web framework, which no registry serves and which
 * is not rebuilt here: just what lets the publisher's generators and lifecycle run.
 */
package org.weborganic.berlioz;

/**
 * A failure in the framework or in a generator.
 */
public class BerliozException extends Exception {

  private static final long serialVersionUID = 1L;

  public BerliozException(String message, Throwable cause) {
    super(message, cause);
  }

}
