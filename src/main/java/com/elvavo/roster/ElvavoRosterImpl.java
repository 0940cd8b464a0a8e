/*
 * Keeps the local copy of the user's contact roster and block list in step with the server, and
 * reports progress to registered roster listeners. queryRoster and querySocialRoster send roster
 * requests through the connection's channel. Incoming roster packets reach RosterListener, which
 * hands them to ProcessRosterPushTask on a background thread; that task writes contacts, friend
 * requests and profiles through ElvavoRosterStorage and the database factories, then stores the
 * new version. Per-source "query ongoing" flags are set by notifyQueryStarted and cleared only by
 * notifyQueryFailed or notifyQueryCompleted, so a second query of the same source is refused until
 * one of those runs.
 */
package com.elvavo.roster;

import android.text.TextUtils;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.elvavo.Log;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.packet.ElvavoBlockIQ;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.channel.packet.ElvavoPacketType;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.ElvavoRoster;
import com.elvavo.connect.listener.IElvavoRosterListener;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.DBAddFriendRequest;
import com.elvavo.database.DBBlockedUser;
import com.elvavo.database.DBSocialContact;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.management.messages.enums.SocialUserType;
import com.elvavo.type.ElvavoError;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.ElvavoServiceExecutor;
import com.elvavo.utils.UserProfileManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

public class ElvavoRosterImpl implements ElvavoRoster {
	private static final String logTag = ElvavoRosterImpl.class.getSimpleName();
	private static final SubscriptionMode defaultSubscriptionMode = SubscriptionMode.manual;

	/**
	 * Weak references, so a registered listener is not kept alive by the roster and must be held
	 * strongly by its owner. The copy-on-write set lets notifications iterate while other threads
	 * add or remove listeners.
	 */
	private final Set<WeakReference<IElvavoRosterListener>> listenerRefs = Sets.newCopyOnWriteArraySet();
	/**
	 * Starts at manual and is only read here, through the synchronized getSubscriptionMode.
	 */
	private SubscriptionMode subscriptionMode = defaultSubscriptionMode;
	/**
	 * Set by notifyQueryStarted(NATIVE) and cleared by the failed or completed notifications;
	 * queryRoster returns early while it is true.
	 */
	private AtomicBoolean nativeQueryOngoing = new AtomicBoolean(false);
	private AtomicBoolean socialQueryOngoing = new AtomicBoolean(false);
	/**
	 * Starts false, so social roster pushes are ignored until setEnableSocialRoster(true) is
	 * called.
	 */
	private AtomicBoolean socialRosterEnabled = new AtomicBoolean(false);
	private ElvavoRosterStorage storage;

	private final IElvavoConnect connection;
	private final RosterListener rosterPacketListener;
	/**
	 * Fixed at construction; when true, processPacket, queryRoster and querySocialRoster return
	 * after logging an error.
	 */
	private final boolean rosterDisabled;

	public enum SubscriptionMode {
		accept_all, reject_all, manual;
	}

	public ElvavoRosterImpl(IElvavoConnect connection, boolean disabled) {
		this.connection = connection;
		this.rosterDisabled = disabled;

		this.rosterPacketListener = new RosterListener();
		this.storage = new ElvavoRosterStorage();
	}

	@Override
	public boolean isSyncInProgress() {
		return nativeQueryOngoing.get();
	}

	@Nonnull
	public RosterListener getRosterPacketListener() {
		return rosterPacketListener;
	}

	@Nonnull
	synchronized SubscriptionMode getSubscriptionMode() {
		return subscriptionMode;
	}

	/**
	 * Takes a snapshot of the listeners still reachable, skipping cleared references. The result
	 * is a hash set, so listeners that are equal collapse to one and notification order is
	 * unspecified.
	 */
	private Collection<IElvavoRosterListener> getActiveListeners() {
		Set<IElvavoRosterListener> listeners = Sets.newHashSet();
		for (WeakReference<IElvavoRosterListener> listenerRef : listenerRefs) {
			IElvavoRosterListener listener = listenerRef.get();
			if (listener != null) {
				listeners.add(listener);
			}
		}
		return listeners;
	}

