// Stand-in for the phone's fingerprint service behind android.hardware.fingerprint.FingerprintManager (Robolectric's
// drops a cancelled check silently). A check runs from authenticate until a match or its cancellation; cancelling a
// running check ends it and reports FINGERPRINT_ERROR_CANCELED to its callback, which comes back from the service
// after what the app posted meanwhile. A touch with no check running is not heard. Everything else stays
// Robolectric's ShadowFingerprintManager. Registered in src/test/resources/robolectric.properties.
package com.ellanix.tng.stub.device;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowFingerprintManager;

@Implements(FingerprintManager.class)
public class ShadowFingerprintSensor extends ShadowFingerprintManager {

    /** The running check, or null. */
    private static Object check;

    @Implementation
    @Override
    protected void authenticate(FingerprintManager.CryptoObject crypto, CancellationSignal cancel, int flags,
            FingerprintManager.AuthenticationCallback callback, Handler handler) {
        super.authenticate(crypto, cancel, flags, callback, handler);
        if (cancel != null && cancel.isCanceled()) {
            return;
        }
        Object running = new Object();
        check = running;
        if (cancel != null) {
            cancel.setOnCancelListener(() -> {
                if (check == running) {
                    check = null;
                    Handler main = new Handler(Looper.getMainLooper());
                    main.post(() -> main.post(() -> callback.onAuthenticationError(
                            FingerprintManager.FINGERPRINT_ERROR_CANCELED, "Fingerprint operation canceled.")));
                }
            });
        }
    }

    @Override
    public void authenticationSucceeds() {
        if (check == null) {
            throw new IllegalStateException("No active fingerprint authentication request.");
        }
        check = null; // a match ends the check: cancelling it afterwards reports nothing
        super.authenticationSucceeds();
    }

    @Override
    public void authenticationFails() {
        if (check == null) {
            throw new IllegalStateException("No active fingerprint authentication request.");
        }
        super.authenticationFails();
    }
}
