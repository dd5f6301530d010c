/*
 * Serves a read request for a file or directory named by the "location" parameter, resolved
 * against the webapp folder that holds the repository. Paths whose canonical form lies outside
 * that folder get a 403 with no XML. All other paths are written out by ResourcesUtils.fileToXML.
 */
package com.obvavik.publish.resources;

import com.topologi.diffx.xml.XMLWriter;
import com.weborganic.commons.io.Locations;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.weborganic.berlioz.BerliozException;
import org.weborganic.berlioz.GlobalSettings;
import org.weborganic.berlioz.content.ContentGenerator;
import org.weborganic.berlioz.content.ContentRequest;
import org.weborganic.berlioz.servlet.HttpRequestWrapper;

/**
 * Berlioz handler for retrieving files and directories in the webapp.
 *
 */
public final class Get implements ContentGenerator {

  @Override
  public void process(ContentRequest req, XMLWriter xml) throws BerliozException, IOException {
    File webapp = GlobalSettings.getRepository().getParentFile();
    String location = req.getParameter("location");
    File file = Locations.toFile(webapp, location);
    if (!isWithin(webapp, file)) {
      ((HttpRequestWrapper)req).getHttpResponse().sendError(HttpServletResponse.SC_FORBIDDEN);
      // Return so no XML follows the error.
      return;
    }
    ResourcesUtils.fileToXML(webapp, file, xml, 1, file.isFile(), null);
  }

  private static boolean isWithin(File base, File file) throws IOException {
    String basePath = base.getCanonicalPath();
    String path = file.getCanonicalPath();
    // The trailing separator stops a sibling such as /srv/webapp2 from passing as inside
    // /srv/webapp.
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return path.equals(basePath) || path.startsWith(prefix);
  }

}
