package com.obvavik.publish.remote;

import com.obvavik.publish.PublishManager;
import com.obvavik.publish.exceptions.AlreadyRunningException;
import com.obvavik.publish.utils.ConfigProperties;
import com.obvavik.publish.utils.ServletUtils;
import com.topologi.diffx.xml.XMLWriter;
import com.topologi.diffx.xml.XMLWriterImpl;
import com.weborganic.commons.http.HttpWebRequest;
import com.weborganic.commons.io.Files;
import com.weborganic.commons.util.Strings;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The single servlet receiving requests from ObvaVik.
 *
 *  <p>A typical request sent by ObvaVik includes parameters such as:
 *
 *  <pre>
{
     "ps-uriId":         "104052",
     "ps-groupId":       "4",
     "ps-uriOwnerId":    "1",
     "source-type":      "document",
     "source-projectname":"base",
     "source-actiontype":"action",
     "ps-uriVersion":    "1",
     "ps-uriExtension":   "xml",
     "target":            "preview.xml",
     "ps-publishAsUser":  "true",
}
</pre>
 *
 *  <p>Note: all parameters prefixed with <code>ps-</code> are automatically provided
 *  by ObvaVik.
 */
public final class Publisher extends HttpServlet {

  /**
   * As per requirement for <code>HttpServlet</code>.
   */
  private static final long serialVersionUID = 181707323206339272L;

  /**
   * Used to extract library information for the about requests.
   */
  private static final Pattern LIBRARY_PATTERN = Pattern.compile("^(.*)-(.*)\\.(.*?)$");

  /**
   * The build number as found in the manifest.
   */
  private static final String BUILD_NUMBER = Package.getPackage("com.obvavik.publish.remote").getImplementationVersion();

  /**
   * The location of the web app.
   */
  private File webapp = null;

  @Override
  public void init(ServletConfig conf) throws ServletException {
    super.init(conf);
    String contextPath = getServletContext().getRealPath("/");
    // The trailing separator lets later code append relative paths directly.
    if (!contextPath.endsWith(File.separator)) {
      contextPath += File.separatorChar;
    }
    this.webapp = new File(contextPath);
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // POST and GET are handled identically.
    doGet(req, res);
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    HttpWebRequest wreq = new HttpWebRequest(req, res);
    // The request has already been answered when hasError is set, so nothing more is written.
    String action = wreq.getParameter("action", true);
    if (wreq.hasError()) return;
    // "action" parameter is required.
    if (action == null) return;
    // collects the response body written by the actions
    Writer sout = new StringWriter();
    try {
      if ("check".equals(action)) {
        String processID = wreq.getParameter("ps-processId");
        if (processID != null) {
          progress(PublishManager.getInstance().getProgressMessage(processID, true), sout);
        } else {
          // Without a process ID the process is identified by the filtered request properties
          // instead.
          Map<String, String> properties = buildProperties(req, false);
          progress(PublishManager.getInstance().getProgressMessage(properties, true), sout);
        }
      } else if ("peek".equals(action)) {
        peek(req, sout);
      } else if ("publish".equals(action)) {
        publish(wreq, sout);
      } else if ("cancel".equals(action)) {
        cancel(req, sout);
      } else if ("about".equals(action)) {
        about(req, sout);
      } else {
        String msg = "Invalid Action parameter specified: "+action;
        ServletUtils.writeError(System.currentTimeMillis()+"", "Invalid Action", msg, buildProperties(req, false), sout);
        res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      }
    } catch (IOException e) {
      String msg = "An error occurred when running the action "+action+": "+(e.getMessage() == null? e.getClass().getName() : e.getMessage());
      ServletUtils.writeError(System.currentTimeMillis()+"", "Unknown Error", msg, buildProperties(req, false), e, sout);
      res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    } finally {
      // Closing a StringWriter keeps its content, so it is still read below.
      sout.close();
    }
    // return message
    res.setContentType("text/xml; charset=UTF-8");
    res.setCharacterEncoding("utf-8");
    PrintWriter out = res.getWriter();
    out.append(sout.toString());
    out.close();
  }

// Actions methods
// ----------------------------------------------------------------------------

