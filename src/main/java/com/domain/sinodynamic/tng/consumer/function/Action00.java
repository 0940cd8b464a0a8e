/*
 * Callback that takes no arguments and returns nothing; AfterAction00 chains several of these.
 */
package com.domain.sinodynamic.tng.consumer.function;

public interface Action00 {
    void call();
}
