package com.obvavik.publish.resources;

import com.topologi.diffx.xml.XMLWriter;
import com.weborganic.commons.io.Files;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;

/**
 * Utilities for the resources handlers.
 */
public final class ResourcesUtils {

  /** Private constructor. */
  private ResourcesUtils() {}

  /**
   * Returns the media type of the file from its name, for example "application/xml" for "a.xml".
   *
   * @param file the file
   * @return the media type, or <code>null</code> if unknown.
   */
  public static String getMediaType(File file) {
    return URLConnection.getFileNameMap().getContentTypeFor(file.getName());
  }

  /**
   * Writes the file as a <code>file</code> element, with its name, its path under the root, its
   * type (file or folder) and, for a file, its media type.
   *
   * <p>A folder holds its children, accepted by the filter when one is given, down to the depth.
   *
   * @param root    the root folder the path is relative to
   * @param file    the file or folder to write
   * @param xml     where the XML is written
   * @param depth   how many levels of children a folder holds
   * @param content whether a file holds its text
   * @param filter  the filter for the children, or <code>null</code> for all
   */
  public static void fileToXML(File root, File file, XMLWriter xml, int depth, boolean content, FileFilter filter) throws IOException {
    xml.openElement("file", true);
    xml.attribute("name", file.getName());
    xml.attribute("path", Files.path(root, file));
    if (file.isDirectory()) {
      xml.attribute("type", "folder");
      File[] children = file.listFiles(filter);
      if (depth > 0 && children != null) {
        // sorted, as the listing order is not defined
        Arrays.sort(children);
        for (File child : children) {
          fileToXML(root, child, xml, depth - 1, content, filter);
        }
      }
    } else {
      xml.attribute("type", "file");
      String media = getMediaType(file);
      if (media != null) xml.attribute("media-type", media);
      if (content && file.isFile()) {
        xml.writeText(FileUtils.readFileToString(file, "utf-8"));
      }
    }
    xml.closeElement();
  }

}
