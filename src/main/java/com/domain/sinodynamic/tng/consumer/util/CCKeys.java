/*
 * Declares an empty class with no fields or methods.
 */
package com.domain.sinodynamic.tng.consumer.util;

public class CCKeys {
}
