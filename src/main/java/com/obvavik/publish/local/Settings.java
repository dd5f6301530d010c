package com.obvavik.publish.local;

import com.obvavik.publish.utils.ConfigProperties;
import com.topologi.diffx.xml.XMLWriter;

import java.io.IOException;

import org.weborganic.berlioz.BerliozException;
import org.weborganic.berlioz.content.ContentGenerator;
import org.weborganic.berlioz.content.ContentRequest;

/**
 * Generates the XML for the system settings.
 */
public class Settings implements ContentGenerator {

  /**
   * This is where we record all the elements for each system setting.
   * 
   * <p>Example:
   * <pre>{@code
   *    <properties>
   *      <property name="home" value="/home" />
   *    </properties>
   * }</pre>
   */
  public final void process(ContentRequest req, XMLWriter xml) throws BerliozException, IOException {
    xml.openElement("properties", true);
    // Writes one property element per name, in the order getPropertyNames returns them. With no
    // names the properties element is empty.
    for (String name : ConfigProperties.getPropertyNames()) {
      xml.openElement("property");
      xml.attribute("name", name);
      xml.attribute("value", ConfigProperties.getProperty(name));
      xml.closeElement();
    }
    xml.closeElement();
  }

}
