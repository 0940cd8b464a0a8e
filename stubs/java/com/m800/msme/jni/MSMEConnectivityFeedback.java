// Stand-in for the SWIG-generated class of the same name in libmsmeVie (M800 MSME call engine, native, not available):
// the director receiving the result of an RTP connectivity check.
package com.m800.msme.jni;

public abstract class MSMEConnectivityFeedback {
  public void onFeedback(boolean success, long sent, long received, String error) {}
}
