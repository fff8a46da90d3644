/*
 * Holds the push message permission name as a string constant.
 */
package com.brivozo.webapp;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE = "com.brivozo.webapp.permission.JPUSH_MESSAGE";
  }
}
