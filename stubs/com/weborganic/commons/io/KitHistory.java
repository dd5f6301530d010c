/*
 * Stand-in for the com.weborganic.commons library, which no registry serves: the members the
 * publisher calls, written for this project.
 */
package com.weborganic.commons.io;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Keeps every version written of a kit's files, under WEB-INF/history/NAME/.
 */
public final class KitHistory {

  private final KitResources resources;

  public KitHistory(KitResources kr) {
    this.resources = kr;
  }

  /**
   * Copies the file, as it now stands, into the history folder of its path, named by the time.
   *
   * @param zone the zone holding the file
   * @param path the '/'-separated path of the file in the zone, starting with '/'
   */
  public void backup(KitZone zone, String path) throws IOException {
    File folder = new File(this.resources.getWebApp(), "WEB-INF/history/" + this.resources.kit.name + path);
    long time = System.currentTimeMillis();
    while (new File(folder, String.valueOf(time)).exists()) time++;
    FileUtils.copyFile(new File(this.resources.get(zone), path), new File(folder, String.valueOf(time)));
  }

}
