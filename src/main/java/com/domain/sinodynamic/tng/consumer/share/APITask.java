/*
 * Enum with no constants; the lone semicolon ends an empty constant list.
 */
package com.domain.sinodynamic.tng.consumer.share;

/**
 * 这个枚举类暂时不用
 */

public enum APITask {
    ;
}
