package com.m800.sdk.call.internal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.m800.msme.api.M800Call;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.M800CallEngineConfiguration;
import com.m800.sdk.call.M800IncomingCallCustomHeadersAdapter;

import java.util.Map;
import java.util.Set;

/**
 * Internal call-engine operations: engine user, engine reset, and onnet sessions. A session is
 * either made and dialled at once, created without dialling from a name and call ID, or created
 * from an existing M800Call. Also covers the default engine configuration and the incoming
 * custom-headers adapter.
 */
public interface M800SDKCallInternal {

    /**
     * Get the user of call engine.
     */
    CallEngineUser getCallEngineUser();

    /**
     * Set the user for call engine.
     * @param user
     */
    void setCallEngineUser(@NonNull CallEngineUser user);

    /**
     * Reset call engine
     */
    void resetCallEngine();

    /**
     * Make an ONNET call to remote user with media and callInfo
     * @param remoteUserName Remote user name
     * @param medias Initial media
     * @param callInfo other information for the callSession. Could be null
     */
    void makeOnnetCall(@NonNull final String remoteUserName, @NonNull final Set<IM800CallSession.Media> medias, final @Nullable Map<String, String> callInfo);

    /**
     * Create an ONNET outgoing call but don't make it.
     * @param remoteUserName Remote user name
     * @param medias Initial media
     * @param callInfo Other information for the callSession. Could be null
     */
    InternalCallSession createOnnetCallSession(@NonNull final String remoteUserName, @NonNull final String callId, @NonNull final Set<IM800CallSession.Media> medias, final @Nullable Map<String, String> callInfo);

    /**
     * Create an onnet outgoing call session from m800 call
     */
    InternalCallSession createOnnetCallSession(@NonNull  M800Call m800Call, @NonNull final Set<IM800CallSession.Media> medias);

    /**
     * Create the default call engine configuration
     */
    M800CallEngineConfiguration createDefaultCallEngineConfiguration();

    /**
     * Set incoming call custom headers adapter
     * @param adapter
     */
    void setIncomingCallCustomHeadersAdapter(M800IncomingCallCustomHeadersAdapter adapter);
}
