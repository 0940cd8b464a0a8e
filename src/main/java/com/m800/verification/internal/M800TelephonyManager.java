package com.m800.verification.internal;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.m800.verification.internal.util.ContextPermissionChecker;
import com.m800.verification.internal.util.DeviceInfoProvider;
import com.m800.verification.internal.util.Logger;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Each host method below is documented by what it actually does, which its name may not suggest.
 */
public class M800TelephonyManager implements PhoneVerification.VerificationHost {

    private static final String TAG = M800TelephonyManager.class.getSimpleName();

    private TelephonyManager mTelephonyManager;
    private Context mContext = null;
    private DeviceSimInfo mDeviceSimInfo;
    private Logger mLogger;
    private PhoneStateListeners mListeners = new PhoneStateListeners();
    private boolean mReceiverRegistered = false;
    private PhoneStateReceiver mPhoneStateReceiver;
    private ContextPermissionChecker mContextPermissionChecker;
    private DeviceInfoProvider mPhoneNumberSource;

    public M800TelephonyManager(Context context, Logger logger, DeviceInfoProvider phoneNumberSource) {
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        mLogger = logger;
        mContext = context;
        mContextPermissionChecker = new ContextPermissionChecker(mContext, logger);
        mPhoneNumberSource = phoneNumberSource;
    }