	/**
	 * Packet entry point for roster and block traffic: roster packets go to a background task,
	 * while block-list changes are written to the database directly on the calling thread. Other
	 * packet types are ignored.
	 */
	public class RosterListener implements PacketListener {
		private RosterListener() {}

		@Override
		public void processPacket(Packet packet) {
			if (rosterDisabled) {
				Log.e(logTag, "<processPacket> Roster is disabled!");
				return;
			}
			
			if (packet instanceof ElvavoRosterPacket) {
				ElvavoRosterPacket rosterPacket = (ElvavoRosterPacket) packet;
				ElvavoServiceExecutor.submitToBackgroundThread(new ProcessRosterPushTask(rosterPacket));
			}
			else if (packet instanceof ElvavoBlockIQ) {
				ElvavoBlockIQ blockIQ = (ElvavoBlockIQ) packet;
				switch (blockIQ.getBlockType()) {
				// A full blocklist marks the blocked users as synced, then falls through to block
				// so its targets are stored as well.
				case blocklist:
					ElvavoDatabase.User.UserBlockedSynced.set(true);
				case block:
					// All targets are added to one context and saved together, so a packet with
					// targets a and b produces a single save holding both.
					ManagedObjectContext context = new ManagedObjectContext();
					for (String jid : blockIQ.getTargets()) {
						DBBlockedUser blockedUser = ManagedObjectFactory.newBlockedUser();
						blockedUser.setJid(jid);
						context.addManagedObject(blockedUser);					
					}
					context.saveContext();
					break;
				case unblock:
					for (String jid : blockIQ.getTargets()) {
						ManagedObjectFactory.BlockedUser.deleteBlockedUser(jid);
					}
					break;
				}
			}
		}
	}

	/**
	 * Disabling clears the social contact table and social settings only on a true-to-false
	 * change; the compareAndSet makes a second disable a no-op. Enabling sets the flag and touches
	 * no data.
	 */
	@Override
	public void setEnableSocialRoster(boolean enable) {
		if (!enable) {
			if (socialRosterEnabled.compareAndSet(true, false)) {
				DBSocialContact.clearTable();
				ElvavoDatabase.Social.clearAll();
			}
		} else {
			socialRosterEnabled.set(true);
		}
	}

	@Override
	public boolean isSocialRosterEnabled() {
		return socialRosterEnabled.get();
	}

	/**
	 * Ignores null, and ignores a listener that equals one already registered, so each listener is
	 * called once per event.
	 */
	@Override
	public void addRosterListener(IElvavoRosterListener listener) {
		if (listener != null) {
			for (WeakReference<IElvavoRosterListener> listenerRef : listenerRefs) {
				if (listener.equals(listenerRef.get())) {
					return;
				}
			}
			listenerRefs.add(new WeakReference<IElvavoRosterListener>(listener));
		}
	}

	/**
	 * Walks the set, collecting references whose listener has been collected, and stops at the
	 * first match; cleared references after the match stay until a later removal.
	 */
	@Override
	public void removeRosterListener(IElvavoRosterListener listener) {
		if (listener != null) {
			Set<WeakReference<IElvavoRosterListener>> removalSet = Sets.newHashSet();
			for(WeakReference<IElvavoRosterListener> listenerRef : listenerRefs) {
				if (listenerRef.get() == null) {
					removalSet.add(listenerRef); // Remove GC'd reference
				}
				else if (listener.equals(listenerRef.get())) {
					removalSet.add(listenerRef); // Remove listener
					break;
				}
			}
			
			for(WeakReference<IElvavoRosterListener> listenerRef : removalSet) {
				listenerRefs.remove(listenerRef);
			}
		}
	}

