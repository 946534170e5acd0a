package com.syrarel.leitea;

/**
 * A class of Manifest
 * this class is application permission
 */
public final class Manifest {
  /**
   * Custom JPush message permission, named under the application id.
   */
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.syrarel.leitea.permission.JPUSH_MESSAGE";
  }
}
