/*
 * Extends the base repository with reads of stored Android contacts, a lookup by mobile number and
 * country information JSON.
 */
package com.ellanix.tng.lib.friendlist.domain.repository;

import com.domain.sinodynamic.tng.consumer.model.AndroidContact;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;

import java.io.InputStream;
import java.util.List;

public interface FriendRepo extends BaseRepo {

    List<AndroidContact> getContactsFromDB();

    AndroidContact findAndroidContactFromDB(String mobile_no);

    InputStream getCountryInfoJson();
}
