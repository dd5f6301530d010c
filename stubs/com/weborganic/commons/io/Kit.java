/*
 * Stand-in for the com.weborganic.commons library, which no registry serves: the members the
 * publisher calls, written for this project.
 */
package com.weborganic.commons.io;

/**
 * A kit: a template project of the web app, the folder WEB-INF/template/NAME.
 */
public final class Kit {

  /**
   * The name of the default kit.
   */
  static final String DEFAULT = "default";

  final String name;

  Kit(String thename) {
    this.name = thename;
  }

  /**
   * @return true for the default kit only.
   */
  public boolean isDefault() {
    return DEFAULT.equals(this.name);
  }

}
