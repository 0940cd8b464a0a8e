/*
 * Object wrapper that also exposes its data as an absolute path.
 */
package com.domain.sinodynamic.tng.consumer.interfacee;

public interface IntentWrapper extends ObjectWrapper
{

  String getDataAbsolutePath();

}
