/*
 * Stand-in for the com.weborganic.commons library, which no registry serves: the members the
 * publisher calls, written for this project.
 */
package com.weborganic.commons.io;

import java.io.File;

/**
 * The folders of a kit in the web app.
 */
public final class KitResources {

  final Kit kit;

  private final File webapp;

  public KitResources(Kit thekit, File webappFolder) {
    this.kit = thekit;
    this.webapp = webappFolder;
  }

  public File getWebApp() {
    return this.webapp;
  }

  /**
   * @return the folder of the zone for this kit.
   */
  public File get(KitZone zone) {
    return new File(this.webapp, KitFactory.TEMPLATES + this.kit.name);
  }

  /**
   * @return the zone of the kit that holds the location, or null.
   */
  public static KitZone getZone(Kit kit, String location) {
    String path = KitFactory.normalize(location);
    return path != null && path.startsWith(KitFactory.TEMPLATES + kit.name + "/")? KitZone.TEMPLATE : null;
  }

}