	/**
	 * Sends a native roster request carrying the stored roster version, defaulting to "0". Fails
	 * fast with NOT_CONNECTED_SERVER when the channel is absent or not a valid user connection.
	 */
	@Override
	public void queryRoster() {
		
		if(rosterDisabled) {
			Log.e(logTag, "<queryRoster> Roster is disabled!");
			return;
		}
		
		Log.d(logTag, "<queryRoster> Try to query native roster...");

		if (nativeQueryOngoing.get()) {
			Log.e(logTag, "<queryRoster> There is a roster query ongoing");
			return;
		}

		ElvavoChannel channel = connection.getChannel();
		// Starts as UNKNOWN so that if sendIQ throws, the finally block still reports a failure
		// with that code.
		int resultCode = ElvavoError.UNKNOWN.code();
		if (channel == null || !channel.isValidUserConnection()) {
			Log.e(logTag, "<queryRoster> Connection is not valid, stop query roster!");

			resultCode = ElvavoError.NOT_CONNECTED_SERVER.code();
			notifyQueryFailed(ElvavoRosterSource.NATIVE, resultCode);
			return;
		}

		try {
			Log.d(logTag, "<queryRoster> Try to send query native roster request");
			// Marks the native query ongoing before sending; the finally block or a later callback
			// must clear it again.
			notifyQueryStarted(ElvavoRosterSource.NATIVE);

			ElvavoRosterPacket packet = new ElvavoRosterPacket();

			packet.setVersion(ElvavoDatabase.Contact.RosterVersion.value("0"));
			resultCode = channel.sendIQ(packet,new QueryRosterCallback(ElvavoRosterSource.NATIVE, packet));
		}
		finally {
			// Any code other than NO_ERROR, whether returned by sendIQ or left as UNKNOWN by an
			// exception, is reported as a failure and clears the ongoing flag.
			if (resultCode != ElvavoError.NO_ERROR.code()) {
				notifyQueryFailed(ElvavoRosterSource.NATIVE, resultCode);
			}
		}
	}
	
	/**
	 * Exceptions from the request are logged and swallowed. For example a null socialType throws
	 * at toLowerCase after the query started; the finally in sendSocialRosterRequest then reports
	 * UNKNOWN and the exception ends here.
	 */
	@Override
	public void querySocialRoster(String socialType) {
		if (rosterDisabled) {
			Log.e(logTag, "<querySocialRoster> Roster is disabled!");
			return;
		}
		
		if (socialQueryOngoing.get()) {
			Log.e(logTag, "<querySocialRoster> There is a roster query ongoing");
			return;
		}

		try {
			Log.d(logTag, "<querySocialRoster> Try to start query social roster type: " + socialType);
			sendSocialRosterRequest(connection.getChannel(), socialType);
		}
		catch (Exception e) {
			Log.e(logTag,"Failed to query social roster", e);
		}
	}

	/**
	 * Synchronized on the roster instance. Requires a valid channel and a non-empty stored
	 * Facebook id whatever socialType is; either missing case reports a failure and returns its
	 * code without sending.
	 */
	private synchronized int sendSocialRosterRequest(@Nullable ElvavoChannel channel, String socialType) {
		int resultCode = ElvavoError.UNKNOWN.code();
		if (channel == null || !channel.isValidUserConnection()) {
			Log.e(logTag, "<querySocialRoster> Connection is not valid, stop social roster query!");

			resultCode = ElvavoError.NOT_CONNECTED_SERVER.code();
			notifyQueryFailed(ElvavoRosterSource.SOCIAL, resultCode);
			return resultCode;
		}
		
		if (Strings.isNullOrEmpty(ElvavoDatabase.Social.FacebookId.value())) {
			Log.e(logTag, "<querySocialRoster> No social id to start social roster");

			resultCode = ElvavoError.ILLEGAL_STATE.code();
			notifyQueryFailed(ElvavoRosterSource.SOCIAL, resultCode);
			return resultCode;
		}

		try {
			notifyQueryStarted(ElvavoRosterSource.SOCIAL);
			// Only "facebook", compared after lower-casing, fills in network, id, page size 1000,
			// page 1 and user type; any other type sends the packet with those fields left unset.
			socialType = socialType.toLowerCase();
			ElvavoRosterPacket packet = new ElvavoSocialRosterPacket();
			if ("facebook".equals(socialType)) {
				packet.socialType = SocialNetworkType.FACEBOOK;
				packet.socialId = ElvavoDatabase.Social.FacebookId.value();
				packet.setMax(1000);
				packet.setPage(1);
				packet.userType = SocialUserType.APPLICATION_USER;
			}
			resultCode = channel.sendIQ(packet, new QueryRosterCallback(ElvavoRosterSource.SOCIAL, packet));
		}
		finally {
			if (resultCode != ElvavoError.NO_ERROR.code()) {
				notifyQueryFailed(ElvavoRosterSource.SOCIAL, resultCode);
			}
		}
		return resultCode;
	}

