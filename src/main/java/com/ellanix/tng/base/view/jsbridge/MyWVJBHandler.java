/*
 * Bridge handler base class that turns raw page data into a JSONObject and wraps the reply
 * callback with status modification. It then either calls the subclass request at once or first
 * asks for any wanted runtime permissions. Permissions are gathered through addWantedPermission
 * and checked only when a PermissionHandlerHolder has been set.
 */
package com.ellanix.tng.base.view.jsbridge;

import android.support.annotation.NonNull;

import com.data.ellanix.tng.consumer.util.RefSingleton;
import com.data.ellanix.tng.consumer.util.permission.PermissionHandlerHolder;
import com.data.ellanix.tng.consumer.util.permission.PermissionResultListener;
import com.data.ellanix.tng.consumer.util.permission.TNGPermissionMgr;
import com.domain.sinodynamic.tng.consumer.interactor.js.common.BridgeCommonResponse;
import com.domain.sinodynamic.tng.consumer.json.JSONException;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;
import com.gzsll.jsbridge.WVJBWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class MyWVJBHandler implements WVJBWebView.WVJBHandler {


    /**
     * Subclass entry point; it always receives a non-null JSONObject and, from this class, a
     * status-wrapped callback.
     */
    public abstract void request(JSONObject data, WVJBWebView.WVJBResponseCallback response);


    @Override
    public final void request(Object data, final WVJBWebView.WVJBResponseCallback response) {


        JSONObject inObj = null;
        try {
            // Null data and text that fails to parse both end up as an empty JSONObject.
            if (data != null && data.toString() != null) {
                inObj = new JSONObject(data.toString());
            }
        } catch (JSONException e) {
            // unparsable data falls back to an empty object below
        }


        if (inObj == null) {
            inObj = new JSONObject();
        }

        final JSONObject requestObject = inObj;

        try {

            final CheckedWVJBResponseCallback checkedCallback = CheckedWVJBResponseCallback.getWithStatusCallback(response);

            boolean hasFireRequest = false;

            // Asks only when a holder is set, at least one permission is wanted and not all are
            // granted; only the denied ones are requested.
            if (permissionHandlerHolder != null && wantedPermissions != null && wantedPermissions.size() > 0
                    && hasAllWantedPermissions() != true) {
                hasFireRequest = true;
                permissionHandlerHolder.getPermissionHandler().requestPermissions(
                        TNGPermissionMgr.getAllPermissionDenied(getWantedPermissionsArray()),
                        new PermissionResultListener() {
                            @Override
                            public void onRequestPermissionsResult(@NonNull String[] permissions, @NonNull int[] grantResults) {
                                // When every requested permission is granted, the same request and
                                // wrapped callback are replayed; otherwise the raw callback gets
                                // the default E0002 response without the modifiers.
                                if (TNGPermissionMgr.isAllGranted(grantResults)) {
                                    MyWVJBHandler.this.request(requestObject, checkedCallback);
                                } else {
                                    if (response != null) {
                                        response.callback(BridgeCommonResponse.makeTNGDefaultBridgeResponse(false, "E0002", false).first.toString());
                                    }
                                }
                            }
                        });
            }

            // With no pending permission request the subclass runs at once, so it runs at most
            // once per call.
            if (!hasFireRequest) {

                request(inObj, checkedCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (response != null) {
                response.callback("{\"status\": \"fail\"}");
            }
        }

    }


    private List<String> wantedPermissions;

    private boolean hasAllWantedPermissions() {
        // Checks against the application context held by RefSingleton, so it does not depend on
        // any particular activity.
        return TNGPermissionMgr.isAllPermissionGranted(RefSingleton.getInstance().getContext(), getWantedPermissionsArray());
    }

    private String[] getWantedPermissionsArray() {
        return wantedPermissions.toArray(new String[wantedPermissions.size()]);
    }

    private void initWantedPermissions() {
        if (wantedPermissions == null) {
            wantedPermissions = new ArrayList<>();
        }
    }

    public void addWantedPermission(String... permissions) {

        initWantedPermissions();

        // Permissions build up across calls and duplicates are kept.
        wantedPermissions.addAll(Arrays.asList(permissions));

    }

    private PermissionHandlerHolder permissionHandlerHolder;

    /**
     * Returns this for chaining; without a holder the permission check is skipped and requests run
     * directly.
     */
    public MyWVJBHandler setPermissionHandlerHolder(PermissionHandlerHolder permissionHandlerHolder) {
        this.permissionHandlerHolder = permissionHandlerHolder;
        return this;
    }


}
