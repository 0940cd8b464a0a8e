package com.m800.msme.client;

import android.os.Bundle;

import com.m800.msme.jni.StringMap;

/**
 * Bundle to engine map conversion.
 */
class BundleUtils {
    static StringMap toStringMap(Bundle bundle) {
        return ConversionUtils.fromBundle(bundle);
    }
}
