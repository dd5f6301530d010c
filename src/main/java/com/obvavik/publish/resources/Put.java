/*
 * Creates a folder or file in the webapp, or rewrites a file's text, at the "location" parameter.
 * The kit and zone are found from the location. The write goes ahead only for a non-default kit
 * whose zone folder contains the target; anything else gets a 403. The outcome is written as a
 * file element, with HTTP errors for conflicts, and each file branch ends with a history backup of
 * the path under the zone folder.
 */
package com.obvavik.publish.resources;

import com.topologi.diffx.xml.XMLWriter;
import com.weborganic.commons.io.Files;
import com.weborganic.commons.io.Kit;
import com.weborganic.commons.io.KitFactory;
import com.weborganic.commons.io.KitHistory;
import com.weborganic.commons.io.KitResources;
import com.weborganic.commons.io.KitZone;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.weborganic.berlioz.BerliozException;
import org.weborganic.berlioz.GlobalSettings;
import org.weborganic.berlioz.content.ContentGenerator;
import org.weborganic.berlioz.content.ContentRequest;
import org.weborganic.berlioz.servlet.HttpRequestWrapper;

/**
 * Berlioz handler for creating files and directories in the webapp.
 *
 */
public final class Put implements ContentGenerator {

  @Override
  public void process(ContentRequest req, XMLWriter xml) throws BerliozException, IOException {
    String location = req.getParameter("location");
    Kit kit = KitFactory.forLocation(location);
    KitResources kr = new KitResources(kit, GlobalSettings.getRepository().getParentFile());
    File f = new File(kr.getWebApp(), location);
    String type = req.getParameter("type");
    // An explicit type parameter wins; otherwise a location with no extension, such as
    // docs/images, is a folder, and docs/a.xml is a file.
    boolean isFolder = (type != null)? "folder".equals(type) : FilenameUtils.getExtension(location).length() == 0;
    KitZone zone = KitResources.getZone(kit, location);
    // A null zone counts as not allowed, so kr.get is never called with it.
    boolean isAllowed = zone != null && Files.isDescendantOf(kr.get(zone), f);
    boolean overwrite = "true".equals(req.getParameter("overwrite"));
    String content = req.getParameter("content");
    boolean exists = f.exists();
    boolean created = false;
    xml.openElement("file");
    xml.attribute("name", f.getName());
    xml.attribute("path", location);
    if (!kit.isDefault() && isAllowed) {
      // Checked first, so an existing folder only reaches the next branch when overwrite is true.
      if (exists && !overwrite) {
        ((HttpRequestWrapper)req).getHttpResponse().sendError(HttpServletResponse.SC_BAD_REQUEST, "File already exist");
      } else if (exists && isFolder) {
        ((HttpRequestWrapper)req).getHttpResponse().sendError(HttpServletResponse.SC_BAD_REQUEST, "Folder already exist");
      } else if (isFolder) {
        xml.attribute("type", "folder");
        // If mkdirs fails, no status attribute is set and no error is sent.
        created = f.mkdirs();
        if (created) xml.attribute("status", "created");
      } else {
        xml.attribute("type", "file");
        String media = ResourcesUtils.getMediaType(f);
        if (media != null) xml.attribute("media-type", media);
        if (!exists) {
          File dir = f.getParentFile();
          if (!dir.exists()) FileUtils.forceMkdir(dir);
          created = f.createNewFile();
          if (created) {
            ((HttpRequestWrapper)req).getHttpResponse().setStatus(HttpServletResponse.SC_CREATED);
            xml.attribute("status", "created");
          } else {
            ((HttpRequestWrapper)req).getHttpResponse().sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unable to create resource");
          }
        } else {
          // An existing file counts as modified only when content was sent.
          xml.attribute("status", (content != null)? "modified" : "not-modified");
        }
        if (content != null) {
          FileUtils.writeStringToFile(f, content, "utf-8");
          xml.writeText(content);
        }
        KitHistory history = new KitHistory(kr);
        // Runs for new and existing files alike, even when no content was sent.
        history.backup(zone, new StringBuilder("/").append(Files.path(kr.get(zone), f)).toString());
      }
    } else {
      ((HttpRequestWrapper)req).getHttpResponse().sendError(HttpServletResponse.SC_FORBIDDEN);
    }
    // Reached on every branch, errors included, so the file element is always closed.
    xml.closeElement();
  }

}
