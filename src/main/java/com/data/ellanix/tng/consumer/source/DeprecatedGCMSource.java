/*
 * Obtains a GCM push registration id through Google Play Services, caches it in private
 * SharedPreferences together with the app's versionCode, and passes it to M800SDK.
 * getRegistrationIdFromGooglePlay returns the cached or newly registered id as an APIResultEntity
 * through an Rx observable. updatePushToken instead registers on an AsyncTask, hands the id to
 * M800SDK and saves it. Both paths share the gcm field, while updatePushToken, the background task
 * and the M800 callback also share regId. A cached id counts only while its stored versionCode
 * equals the current one, and one instance exists, created through a holder class.
 */
package com.data.ellanix.tng.consumer.source;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.data.ellanix.tng.consumer.util.RefSingleton;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.Data;
import com.domain.sinodynamic.tng.consumer.model.m800.MessengerConfigurations;
import com.domain.sinodynamic.tng.consumer.repository.DeprecatedGCMRepo;
import com.domain.sinodynamic.tng.consumer.util.TextUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.m800.sdk.IM800Management;
import com.m800.sdk.M800Error;
import com.m800.sdk.M800SDK;

import java.io.IOException;
import java.util.concurrent.Callable;

import rx.Observable;

import timber.log.Timber;

/**
 * @see DeprecatedGCMRepo
 */

public class DeprecatedGCMSource extends BaseSource implements DeprecatedGCMRepo {

    /**
     * Tag used on log messages.
     */
    private static final String TAG = "DeprecatedGCMSource";

    /**
     * Set from the cache by updatePushToken and overwritten by the background task. The M800
     * callback reads it when it fires, not when the token was sent, so a later write changes what
     * gets stored.
     */
    private String regId;

    /**
     * Created lazily from the application context by whichever method first needs it.
     * registerInBackground and its task check it for null again before use.
     */
    private GoogleCloudMessaging gcm;

    /**
     * Taken as the application context so that this long-lived singleton does not keep an activity
     * alive.
     */
    private Context context;
    private static final String PREFS_NAME = "DeprecatedGCMPref";

    /**
     * Read once, when the class is initialized, so MessengerConfigurations.mGCMConfig must already
     * be set by then.
     */
    public static final String SENDER_ID = MessengerConfigurations.mGCMConfig.getSenderID();

    /**
     * The id and the versionCode it was saved under are kept side by side, so getRegistrationId
     * can reject an id saved by an older build.
     */
    private static final String REG_ID_KEY = "appRegId";
    private static final String APP_VERSION_KEY = "appVersion";

    /**
     * Runs once, through the holder, and RefSingleton must already hold a context at that point
     * because it is dereferenced without a check.
     */
    private DeprecatedGCMSource() {
        context = RefSingleton
                .getInstance()
                .getContext()
                .getApplicationContext();
    }

    @Override
    public Observable<APIResultEntity> getRegistrationIdFromGooglePlay(final String senderId) {
        // fromCallable defers the work until subscription, and gcm.register blocks, so the
        // subscriber's scheduler decides which thread waits.
        return Observable.fromCallable(new Callable<APIResultEntity>() {
            @Override
            public APIResultEntity call() throws Exception {
                // The cache is read before the Play Services check. So when Play Services are
                // missing, a valid cached id such as "abc" is still returned, with SUCCESS.
                String registrationId = getRegistrationId();
                if (checkPlayServices()) {
                    gcm = GoogleCloudMessaging.getInstance(context);
                    registrationId = getRegistrationId();
                    // Registers only when the cache is empty or stale. The new id is returned but
                    // is not written to preferences on this path.
                    if (TextUtils.isEmpty(registrationId)) {
                        // register with the configured sender id
                        registrationId = gcm.register(SENDER_ID);
                        Timber.d("getRegistrationIdFromGooglePlay, %s", SENDER_ID);
                    }
                } else {
                    Log.e(TAG, "No valid Google Play Services found.");
                }
                // An empty id gives FAIL and any other id gives SUCCESS, and the id is carried
                // either way, so a FAIL result carries "".
                APIResultEntity result = new APIResultEntity();
                result
                        .setStrData(new Data<>(registrationId))
                        .setProcessStatus(TextUtils.isEmpty(registrationId) ? APIResultEntity.ProcessStatus.FAIL : APIResultEntity.ProcessStatus.SUCCESS);
                return result;
            }
        });
    }

    public static DeprecatedGCMSource getInstance() {
        return DeprecatedGCMManagerHolder.instance;
    }

