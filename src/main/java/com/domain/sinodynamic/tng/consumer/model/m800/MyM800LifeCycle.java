package com.domain.sinodynamic.tng.consumer.model.m800;

/**
 * Tells the messaging SDK when the app goes to the background or comes back.
 */
public interface MyM800LifeCycle {
    void applicationDidEnterBackground();

    void applicationWillEnterForeground();
}
