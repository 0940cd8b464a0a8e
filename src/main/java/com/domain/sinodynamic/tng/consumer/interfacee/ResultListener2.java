/*
 * Receives a success flag together with two results of separate types.
 */
package com.domain.sinodynamic.tng.consumer.interfacee;

public interface ResultListener2<K1, K2>
{
  void onResult(boolean isSuccess, K1 result1, K2 result2);
}
