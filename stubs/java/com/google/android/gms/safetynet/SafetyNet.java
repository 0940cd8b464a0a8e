// Stand-in for Google Play services' com.google.android.gms.safetynet.SafetyNet (not served by
// any registry). Its attestation never passes: every result has a failed Status
// (API_NOT_CONNECTED) and a null JWS, so callers fall back to "not determined".
package com.google.android.gms.safetynet;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class SafetyNet {
    public static final Api API = new Api("SafetyNet.API");

    public static final SafetyNetApi SafetyNetApi = new SafetyNetApi() {
        @Override
        public PendingResult<AttestationResult> attest(GoogleApiClient client, byte[] nonce) {
            final Status status = new Status(Status.API_NOT_CONNECTED,
                    "SafetyNet attestation is not available on this device");
            return new PendingResult<AttestationResult>(new AttestationResult() {
                @Override
                public String getJwsResult() {
                    return null;
                }

                @Override
                public Status getStatus() {
                    return status;
                }
            });
        }
    };

    private SafetyNet() {
    }
}
