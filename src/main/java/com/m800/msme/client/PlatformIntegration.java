package com.m800.msme.client;

import android.content.Context;
import android.view.SurfaceView;

/**
 * The platform half of the call engine: its native library, media initialisation and video views.
 */
public interface PlatformIntegration {

    AudioEngineType getEngineType();

    void loadNativeLibrary();

    void initialize(Context context);

    SurfaceView createSurfaceView(Context context, boolean transparent);
}
