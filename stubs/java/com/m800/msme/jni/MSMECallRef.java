// Stand-in for the SWIG-generated class of the same name in libmsmeVie (M800 MSME call engine, native, not available):
// a weak reference to a call handed to delegates.
package com.m800.msme.jni;

public class MSMECallRef {
  private final MSMECall call;

  MSMECallRef(MSMECall call) { this.call = call; }

  public MSMECall lock() { return call; }
}
