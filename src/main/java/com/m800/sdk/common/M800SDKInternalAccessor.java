package com.m800.sdk.common;

import com.m800.sdk.call.internal.engine.CallManagerImpl;

public class M800SDKInternalAccessor {
    /**
     * A null holder throws NullPointerException, so only a caller holding one gets the instance.
     */
    public M800SDKInternal getInternal(CallManagerImpl.InternalCallbackHolder holder) {
        // The holder is only touched; the shared instance is returned regardless
        holder.hashCode();
        return M800SDKInternal.getInstance();
    }
}
