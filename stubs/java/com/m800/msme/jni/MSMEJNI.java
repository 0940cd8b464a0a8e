// Stand-in for the SWIG-generated class of the same name in libmsmeVie (M800 MSME call engine, native, not available):
// the native method holder. Only the three enum-value getters the merged-call enums read remain; they give 0.
package com.m800.msme.jni;

public class MSMEJNI {
  public static int MSMEMergedCallEventType_Started_get() { return 0; }
  public static int MSMEMergedCallState_Unknown_get() { return 0; }
  public static int MSMEMergedSingleCallEventType_Added_get() { return 0; }
}
