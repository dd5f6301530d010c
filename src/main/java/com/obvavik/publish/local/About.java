package com.obvavik.publish.local;

import com.topologi.diffx.xml.XMLWriter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.weborganic.berlioz.BerliozException;
import org.weborganic.berlioz.GlobalSettings;
import org.weborganic.berlioz.content.ContentGenerator;
import org.weborganic.berlioz.content.ContentRequest;

/**
 * Reports information about this instance of the local publication system.
 */
public final class About implements ContentGenerator {
  
  /**
   * Pattern used to identify the library and extract the version and name.
   */
  private static final Pattern LIBRARY_PATTERN = Pattern.compile("^(.*)-(.*)\\.(.*?)$");
  
  /**
   * The implementation version of this package.
   */
  private static String BUILD_NUMBER = Package.getPackage("com.obvavik.publish.local").getImplementationVersion();

  /**
   * Failures are written as an error element in the output rather than thrown.
   */
  @Override
  public void process(ContentRequest req, XMLWriter xml) throws BerliozException, IOException {
    try {
      xml.openElement("about");    
      // Report some main application info
      xml.element("buildnumber", BUILD_NUMBER);
      // List all the libraries being used
      xml.openElement("libraries");
      File lib = new File(GlobalSettings.getRepository(), "lib");
      // list returns null when the lib folder is missing, in which case no library elements are
      // written.
      String[] libraries = lib.list(new FilenameFilter() {
        public boolean accept(File dir, String name) {
          return name.matches(LIBRARY_PATTERN.pattern());
        }
      });
      // List all the libraries
      if (libraries != null) { 
        for (String libraryName : libraries) {
          // The greedy groups split at the last hyphen and the last dot: "commons-io-2.4.jar"
          // gives name "commons-io", version "2.4" and extension "jar". find always succeeds
          // because the filter matched the same pattern.
          Matcher matcher = LIBRARY_PATTERN.matcher(libraryName);
          // the groups are: (1) name (2) version (3) extension
          matcher.find();
          xml.openElement("library");
          xml.attribute("version", matcher.group(2));
          xml.attribute("extension", matcher.group(3));
          xml.writeText(matcher.group(1));
          xml.closeElement();
        }
      }
      xml.closeElement();
      xml.closeElement();
    } catch (Exception e) {
      xml.openElement("error");
      xml.element("title", "Unknown Error");
      xml.element("message", "An error occurred when checking status: "+(e.getMessage() == null? e.getClass().getName() : e.getMessage()));
      StringWriter st = new StringWriter();
      e.printStackTrace(new PrintWriter(st));
      xml.element("stacktrace", st.toString());
      xml.closeElement();
    }
  }
}
