/*
 * Single callback for restarting the implementing object.
 */
package com.domain.sinodynamic.tng.consumer.interfacee;

public interface Restartable
{
  void restart();
}
