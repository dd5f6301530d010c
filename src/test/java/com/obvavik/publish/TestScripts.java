package com.obvavik.publish;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Writes the publish script that the tests run.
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

}