  /**
   * Start a publish/transform process.
   *
   * Any message to the Receiver is appended to the writer and should be placed in the message body of the response
   * (unless it was a hard error and the sendError() was used in the response).
   *
   * The response must be written in utf-8 encoding.
   *
   * @throws IOException if something went wrong when trying to publish the file
   *                     see the exception's message.
   */
  private void publish(HttpWebRequest wreq, Writer resout) throws IOException {
    // get parameters for matching
    String target = wreq.getParameter("target", true);
    String processID = wreq.getParameter("ps-processId");
    // the project name
    String project = wreq.getParameter("source-projectname");
    // the type of source, e.g. document, folder or schedule
    String source = wreq.getParameter("source-type");
    // usually the file extension
    String extension = wreq.getParameter("ps-uriExtension", wreq.getParameter("ps-uploadExtension"));
    String action = wreq.getParameter("source-actiontype");
    // the document type, e.g. "task" (when we can find the scripts there)
    String doctype = wreq.getParameter("source-documenttype");
    // the level of logging
    String logLevel = wreq.getParameter("log-level");
    // Stops if the required target parameter was missing.
    if (wreq.hasError()) return;
    // Determine which transformation is required
    File publish_script = getPublishScript(project, source, extension, doctype, action);
    File templates = new File(this.webapp, "WEB-INF"+File.separator+"template");
    // The script path is built from request parameters, so its canonical form must stay under the
    // template folder; a project name such as ".." would otherwise select a build file outside it.
    // The containment test runs before the existence test.
    if (!isInside(templates, publish_script) || !publish_script.exists()) {
      // Reported in the response body with a normal status rather than through sendError.
      ServletUtils.writeError(processID, "Publish Script Not Found", "The publish script "+Files.path(this.webapp, publish_script)+" was not found", buildProperties(wreq.request(), false), resout);
      return;
    }
    try {
      // submit the process
      PublishManager.getInstance().publish(processID, publish_script, target, logLevel, buildProperties(wreq.request(), true));
    } catch (AlreadyRunningException ex) {
      // A process with the same ID already running is reported rather than started twice.
      ServletUtils.alreadyRunning(processID, ex, buildProperties(wreq.request(), false), resout);
      return;
    }
    // return a check message
    progress(PublishManager.getInstance().getProgressMessage(processID, true), resout);
  }

