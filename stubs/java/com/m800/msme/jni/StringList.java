// Stand-in for the SWIG-generated class of the same name in libmsmeVie (M800 MSME call engine, native, not available):
// std::vector<std::string>, here backed by an ArrayList.
package com.m800.msme.jni;

import java.util.ArrayList;
import java.util.List;

public class StringList {
  final List<String> list = new ArrayList<String>();

  public StringList() {
  }

  public long size() { return list.size(); }
  public String get(int i) { return list.get(i); }
  public void add(String value) { list.add(value); }
}
