package com.elvavo.connect.listener;

import com.elvavo.connect.ElvavoRoster;
import com.elvavo.roster.ElvavoRosterSource;

/**
 * Query callbacks carry the roster source they belong to. Add-friend results report direction and
 * success.
 */
public interface IElvavoRosterListener {
    /**
     * Designed to let Presence Handler know when the query roster/strangers is completed
     * So that Presence Handler can perform query initial/updated presence
     */
    void onQueryRosterCompleted(ElvavoRosterSource type, String version, String token);

    void onQueryRosterFailed(ElvavoRosterSource type, int errorCode);

    void onQueryRosterStart(ElvavoRosterSource type);

    /**
     * success is false when the request did not go through.
     */
    void onAddFriendRequestCompleted(String uid, ElvavoRoster.AddFriendRequestDirection direction, boolean success);
}
