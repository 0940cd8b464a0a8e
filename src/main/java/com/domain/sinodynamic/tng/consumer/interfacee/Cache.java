/*
 * Declares a broad storage facade for objects kept in memory, on disk or both, keyed by typed
 * ObjKey or by string. It also covers memory-entry change listeners, the auth token and
 * transaction PIN, and files written under a root folder. Shared-preference values, cached
 * language files and strings, and an invalid-PIN counter complete it. Many mutators return the
 * Cache so calls can be chained, and offline mode is a flag read and set through the same object.
 */
package com.domain.sinodynamic.tng.consumer.interfacee;

import com.domain.sinodynamic.tng.consumer.interfacee.store.WebStrStore;
import com.domain.sinodynamic.tng.consumer.util.generic.objkey.ObjKey;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public interface Cache
{
  /**
   * The string-keyed save carries no type, so reading such an entry back goes through the overload
   * that takes a Class.
   */
  Cache saveObjInMem(String key, Object obj);

  <T> Cache saveObjInMem(ObjKey<T> key, T obj);
 
  <T> T getObjInMem(ObjKey<T> key);
  
  <T> T getObjInMem(String key, Class clazz);
  
  <T> boolean removeObj(ObjKey<T> key);

  <T> Cache saveObj(ObjKey<T> key, T obj);

  <T> T getObj(ObjKey<T> key);
  
  void evictAll();
  
  <T> Cache saveObjInDrive(ObjKey<T> key, T obj);

  <T> T getObjFromDrive(ObjKey<T> key);
  
  void clearAllMemCache();

  <T> boolean unregisterCacheEntryChangeListener(ObjKey<T> key, OnMemCacheEntryChangeListener<T> listener);
  
  <T> void registerCacheEntryChangeListener(ObjKey<T> key, OnMemCacheEntryChangeListener<T> listener);
  
  <T> T loadObjToMem(ObjKey<T> key);

  boolean isOfflineMode();
  
  Cache setIsOfflineMode(boolean isOfflineMode);

  void saveToken(String token);
  
  String getToken();
  
  void evictToken();
  
  void clearToken();

  boolean saveTxPin(String txPin);
  
  boolean clearTxPin();
  
  String getEncryptTxPin();

  /**
   * Declares IOException, so write failures reach the caller instead of being swallowed.
   */
  Cache saveStringToFile(String content, String fileName, String folderName) throws IOException;

  File saveFile(File copiedFileTempDir, String fileName) throws IOException;

  File saveFileInRandomName(File copiedFileTempDir, String fileName) throws IOException;

  void saveVersionMap(Map<String, Integer> versionMap);

  File getRootFolder();

  /**
   * The overloads are chosen by the static type of the value, so a bare null argument is ambiguous
   * among Boolean, Long and String and must be cast.
   */
  Cache setSharedPreferences(String namespace, Boolean nvp);

  Cache setSharedPreferences(String namespace, Long nvp);

  Cache setSharedPreferences(String namespace, String nvp);
  
  void clearSharedPreferences();

  /**
   * Returns the boxed type, so unboxing a null default or stored result throws
   * NullPointerException.
   */
  Boolean getSharedPreferences(String namespace, Boolean defaultValue);

  Long getSharedPreferences(String namespace, Long defaultValue);

  String getSharedPreferences(String namespace, String defaultValue);

  boolean containsInSharedPreference(String namespace);

  Boolean setLangFileMap(String lang);
  
  Cache saveENLanguageFile(String content) throws IOException;

  Cache saveSCLanguageFile(String content) throws IOException;
  
  Cache saveTCLanguageFile(String content) throws IOException;

  String getENLanguageFileCache() throws IOException;

  String getSCLanguageFileCache() throws IOException;

  String getTCLanguageFileCache() throws IOException;

  String getLang(String lang);

  Cache saveStr(String key, String langStr);

  String getStr(String lang);

  String getStr(String lang, String defaultValue);

  /**
   * Varargs: a call with no keys passes an empty array.
   */
  boolean removeStrs(String ... lang);

  WebStrStore getWebStrStore();

  /**
   * Takes and returns a boxed Long, so a caller unboxing the result must allow for null.
   */
  Long addToTxInvalidPinCount(Long count);
  
  Long getTxInvalidPinCount();

  Cache saveInSecuredPlace(String token);

  String getTokenFromSecuredPlace();

}
