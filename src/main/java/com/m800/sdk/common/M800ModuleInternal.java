/*
 * Combines a public SDK module with the SDK-initialized callback and exposes the module's database
 * module.
 */
package com.m800.sdk.common;

import com.m800.sdk.M800Module;
import com.m800.sdk.OnM800SDKInitializedListener;
import com.elvavo.database.M800DBModule;

public interface M800ModuleInternal extends M800Module,OnM800SDKInitializedListener {
    M800DBModule getM800DbModule();
}
