/*
 * Adds friend-list task name constants to TaskKeys. UploadFriends passes the same update string to
 * its base use case.
 */
package com.ellanix.tng.lib.friendlist.domain.share;

import com.domain.sinodynamic.tng.consumer.share.TaskKeys;

public interface FriendLibTaskKeys extends TaskKeys {
    String QUERY_FRIENDS_FROM_LOCAL = "QUERY_FRIENDS_FROM_LOCAL";
    String GET_FRIEND_LIST_CACHE = "GET_FRIEND_LIST_CACHE";
    String UPDATE_GLOBAL_LOCAL_PHONE_LIST = "UPDATE_GLOBAL_LOCAL_PHONE_LIST";
}