	/**
	 * Completes a sent request: it reports completion only for responses that are not roster
	 * packets, and on error maps the packet error to a failure code.
	 */
	private class QueryRosterCallback implements ElvavoIQCallback {

		private final ElvavoRosterSource source;
		private final ElvavoRosterPacket request;

		private QueryRosterCallback(ElvavoRosterSource source, ElvavoRosterPacket request) {
			this.source = source;
			this.request = request;
		}

		/**
		 * A non-roster response carries no items, so completion is reported with the request's own
		 * version as both new and old. For a roster packet this callback reports nothing;
		 * ProcessRosterPushTask reports completion for roster packets handed to it.
		 */
		@Override
		public void complete(String stanzaId, ElvavoIQ response) {
			if (!(response instanceof ElvavoRosterPacket)) {
				notifyQueryCompleted(source, request.version, request.version);
			}
		}

		/**
		 * With no packet error the failure code stays UNKNOWN. The two social-identity errors also
		 * wipe the stored social contacts and social settings before listeners hear of the
		 * failure.
		 */
		@Override
		public void error(ElvavoIQ response) {
			int errorCode = ElvavoError.UNKNOWN.code();

			ElvavoPacketError error = response.getPacketError();
			if (error != null) {
				errorCode = error.getCode();

				if (ElvavoError.FACEBOOK_APPLICATION_DENIED.code() == errorCode ||
					ElvavoError.UNKNOWN_SOCIAL_IDENTITY.code() == errorCode) {
					ManagedObjectFactory.SocialContact.clearAll();
					ElvavoDatabase.Social.clearAll();
				}
			}

			notifyQueryFailed(source, errorCode);
		}
	}

	/**
	 * Sets the ongoing flag for NATIVE or SOCIAL; any other source still notifies listeners but
	 * changes no flag.
	 */
	private void notifyQueryStarted(ElvavoRosterSource source) {
		if (source == ElvavoRosterSource.NATIVE) {
			nativeQueryOngoing.set(true);
		}
		else if (source == ElvavoRosterSource.SOCIAL) {
			socialQueryOngoing.set(true);
		}

		for (IElvavoRosterListener listener : getActiveListeners()) {
			listener.onQueryRosterStart(source);
		}
	}

	private void notifyQueryFailed(ElvavoRosterSource source, int errorCode) {
		if (source == ElvavoRosterSource.NATIVE) {
			nativeQueryOngoing.set(false);
		}
		else if (source == ElvavoRosterSource.SOCIAL) {
			socialQueryOngoing.set(false);
		}

		for (IElvavoRosterListener listener : getActiveListeners()) {
			listener.onQueryRosterFailed(source, errorCode);
		}
	}

	private void notifyQueryCompleted(ElvavoRosterSource source, String newVersionCode, String oldVersionCode) {
		if (source == ElvavoRosterSource.NATIVE) {
			nativeQueryOngoing.set(false);
		}
		else if (source == ElvavoRosterSource.SOCIAL) {
			socialQueryOngoing.set(false);
		}

		for (IElvavoRosterListener listener : getActiveListeners()) {
			listener.onQueryRosterCompleted(source, newVersionCode, oldVersionCode);
		}
	}

