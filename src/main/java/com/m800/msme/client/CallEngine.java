package com.m800.msme.client;

import android.content.Context;
import android.view.SurfaceView;

import com.m800.msme.api.Log;

/**
 * Loads the call engine once: the platform integration (found by class name, so the engine can be
 * shipped separately) and its native library. Until that has succeeded the engine is not loaded.
 */
public final class CallEngine {
    private static final String TAG = "M800CallEngine";
    private static final String INTEGRATION_CLASS = "com.m800.msme.android.M800AndroidIntegration";

    private static PlatformIntegration integration;
    private static boolean attempted;

    private CallEngine() {
    }

    public static synchronized boolean isLoaded() {
        if (!attempted) {
            attempted = true;
            try {
                PlatformIntegration candidate = (PlatformIntegration) Class.forName(INTEGRATION_CLASS).newInstance();
                candidate.loadNativeLibrary();
                integration = candidate;
                Log.d(TAG, "Call engine loaded, media engine: " + candidate.getEngineType());
            } catch (Throwable t) {
                Log.e(TAG, "Call engine not available: " + t);
            }
        }
        return integration != null;
    }

    public static void setContext(Context context) {
        if (isLoaded()) {
            integration.initialize(context);
        }
    }

    public static SurfaceView createSurfaceView(Context context, boolean transparent) {
        return isLoaded() ? integration.createSurfaceView(context, transparent) : null;
    }
}
