/*
 * Use case that reads the device's phone contacts through a FriendRepo and splits them into local
 * and foreign lists. The work runs inside Observable.fromCallable, so nothing is read until the
 * observable is subscribed, and a null contact list becomes an error emission. Each contact is
 * marked local or foreign and added to exactly one list. Both lists travel in a
 * QueryFriendsFromLocalResult as the data object of the API result.
 */
package com.ellanix.tng.lib.friendlist.domain.interactor;

import com.domain.sinodynamic.tng.consumer.exception.CriticalResIsNullException;
import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.interactor.APIUseCase;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.AndroidContact;
import com.domain.sinodynamic.tng.consumer.util.Log;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.ellanix.tng.lib.friendlist.domain.repository.FriendRepo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;

public class QueryFriendsFromLocal extends APIUseCase {

	private static final String LOG_TAG = "QueryFriendsFromLocal";
	private QueryFriendsFromLocalArgument argument;
	private FriendRepo friendRepo;

	public QueryFriendsFromLocal( FriendRepo friendRepo, ThreadExecutor threadExecutor, PostExecutionThread
			postExecutionThread ) {
		// The repository is also handed to the base class, together with the string
		// QUERY_FRIENDS_FROM_LOCAL.
		super(friendRepo , "QUERY_FRIENDS_FROM_LOCAL", threadExecutor, postExecutionThread);
		this.friendRepo = friendRepo;
	}

	@Override
	protected Observable<? extends APIResultEntity> createSourceObservable() {
		return Observable.fromCallable(new Callable<APIResultEntity>() {
			@Override
			public APIResultEntity call() throws Exception {
				List<AndroidContact> contactsFromDB = friendRepo.getContactsFromDB();
				if ( contactsFromDB == null ){
					throw new CriticalResIsNullException("Android Contact List is null", null);
				}
				List<AndroidContact> localContacts = null;
				List<AndroidContact> foreignContacts = null;

				PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

				localContacts = new ArrayList<>();
				foreignContacts = new ArrayList<>();

				for (int i = 0; i < contactsFromDB.size(); ++i) {
					AndroidContact contact = contactsFromDB.get(i);
					Phonenumber.PhoneNumber phoneNumber = null;
					try {
						// With an empty default region, only numbers written with a leading plus
						// sign and country code can parse. "9123 4567" throws and leaves
						// phoneNumber null, while "+44 20 7946 0000" parses with country code 44.
						phoneNumber = phoneNumberUtil.parse(contact.getRawPhoneNumber(), "");
					} catch ( NumberParseException e ) {
						// ignore, because the phone no. might need to be treated as domestic number after normalization is done
					}

					boolean isLocal;
					if ( phoneNumber == null ) {
						// A number that could not be parsed is local if it has exactly eight digits.
						isLocal = contact.getDigitOnlyPhoneNumber().length() == 8;
					} else {
						// A parsed number is local only when its country code is 852, so "+852
						// 9123 4567" is local and "+44 20 7946 0000" is foreign.
						isLocal = ( phoneNumber.getCountryCode() == 852 );
					}
					contact.setLocal(isLocal);
					if ( isLocal ) {
						localContacts.add(contact);
					} else {
						foreignContacts.add(contact);
					}
				}
				Log.d(LOG_TAG, String.format("Android Contact list: %s", contactsFromDB));

				// The base class's generateNoNeedToHandleAPIResult builds the result, with both
				// lists attached as its data object.
				return generateNoNeedToHandleAPIResult().setDataObj(new QueryFriendsFromLocalResult(localContacts, foreignContacts));
			}
		});
	}

	public QueryFriendsFromLocalArgument getArgument() {
		return argument;
	}

	public QueryFriendsFromLocal setArgument( QueryFriendsFromLocalArgument argument ) {
		this.argument = argument;
		return this;
	}

	public static class QueryFriendsFromLocalArgument {

	}

	/**
	 * Holds the two lists built by the callable; both are non-null there, and each contact appears
	 * in exactly one of them.
	 */
	public static class QueryFriendsFromLocalResult {
		public QueryFriendsFromLocalResult( List<AndroidContact> localContacts, List<AndroidContact> foreignContacts ) {
			this.localContacts = localContacts;
			this.foreignContacts = foreignContacts;
		}

		List<AndroidContact> localContacts;
		List<AndroidContact> foreignContacts;

		public List<AndroidContact> getLocalContacts() {
			return localContacts;
		}

		public QueryFriendsFromLocalResult setLocalContacts( List<AndroidContact> localContacts ) {
			this.localContacts = localContacts;
			return this;
		}

		public List<AndroidContact> getForeignContacts() {
			return foreignContacts;
		}

		public QueryFriendsFromLocalResult setForeignContacts( List<AndroidContact> foreignContacts ) {
			this.foreignContacts = foreignContacts;
			return this;
		}

	}
}