	/**
	 * Sends one event per jid to every active listener, in this order: declined incoming, declined
	 * outgoing, accepted incoming, accepted outgoing.
	 */
	private void notifyAddFriendRequests(List<String> declinedIncoming, List<String> declinedOutgoing, List<String> acceptedIncoming, List<String> acceptedOutgoing) {
		for (String jid : declinedIncoming) {
			for (IElvavoRosterListener listener : getActiveListeners()) {
				listener.onAddFriendRequestCompleted(jid, AddFriendRequestDirection.Incoming, false);
			}
		}

		for (String jid : declinedOutgoing) {
			for (IElvavoRosterListener listener : getActiveListeners()) {
				listener.onAddFriendRequestCompleted(jid, AddFriendRequestDirection.Outgoing, false);
			}
		}

		for (String jid : acceptedIncoming) {
			for (IElvavoRosterListener listener : getActiveListeners()) {
				listener.onAddFriendRequestCompleted(jid, AddFriendRequestDirection.Incoming, true);
			}
		}

		for (String jid : acceptedOutgoing) {
			for (IElvavoRosterListener listener : getActiveListeners()) {
				listener.onAddFriendRequestCompleted(jid, AddFriendRequestDirection.Outgoing, true);
			}
		}
	}

	/**
	 * Returns false only for the signed-in user's own jid; every other item returns true, even
	 * when storage changed nothing, so callers treat it as a change. Social items go to the social
	 * store; other items go to the main store, and when addEntry reports a profile update is
	 * needed, a NORMAL priority profile fetch is requested.
	 */
	private boolean saveContactItem(ElvavoRosterItem item, String currentRosterVersion, String newRosterVersion, ManagedObjectContext context) {
		if (TextUtils.equals(ElvavoDatabase.User.getUserJid(), item.jid)) {
			Log.e(logTag, "Cannot add user himself as his contact!");
			return false;
		}
		
		// A non-null new version wins, so an item from a push carrying version "13" is stored
		// under "13" even though "12" is saved.
		if (newRosterVersion != null) {
			currentRosterVersion = newRosterVersion;
		}
		
		boolean updateProfile = false;
		if (ElvavoRosterSource.SOCIAL.equals(item.source)) {
			storage.addSocialEntry(item, currentRosterVersion, context);
		} else {
			updateProfile = storage.addEntry(item, currentRosterVersion, context);
			if (updateProfile) {
				connection.getProfileManager().updateUserProfile(item.jid, UserProfileManager.Priority.NORMAL);
			}
		}
		return true;
	}

	/**
	 * Applies one roster packet on a background thread: it decides whether to skip it by source
	 * and version, applies each item by subscription state, saves all changes in one context,
	 * stores the version, then notifies listeners.
	 */
	private class ProcessRosterPushTask implements Runnable {

		private final ElvavoRosterPacket packet;

		private ProcessRosterPushTask(ElvavoRosterPacket packet) {
			this.packet = packet;
		}

