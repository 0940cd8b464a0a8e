// Stand-in for the SWIG-generated class of the same name in libmsmeVie (M800 MSME call engine, native, not available):
// the director through which the engine asks the platform for its IP address, network state and app state.
package com.m800.msme.jni;

public abstract class MSMEClientFeature {
  public String getIPAddress() { return ""; }
  public int getNetworkState() { return 0; }
  public int getAppState() { return 0; }
}
