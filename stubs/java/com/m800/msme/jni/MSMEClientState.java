// Stand-in for the SWIG-generated class of the same name in libmsmeVie (M800 MSME call engine, native, not available):
// a SWIG enum, here a Java enum numbered from 0 in declaration order.
package com.m800.msme.jni;

public enum MSMEClientState {
  Finialized, Initializing, Initialized, Configurating, Ready, Registered;

  public final int swigValue() {
    return ordinal();
  }

  public static MSMEClientState swigToEnum(int swigValue) {
    return values()[swigValue];
  }
}
