package com.m800.verification.internal.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.m800.verification.internal.BaseVerification;

/**
 * Network availability from the ConnectivityManager.
 */
public class ContextNetworkChecker implements BaseVerification.NetworkChecker {
    private final Context context;

    public ContextNetworkChecker(Context context) {
        this.context = context;
    }

    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
