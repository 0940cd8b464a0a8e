/*
 * Declares the typed cache key under which UploadFriends stores the combined TNGFriend list.
 */
package com.ellanix.tng.lib.friendlist.domain.keys;

import com.domain.sinodynamic.tng.consumer.model.TNGFriend;
import com.domain.sinodynamic.tng.consumer.util.generic.objkey.ObjKey;

import java.util.List;

public interface FriendLibObjKeys {

    public static ObjKey<List<TNGFriend>> KEY_TNG_FRIEND_LIST = new ObjKey<List<TNGFriend>>("KEY_TNG_FRIEND_LIST"){};


}
