/*
 * Mirrors a key-value bundle API with typed getters and putters for primitives, arrays, lists,
 * parcelables and serializables. Binder, size, sparse-array and parcel values are typed as Object,
 * so implementations cast to the concrete types they support. The single-key getters return the
 * stored value, while the overloads with a default value fall back to that default.
 */
package com.domain.sinodynamic.tng.consumer.interfacee;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Extends Cloneable and redeclares clone as a public method returning Object, so a copy can be
 * taken through the interface and must be cast back.
 */
public interface BundleInterface extends Cloneable
{
  void clear();

  Object clone();

  int describeContents();

  Object getBinder(String key);

  Object getBundle();

  Object getBundle(String key);

  byte getByte(String key);

  /**
   * Unlike the other defaulted getters, this one returns the boxed Byte rather than the primitive.
   */
  Byte getByte(String key, byte defaultValue);

  byte[] getByteArray(String key);

  char getChar(String key);

  char getChar(String key, char defaultValue);

  char[] getCharArray(String key);

  CharSequence getCharSequence(String key);

  CharSequence getCharSequence(String key, CharSequence defaultValue);

  CharSequence[] getCharSequenceArray(String key);

  ArrayList<CharSequence> getCharSequenceArrayList(String key);

  ClassLoader getClassLoader();

  float getFloat(String key);

  float getFloat(String key, float defaultValue);

  float[] getFloatArray(String key);

  ArrayList<Integer> getIntegerArrayList(String key);

  Object getParcelable(String key);

  Object[] getParcelableArray(String key);

  ArrayList getParcelableArrayList(String key);

  Serializable getSerializable(String key);

  short getShort(String key);

  short getShort(String key, short defaultValue);

  short[] getShortArray(String key);

  Object getSize(String key);

  Object getSizeF(String key);

  Object getSparseParcelableArray(String key);

  ArrayList<String> getStringArrayList(String key);

  boolean hasFileDescriptors();

  void putBinder(String key, Object value);

  void putBundle(String key, Object value);

  void putByte(String key, byte value);

  void putByteArray(String key, byte[] value);

  void putChar(String key, char value);

  void putCharArray(String key, char[] value);

  void putCharSequence(String key, CharSequence value);

  void putCharSequenceArray(String key, CharSequence[] value);

  void putCharSequenceArrayList(String key, ArrayList<CharSequence> value);

  void putFloat(String key, float value);

  void putFloatArray(String key, float[] value);

  void putIntegerArrayList(String key, ArrayList<Integer> value);

  void putParcelable(String key, Object value);

  void putParcelableArray(String key, Object[] value);

  void putParcelableArrayList(String key, ArrayList value);

  void putSerializable(String key, Serializable value);

  void putShort(String key, short value);

  void putShortArray(String key, short[] value);

  void putSize(String key, Object value);

  void putSizeF(String key, Object value);

  void putSparseParcelableArray(String key, Object value);

  void putStringArrayList(String key, ArrayList<String> value);

  /**
   * The parcel argument is an untyped Object, so a wrong type surfaces only as a cast failure
   * inside the implementation.
   */
  void readFromParcel(Object parcel);

  void remove(String key);

  void setClassLoader(ClassLoader classLoader);

  @Override
  String toString();

  void writeToParcel(Object parcel, int flag);
}