    /**
     * Looks for the system phone or telecom package among the activities that can handle the
     * intent. On a match it pins the intent to that component so no chooser appears. Returns false
     * and leaves the intent unchanged when there is no match.
     */
    private boolean routeToPhoneApp(Intent phoneIntent) {
        PackageManager pm = mContext.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(phoneIntent, 0);
        for (final ResolveInfo app : activities) {

            ActivityInfo info = app.activityInfo;
            String packageName = info.applicationInfo.packageName;

            // Find phone call activity
            final ComponentName name = new ComponentName(packageName, info.name);
            if ("com.android.phone".equalsIgnoreCase(packageName) || "com.android.server.telecom".equals(packageName)) {
                phoneIntent.setComponent(name);
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes recent call-log rows whose number equals phoneNumber exactly. Any exception, such as
     * a missing call-log permission or a row with a null number, stops the scan and is only
     * printed to stdout.
     */
    private void clearCallLog(String phoneNumber) {
        mLogger.debug(TAG, "clearCallLog " + phoneNumber);
        try {
            Cursor cursor = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    null, null, null,
                    android.provider.CallLog.Calls.DEFAULT_SORT_ORDER + " LIMIT 5");
            if (cursor != null) {
                final int idColumnIndex = cursor.getColumnIndex(CallLog.Calls._ID);
                final int dateColumnIndex = cursor.getColumnIndex(CallLog.Calls.DATE);
                final int numberColumnIndex = cursor.getColumnIndex(CallLog.Calls.NUMBER);

                mLogger.debug(TAG, "Calllog found: " + cursor.getCount());
                mContext.getContentResolver().cancelSync(CallLog.Calls.CONTENT_URI);
                if (cursor.moveToFirst()) {
                    do {
                        final String callLogId = cursor.getString(idColumnIndex);
                        final long time = cursor.getLong(dateColumnIndex);
                        final String number = cursor.getString(numberColumnIndex);
                        if (number.equals(phoneNumber)) {
                            Date mCallDayTime = new Date(time);
                            // The formatted date is used only in the debug message.
                            String date = new SimpleDateFormat("dd/MM/yy HH:mm")
                                    .format(mCallDayTime);
                            int count = mContext.getContentResolver().delete(
                                    CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + "=" + callLogId, null);
                            mLogger.debug(TAG, "Delete call log " + count + ": " + number + " @"
                                    + date);
                        }
                    } while (cursor.moveToNext());
                } else {
                    mLogger.warn(TAG, "No call record is found.");
                }
            } else
                mLogger.warn(TAG, "Cannot get call log cursor.");
        } catch (Exception e) {
            System.out.print("Exception here " + e);
        }
    }

    /**
     * Created once on first use. SIM or slot changes after that are not seen by this instance.
     */
    private DeviceSimInfo deviceSimInfo() {
        if (mDeviceSimInfo == null) {
            mDeviceSimInfo = new DeviceSimInfo(mContext, mLogger);
        }
        return mDeviceSimInfo;
    }


    @Override
    public void addCallback(PhoneVerification.SuccessListener l) {
        mListeners.addListener(l);
    }

    /**
     * Erases this number's calls from the call log.
     */
    @Override
    public void eraseFromCallLog(String number) {
        clearCallLog(number);
    }

    /**
     * Registers the PHONE_STATE receiver at most once. Disabling unregisters it and drops it, so
     * the next enable starts a receiver with a fresh last state.
     */
    @Override
    public void setAutoDetect(boolean autoDetectCall) {
        if (autoDetectCall) {
            if (!mReceiverRegistered) {
                if (mPhoneStateReceiver == null) {
                    mPhoneStateReceiver = new PhoneStateReceiver(this);
                }
                mReceiverRegistered = true;
                mContext.registerReceiver(mPhoneStateReceiver, new IntentFilter(
                        "android.intent.action.PHONE_STATE"));
            }
        } else {
            if (mReceiverRegistered) {
                mContext.unregisterReceiver(mPhoneStateReceiver);
                mPhoneStateReceiver = null;
            }
        }
        // The flag always ends up equal to the argument, and isAutoDetecting reports it.
        mReceiverRegistered = autoDetectCall;
    }

    /**
     * True only when a second-slot device id exists and both SIMs report ready.
     */
    @Override
    public boolean isDualSimReady() {
        return (deviceSimInfo().hasSecondDevice() && deviceSimInfo().isSim2Ready() && deviceSimInfo().isSim1Ready());
    }

    @Override
    public void removeCallback(PhoneVerification.SuccessListener l) {
        mListeners.removeListener(l);
    }

    /**
     * True when either SIM reports ready.
     */
    @Override
    public boolean isSimReady() {
        return (deviceSimInfo().isSim2Ready() || deviceSimInfo().isSim1Ready());
    }

    /**
     * Places a real call to destNumber, using ACTION_CALL pinned to the system phone app. Nothing
     * happens when no such app resolves. NEW_TASK is required because the context may not be an
     * activity.
     */
    @Override
    public void placeCall(String destNumber) {
        final Intent intent = new Intent(Intent.ACTION_CALL);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("tel:" + destNumber));

        if (routeToPhoneApp(intent)) {
            mContext.startActivity(intent);
        }
    }

    /**
     * True when the device is registered on a network, which means the MCC+MNC operator string is
     * non-empty.
     */
    @Override
    public boolean hasMobileNetwork() {
        final String ISO = mTelephonyManager.getNetworkOperator();
        return (!TextUtils.isEmpty(ISO));
    }

    /**
     * True while ringing or off-hook.
     */
    @Override
    public boolean isInCall() {
        final int CALL_STATE = mTelephonyManager.getCallState();
        return CALL_STATE != TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * Ends the current call through the hidden getITelephony and endCall methods, looked up by
     * reflection. Returns true only when both invocations succeed; any exception gives false.
     */
    @Override
    public boolean endCall() {
        boolean rv = false;
        try {
            final Method endCall = Class.forName(mTelephonyManager.getClass().getName())
                    .getDeclaredMethod("getITelephony");
            endCall.setAccessible(true);
            Object i = endCall.invoke(mTelephonyManager);
            Class.forName(i.getClass().getName()).getDeclaredMethod("endCall").invoke(i);
            rv = true;
        } catch (Exception e) {
            mLogger.debug(TAG, "PhoneStateReceiver **" + e.toString());
        }
        return rv;
    }

    @Override
    public boolean isNetworkRoaming() {
        mLogger.debug(TAG, "mTelephonyManager.isNetworkRoaming() " + mTelephonyManager.isNetworkRoaming());
        // Reports the roaming state.
        return mTelephonyManager.isNetworkRoaming();
    }

    @Override
    public String getLine1Number() {
        // getLine1Number can be null or empty on many SIMs.
        return mTelephonyManager.getLine1Number();
    }

    @Override
    public String getDeviceId() {
        return mPhoneNumberSource.getDeviceId();
    }

    /**
     * Operator strings are a 3-digit MCC followed by a 2- or 3-digit MNC. For example, "31026"
     * splits into MCC "310" and MNC "26". Strings shorter than 5 characters leave both parts
     * empty.
     */
    @Override
    public PhoneVerification.VerificationInfo getSessionInfo() {
        String homeMCCString = "", homeMNCString = "";
        String networkMCCString = "", networkMNCString = "";
        String networkOperator = mTelephonyManager.getNetworkOperator();
        if (networkOperator != null && networkOperator.length() >= 5) {
            networkMCCString = networkOperator.substring(0, 3);
            networkMNCString = networkOperator.substring(3);
        }
        String simOperator = mTelephonyManager.getSimOperator();
        if (simOperator != null && simOperator.length() >= 5) {
            homeMCCString = simOperator.substring(0, 3);
            homeMNCString = simOperator.substring(3);
        }

        // Argument order is home MNC, home MCC, network MNC, network MCC.
        return new PhoneVerification.VerificationInfo(homeMNCString, homeMCCString, networkMNCString,
                networkMCCString);
    }

    @Override
    public boolean isAutoDetecting() {
        return mReceiverRegistered;
    }

    /**
     * Checks that the system phone app can take ACTION_CALL, without placing a call.
     */
    @Override
    public boolean canPlaceCall() {
        final Intent intent = new Intent(Intent.ACTION_CALL);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("tel:"));

        return routeToPhoneApp(intent);
    }

    /**
     * True only when both READ_CALL_LOG and WRITE_CALL_LOG are granted, as clearCallLog needs
     * both.
     */
    @Override
    public boolean hasCallLogPermissions() {
        return mContextPermissionChecker.hasPermission(android.Manifest.permission.READ_CALL_LOG) &&
            mContextPermissionChecker.hasPermission(android.Manifest.permission.WRITE_CALL_LOG);
    }

    private static class DeviceSimInfo {
        private static DeviceSimInfo mInstance = null;
        private static final String TAG = DeviceSimInfo.class.getSimpleName();
        private String mDeviceID = null;
        private String mDeviceIDSIM2 = null;
        private boolean mSIM1Ready = false;
        private boolean mSIM2Ready = false;

        private Logger mLogger;

        /**
         * Resolves methodName(int) on the runtime TelephonyManager class. Any failure becomes
         * GeminiMethodNotFoundException so the caller can fall back. A null return gives null.
         */
        private String invokeStringMethod(Context context, String methodName, int simId) throws GeminiMethodNotFoundException {
            String result = null;
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                Method getSimID = Class.forName(telephonyManager.getClass().getName()).getMethod(methodName, int.class);
                Object ob_phone = getSimID.invoke(telephonyManager, simId);
                if (ob_phone != null) {
                    result = ob_phone.toString();
                }
            } catch (Exception e) {
                throw new GeminiMethodNotFoundException(methodName);
            }
            return result;
        }

        /**
         * The returned value is parsed as an int and compared with SIM_STATE_READY.
         */
        private boolean invokeBooleanMethod(Context context, String methodName, int simId) throws GeminiMethodNotFoundException {
            boolean result = false;
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                Method getSimID = Class.forName(telephonyManager.getClass().getName()).getMethod(methodName, int.class);
                Object ob_phone = getSimID.invoke(telephonyManager, simId);
                if (ob_phone != null) {
                    result = (Integer.parseInt(ob_phone.toString())
                            == TelephonyManager.SIM_STATE_READY);

                }
            } catch (Exception e) {
                throw new GeminiMethodNotFoundException(methodName);
            }
            return result;
        }

