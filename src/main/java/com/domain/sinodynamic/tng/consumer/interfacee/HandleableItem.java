/*
 * Lets an item report that it needs no handling.
 */
package com.domain.sinodynamic.tng.consumer.interfacee;

public interface HandleableItem
{
  boolean isNoNeedToHandle();
}
