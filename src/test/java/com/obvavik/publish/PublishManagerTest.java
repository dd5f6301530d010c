/*
 * Drives publish jobs through the shared PublishManager singleton. Each test runs the Ant script
 * that TestScripts writes into a fresh temporary folder, polls the job with waitFor until a status
 * or message shows, then reads the full messages through getProgressMessage or peek. The manager
 * outlives each test and is used from several threads, so every test uses its own job IDs and
 * object paths; this keeps a job still running or remembered from one test from refusing a publish
 * in another. The properties helper derives ps-working from the object path, so each job's working
 * folder lies under the test's temporary root.
 */
package com.obvavik.publish;

import static com.obvavik.publish.TestScripts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvavik.publish.exceptions.AlreadyRunningException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The publish job, through the manager as the Publisher servlet calls it.
 */
public class PublishManagerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * One instance for the whole JVM, so jobs left running or not yet checked by one test stay
   * visible to every later test.
   */
  private final PublishManager manager = PublishManager.getInstance();

  private File script;

  @Before
  public void writeScript() throws IOException {
    // Runs before each test, so every test gets its own build.xml in a new temporary folder.
    this.script = TestScripts.write(this.tmp.newFolder("template"));
  }

  @Test
  public void publishRunsToCompleteAndIsForgottenOnceChecked() throws Exception {
    // A null level keeps the messages that the next test filters out. The job runs in the
    // background, so the assertions wait for the complete status first.
    this.manager.publish("pm-complete", this.script, "publish", null, properties("/complete.xml"));
    waitFor("pm-complete", "<status>complete</status>");
    // Passing true asks for the check that, once it reports complete, drops the job, as the last
    // assertion expects.
    String check = this.manager.getProgressMessage("pm-complete", true).toString();
    assertTrue(check, check.contains("<status>complete</status>"));
    assertTrue(check, check.contains("task=\"echo\">Publishing /complete.xml</message>"));
    // The echoed progress element becomes an in-progress message: percent 75 gives progress="75"
    // and its text attribute gives the text.
    assertTrue(check, check.contains("type=\"in-progress\" target=\"publish\" task=\"echo\" progress=\"75\">Almost</message>"));
    // Ant reads the script's "a &lt; b" as "a < b", and the message escapes it again.
    assertTrue(check, check.contains(">a &lt; b</message>"));
    assertTrue(check, check.contains("<message logged=\"false\" type=\"complete\">Publishing Complete</message>"));
    assertTrue(new File(properties("/complete.xml").get("ps-working")).isDirectory());
    // the check that reported complete removed the job
    assertNotRunning(this.manager.getProgressMessage("pm-complete", true).toString(), "pm-complete");
  }

  @Test
  public void messagesBelowTheJobsLogLevelAreLeftOut() throws Exception {
    // With the "error" level, the echo messages are less severe than error and so no message names
    // the echo task.
    this.manager.publish("pm-quiet", this.script, "publish", "error", properties("/quiet.xml"));
    waitFor("pm-quiet", "<status>complete</status>");
    assertFalse(this.manager.getProgressMessage("pm-quiet", true).toString().contains("task=\"echo\""));
  }

  @Test
  public void publishingTheSameObjectWhileItRunsIsRefusedUntilCancelled() throws Exception {
    // The slow target runs about five seconds, long enough for the second publish to find it
    // running.
    this.manager.publish("pm-slow", this.script, "slow", null, properties("/slow.xml"));
    try {
      // A new job ID on the same object is refused; the exception reports the running job's ID and
      // status, not the new one's.
      this.manager.publish("pm-again", this.script, "slow", null, properties("/slow.xml"));
      fail("The second publish should be refused");
    } catch (AlreadyRunningException ex) {
      assertEquals("pm-slow", ex.getJobID());
      assertEquals("in-progress", ex.getStatus());
    }
    // Waiting for the first echo makes the cancel reach a build that has started.
    waitFor("pm-slow", ">Waiting</message>");
    this.manager.cancel("pm-slow");
    waitFor("pm-slow", "<status>cancel</status>");
    assertTrue(this.manager.getProgressMessage("pm-slow", true).toString().contains(">Publishing Cancelled</message>"));
  }

  @Test
  public void publishingTheSameObjectTwiceAtOnceStartsOneJob() throws Exception {
    // Holding all eight threads on the latch releases them together, so their publishes of one
    // object race; exactly one may be accepted.
    final CountDownLatch start = new CountDownLatch(1);
    final List<String> accepted = Collections.synchronizedList(new ArrayList<String>());
    List<Thread> requests = new ArrayList<Thread>();
    for (int i = 0; i < 8; i++) {
      final String id = "pm-twice" + i;
      Thread request = new Thread() {
        @Override
        public void run() {
          try {
            start.await();
            PublishManagerTest.this.manager.publish(id, PublishManagerTest.this.script, "slow", null, properties("/twice.xml"));
            accepted.add(id);
          } catch (AlreadyRunningException ex) {
            // refused, as it should be for all but one
          } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
          }
        }
      };
      request.start();
      requests.add(request);
    }
    start.countDown();
    for (Thread request : requests) {
      request.join();
    }
    // Cancelled before the assertion, so a failing count still leaves no slow job holding the
    // object for later tests.
    for (String id : accepted) {
      this.manager.cancel(id);
    }
    assertEquals(accepted.toString(), 1, accepted.size());
  }

  @Test
  public void aFailingScriptEndsInErrorThenFail() throws Exception {
    this.manager.publish("pm-fail", this.script, "fail", null, properties("/fail.xml"));
    waitFor("pm-fail", "<status>error</status>");
    String check = this.manager.getProgressMessage("pm-fail", true).toString();
    // The index must be above zero because the messages follow the publish element's opening tags.
    int error = check.indexOf("type=\"error\">An error occurred while running the Ant script: ");
    assertTrue(check, error > 0 && check.indexOf("Broken", error) > 0);
    // The fail message must come after the error message.
    assertTrue(check, check.indexOf("type=\"fail\">Publishing Failed</message>") > error);
  }

  @Test
  public void anUnknownJobIsNotRunning() {
    assertNotRunning(this.manager.getProgressMessage("pm-unknown", true).toString(), "pm-unknown");
    // peek must answer for an unknown ID too, with the same not-running reply as check.
    Map<String, StringBuffer> peeks = this.manager.peek(Collections.singleton("pm-unknown"));
    assertNotRunning(peeks.get("pm-unknown").toString(), "pm-unknown");
  }

  private static void assertNotRunning(String xml, String id) {
    // The not-running reply still carries the asked ID, with status error.
    assertTrue(xml, xml.startsWith("<publish id=\""+id+"\"><title>Publishing Action Not Running</title><status>error</status>"));
  }

  private Map<String, String> properties(String path) {
    Map<String, String> properties = new HashMap<String, String>();
    properties.put("ps-uriPath", path);
    properties.put("ps-uriHost", "host");
    // For "/complete.xml" this gives <tmp>/working/host/complete.xml/ps-uri.
    properties.put("ps-working", new File(this.tmp.getRoot(), "working/host" + path + "/ps-uri").getAbsolutePath());
    return properties;
  }

}
