/*
 * Lazily creates one local and one remote SurfaceView through ClientFactory and returns the same
 * views on later calls.
 */
package com.m800.sdk.call.internal.media;

import android.annotation.SuppressLint;
import android.view.SurfaceView;

import com.m800.msme.client.ClientFactory;

public class CachedSurfaceProvider implements MediaFactory {
    /**
     * Static, so every provider instance shares these two views for as long as the class stays
     * loaded.
     */
    @SuppressLint("StaticFieldLeak")
    private static SurfaceView localSurface, remoteSurface;

    @Override
    public SurfaceView getLocalSurface() {
        if (localSurface == null) {
            localSurface = ClientFactory.createSurfaceView(true);
        }

        return localSurface;
    }

    @Override
    public SurfaceView getRemoteSurface() {
        if (remoteSurface == null) {
            remoteSurface = ClientFactory.createSurfaceView(false);
        }

        return remoteSurface;
    }
}
