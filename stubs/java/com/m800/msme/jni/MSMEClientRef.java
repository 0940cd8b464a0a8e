// Stand-in for the SWIG-generated class of the same name in libmsmeVie (M800 MSME call engine, native, not available):
// a weak reference to the client handed to delegates.
package com.m800.msme.jni;

public class MSMEClientRef {
  private final MSMEClient client;

  MSMEClientRef(MSMEClient client) { this.client = client; }

  public MSMEClient lock() { return client; }
}
