// Stand-in for the SWIG-generated class of the same name in libmsmeVie (M800 MSME call engine, native, not available):
// the static helpers.
package com.m800.msme.jni;

public class MSMEUtils {
  public static StringList keys(StringMap map) {
    StringList keys = new StringList();
    if (map != null) {
      keys.list.addAll(map.map.keySet());
    }
    return keys;
  }
}
