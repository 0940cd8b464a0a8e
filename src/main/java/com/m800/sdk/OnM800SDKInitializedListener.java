/*
 * Single no-argument callback for notice that SDK initialization completed.
 */
package com.m800.sdk;

public interface OnM800SDKInitializedListener {
    void onM800SDKInitialized();
}
