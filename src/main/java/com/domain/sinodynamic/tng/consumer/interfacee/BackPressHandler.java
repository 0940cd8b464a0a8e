/*
 * Single callback for running the default back-press handling.
 */
package com.domain.sinodynamic.tng.consumer.interfacee;

public interface BackPressHandler
{
  void superOnBackPressed();
}
