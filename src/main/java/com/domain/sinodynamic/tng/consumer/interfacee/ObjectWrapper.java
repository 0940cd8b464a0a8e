/*
 * Gives access to a single wrapped object.
 */
package com.domain.sinodynamic.tng.consumer.interfacee;

public interface ObjectWrapper
{
  Object getObject();
}
