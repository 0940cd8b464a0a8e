package com.m800.sdk.call.internal.media;

import android.view.SurfaceView;

/**
 * Supplies the views video calls render into.
 */
public interface MediaFactory {
    SurfaceView getLocalSurface();

    SurfaceView getRemoteSurface();
}
