package com.data.ellanix.tng.consumer.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;

import com.data.ellanix.tng.consumer.util.permission.TNGPermissionMgr;

import org.junit.Test;

public class DataRulesTest {

    @Test
    public void permissionsCountAsGrantedOnlyWhenNothingWasAskedOrAllWereGranted() {
        assertTrue(TNGPermissionMgr.isAllGranted(null));
        assertFalse(TNGPermissionMgr.isAllGranted(new int[0]));
        assertFalse(TNGPermissionMgr.isAllGranted(new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}));
        assertTrue(TNGPermissionMgr.isAllGranted(new int[]{PackageManager.PERMISSION_GRANTED}));
    }

    @Test
    public void onlyAWholeCurlErrorTextIsAConnectionError() {
        assertTrue(CurlErrorMatcher.hasError("Timeout was reached\n"));
        assertFalse(CurlErrorMatcher.hasError("{\"message\":\"Timeout was reached\"}"));
        assertFalse(CurlErrorMatcher.hasError(null));
    }
}
