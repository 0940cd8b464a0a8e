/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.ellanix.tng.consumer;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.ellanix.tng.consumer.permission.C2D_MESSAGE";
  }
}
