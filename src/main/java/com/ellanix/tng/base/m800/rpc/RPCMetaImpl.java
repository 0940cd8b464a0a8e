/*
 * Metadata passed alongside a GCM intent. It holds an optional control intent and reports
 * foreground state from AppStatusTracker at the moment it is asked.
 */
package com.ellanix.tng.base.m800.rpc;

import android.content.Intent;

import com.ellanix.tng.base.util.AppStatusTracker;

public class RPCMetaImpl implements RPCMetaData {
    private Intent controlIntent;
    public RPCMetaImpl(Intent controlIntent){
        this.controlIntent = controlIntent;
    }
    public RPCMetaImpl(){

    }
    @Override
    public boolean isAppInForeground() {
        return AppStatusTracker.get().isForeground();
    }

    @Override
    public Intent getControlIntent() {
        return controlIntent;
    }
    public RPCMetaImpl setControlIntent(Intent controlIntent){
        this.controlIntent = controlIntent;
        return this;
    }

    @Override
    public <T> T getExtraFromControlIntent(String key, Class<T> clazz) {
        // Returns null when there is no control intent or the class is neither Boolean nor String.
        // A missing Boolean extra reads as false, and a missing String extra as null.
        T result = null;
        if(getControlIntent() != null){
            if(clazz == Boolean.class){
                result = (T) (Boolean) getControlIntent().getBooleanExtra(key, false);
            }else if(clazz == String.class){
                result = (T) getControlIntent().getStringExtra(key);
            }
        }

        return result;
    }
}
