// Stand-in for Google Play services' com.google.android.gms.safetynet.SafetyNetApi (not served by
// any registry). No attestation service exists here, so attest() always answers with a failed
// Status and no JWS: the device is never reported as passing.
package com.google.android.gms.safetynet;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface SafetyNetApi {

    PendingResult<AttestationResult> attest(GoogleApiClient client, byte[] nonce);

    interface AttestationResult extends Result {
        /** The signed attestation (JWS), or null when none was made. */
        String getJwsResult();
    }
}
