/*
 * Plain stand-in for the org.weborganic.berlioz web framework, which no registry serves and which
 * is not rebuilt here: just what lets the publisher's generators and lifecycle run.
 */
package org.weborganic.berlioz;

/**
 * Started when the web app starts, and stopped when it stops.
 */
public interface LifecycleListener {

  boolean start();

  boolean stop();

}