        public DeviceSimInfo(Context context, Logger logger) {
            mLogger = logger;
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // This single-SIM id is only a starting value. Each slot lookup below replaces a field
            // only when it succeeds, so the last successful lookup wins. mDeviceIDSIM2 stays null
            // unless some slot-1 lookup succeeds.
            mDeviceID = tm.getDeviceId();
            mDeviceIDSIM2 = null;

            // Read the device ids of both SIM slots
            try {
                mDeviceID = invokeStringMethod(context, "getDeviceIdGemini", 0);
                mDeviceIDSIM2 = invokeStringMethod(context, "getDeviceIdGemini", 1);
            } catch (GeminiMethodNotFoundException e) {
                mLogger.info(TAG, e.getMessage());
                try {
                    mDeviceID = invokeStringMethod(context, "getDeviceId", 0);
                    mDeviceIDSIM2 = invokeStringMethod(context, "getDeviceId", 1);
                } catch (GeminiMethodNotFoundException e1) {
                    mLogger.info(TAG, e1.getMessage());
                }
            }

            // Check if the device sim ready
            mSIM1Ready = (tm.getSimState() == TelephonyManager.SIM_STATE_READY);
            // Same pattern as the ids: the single-SIM state for slot 1 is kept only if every
            // slot-0 lookup fails, and slot 2 defaults to not ready.
            mSIM2Ready = false;
            try {
                mSIM1Ready = invokeBooleanMethod(context, "getSimStateGemini", 0);
                mSIM2Ready = invokeBooleanMethod(context, "getSimStateGemini", 1);
            } catch (GeminiMethodNotFoundException e) {
                mLogger.info(TAG, e.getMessage());
                try {
                    mSIM1Ready = invokeBooleanMethod(context, "getSimState", 0);
                    mSIM2Ready = invokeBooleanMethod(context, "getSimState", 1);
                } catch (GeminiMethodNotFoundException e1) {
                    mLogger.info(TAG, e1.getMessage());
                }
            }
        }

