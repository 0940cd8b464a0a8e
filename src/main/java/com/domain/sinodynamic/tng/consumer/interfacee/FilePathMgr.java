/*
 * Stores and looks up file paths by string key.
 */
package com.domain.sinodynamic.tng.consumer.interfacee;

public interface FilePathMgr
{
  void saveFilePath(String key, String filePath);

  String getFilePath(String key);
}