		@Override
		public void run() {

			Log.d(logTag, "ProcessRosterPushTask run...");

			ElvavoPacketType type = packet.getPacketType();
			ElvavoRosterSource packetSource = ElvavoRosterSource.NATIVE;
			
			// Saved native version, defaulting to "0"; used for the same-version check and as the
			// old version in every completion notice.
			String currentRosterVersion = ElvavoDatabase.Contact.RosterVersion.value("0");
			String newRosterVersion;

			// Social packets carry no version, so newRosterVersion is null for them, and they are
			// dropped with a completion notice while the social roster is disabled.
			if ("social".equalsIgnoreCase(packet.getSource())) {
				packetSource = ElvavoRosterSource.SOCIAL;

				if (!socialRosterEnabled.get()) {
					Log.i(logTag, "Social Roster is disabled. Ignore this packet");
					notifyQueryCompleted(packetSource, currentRosterVersion, currentRosterVersion);
					return;
				}

				newRosterVersion = null;
			} else {
				newRosterVersion = packet.getVersion();
				// A native packet with a null or empty version is processed only when it is a SET.
				// Otherwise, and when the version equals the saved one, the task reports
				// completion with the saved version as both values and stops; for example saved
				// "12" and packet "12" gives completed("12", "12").
				if (TextUtils.isEmpty(newRosterVersion)) {
					// Only SET pushes are processed without a version
					if (ElvavoPacketType.SET.equals(type)) {
						Log.i(logTag, "Add friend packet or profile update.");
					}
					else {
						Log.i(logTag, "Ignore this packet");
						notifyQueryCompleted(packetSource, currentRosterVersion, currentRosterVersion);
						return;
					}
				}
				else if (newRosterVersion.equals(currentRosterVersion)) {
					Log.i(logTag, "Roster Version is the same:" + newRosterVersion);
					notifyQueryCompleted(packetSource, currentRosterVersion, currentRosterVersion);
					return;
				}
			}

			// A RESULT packet holds the full list, so existing native users or social contacts are
			// cleared first and rebuilt from its items.
			if (ElvavoPacketType.RESULT.equals(type)) {
				// Clear roster when we start processing result packet
				if ("native".equalsIgnoreCase(packet.source) && newRosterVersion != null) {
					ManagedObjectFactory.ElvavoUser.clearAll();
				}
				else if ("social".equalsIgnoreCase(packet.source)) {
					ManagedObjectFactory.SocialContact.clearAll();
				}
			}
			Log.d(logTag, "Roster New Version: " + newRosterVersion);
			Log.d(logTag, "Roster Saved Version: " + currentRosterVersion);

			boolean changed = false;
			List<String> declinedIncoming = new ArrayList<String>();
			List<String> declinedOutgoing = new ArrayList<String>();
			List<String> acceptedIncoming = new ArrayList<String>();
			List<String> acceptedOutgoing = new ArrayList<String>();

			String userJid = ElvavoDatabase.User.getUserJid();
			ManagedObjectContext context = new ManagedObjectContext();

			storage.clearCache();

			for (ElvavoRosterItem item : packet.getRosterItems()) {
				// An entry for the signed-in user only restores the profile status;
				// saveContactItem later refuses to store it as a contact.
				if (TextUtils.equals(userJid, item.jid)) {
					Log.d(logTag, "Restored user status from roster push");

					ElvavoDatabase.UserProfile.ProfileStatus.set(item.status);
				}
				if (item.subscription != null) {
					switch (item.subscription) {
					case none:
						Log.d(logTag, "subscription:none, jid = " + item.jid);						
						// Subscription none with ask "subscribe" is stored as a pending outgoing
						// friend request with the current time.
						if (TextUtils.equals(item.ask, "subscribe")) {
							Log.d(logTag, "Received new add friend request");
							
							if (item.jid != null) {
								DBAddFriendRequest entity = ManagedObjectFactory.newAddFriendRequest();
								entity.setJid(item.jid);
								entity.setDirection(AddFriendRequestDirection.Outgoing);
								entity.setCreationDate(new Date());
								context.addManagedObject(entity);
							}
						}
						else {
							// Any other none deletes pending requests in both directions,
							// recording each deletion as declined, and removes the contact from
							// storage.
							if (item.jid != null) {
								if (ManagedObjectFactory.AddFriendRequest.delete(item.jid, AddFriendRequestDirection.Outgoing) > 0) {
									Log.d(logTag, "Declined outgoing add friend request");
									declinedOutgoing.add(item.jid);
								}
								
								if (ManagedObjectFactory.AddFriendRequest.delete(item.jid, AddFriendRequestDirection.Incoming) > 0) {
									Log.d(logTag, "Declined incoming add friend request");
									declinedIncoming.add(item.jid);
								}
							}
							
							int count = storage.removeEntry(item);
							if (count > 0) {
								Log.d(logTag, count + " contact(s) removed");
								changed = true;
							}
						}
						break;

					// A from-only subscription is not kept as a contact, so any stored entry is
					// removed.
					case from:
						Log.d(logTag, "subscription:from, jid = " + item.jid);
						
						if (storage.removeEntry(item) > 0) {
							Log.d(logTag, "Contact removed");
							changed = true;
						}
						break;

					case to:
						Log.d(logTag, "subscription:to, jid = " + item.jid);
						
						if (saveContactItem(item, currentRosterVersion,newRosterVersion,context)) {
							changed = true;
						}
						break;

					// A mutual subscription drops the jid's suggested profile, turns any pending
					// request in either direction into an accepted event, and stores the contact.
					case both:
						Log.d(logTag, "subscription:both, jid = " + item.jid);
						
						if (item.jid != null) {
							// Remove any matching suggested profile
							ManagedObjectFactory.SuggestedProfile.deleteSuggestedProfile(item.jid);
		
							// Process Add Friend Request
							if (ManagedObjectFactory.AddFriendRequest.delete(item.jid, AddFriendRequestDirection.Outgoing) > 0) {
								Log.d(logTag, "Accepted outgoing add friend request");
								acceptedOutgoing.add(item.jid);
							}
							
							if (ManagedObjectFactory.AddFriendRequest.delete(item.jid, AddFriendRequestDirection.Incoming) > 0) {
								Log.d(logTag, "Accepted incoming add friend request");
								acceptedIncoming.add(item.jid);
							}
						}

						if (saveContactItem(item, currentRosterVersion,newRosterVersion,context)) {
							changed = true;
						}
						break;
					default:
						break;
					}
				}

				// Any profile in the packet counts as a change. Without a subscription it is saved
				// under the sender's bare address; with one it is saved under the item's jid with
				// the item's status text.
				if (item.userProfile != null) {
					changed = true;

					UserProfile profile = new UserProfile(item.userProfile, null);

					if (item.subscription == null) {
						Log.d(logTag, "New profile roster push");
						ManagedObjectFactory.UserProfile.saveProfile(StringUtils.parseBareAddress(packet.getFrom()),
								profile, context, item.order, false);
					} else {
						Log.d(logTag, "New contact's profile");

						// set specific status text for contacts
						profile.setStatus(item.status);
						ManagedObjectFactory.UserProfile.saveProfile(item.jid, profile, context, item.order, true);
					}
				}
			}

			// Everything added to the context during the loop is persisted in this single save.
			context.saveContext(true);

			try {
				// A native packet stores its new version, and a null one is only logged; a social
				// packet stores the sync time instead. A rejected version value is logged and does
				// not stop the notifications below.
				if (packetSource == ElvavoRosterSource.NATIVE) {
					if (newRosterVersion != null) {
						ElvavoDatabase.Contact.RosterVersion.set(newRosterVersion);
					} else {
						Log.e(logTag, "Native roster without newVersionCode!!!");
					}
				} else {
					ElvavoDatabase.Social.FacebookLastSyncTime.set(System.currentTimeMillis());
				}
			}
			catch (IllegalArgumentException e) {
				Log.e(logTag, "Failed to set new roster version", e);
			}

			// Without a new version, a changed roster is reported with a null new version and an
			// unchanged one with the saved version for both. Otherwise, for example, saved "12"
			// and packet "13" gives completed("13", "12").
			if (newRosterVersion == null) {
				if (changed) {
					notifyQueryCompleted(packetSource, null, currentRosterVersion);	
				} else {
					notifyQueryCompleted(packetSource, currentRosterVersion, currentRosterVersion);
				}				
			} else {
				notifyQueryCompleted(packetSource, newRosterVersion, currentRosterVersion);
			}
			
			// Friend-request results go out only after the completion notice, so listeners see the
			// updated roster first.
			notifyAddFriendRequests(declinedIncoming, declinedOutgoing, acceptedIncoming, acceptedOutgoing);
		}
	}
}
