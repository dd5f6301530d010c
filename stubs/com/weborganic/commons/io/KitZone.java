/*
 * Stand-in for the com.weborganic.commons library, which no registry serves: the members the
 * publisher calls, written for this project.
 */
package com.weborganic.commons.io;

/**
 * A place where a kit keeps files.
 */
public enum KitZone {

  /**
   * The kit's template folder, WEB-INF/template/NAME.
   */
  TEMPLATE

}
