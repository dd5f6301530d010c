/*
 * Serves a copy of src/main/webapp with Jetty on a loopback port and tests each servlet action
 * over HTTP GET. The copy lives in a class-level temporary folder, with the test script placed
 * under WEB-INF/template at the folder that OBJECT's parameters name, empty library files for the
 * about pages and settings files in a sibling folder. call returns the status code, a space and
 * the body, so tests check codes and markup in one string; waitFor polls a request until its
 * answer holds a text. The server and folder are shared by all tests, so each test uses its own
 * process IDs and paths.
 */
package com.obvavik.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each job over HTTP, on a copy of the web app served as web.xml joins it.
 */
public class WebAppTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static File webapp;

  private static Server server;

  private static String base;

  private static final String OBJECT = "source-projectname=base&source-type=document&ps-uriExtension=xml&source-actiontype=action&ps-uriHost=host";

  @BeforeClass
  public static void start() throws Exception {
    // Canonical, so expected paths built from it carry no relative parts or links.
    webapp = new File(tmp.getRoot(), "publisher").getCanonicalFile();
    FileUtils.copyDirectory(new File("src/main/webapp"), webapp);
    // The folder path follows OBJECT's source-projectname, source-type, ps-uriExtension and
    // source-actiontype values: base, document, xml, action.
    TestScripts.write(new File(webapp, "WEB-INF/template/base/document/xml/action"));
    // The about tests expect the name tool, version 2.1 and extension txt from this file's name.
    FileUtils.touch(new File(webapp, "WEB-INF/lib/tool-2.1.txt"));
    FileUtils.touch(new File(webapp, "WEB-INF/template/default/ant-extensions/lib/ext-1.2.jar"));
    // ObvaVik's own settings, in the folder above the web app
    File config = new File(tmp.getRoot(), "webapp/WEB-INF/config");
    FileUtils.writeStringToFile(new File(config, "template.properties"), "webSiteScheme=https\nwebSitePort=8443\nwebSiteAddress=ps.local\n", "utf-8");
    FileUtils.writeStringToFile(new File(config, "global.properties"), "redirectPorts=80,443\napiPort=9090\n", "utf-8");
    // Port 0 lets the system pick a free port; the real port is read back from the connector after
    // start.
    server = new Server(new InetSocketAddress("127.0.0.1", 0));
    server.setHandler(new WebAppContext(webapp.getPath(), "/"));
    server.start();
    base = "http://127.0.0.1:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort();
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  @Test
  public void publishRunsTheScriptInTheBackground() throws IOException {
    String check = call("/publish?action=publish&target=publish&ps-processId=w1&" + OBJECT + "&ps-uriPath=/docs/w1.xml");
    // The answer comes before the job ends and echoes the parameters, including the derived
    // ps-working under the copy's WEB-INF/working.
    assertTrue(check, check.startsWith("200 <check><publish id=\"w1\"><parameters>"));
    assertTrue(check, check.contains("<ps-working>" + new File(webapp, "WEB-INF/working/host/docs/w1.xml/ps-uri").getPath() + "</ps-working>"));
    // Polled with peek, since a check that sees the job complete may drop it.
    waitFor("/publish?action=peek&ps-processId=w1", "<status>complete</status>");
    assertTrue(call("/publish?action=check&ps-processId=w1").contains(">Publishing /docs/w1.xml</message>"));
    assertTrue(new File(webapp, "WEB-INF/working/host/docs/w1.xml/ps-uri").isDirectory());
  }

  @Test
  public void publishRefusesWhatItCannotRun() throws IOException {
    String publish = "/publish?action=publish&ps-processId=w2&ps-uriPath=/docs/w2.xml&";
    // No target parameter, so the request is refused with 400.
    assertTrue(call(publish + OBJECT).startsWith("400 "));
    // Project "none" has no template folder, so no script is found.
    assertTrue(call(publish + "target=publish&" + OBJECT.replace("=base", "=none")).contains("<title>Publish Script Not Found</title>"));
    // a script outside WEB-INF/template is not run, even where it exists
    TestScripts.write(new File(webapp, "WEB-INF/document/xml/action"));
    // Project ".." would name WEB-INF/document/xml/action, which exists now, yet the script is
    // still reported not found.
    assertTrue(call(publish + "target=publish&" + OBJECT.replace("=base", "=..")).contains("<title>Publish Script Not Found</title>"));
    // no parameter climbs out of the working folder
    String dots = call(publish + "target=fail&" + OBJECT.replace("=host", "=..") + "/../x");
    assertTrue(dots, dots.contains("<ps-working>" + new File(webapp, "WEB-INF/working/_/_/x/docs/w2.xml/ps-uri").getPath() + "<"));
  }

  @Test
  public void checkByParametersFindsTheJobAndForgetsItOnceComplete() throws IOException {
    call("/publish?action=publish&target=publish&ps-processId=w3&" + OBJECT + "&ps-uriPath=/docs/w3.xml");
    // Finds the job by host and path rather than by process ID.
    String check = "/publish?action=check&ps-uriHost=host&ps-uriPath=/docs/w3.xml";
    waitFor(check, "<status>complete</status>");
    // The check that saw complete dropped the job, so the next check reports not running.
    assertTrue(call(check).contains("<title>Publishing Action Not Running</title>"));
  }

  @Test
  public void peekShowsTheJobsWithoutDrainingThem() throws IOException {
    call("/publish?action=publish&target=publish&ps-processId=w4&" + OBJECT + "&ps-uriPath=/docs/w4.xml");
    String peek = waitFor("/publish?action=peek&ps-processId=w4", "<status>complete</status>");
    // A second peek gives the same answer, showing peek leaves the messages in place.
    assertEquals(peek, call("/publish?action=peek&ps-processId=w4"));
    // Without a process ID, peek lists the jobs, w4 among them.
    assertTrue(call("/publish?action=peek").contains("<publish id=\"w4\">"));
  }

  @Test
  public void cancelByIdOrByTheObjectEndsTheJob() throws IOException {
    String publish = "/publish?action=publish&target=slow&" + OBJECT;
    call(publish + "&ps-processId=w5&ps-uriPath=/docs/w5.xml");
    call(publish + "&ps-processId=w6&ps-uriPath=/docs/w6.xml");
    waitFor("/publish?action=peek&ps-processId=w5", ">Waiting</message>");
    // Cancelling by ID answers with a peek of that job.
    assertTrue(call("/publish?action=cancel&ps-processId=w5").startsWith("200 <peek><publish id=\"w5\">"));
    // Cancels w6 by its host and path instead of its ID.
    call("/publish?action=cancel&ps-uriHost=host&ps-uriPath=/docs/w6.xml");
    waitFor("/publish?action=peek&ps-processId=w5", "<status>cancel</status>");
    waitFor("/publish?action=peek&ps-processId=w6", "<status>cancel</status>");
  }

  @Test
  public void aboutListsTheLibrariesAndAnUnknownActionIsRefused() throws IOException {
    String about = call("/publish?action=about");
    assertTrue(about, about.startsWith("200 <about><buildnumber"));
    // Name, version and extension come from splitting "tool-2.1.txt" in WEB-INF/lib.
    assertTrue(about, about.contains("<library version=\"2.1\" extension=\"txt\">tool</library>"));
    // The default template's ant-extensions/lib is listed too: "ext-1.2.jar".
    assertTrue(about, about.contains("<library version=\"1.2\" extension=\"jar\">ext</library>"));
    String unknown = call("/publish?action=unknown&ps-processId=w7");
    // An unknown action gives 400 and still echoes the given parameters.
    assertTrue(unknown, unknown.startsWith("400 <root><publish "));
    assertTrue(unknown, unknown.contains("<parameters><ps-processId>w7</ps-processId></parameters>"));
  }

  @Test
  public void localPagesShowTheLibrariesAndTheSettingsSyncedAtStart() throws IOException {
    String about = call("/local/about");
    assertTrue(about, about.startsWith("200 <about><buildnumber"));
    assertTrue(about, about.contains("<library version=\"2.1\" extension=\"txt\">tool</library>"));
    String settings = call("/local/settings");
    assertTrue(settings, settings.startsWith("200 <properties>"));
    assertTrue(settings, settings.contains("<property name=\"logging.level\" value=\"info\"/>"));
    assertTrue(settings, settings.contains("<property name=\"publisher.scheme\" value=\"https\"/>"));
    assertTrue(settings, settings.contains("<property name=\"publisher.port\" value=\"8443\"/>"));
    assertTrue(settings, settings.contains("<property name=\"publisher.redirectports\" value=\"80,443\"/>"));
    // Built from webSiteAddress ps.local and apiPort 9090 with scheme http, though the template
    // scheme is https.
    assertTrue(settings, settings.contains("<property name=\"deck.api-url\" value=\"http://ps.local:9090\"/>"));
    // The host comes from webSiteAddress; the site prefix is expected empty.
    assertTrue(settings, settings.endsWith("<property name=\"ps-publisher.host\" value=\"ps.local\"/><property name=\"ps-publisher.siteprefix\" value=\"\"/></properties>"));
  }

  @Test
  public void getShowsAFolderOrAFileOfTheWebAppOnly() throws IOException {
    FileUtils.writeStringToFile(new File(webapp, "get/a.txt"), "a & b", "utf-8");
    // A folder lists its children one level down; text/plain comes from the ".txt" name.
    assertEquals("200 <file name=\"get\" path=\"get\" type=\"folder\"><file name=\"a.txt\" path=\"get/a.txt\" type=\"file\" media-type=\"text/plain\"/></file>",
        call("/resources/get?location=get"));
    // A single file holds its text, escaped, so "&" becomes "&amp;".
    assertEquals("200 <file name=\"a.txt\" path=\"get/a.txt\" type=\"file\" media-type=\"text/plain\">a &amp; b</file>",
        call("/resources/get?location=get/a.txt"));
    // A sibling folder whose name starts with "publisher" is still outside the web app, so 403.
    assertTrue(call("/resources/get?location=../publisher2").startsWith("403 "));
  }

  @Test
  public void putWritesInsideAKitAndKeepsEachVersion() throws IOException {
    String put = "/resources/put?location=WEB-INF/template/kit/css/a.css";
    // The first write gives 201 with status created and the media type from ".css".
    assertTrue(call(put + "&content=v1").startsWith("201 <file name=\"a.css\" path=\"WEB-INF/template/kit/css/a.css\" type=\"file\" media-type=\"text/css\" status=\"created\">v1</file>"));
    // A file that exists is not replaced without overwrite=true, so 400.
    assertTrue(call(put + "&content=v2").startsWith("400 "));
    assertTrue(call(put + "&content=v2&overwrite=true").contains("status=\"modified\">v2</file>"));
    assertEquals("v2", FileUtils.readFileToString(new File(webapp, "WEB-INF/template/kit/css/a.css"), "utf-8"));
    // Two history entries after the created and modified writes.
    File[] history = new File(webapp, "WEB-INF/history/kit/css/a.css").listFiles();
    assertEquals(2, history.length);
    // A location with no extension and no content becomes a folder; one with a dot needs
    // type=folder.
    assertTrue(call("/resources/put?location=WEB-INF/template/kit/js").contains("type=\"folder\" status=\"created\""));
    assertTrue(call("/resources/put?location=WEB-INF/template/kit/js.d&type=folder").contains("type=\"folder\" status=\"created\""));
    assertTrue(new File(webapp, "WEB-INF/template/kit/js.d").isDirectory());
    // Writes are refused with 403 in the default template, outside WEB-INF/template, and wherever
    // ".." leads out of a kit, even with overwrite.
    assertTrue(call("/resources/put?location=WEB-INF/template/default/a.css&content=x").startsWith("403 "));
    assertTrue(call("/resources/put?location=WEB-INF/config/a.xml&content=x").startsWith("403 "));
    assertTrue(call("/resources/put?location=WEB-INF/template/../config/config.xml&content=x&overwrite=true").startsWith("403 "));
    assertTrue(call("/resources/put?location=WEB-INF/template/kit/../../config/config.xml&content=x&overwrite=true").startsWith("403 "));
  }

  /**
   * @return the status, a space and the body of the answer to the GET request.
   */
  private static String call(String path) throws IOException {
    HttpURLConnection connection = (HttpURLConnection)new URL(base + path).openConnection();
    int status = connection.getResponseCode();
    // HttpURLConnection throws from getInputStream at 400 and above, so the error stream is read
    // there; it may be null.
    InputStream in = status < 400? connection.getInputStream() : connection.getErrorStream();
    return status + " " + (in == null? "" : IOUtils.toString(in, "utf-8"));
  }

  /**
   * @return the first answer to the request that holds the text, within ten seconds.
   */
  private static String waitFor(String path, String text) throws IOException {
    // 100 tries with 100 ms sleeps, about ten seconds.
    for (int i = 0; i < 100; i++) {
      String answer = call(path);
      if (answer.contains(text)) return answer;
      try {
        Thread.sleep(100);
      } catch (InterruptedException ex) {
        // An interrupt ends the polling and falls through to the failure.
        break;
      }
    }
    fail(path + " did not show " + text);
    // Never reached, as fail throws; the method still needs a return.
    return null;
  }

}
