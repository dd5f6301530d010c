/*
 * Plain stand-in for the org.weborganic.berlioz web framework, which no registry serves and which
 * is not rebuilt here: just what lets the publisher's generators and lifecycle run.
 */
package org.weborganic.berlioz.content;

import com.topologi.diffx.xml.XMLWriter;

import java.io.IOException;

import org.weborganic.berlioz.BerliozException;

/**
 * Writes the XML content of a page.
 */
public interface ContentGenerator {

  void process(ContentRequest req, XMLWriter xml) throws BerliozException, IOException;

}
