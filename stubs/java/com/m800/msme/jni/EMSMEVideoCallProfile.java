// Stand-in for the SWIG-generated class of the same name in libmsmeVie (M800 MSME call engine, native, not available):
// a SWIG enum, here a Java enum numbered from 0 in declaration order.
package com.m800.msme.jni;

public enum EMSMEVideoCallProfile {
  eMSME_VIDEO_CALL_PROFILE_QCIF_15FPS, eMSME_VIDEO_CALL_PROFILE_QCIF_30FPS, eMSME_VIDEO_CALL_PROFILE_CIF_15FPS, eMSME_VIDEO_CALL_PROFILE_CIF_30FPS, eMSME_VIDEO_CALL_PROFILE_480P_15FPS, eMSME_VIDEO_CALL_PROFILE_480P_30FPS, eMSME_VIDEO_CALL_PROFILE_VGA_15FPS, eMSME_VIDEO_CALL_PROFILE_VGA_30FPS, eMSME_VIDEO_CALL_PROFILE_720HD_15FPS, eMSME_VIDEO_CALL_PROFILE_720HD_30FPS;

  public final int swigValue() {
    return ordinal();
  }

  public static EMSMEVideoCallProfile swigToEnum(int swigValue) {
    return values()[swigValue];
  }
}
