/*
 * Declares an empty public class with no fields or methods.
 */
package com.domain.sinodynamic.tng.consumer.other;

public class TODO {

}
