/*
 * Plain stand-in for the org.weborganic.berlioz web framework, which no registry serves and which
 * is not rebuilt here: just what lets the publisher's generators and lifecycle run.
 */
package org.weborganic.berlioz.content;

/**
 * The request that a generator gets.
 */
public interface ContentRequest {

  String getParameter(String name);

}