  /**
   * Builds the properties from the request parameters.
   *
   * @param req          The HTTP request
   * @param forPublish   Whether the properties needed to run a publish process are also added
   *
   * @return The properties sent by the Receiver.
   */
  private Map<String, String> buildProperties(HttpServletRequest req, boolean forPublish) throws IOException {
    Map<String, String> properties = new HashMap<String, String>();
    // Each name yields at most the first value of that parameter.
    @SuppressWarnings("unchecked") Enumeration<String> pns = req.getParameterNames();
    while (pns.hasMoreElements()) {
      String pname = pns.nextElement();
      // Only parameters prefixed "ps-", "target-" or "style-" are kept. "style-" names gain a
      // "ps-" prefix, so "style-x" becomes "ps-style-x". For a repeated parameter only its first
      // value is stored.
      if (pname.startsWith("ps-") || pname.startsWith("target-") || pname.startsWith("style-")) {
        String pvalue = req.getParameter(pname);
        if (pname.startsWith("style-")) {
          properties.put("ps-"+pname, pvalue);
        } else {
          properties.put(pname, pvalue);
        }
      }
    }
    if (forPublish) {
      String contextPath = getServletContext().getRealPath("/");
      if (!contextPath.endsWith(File.separator)) {
        contextPath += File.separatorChar;
      }
      File root_work = new File(contextPath + "WEB-INF" + File.separator + "working");
      // The working folder is derived from the request's URI, upload or group parameters and sits
      // under the canonical working root.
      properties.put("ps-working", buildWorkingFolder(req, root_work.getCanonicalPath()));
      properties.put("ps-workingRoot", root_work.getCanonicalPath());

      // The scheme, host and port are taken from the config when available.
      String scheme = ConfigProperties.getProperty("publisher.scheme");
      if (scheme == null) {
        scheme = req.getScheme();
      }
      String host = ConfigProperties.getProperty("publisher.host");
      if (host == null) {
        host = req.getServerName();
      }
      int port;
      try {
        // A missing setting reaches parseInt as null, which throws NumberFormatException like a
        // malformed value, so both fall back to the request port.
        port = Integer.parseInt(ConfigProperties.getProperty("publisher.port"));
      } catch (NumberFormatException e) {
        // use default server URL values
        port = req.getServerPort();
      }

      properties.put("ps-engineUrl", scheme + "://" + host + ":" + port + req.getContextPath());

      String jsessionid = req.getParameter("ps-jsessionid");
      if (jsessionid != null) {
        properties.put("ps-sessionfolder", PublishManager.createSessionFolder(jsessionid));
      }
      properties.put("ps-webRoot", getServletContext().getRealPath("/"));
    }
    return properties;
  }

//Support methods -- gets location of working folder
//----------------------------------------------------------------------------
  /**
   * Return the working folder for the given request and root.
   *
   * @param root the root location of the folder.
   *
   * @return the path.
   */
  private String buildWorkingFolder(HttpServletRequest req, String root) {
    String uripath = req.getParameter("ps-uriPath");
    String uploadPath = req.getParameter("ps-uploadPath");
    boolean isFolder = "folder".equals(req.getParameter("uri-type"));
    String pshost = req.getParameter("ps-host");
    if (pshost == null) pshost = "";
    String work = root+File.separator;
    if (uripath != null) {
      String host = req.getParameter("ps-uriHost");
      work += (host != null? host : pshost)+uripath+(isFolder? "/ps-folder" : "/ps-uri");
    } else if (uploadPath != null) {
      // A slash is inserted only when the upload path lacks a leading one, giving
      // "<host>/ps-users/<user>/<path>/ps-upload".
      work += pshost+"/ps-users/"+req.getParameter("ps-username")+(uploadPath.charAt(0) == '/'?"":"/")+uploadPath+"/ps-upload";
    } else {
      // use the group folder as the browser group has different characteristics
      String gpfolder = req.getParameter("ps-groupFolder");
      work += pshost+(gpfolder != null ? gpfolder : "")+"/ps-group";
    }
    // Every ".." becomes "_" after the separators are normalised, so no request parameter can
    // climb out of the working root; "/a/../b/ps-uri" becomes "/a/_/b/ps-uri".
    return work.replace('/', File.separatorChar).replaceAll("\\.\\.", "_");
  }

// Other actions
// ----------------------------------------------------------------------------

