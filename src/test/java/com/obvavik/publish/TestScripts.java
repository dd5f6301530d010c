package com.obvavik.publish;

import java.io.File;
import java.io.IOException;

import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;

/**
 * Writes the publish script that the tests run, and waits for what its jobs show.
 */
public final class TestScripts {

  private TestScripts() {}

  /**
   * Writes build.xml in the folder, with a "publish" target that echoes text and progress, a "slow"
   * one that takes five seconds unless cancelled, and a "fail" one.
   */
  public static File write(File folder) throws IOException {
    StringBuilder slow = new StringBuilder();
    for (int i = 0; i < 50; i++) {
      slow.append("<sleep milliseconds=\"100\"/>");
    }
    File script = new File(folder, "build.xml");
    FileUtils.writeStringToFile(script, "<project default=\"publish\">"
        + "<target name=\"publish\"><echo>Publishing ${ps-uriPath}</echo><echo>40</echo>"
        + "<echo>&lt;progress percent=\"75\" text=\"Almost\"/&gt;</echo><echo>a &lt; b</echo></target>"
        + "<target name=\"slow\"><echo>Waiting</echo>" + slow + "</target>"
        + "<target name=\"fail\"><fail message=\"Broken\"/></target></project>", "utf-8");
    return script;
  }

  /**
   * Waits up to ten seconds for the job's messages, read through the manager, to show the text.
   */
  public static void waitFor(String id, String text) throws InterruptedException {
    for (int i = 0; i < 100; i++) {
      if (PublishManager.getInstance().peek(Collections.singleton(id)).get(id).indexOf(text) > 0) return;
      Thread.sleep(100);
    }
    Assert.fail("Job " + id + " did not show " + text);
  }

}
