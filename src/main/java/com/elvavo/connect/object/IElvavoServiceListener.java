/*
 * Callbacks for the service session: creation with its session id, optional expiry and secret id,
 * or failure; a plain disconnect or one with an error; the reconnection countdown, success and
 * failure; and channel allocation updates.
 */
package com.elvavo.connect.object;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvavo.type.ElvavoError;

import java.util.Date;

public interface IElvavoServiceListener {
    void serviceCreated(@NonNull String sessionId, @Nullable Date sessionExpiry, @Nullable String secretId);

    void serviceCreationFailed(ElvavoError error, String message);

    void serviceDisconnected();

    void serviceDisconnectedOnError(String message);

    void reconnectingIn(int seconds);

    /**
     * Inform the listener that the reconnection was successful.
     */
    void reconnectionSuccessful();

    void reconnectionFailed(String message);

    void channelAllocationUpdated();
}
