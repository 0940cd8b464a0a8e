/*
 * Empty marker interface shared by the FunctionNN interfaces and SinoAction.
 */
package com.domain.sinodynamic.tng.consumer.function;

public interface Function {

}
