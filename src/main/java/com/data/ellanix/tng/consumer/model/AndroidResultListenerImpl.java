/*
 * Bridges the app's ActivityResultListener to AndroidResultListener. A result that arrives with an
 * IntentWrapper is unwrapped to an Intent and handed to the stored listener, and that listener's
 * return values are passed back unchanged.
 */
package com.data.ellanix.tng.consumer.model;

import android.content.Intent;

import com.domain.sinodynamic.tng.consumer.interfacee.IntentWrapper;
import com.domain.sinodynamic.tng.consumer.interfacee.view.AndroidResultListener;

public class AndroidResultListenerImpl implements AndroidResultListener {

    private ActivityResultListener listener;

    public AndroidResultListenerImpl(ActivityResultListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onAndroidResult(int requestCode, int resultCode, IntentWrapper object) {
        // The wrapper's object must be an Intent; any other type throws ClassCastException at the
        // cast.
        return listener.onActivityResult(requestCode, resultCode, (Intent) object.getObject());
    }
    @Override
    public boolean removeOnDoneSomething() {
        return listener.removeOnDoneSomething();
    }
}
