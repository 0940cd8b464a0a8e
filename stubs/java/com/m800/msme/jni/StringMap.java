// Stand-in for the SWIG-generated class of the same name in libmsmeVie (M800 MSME call engine, native, not available):
// std::map<std::string, std::string>, here backed by a TreeMap.
package com.m800.msme.jni;

import java.util.Map;
import java.util.TreeMap;

public class StringMap {
  final Map<String, String> map = new TreeMap<String, String>();

  public StringMap() {
  }

  public boolean empty() { return map.isEmpty(); }
  public long size() { return map.size(); }
  public String get(String key) { return map.get(key); }
  public void set(String key, String value) { map.put(key, value); }
  public boolean has_key(String key) { return map.containsKey(key); }
  public void del(String key) { map.remove(key); }
}
