/*
 * Checks that the working files cleaner spares a folder a job still uses and removes an old one
 * once the job is gone. The test points GlobalSettings at a temporary WEB-INF, runs a slow publish
 * whose ps-working lies under WEB-INF/working, and places a file four days old in it. It reaches
 * the private nested cleaner and its clean method by reflection and calls it twice: while the job
 * is remembered, and after the job is cancelled and dropped by a final check.
 */
package com.obvavik.publish.utils;

import static com.obvavik.publish.TestScripts.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvavik.publish.PublishManager;
import com.obvavik.publish.TestScripts;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.weborganic.berlioz.GlobalSettings;

/**
 * The cleaner of the working files under WEB-INF/working.
 */
public class FilesCleanerThreadTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void theWorkingFilesCleanerSparesAFolderInUseAndRemovesAnOldOne() throws Exception {
    File webinf = this.tmp.newFolder("WEB-INF").getCanonicalFile();
    // The cleaner works under this repository, so the working folder must lie inside it.
    GlobalSettings.setRepository(webinf);
    File working = new File(webinf, "working/host/a.xml/ps-uri");
    Map<String, String> properties = new HashMap<String, String>();
    properties.put("ps-uriPath", "/cleaner/a.xml");
    properties.put("ps-working", working.getPath());
    PublishManager manager = PublishManager.getInstance();
    manager.publish("cleaner", TestScripts.write(this.tmp.newFolder("template")), "slow", null, properties);
    waitFor("cleaner", ">Waiting</message>");
    File old = new File(working, "old.xml");
    FileUtils.touch(old);
    // Four days back: 4 × 24 × 3600 × 1000 = 345,600,000 ms; setLastModified reports whether it
    // worked.
    assertTrue(old.setLastModified(System.currentTimeMillis() - 4 * 24 * 3600 * 1000L));
    // The nested class and its constructor are private, so both are opened by reflection.
    Constructor<?> constructor = Class.forName(FilesCleanerThread.class.getName() + "$WorkingFilesCleaner").getDeclaredConstructor();
    constructor.setAccessible(true);
    Object cleaner = constructor.newInstance();
    Method clean = cleaner.getClass().getDeclaredMethod("clean");
    clean.setAccessible(true);
    clean.invoke(cleaner);
    // The old file stays while the slow job still holds its folder.
    assertTrue(old.exists());
    manager.cancel("cleaner");
    waitFor("cleaner", "<status>cancel</status>");
    // the check that reports the end forgets the job, and so frees its folder
    manager.getProgressMessage("cleaner", true);
    clean.invoke(cleaner);
    assertFalse(old.exists());
    // The whole working folder goes, not just the old file.
    assertFalse(working.exists());
  }

}
