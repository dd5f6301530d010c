/*
 * Plain stand-in for the org.weborganic.berlioz web framework, which no registry serves and which
 * is not rebuilt here: just what lets the publisher's generators and lifecycle run.
 */
package org.weborganic.berlioz.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Properties stored and read as XML.
 */
public final class XMLProperties extends Properties {

  private static final long serialVersionUID = 1L;

  @Override
  public synchronized void load(InputStream in) throws IOException {
    loadFromXML(in);
  }

  @Override
  public void store(OutputStream out, String comments) throws IOException {
    storeToXML(out, comments);
  }

}