        public String getDeviceId() {
            return mDeviceID;
        }

        public String getSecondDeviceId() {
            return mDeviceIDSIM2;
        }

        public boolean isSim1Ready() {
            return mSIM1Ready;
        }

        public boolean isSim2Ready() {
            return mSIM2Ready;
        }

        /**
         * A non-null slot-1 id is what marks a second SIM slot.
         */
        public boolean hasSecondDevice() {
            return !(mDeviceIDSIM2 == null);
        }
    }

    private static class GeminiMethodNotFoundException extends Exception {
        private static final long serialVersionUID = -996812356902545308L;

        public GeminiMethodNotFoundException(String info) {
            super(info);
        }
    }

    private static class PhoneStateReceiver extends BroadcastReceiver {
        private int mLastState;
        /**
         * Held weakly so the registered receiver does not keep the manager alive. Broadcasts that
         * arrive after the manager is collected are ignored.
         */
        private WeakReference<M800TelephonyManager> mManager;
        private Logger mLogger;

        public PhoneStateReceiver(M800TelephonyManager manager) {
            mManager = new WeakReference<M800TelephonyManager>(manager);
            mLogger = manager.mLogger;
        }

        /**
         * Maps idle to 0, ringing to 1 and off-hook to 2. Unknown strings count as idle.
         */
        private int stateFromString(String state) {
            if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                return 0;
            } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                return 2;
            } else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                return 1;
            }
            return 0;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String phone_state = bundle.getString(TelephonyManager.EXTRA_STATE);
                if (phone_state != null) {
                    if (mManager.get() != null) {
                        String incomingNumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                        int state = stateFromString(phone_state);
                        PhoneVerification.PhoneState info = PhoneVerification.PhoneState.IDLE;
                        boolean doCallBack = false;
                        // Transitions reported: idle→ringing gives INCOMING, ringing→idle gives
                        // END, off-hook→idle gives DIALED, and off-hook after anything but ringing
                        // gives OUTGOING. A repeated off-hook broadcast fires OUTGOING again,
                        // while answering a ringing call reports nothing.
                        if (state == 1 && 0 == mLastState) {
                            info = PhoneVerification.PhoneState.INCOMING;
                            doCallBack = true;
                        } else if (state == 0 && 1 == mLastState) {
                            info = PhoneVerification.PhoneState.END;
                            mLastState = 0;
                            doCallBack = true;
                        } else if (state == 0 && 2 == mLastState) {
                            info = PhoneVerification.PhoneState.DIALED;
                            doCallBack = true;
                        } else if (state == 2 && 1 != mLastState) {
                            info = PhoneVerification.PhoneState.OUTGOING;
                            doCallBack = true;
                        }
                        if (doCallBack) {
                            // The number is null when the broadcast carries no incoming number.
                            mManager.get().mListeners.onSuccess(info, incomingNumber);
                        }

                        // Once the last state is ringing, only the ringing→idle branch clears it.
                        // An answered call therefore stays at 1 through off-hook, and its hang-up
                        // reports END rather than DIALED.
                        if (mLastState != 1) {
                            mLastState = state;
                        }
                    }
                }
            }
        }
    }

    /**
     * Fans each event out to all listeners while holding the list lock. Another thread's add or
     * remove waits until the loop finishes. An add or remove from inside a callback on the same
     * thread gets the lock again and makes the loop throw ConcurrentModificationException.
     */
    private static class PhoneStateListeners implements PhoneVerification.SuccessListener {
        private final List<PhoneVerification.SuccessListener> listeners = new ArrayList<>();

        @Override
        public void onSuccess(final PhoneVerification.PhoneState state, final String phoneNumber) {
            synchronized (listeners) {
                for (final PhoneVerification.SuccessListener l : listeners) {
                    l.onSuccess(state, phoneNumber);
                }
            }
        }

        public void addListener(final PhoneVerification.SuccessListener l) {
            synchronized (listeners) {
                listeners.add(l);
            }
        }

        public void removeListener(final PhoneVerification.SuccessListener l) {
            synchronized (listeners) {
                listeners.remove(l);
            }
        }
    }
}
