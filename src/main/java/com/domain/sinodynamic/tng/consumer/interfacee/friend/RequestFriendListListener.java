package com.domain.sinodynamic.tng.consumer.interfacee.friend;

import com.domain.sinodynamic.tng.consumer.interfacee.ResultListener2;
import com.domain.sinodynamic.tng.consumer.model.AndroidContact;

import java.util.List;

/**
 * Receives the result of FriendServant.requestFriendList: the contacts, or the error.
 */
public interface RequestFriendListListener extends ResultListener2<List<AndroidContact>, Throwable> {
}
