/*
 * Static entry point to the native call engine, where nearly every factory method first checks
 * CallEngine.isLoaded() and returns null with an error log when it is false. It keeps process-wide
 * state: the stored context, the audio-controls flag, the single audio director and the single
 * M800Audio. Call getAudio before createClient, since createClient returns null while audio is
 * unset. createClient then builds the director once and wires the director and audio together.
 */
package com.m800.msme.client;

import android.content.Context;
import android.view.SurfaceView;

import com.m800.msme.api.Log;
import com.m800.msme.api.M800Audio;
import com.m800.msme.api.M800Client;
import com.m800.msme.api.M800ClientConfiguration;
import com.m800.msme.api.M800Connectivity;
import com.m800.msme.jni.MSMEAudio;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The factory class is for service wrapper of MSME service from Java.
 */
public class ClientFactory {
    private static final String TAG = "M800ClientFactory";

    /**
     * Set only through createClient, and only while still null, so the first caller's context is
     * kept and later contexts are not stored here.
     */
    private static Context context = null;

    // Instance holders
    private static BaseAudioDirector audioDirector;
    private static boolean audioControlsEnabled = false;
    private static M800Audio audio;

    /**
     * Method to set context for call engine.
     *
     * @param currentContext - context who uses the call engine.
     */
    private static void setClientContext(@Nonnull Context currentContext) {
        Log.d(TAG, "setClientContext()");

        context = currentContext;

        // The context is stored even when the engine is not loaded, so getClientContext returns
        // it, but the engine itself is never given it in that case.
        if (!CallEngine.isLoaded()) {
            Log.e(TAG, "ERROR:Call engine not loaded!");
            return;
        }

        CallEngine.setContext(context);

        Log.d(TAG, "setClientContext-Exit()");
    }

    /**
     * The flag is read only when createClient first builds the director, so changes after that
     * point are ignored and only logged.
     */
    public static void setAudioControlsEnabled(boolean enableAudioControl) {
        if (audioDirector == null) {
            audioControlsEnabled = enableAudioControl;
        } else {
            Log.w("cannot change to enable/disable audio controls if audio director has been created");
        }
    }

    @Nullable
    public static M800Client createClient(@Nonnull Context context) {
        M800Client client = null;

        // A context passed on later calls still goes to ClientImpl and the director below, but it
        // does not replace the stored one.
        if (ClientFactory.context == null) {
            setClientContext(context);
        }

        if (!CallEngine.isLoaded()) {
            Log.e(TAG, "ERROR:Call engine not loaded!");
            return null;
        }

        // audio is assigned only in getAudio, so this branch is taken whenever getAudio has not
        // yet succeeded.
        if (audio == null) {
            Log.e(TAG, "M800Audio not created!");
            return null;
        }

        client = ClientImpl.createWithContext(context);

        // The director type is chosen once, from the flag's value at this moment:
        // AndroidAudioDirectorImpl if true, NoOpAudioDirector if false.
        if(audioDirector == null) {
            if (audioControlsEnabled) {
                audioDirector = new AndroidAudioDirectorImpl();
            } else {
                audioDirector = new NoOpAudioDirector();
            }
        }

        // NoOpAudioDirector.isInitialized always returns false, so with audio controls off this
        // block runs again on every createClient call.
        if (!audioDirector.isInitialized()) {
            audioDirector.initialize(context);
            // The native audio reference is passed to audio.initialize unchecked, while the null
            // check below guards only the director hookup.
            audio.initialize(audioDirector, MSMEAudio.getAudioRef());

            MSMEAudio audioRef = MSMEAudio.getAudioRef();
            if (audioRef != null)
                audioRef.setAndriodAudioDirector(audioDirector);
        }

        return client;
    }

    /**
     * Get M800Audio service.
     *
     * @return M800Audio service.
     */
    @Nullable
    public static synchronized M800Audio getAudio() {
        if (!CallEngine.isLoaded()) {
            Log.e(TAG, "ERROR:Call engine not loaded!");
            return null;
        }

        if (audio == null) {
            audio = new M800AudioClient(AudioEventCenter.getInstance());
        }

        return audio;
    }

    /**
     * Get M800Configuration object.
     *
     * @return M800Configuration object.
     */
    @Nullable
    public static M800ClientConfiguration createConfiguration() {

        if (!CallEngine.isLoaded()) {
            Log.e(TAG, "ERROR:Call engine not loaded!");
            return null;
        }

        // Each call returns a new configuration, so nothing set on one is seen by another.
        return new ClientConfigurationImpl();
    }

    @Nullable
    public static M800ClientConfiguration.M800ClientResource createResource() {

        if (!CallEngine.isLoaded()) {
            Log.e(TAG, "ERROR:Call engine not loaded!");
            return null;
        }

        return new ClientResourceWrapper();
    }

    public static boolean isEngineLoaded() {
        return CallEngine.isLoaded();
    }

    /**
     * Get the client context
     *
     * @return the context set to the call engine, or null if none was set.
     */
    @Nullable
    public static Context getClientContext() {
        return context;
    }

    /**
     * create M800Connectivity object.
     *
     * @return M800Connectivity object.
     */
    public static M800Connectivity createConnectivity() {
        if (!CallEngine.isLoaded()) {
            Log.e(TAG, "ERROR:Call engine not loaded!");
            return null;
        }

        return new ConnectivityImpl();
    }

    /**
     * Create a SurfaceView through the call engine.
     * @param isTest flag passed to the call engine.
     * @return a SurfaceView.
     */
    public static SurfaceView createSurfaceView(boolean isTest) {
        if (!CallEngine.isLoaded()) {
            Log.e(TAG, "ERROR:Call engine not loaded!");
            return null;
        }
        // Uses the stored context, which stays null until the first createClient call.
        return CallEngine.createSurfaceView(context, isTest);
    }
}
