/*
 * Callback interface through which call engine state changes are delivered.
 */
package com.m800.sdk.call;

public interface M800CallEngineStateListener {

    void onStateChange(M800CallEngineState state);
}
