/*
 * Exposes an Intent through IntentWrapper, either as the raw object from getObject or as a file
 * path taken from its data URI.
 */
package com.data.ellanix.tng.consumer.model;

import android.content.Intent;
import android.net.Uri;

import com.domain.sinodynamic.tng.consumer.interfacee.IntentWrapper;

import java.io.File;

public class IntentWrapperImpl implements IntentWrapper {

    private Intent intent;

    public IntentWrapperImpl(Intent intent) {
        this.intent = intent;
    }

    @Override
    public Object getObject() {
        return intent;
    }

    @Override
    public String getDataAbsolutePath() {
        Uri data = intent.getData();
        // An Intent with no data URI yields null, so callers must handle a missing path.
        if(data == null) return null;

        // The URI path is resolved with java.io.File, so an already absolute path such as
        // /sdcard/a.jpg comes back unchanged.
        File sourceFile = new File(data.getPath());
        return sourceFile.getAbsolutePath();
    }
}
