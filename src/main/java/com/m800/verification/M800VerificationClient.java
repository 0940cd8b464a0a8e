package com.m800.verification;

import android.content.Context;

import com.m800.verification.internal.VerificationManagerImpl;
import com.m800.verification.internal.util.AndroidLogger;
import com.m800.verification.internal.util.Logger;

/**
 * Main Verification Client to access SDK's services.
 */
public final class M800VerificationClient {

    /**
     * One logger shared with every manager; setLogLevel changes it for all of them.
     */
    private static Logger logger = new AndroidLogger(4);

    private M800VerificationClient() {
    }

    /**
     * Volatile so the double-checked lock below never hands another thread a partly built manager.
     */
    private static volatile M800VerificationManager verificationManager;
    /**
     * Builds one shared manager on the first call. Later calls return it and ignore their context.
     */
    public static M800VerificationManager getVerificationManager(Context context) {

        if (verificationManager == null) {
            synchronized (M800VerificationClient.class) {
                if (verificationManager == null) {
                    verificationManager = new VerificationManagerImpl(context, logger);
                }
            }
        }

        return verificationManager;
    }

    public static void setLogLevel(int logLevel) {
        logger.setLogLevel(logLevel);
    }
}
