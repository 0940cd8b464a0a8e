/*
 * Receives a success flag together with a single result.
 */
package com.domain.sinodynamic.tng.consumer.interfacee;

public interface ResultListener<K>
{
  void onResult(boolean isSuccess, K result);
}
