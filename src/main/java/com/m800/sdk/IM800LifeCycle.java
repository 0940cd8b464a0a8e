package com.m800.sdk;

/**
 * Application lifecycle hooks: the app reports its background and foreground changes here.
 */
public interface IM800LifeCycle {
    void applicationDidEnterBackground();

    void applicationWillEnterForeground();
}
