/*
 * Receives the old and new value whenever a memory-cache entry changes.
 */
package com.domain.sinodynamic.tng.consumer.interfacee;

public interface OnMemCacheEntryChangeListener<T>
{
  void onMemCacheEntryChange(String type, T oldValue, T newValue);
}
