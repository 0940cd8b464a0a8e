/*
 * Empty marker interface under Function; BAction extends it.
 */
package com.domain.sinodynamic.tng.consumer.function;

public interface SinoAction extends Function {
}
