package com.m800.verification.internal;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.m800.verification.M800CountryCode;
import com.m800.verification.PhoneNumberInfo;
import com.m800.verification.R;
import com.m800.verification.internal.callback.DeviceCodeCallback;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

public class PhoneNumberInfoLoader {

    private Context context;

    private Gson gson;

    private Executor successExecutor;
    private Executor backgroundExecutor;

    private DeviceCodeCallback listener;
    /**
     * The compare-and-set from idle to pending in load lets only one background load run at a
     * time.
     */
    private AtomicInteger loadState = new AtomicInteger(LOAD_STATE_IDLE);
    private static final int LOAD_STATE_IDLE = 0;
    private static final int LOAD_STATE_PENDING = 1;

    private PhoneNumberInfo phoneNumberInfo;

    PhoneNumberInfoLoader(Context context, Executor listenerExecutor,
                          Executor executor) {
        this.successExecutor = listenerExecutor;
        this.backgroundExecutor = executor;
        this.context = context;
        gson = new Gson();
    }

    /**
     * Uppercases the network ISO so a lowercase value such as "us" matches an entry "US"; a null
     * or empty ISO, or no match, gives null. The loop does not stop early, so a later duplicate
     * entry wins.
     */
    private M800CountryCode findCountryCode(TelephonyManager telephonyManager, M800CountryCode[] m800CountryCodes) {
        M800CountryCode countryCode = null;
        String networkCountryCode = telephonyManager.getNetworkCountryIso();
        if (networkCountryCode != null) {
            networkCountryCode = networkCountryCode.toUpperCase();
        }
        if (networkCountryCode != null && networkCountryCode.length() > 0) {
            for (M800CountryCode m800CountryCode : m800CountryCodes) {
                if (m800CountryCode.getCountryCode().equals(networkCountryCode)) {
                    countryCode = m800CountryCode;
                }
            }
        }
        return countryCode;
    }

    /**
     * Removes "+" plus the country's call code, e.g. "+441234567" with call code 44 becomes
     * "1234567". Numbers without "+", or with no known country, come back unchanged, and null
     * stays null.
     */
    private String getLocalPhoneNumber(TelephonyManager telephonyManager, M800CountryCode countryCode) {
        String line1Number = telephonyManager.getLine1Number();
        if (line1Number != null && line1Number.startsWith("+")
                && context != null && countryCode != null) {
            String countryCallCode = String.valueOf(countryCode.getCallCode());
            line1Number = line1Number.replace("+" + countryCallCode, "");
        }
        return line1Number;
    }

    /**
     * Resets to idle before posting, so the listener may call load again from its callback and
     * start a fresh attempt.
     */
    private void notifyLoadFailed(final int errorCode, final String errorMessage) {
        loadState.set(LOAD_STATE_IDLE);
        successExecutor.execute(new Runnable() {
            @Override
            public void run() {
                listener.onLoadPhoneNumberInfoFailed(errorCode, errorMessage);
            }
        });
    }

    /**
     * phoneNumberInfo is read when the posted task runs, not when it is posted.
     */
    private void notifyLoadSuccess() {
        loadState.set(LOAD_STATE_IDLE);
        successExecutor.execute(new Runnable() {
            @Override
            public void run() {
                listener.onLoadPhoneNumberInfoSuccess(phoneNumberInfo);
            }
        });
    }

    /**
     * Every failure path reports an error code: 180 for missing data, malformed JSON or unreadable
     * assets, and 133 with a localised message when the telephony calls throw SecurityException.
     */
    private void loadPhoneNumberInfoAsync() {
        backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    phoneNumberInfo = loadPhoneNumberInfo();
                    if (phoneNumberInfo == null) {
                        notifyLoadFailed(180, "cannot load phone number info");
                    } else {
                        notifyLoadSuccess();
                    }
                } catch (JsonSyntaxException e) {
                    notifyLoadFailed(180, JsonSyntaxException.class.getSimpleName());
                } catch (SecurityException e) {
                    notifyLoadFailed(133, context.getString(R.string.missing_permission_read_phone_state));
                } catch (IOException e) {
                    notifyLoadFailed(180, "Cannot load phone number info, are you missing the countries json file in asset?");
                }
            }
        });
    }

    /**
     * Returns null only when the parsed country array is null; a missing country or number still
     * yields info with null parts.
     */
    private PhoneNumberInfo loadPhoneNumberInfo() throws IOException {
        M800CountryCode[] m800CountryCodes = loadCountries();
        PhoneNumberInfo phoneNumberInfo = null;
        if (m800CountryCodes != null) {
            TelephonyManager telephonyManager = getTelephonyManager();

            M800CountryCode countryCode = findCountryCode(telephonyManager, m800CountryCodes);
            String phoneNumber = getLocalPhoneNumber(telephonyManager, countryCode);

            phoneNumberInfo = new PhoneNumberInfo(countryCode, phoneNumber, m800CountryCodes);
        }
        return phoneNumberInfo;
    }

    /**
     * Decodes the asset as UTF-8; opening a path that does not exist throws IOException.
     */
    String readAsset(String path) throws IOException {
        InputStream is = context.getAssets().open(path);
        int size = is.available();

        byte[] buffer = new byte[size];

        is.read(buffer);

        is.close();

        return new String(buffer, "UTF-8");
    }

    /**
     * A call while a load is pending does nothing; the pending load's callback is the only answer
     * it gets.
     */
    public void load() {
        if (phoneNumberInfo != null) {
            notifyLoadSuccess();
        } else if (loadState.compareAndSet(LOAD_STATE_IDLE, LOAD_STATE_PENDING)) {
            loadPhoneNumberInfoAsync();
        }
    }

    public void setListener(DeviceCodeCallback listener) {
        this.listener = listener;
    }

    /**
     * Replaces only the background executor; later loads run their work on it.
     */
    void setExecutor(Executor executor) {
        backgroundExecutor = executor;
    }

    int getLoadState() {
        return loadState.get();
    }


    /**
     * Tries COUNTRIES_FILE first and falls back to VERIFICATION_COUNTRIES_FILE only if that cannot
     * be read; an IOException from the fallback is passed on, and malformed JSON surfaces as
     * JsonSyntaxException.
     */
    M800CountryCode[] loadCountries() throws IOException {
        String jsonString;
        try {
            jsonString = readAsset(VerificationConstants.COUNTRIES_FILE);
        } catch (IOException e) {
            jsonString = readAsset(VerificationConstants.VERIFICATION_COUNTRIES_FILE);
        }
        return gson.fromJson(jsonString, M800CountryCode[].class);
    }

    TelephonyManager getTelephonyManager() {
        return (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
