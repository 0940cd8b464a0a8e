package com.data.ellanix.tng.consumer.util.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.data.ellanix.tng.consumer.util.RefSingleton;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission checks and requests over the platform's permission API.
 */
public class TNGPermissionMgr {

    /** Asked for when the first page starts: the device identity sent with REG_DEVICE. */
    public static final String[] PERMISSION_NEEDED_ON_STARTUP = new String[]{
            Manifest.permission.READ_PHONE_STATE};

    private static final TNGPermissionMgr mgr = new TNGPermissionMgr();

    public static TNGPermissionMgr getMgr() {
        return mgr;
    }

    public static boolean isPermissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(RefSingleton.getInstance().getContext(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isAllPermissionGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * null means nothing had to be asked (everything was already granted); an empty array means
     * the request was cancelled.
     */
    public static boolean isAllGranted(int[] grantResults) {
        if (grantResults == null) {
            return true;
        }
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when some permission is still denied and the system will no longer show the request
     * ("don't ask again"). Meant to be called after a request was answered.
     */
    public static boolean isPermissionDeniedPermanently(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    public static String[] getAllPermissionDenied(String[] permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (!isPermissionGranted(permission)) {
                denied.add(permission);
            }
        }
        return denied.toArray(new String[denied.size()]);
    }

    public static void requestAllPermission(Activity activity, int requestCode, String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public void requestAllPermissions(Activity activity, int requestCode) {
        requestAllPermission(activity, requestCode, PERMISSION_NEEDED_ON_STARTUP);
    }

    public boolean isAllNeedPermissionGranted(Context context) {
        return isAllPermissionGranted(context, PERMISSION_NEEDED_ON_STARTUP);
    }
}
