/*
 * Plain stand-in for the org.weborganic.berlioz web framework, which no registry serves and which
 * is not rebuilt here: just what lets the publisher's generators and lifecycle run.
 */
package org.weborganic.berlioz.xml;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.weborganic.berlioz.BerliozException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML parsing.
 */
public final class XMLUtils {

  private XMLUtils() {}

  /**
   * Parses the XML with the JDK's SAX parser, namespace-aware, so handlers get local names.
   */
  public static void parse(DefaultHandler handler, Reader reader, boolean validate) throws BerliozException {
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setValidating(validate);
      factory.newSAXParser().parse(new InputSource(reader), handler);
    } catch (ParserConfigurationException ex) {
      throw new BerliozException("Unable to create a parser", ex);
    } catch (SAXException ex) {
      throw new BerliozException("Unable to parse the XML: "+ex.getMessage(), ex);
    } catch (IOException ex) {
      throw new BerliozException("Unable to read the XML", ex);
    }
  }

}
