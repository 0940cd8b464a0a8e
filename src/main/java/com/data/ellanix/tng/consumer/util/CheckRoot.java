/*
 * Runs a device integrity check. start connects a GoogleApiClient for the SafetyNet API,
 * onConnected requests an attestation with a fresh 32-byte nonce, and the callback decodes the JWS
 * payload to read ctsProfileMatch and basicIntegrity. Each outcome also runs a local search for an
 * su binary and passes all three values to the listener, then disconnects. Connection failure,
 * suspension, an unsuccessful status or a parse error report null for both SafetyNet values.
 */
package com.data.ellanix.tng.consumer.util;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.domain.sinodynamic.tng.consumer.json.JSONObject;
import com.domain.sinodynamic.tng.consumer.util.Log;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;

import java.io.File;
import java.security.SecureRandom;

public class CheckRoot implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private GoogleApiClient apiClient;
    private static final String logTag = "SafetyNetCheckRoot";

    private CheckRootListener listener;

    public CheckRoot(Context context, CheckRootListener listener) {
        apiClient = new GoogleApiClient.Builder(context)
                .addApi(SafetyNet.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        this.listener = listener;
    }

    public void start() {
        apiClient.connect();
    }

    private void attestSafetyNet() {

        SafetyNet.SafetyNetApi.attest(apiClient, generateNonce()).setResultCallback(new ResultCallback<SafetyNetApi.AttestationResult>() {
            @Override
            public void onResult(SafetyNetApi.AttestationResult result) {
                if(result.getStatus().isSuccess()) {
                    String jwsResult = result.getJwsResult();
                    Log.d(logTag, "jwsResult: " + jwsResult);
                    // Any exception while splitting, decoding or parsing, including a JWS without
                    // a second part, falls to the catch and reports failure.
                    try {
                        // A JWS is three base64url parts separated by dots; index 1 is the JSON
                        // payload and index 0 the header, both logged below.
                        String result1 = jwsResult.split("\\.")[1];
                        JSONObject jsonObject = new JSONObject(new String(Base64.decode(result1, Base64.URL_SAFE)));

                        Boolean ctsProfileMatch = jsonObject.getBoolean("ctsProfileMatch");
                        Boolean basicIntegrity = jsonObject.getBoolean("basicIntegrity");
                        Log.d(logTag, "result1: "
                                + new String(Base64.decode(jwsResult.split("\\.")[0], Base64.URL_SAFE))
                                + ", \nresult2: " + new String(Base64.decode(jwsResult.split("\\.")[1], Base64.URL_SAFE)));

                        // Only basicIntegrity is checked for null; ctsProfileMatch is passed on as
                        // read.
                        if (null != basicIntegrity) {
                            Log.d(logTag, "ctsProfileMatch: " + ctsProfileMatch + ", basicIntegrity: " + basicIntegrity);
                            listener.onResult(ctsProfileMatch, basicIntegrity, checkRootOldMethodAction());
                            // The client serves only this one attestation, so it is disconnected
                            // once the result is delivered.
                            apiClient.disconnect();
                            return;
                        }
                        reportFailure();
                    } catch (Exception e) {
                        e.printStackTrace();
                        reportFailure();
                    }
                } else {
                    reportFailure();
                }
            }
        });
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(logTag, "GoogleApi onConnected");
        attestSafetyNet();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(logTag, "GoogleApi onConnectionFailed");
        reportFailure();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(logTag, "GoogleApi onConnectionSuspended");
        reportFailure();
    }


    /**
     * A new nonce from SecureRandom for each attestation request.
     */
    private byte[] generateNonce() {

            byte[] nonce = new byte[32];
            SecureRandom sr = new SecureRandom();
            sr.nextBytes(nonce);
            return nonce;
        }

        public static boolean checkRootOldMethodAction() {
            return findBinaryForRoot("su");
        }

        /**
         * Stops at the first hit, for example /system/xbin/su returns true without checking the
         * later paths; false only if none of the eight paths exists.
         */
        public static boolean findBinaryForRoot(String binaryName) {
            boolean result = false;
            final String targetPaths[] = {
                    "/sbin/"
                    , "/system/bin/"
                    , "/system/xbin/"
                    , "/data/local/xbin/"
                    , "/data/local/bin/"
                    , "/system/sd/xbin/"
                    , "/system/bin/failsafe/"
                    , "/data/local/"
            };
            for (String target : targetPaths) {
                File binary = new File(target + binaryName);
                if (binary.exists()) {
                    result = true;
                    break;
                }
            }
            return result;
        }

        /**
         * The null flags tell the listener that SafetyNet could not decide, while the su scan
         * still runs and is reported.
         */
        private void reportFailure() {
            listener.onResult(null, null, checkRootOldMethodAction());
            apiClient.disconnect();
        }


        public interface CheckRootListener {
            /**
             *
             * @param ctsProfileMatch null if SafetyNet API fails to determine
             * @param basicIntegrity null if SafetyNet API fails to determine
             * @param rootBinaryFound whether a su binary was found on the device
             */
            void onResult(Boolean ctsProfileMatch, Boolean basicIntegrity, Boolean rootBinaryFound);
        }
    }
