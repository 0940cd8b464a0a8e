/*
 * Unchecked exception with only the implicit no-argument constructor, so it has no message.
 */
package com.domain.sinodynamic.tng.consumer.exception;

public class UnparseableException extends BaseDomainRuntimeException {
}
