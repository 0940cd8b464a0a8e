/*
 * Declares an empty abstract class that can be extended but not instantiated.
 */
package com.domain.sinodynamic.tng.consumer.repository;

public abstract class MobileResourceSource {
}