    /**
     * Registers again even when a cached id exists: regId takes the cached value, which is only
     * logged, and the background task then replaces it.
     */
    public void updatePushToken() {
        Log.i(TAG, "updatePushToken");

        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(context);
            regId = getRegistrationId();
            Timber.d("Gcm registration id: %s ", regId);
            registerInBackground();
        } else {
            Log.e(TAG, "No valid Google Play Services found.");
        }
    }

    /**
     * True only when Play Services are present and there is no usable cached id, e.g. an id saved
     * under version 41 while the app is on 42. The check may show a toast as a side effect.
     */
    public boolean shouldUpdatePushToken() {
        boolean hasPlayService = checkPlayServices();
        String regId = getRegistrationId();
        boolean hasRegistrationId = !TextUtils.isEmpty(regId);
        return hasPlayService && !hasRegistrationId;
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * the error is user recoverable, show it in a toast.
     */
    public boolean checkPlayServices() {
        // Any code other than SUCCESS returns false. Recoverable codes also produce a toast with
        // the error text, while the rest are only logged.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        String error;
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                error = GooglePlayServicesUtil.getErrorString(resultCode);
                // Callers may run off the main thread, where a toast cannot be made.
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "GCM: " + error, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param registrationId registration ID
     */
    @Override
    public void storeRegistrationId(String registrationId) {
        // The versionCode is read at save time, so the next app update invalidates an id saved
        // now. apply() updates memory at once and writes to disk asynchronously.
        final SharedPreferences prefs = getGcmPreferences();
        int appVersion = getVersionCode();
        Log.i(TAG, "Saving mRegId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(REG_ID_KEY, registrationId);
        editor.putInt(APP_VERSION_KEY, appVersion);
        editor.apply();
    }

    private SharedPreferences getGcmPreferences() {
        // Mode 0 is MODE_PRIVATE, so only this app can read the stored id.
        return context.getSharedPreferences(PREFS_NAME, 0);
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     *
     */
    public String getRegistrationId() {
        final SharedPreferences prefs = getGcmPreferences();
        String registrationId = prefs.getString(REG_ID_KEY, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            // An empty string, never null, means "no id", and the callers here test the result
            // with TextUtils.isEmpty.
            return "";
        }
        // Check if app was updated; if so, it must clear the mRegId
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(APP_VERSION_KEY, Integer.MIN_VALUE);
        int currentVersion = getVersionCode();
        // The MIN_VALUE default makes an id saved without a version count as stale. For example,
        // stored 41 against current 42 returns "".
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    @Deprecated
    private boolean registerInBackground() {
        if (gcm == null) {
            gcm = GoogleCloudMessaging.getInstance(context);
        }

        // In this raw AsyncTask, doInBackground runs off the main thread and onPostExecute runs on
        // it. onPostExecute receives the message string, which onRegistrationComplete discards.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return registerInBackgroundTask((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onRegistrationComplete((String) result);
            }

            protected String registerInBackgroundTask(Void... params) {
                String msg;
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // regId changes only when register succeeds. On IOException it keeps its
                    // previous value, and nothing is sent or stored.
                    regId = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + regId;

                    // Hand the token to M800 and persist the regID - no need to register again.
                    sendPushTokenToM800();
                    // The id is stored right after the hand-off, without waiting for the M800
                    // callback, which stores it again on success.
                    storeRegistrationId(regId);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            protected void onRegistrationComplete(String m) {
            }
        }.execute(new Void[]{null, null, null});
        // Returns true once the task is queued, not when registration succeeds.
        return true;
    }

    /**
     * Looks up this package's own info, and a NameNotFoundException is rethrown unchecked, so it
     * fails callers such as getRegistrationId instead of needing handling.
     */
    private int getVersionCode() {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Sends the registration ID to the M800 SDK.
     */
    @Deprecated
    private void sendPushTokenToM800() {
        Log.d(TAG, "Send push token to M800SDK." + regId);
        M800SDK.getInstance().getManagement().updatePushToken(regId, IM800Management.PushType.GCM, new IM800Management.M800ManagementCallback() {
            @Override
            public void complete(final boolean isSuccess, M800Error m800Error, Bundle extras) {
                Timber.d("M800SDK.getInstance().getManagement().updatePushToken isSuccess: %s", isSuccess);
                // On failure only the error message is logged, and the preferences stay as they
                // were.
                if (isSuccess) {
                    Log.i(TAG, "UpdatePushToken Successfully >>>" + regId);
                    storeRegistrationId(regId);
                } else {
                    Log.i(TAG, m800Error.getMessage());
                }
            }
        });
    }

    /**
     * This holder is initialized on the first getInstance call, so the source and its context
     * lookup are created lazily and once.
     */
    private static class DeprecatedGCMManagerHolder {
        @SuppressLint("StaticFieldLeak")
        private static final DeprecatedGCMSource instance = new DeprecatedGCMSource();
    }


}
