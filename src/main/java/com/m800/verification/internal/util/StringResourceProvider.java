package com.m800.verification.internal.util;

import android.content.Context;

import com.m800.verification.internal.BaseVerification;

public class StringResourceProvider implements BaseVerification.ErrorMessages {

    /**
     * Used for both lookups; resource IDs and names resolve against this context's package.
     */
    private Context context;

    public StringResourceProvider(Context context) {
        this.context = context;
    }

    @Override
    public String getErrorMessageByCode(int resourceId) {
        // 0 is not a valid resource ID, so it yields "" instead of a lookup that would fail.
        return resourceId == 0 ? "" : context.getString(resourceId);
    }

    @Override
    public String getLocalizedMessage(String key) {
        // getIdentifier returns 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException.
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return context.getString(id);
    }
}
