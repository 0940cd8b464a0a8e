/*
 * Adapts the client to Android: it reports WebRTC as the audio engine, loads the "msmeVie" native
 * library, and hands initialization and video surface creation to CSceDemoLibrary.
 */
package com.m800.msme.android;

import android.content.Context;
import android.view.SurfaceView;

import com.m800.msme.client.AudioEngineType;
import com.m800.msme.client.PlatformIntegration;

import media5.m5t.sce.demo.CSceDemoLibrary;

import proguard.annotation.Keep;

/**
 * ProGuard's Keep annotation stops this class from being removed or renamed during shrinking.
 */
@Keep
public class M800AndroidIntegration implements PlatformIntegration {

    private static final AudioEngineType mediaEngine = AudioEngineType.WebRTC;

    @Override
    public AudioEngineType getEngineType() {
        return mediaEngine;
    }

    @Override
    public void loadNativeLibrary() {
        // System.loadLibrary maps "msmeVie" to the platform file name (libmsmeVie.so) and throws
        // UnsatisfiedLinkError if no such library can be found.
        System.loadLibrary("msmeVie");
    }

    @Override
    public void initialize(Context context) {
        CSceDemoLibrary.a(context);
    }

    @Override
    public SurfaceView createSurfaceView(Context context, boolean transparent) {
        return CSceDemoLibrary.a(context, transparent);
    }
}