  /**
   * Returns information about this servlet.
   *
   * @throws IOException
   */
  private void about(HttpServletRequest req, Writer out) throws IOException {
    XMLWriter xml = new XMLWriterImpl(out);
    xml.openElement("about");
    // Build number is used to identify the version
    xml.element("buildnumber", BUILD_NUMBER);
    // Libraries
    xml.openElement("libraries");
    List<String> libraries = new ArrayList<String>();
    // Servlet libraries
    File lib = new File(getServletContext().getRealPath("/WEB-INF/lib"));
    String[] libs = lib.list(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        return name.matches(LIBRARY_PATTERN.pattern());
      }
    });
    // list returns null when the folder is absent, and that folder then contributes no libraries.
    if (libs != null) {
      libraries.addAll(Arrays.asList(libs));
    }
    // Ant extension libraries
    lib = new File(getServletContext().getRealPath("/WEB-INF/template/default/ant-extensions/lib"));
    libs = lib.list(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        return name.matches(LIBRARY_PATTERN.pattern());
      }
    });
    if (libs != null) {
      libraries.addAll(Arrays.asList(libs));
    }
    for (String library : libraries) {
      Matcher matcher = LIBRARY_PATTERN.matcher(library);
      // The filename filter admitted only matching names, so find always succeeds here and the
      // groups are set.
      matcher.find();
      xml.openElement("library");
      xml.attribute("version", matcher.group(2));
      xml.attribute("extension", matcher.group(3));
      xml.writeText(matcher.group(1));
      xml.closeElement();
    }
    xml.closeElement();
    xml.closeElement();
  }

  /**
   * Cancels the current publish process.
   *
   * @throws IOException
   */
  private void cancel(HttpServletRequest req, Writer out) throws IOException {
    String processID = req.getParameter("ps-processId");
    PublishManager manager = PublishManager.getInstance();
    // With an ID the cancelled process's log is returned as a peek; otherwise the process is
    // matched by request properties and a check message is returned.
    if (processID != null) {
      manager.cancel(processID);
      Map<String, StringBuffer> msgs = manager.peek(Collections.singleton(processID));
      XMLWriter xml = new XMLWriterImpl(out);
      xml.openElement("peek");
      xml.writeXML(msgs.get(processID).toString());
      xml.closeElement();
    } else {
      Map<String, String> props = buildProperties(req, false);
      manager.cancel(props);
      progress(manager.getProgressMessage(props, true), out);
    }
  }

  /**
   * Returns the logs of current publisher processes.
   *
   * @throws IOException
   */
  private void peek(HttpServletRequest req, Writer out) throws IOException {
    String[] processIDs = req.getParameterValues("ps-processId");
    // An absent or empty list of IDs is passed to the manager as null.
    Map<String, StringBuffer> msgs = PublishManager.getInstance().peek((processIDs == null || processIDs.length == 0)? null : Arrays.asList(processIDs));
    XMLWriter xml = new XMLWriterImpl(out);
    xml.openElement("peeks", true);
    for (String key : msgs.keySet()) {
      xml.writeXML(msgs.get(key).toString());
    }
    xml.closeElement();
  }

  /**
   * Returns the check message.
   *
   * @throws IOException
   */
  private void progress(StringBuffer sb, Writer out) throws IOException {
    XMLWriter xml = new XMLWriterImpl(out);
    xml.openElement("check");
    xml.writeXML(sb.toString());
    xml.closeElement();
  }

// Support methods
// ----------------------------------------------------------------------------

  /**
   * Return the appropriate script to use for the process.
   * @param project
   * @param source
   * @param extension
   * @return the publish script to use.
   */
  private File getPublishScript(String project, String source, String extension, String doctype, String action) {
    // This must name the same folder that publish checks containment against.
    File templates = new File(this.webapp, "WEB-INF"+File.separator+"template");
    String scriptPath;
    // For the top-level schedule script
    if ("schedule".equals(source)) {
      // Schedules ignore extension, doctype and action: base/schedule/build.xml.
      scriptPath = project+File.separator+source+File.separator+"build.xml";
    } else {
      // With project "base", source "document", extension "xml", no doctype and action "action"
      // this gives base/document/xml/action/build.xml. With doctype "task" the source segment is
      // dropped: base/xml/task/action/build.xml. The extension segment is used only for documents.
      scriptPath = project+File.separator+
          ((Strings.isEmpty(doctype)? source+File.separator : ""))+
          (("document".equals(source) && !Strings.isEmpty(extension))? extension+File.separator : "")+
          (Strings.isEmpty(doctype)? "" : doctype+File.separator)+
          action+File.separator+"build.xml";
    }
    return new File(templates, scriptPath);
  }

  /**
   * Indicates whether the specified file is located within the base folder.
   *
   * @param base the base folder
   * @param file the file to check
   * @return <code>true</code> if the canonical path of the file is under the base folder.
   * @throws IOException if the canonical paths cannot be computed
   */
  private static boolean isInside(File base, File file) throws IOException {
    // The trailing separator stops a sibling such as "template2" from passing as inside
    // "template". Canonical paths resolve ".." segments and symbolic links before the comparison.
    String basePath = base.getCanonicalPath();
    if (!basePath.endsWith(File.separator)) {
      basePath += File.separator;
    }
    return file.getCanonicalPath().startsWith(basePath);
  }

} // END Class
