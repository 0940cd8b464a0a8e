/*
 * Turns push notifications carried by incoming messages into local database updates and fills in
 * the message's fields so it can be kept as a chat, call or system entry. handlePushNotification
 * switches on the notification type and hands off to one private handler. Account, profile,
 * preference and group-property handlers write to the database or ask the connection to resync,
 * and return false without touching the message. Message handlers rewrite the message's data
 * record, sender, recipient, direction and room. File, ephemeral and asset messages run
 * handleTextMessage first and stop if it fails; for the types that break out of the switch, the
 * registered system listeners are consulted and their answer is combined with the handler's result
 * and a save switch.
 */
package com.elvavo.notification.utils;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.m800.sdk.call.M800CallType;
import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.store.dto.ServerApplying;
import com.elvavo.chat.ChatConstant;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.packet.MessageElementType;
import com.elvavo.chat.packet.element.EmbeddedData;
import com.elvavo.chat.packet.element.EmbeddedFile;
import com.elvavo.chat.packet.element.EmbeddedResource;
import com.elvavo.chat.packet.element.GeoLoc;
import com.elvavo.chat.packet.element.MessageReceipt;
import com.elvavo.chat.packet.element.Record;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.impl.ElvavoConnectConfiguration;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.DBCallItem;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBMediaItem;
import com.elvavo.database.DBStoreTransaction;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.management.messages.dto.MUMSCreditInformation;
import com.elvavo.notification.AssetNotification;
import com.elvavo.notification.BalanceInfoNotification;
import com.elvavo.notification.CallNotification;
import com.elvavo.notification.ConferenceCallNotification;
import com.elvavo.notification.EarnCreditUpdateNotification;
import com.elvavo.notification.EphemeralNotification;
import com.elvavo.notification.FileMessageNotification;
import com.elvavo.notification.GiftReceivedNotification;
import com.elvavo.notification.GroupPersonalPropertiesNotification;
import com.elvavo.notification.ElvavoNotification;
import com.elvavo.notification.ElvavoPushNotificationListener;
import com.elvavo.notification.ElvavoPushNotificationType;
import com.elvavo.notification.ReceiptNotification;
import com.elvavo.notification.TextMessageNotification;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoSimpleCrypto;
import com.elvavo.utils.ElvavoStringUtils;

import java.util.Date;

import javax.annotation.Nonnull;

public class ElvavoNotificationHandler {

	private static final String LOG_TAG = ElvavoNotificationHandler.class.getSimpleName();

	/**
	 * Connection that supplies the configuration, roster, system listeners and
	 * profile/preference/group requests used by the handlers.
	 */
	private final IElvavoConnect connect;
	private final ObjectMapper mapper;

	/**
	 * Read once in the constructor and used only for the call-log save switches; getLocalJid reads
	 * the configuration from the connection again on each call.
	 */
	private ElvavoConnectConfiguration configuration;

	public ElvavoNotificationHandler(@Nonnull IElvavoConnect elvavoConnect, @NonNull ObjectMapper mapper) {
		this.connect = elvavoConnect;
		this.configuration = elvavoConnect.getConfiguration();
		this.mapper = mapper;
	}

	/**
	 * Handle the push notification carried by the incoming ElvavoMessage
	 */
	public boolean handlePushNotification(@Nonnull ElvavoMessage message) {
		final ElvavoNotification notification = message.getNotification();
		// A message carrying no notification is reported as true without any processing.
		if (notification == null) return true;

		final ElvavoPushNotificationType notificationType = notification.getNotificationType();

		if (notificationType == null) {
			Log.e(LOG_TAG, "Invalid push notification! No type!");
			return false;
		}

		Log.d(LOG_TAG, "Receive push notification, type: " + notificationType);

		// save and handleMessage only matter for cases that break out of the switch; every other
		// case returns its own value directly.
		boolean save = true;
		boolean handleMessage = false;

		switch (notificationType) {
			case BalanceInfo: {
				handleBalanceInfo(notification);
				break;
			}
			case EarnCreditUpdate: {
				handleEarnCreditUpdate(notification);
				return false;
			}
			case ProfileUpdate: {
				handleProfileUpdate(notification);
				return false;
			}
			case SyncAddressBook: {
				syncAddressBook();
				return false;
			}
			case UserProfileUpdated: {
				syncUserProfile();
				return false;
			}
			case UserPreferencesUpdated: {
				syncUserPreferences();
				return false;
			}
			case GroupPersonalPropertiesUpdated: {
				handleGroupPersonalProperties(notification);
				return false;
			}
			case GiftSent: {
				// Do nothing
				return true;
			}
			case GiftReceived: {
				handleGiftReceived(notification);
				return true;
			}
			case IncomingMessage:
			case IncomingMessageSocial:
			case EchoText: {
				return handleTextMessage(message);
			}
			case IncomingFile:
			case IncomingFileSocial:
			case IncomingImage:
			case IncomingImageSocial:
			case IncomingAudio:
			case IncomingAudioSocial:
			case IncomingVideo:
			case IncomingVideoSocial:
			case EchoFile: {
				return handleFileMessage(message);
			}
			case IncomingEphemeral:
			case IncomingEphemeralSocial:
			case EchoEphemeral: {
				return handleEphemeralMessage(message);
			}
			case IncomingAnimation:
			case IncomingAnimationSocial:
			case IncomingSticker:
			case IncomingStickerSocial:
			case IncomingVoiceSticker:
			case IncomingOnlineAudio:
			case IncomingOnlineAudioSocial:
			case IncomingOnlineVideo:
			case IncomingOnlineVideoSocial: {
				return handleAssetMessage(message);
			}
			case EchoDisplayedReceipt: {
				handleReceiptMessage(message);
				return false;
			}
			case MissedCall:
			case MissedCallSocial:
			case MissedWidgetCall:
			case CallTerminated: {
				handleMessage = handleCallMessage(message);
				// With call-log saving turned off the result is false even when the call item was
				// filled in, though the item was already created in the message's context by
				// handleCallMessage.
				save = configuration.isEnableSavingCallLog();
				break;
			}
			case MissedConferenceCall:
			case TerminatedConferenceCall: {
				handleMessage = handleConferenceCallMessage(message);
				save = configuration.isEnableSavingConferenceCallLog();
				break;
			}
			case NewJoiner:
			case NewJoinerSocial:
			case DeviceRegistration:
			case PromotionalWelcome: {
				handleSystemTeamMessage(message);
				// These system-team types are always counted as handled and saved, whatever the
				// listeners answer.
				handleMessage = true;
				save = true;
				break;
			}
			default: {
				// Unknown types are only moved into the system team room; handleMessage stays
				// false, so the result depends on the listeners alone.
				handleSystemTeamMessage(message);
			}
		}

		// dispatchSystemNotification sits on the left of the operators, so listeners run for every
		// case that reaches here, even when save is false. For example, a MissedCall with call-log
		// saving disabled still notifies listeners but returns false; a default-type notification
		// no listener claims also returns false.
		return ((dispatchSystemNotification(notification) || handleMessage) && save);
	}

	/**
	 * Handle incoming {@link BalanceInfoNotification}
	 */
	private void handleBalanceInfo(ElvavoNotification notification) {
		final BalanceInfoNotification infoNotification = (BalanceInfoNotification) notification;

		// A new credit object is built, so every stored credit field is replaced by the
		// notification's values rather than merged with them.
		final MUMSCreditInformation creditInformation = new MUMSCreditInformation();
		final int currency = infoNotification.getCurrency();
		final int accountStatus = infoNotification.getAccountStatus();
		final int creditStatus = infoNotification.getCreditStatus();

		// Convert between epoch and time stamp format
		final long expirationDate = Long.parseLong(infoNotification.getExpirationDate() + "000") - 2208988800000L;

		creditInformation.setCurrentBalance(infoNotification.getBalance());
		// The expiration arrives as text; appending "000" multiplies it by 1000 and a fixed offset
		// is then subtracted, so "5" becomes 5000 minus that offset. Non-numeric text makes
		// Long.parseLong throw NumberFormatException out of handlePushNotification.
		creditInformation.setCreditExpirationTimestamp(expirationDate);
		creditInformation.setCurrencyCode(currency);
		creditInformation.setAccountStatus(accountStatus);
		creditInformation.setCreditStatus(creditStatus);

		//Update credit section in the local database
		ElvavoDatabase.UserCredit.setCreditInformation(creditInformation);
	}

	/**
	 * Handles incoming {@link EarnCreditUpdateNotification}.
	 */
	private void handleEarnCreditUpdate(ElvavoNotification notification) {
		final EarnCreditUpdateNotification creditUpdate = (EarnCreditUpdateNotification) notification;
		final MUMSCreditInformation creditInformation = ElvavoDatabase.UserCredit.getCreditInformation();

		final double topUpValue = creditUpdate.getTopUpValue();
		// Only positive top-ups change the stored balance; for example a balance of 3.5 with a
		// top-up of 2 is stored as 5.5, while 0 or a negative value leaves the database untouched.
		if (topUpValue > 0) {
			creditInformation.setCurrentBalance(topUpValue + creditInformation.getCurrentBalance());
			ElvavoDatabase.UserCredit.setCreditInformation(creditInformation);
		}
	}

	/**
	 * Handles incoming profile update notification
	 */
	private void handleProfileUpdate(ElvavoNotification notification) {
		// The notification's attributes are stored whole as the provision attributes.
		ElvavoDatabase.System.setProvisionAttributes(notification.getNotificationAttributes());
	}

	/**
	 * Handles incoming address book sync notification
	 */
	private void syncAddressBook() {
		connect.getElvavoRoster().queryRoster();
	}

	private void syncUserProfile() {
		// The synced flag follows the server's answer: the callback sets it true on completion and
		// false on error.
		final int result = connect.requestUserProfile(ElvavoDatabase.User.getUserJid(), new ElvavoIQCallback() {
			@Override
			public void complete(String packetId, ElvavoIQ response) {
				ElvavoDatabase.UserProfile.setProfileSynced(true);
			}

			@Override
			public void error(ElvavoIQ response) {
				ElvavoDatabase.UserProfile.setProfileSynced(false);
			}
		});

		// Clear sync flag on local error
		if (result != ElvavoError.NO_ERROR.code()) {
			ElvavoDatabase.UserProfile.setProfileSynced(false);
		}
	}

	private void syncUserPreferences() {
		// Mirrors syncUserProfile, but for the user's preferences and their own synced flag.
		final int result = connect.requestUserPreferences(new ElvavoIQCallback() {
			@Override
			public void complete(String packetId, ElvavoIQ response) {
				ElvavoDatabase.User.setPreferencesSynced(true);
			}

			@Override
			public void error(ElvavoIQ response) {
				ElvavoDatabase.User.setPreferencesSynced(false);
			}
		});

		// Clear sync flag on local error
		if (result != ElvavoError.NO_ERROR.code()) {
			ElvavoDatabase.User.setPreferencesSynced(false);
		}
	}

	private void handleGroupPersonalProperties(ElvavoNotification notification) {
		final String groupId = ((GroupPersonalPropertiesNotification) notification).getGroupId();
		// A null or empty group id is only logged; no room sync is requested.
		if (TextUtils.isEmpty(groupId)) {
			Log.e(LOG_TAG, "Invalid GroupPersonalPropertiesNotification, no room id!");
		} else {
			connect.syncGroupChatRoomInfo(groupId);
		}
	}

	private boolean dispatchSystemNotification(ElvavoNotification notification) {
		boolean processed = false;

		for (ElvavoPushNotificationListener listener : connect.getSystemNotificationListeners()) {
			try {
				// The non-short-circuit |= calls every listener even after one has returned true,
				// and the method returns true if any of them did.
				processed |= listener.processSystemNotification(notification);
			} catch (Exception e) {
				// A listener that throws is logged and skipped so the remaining listeners still
				// run.
				Log.e(LOG_TAG, "Failed to process system notification!", e);
			}
		}

		return processed;
	}

	private void handleGiftReceived(ElvavoNotification notification) {
		final GiftReceivedNotification giftReceivedNotification = (GiftReceivedNotification) notification;
		final ServerApplying itemPurchased = giftReceivedNotification.getApplying();

		// A gift without an applying item is ignored.
		if (itemPurchased != null) {
			final ManagedObjectContext context = new ManagedObjectContext();
			final DBStoreTransaction transactionObject = ManagedObjectFactory.StoreTransaction.getTransactionByItemId(itemPurchased.getItem(), context);

			// With no transaction for the item a new one is stored as ClaimedNotViewed; an
			// unpurchased one is deleted and recreated in that state; an already purchased one is
			// left as it is.
			if (transactionObject == null) {
				ManagedObjectFactory.StoreTransaction.updateTransaction(itemPurchased,
						DBStoreTransaction.TransactionState.ClaimedNotViewed, context, true);
				context.saveContext();

			} else if (!transactionObject.isPurchased()) {
				ManagedObjectFactory.StoreTransaction.deleteTransaction(transactionObject.getTransactionId());
				ManagedObjectFactory.StoreTransaction.updateTransaction(itemPurchased,
						DBStoreTransaction.TransactionState.ClaimedNotViewed, context, true);
				context.saveContext();
			}
		}
	}

	private boolean handleCallMessage(ElvavoMessage message) {
		final CallNotification notification = (CallNotification) message.getNotification();
		final String recordId = notification.getRecordId();
		// The notification's stanza id is preferred and the message's own id is the fallback; with
		// neither, nothing is stored.
		String messageId = notification.getStanzaId();

		if (TextUtils.isEmpty(messageId)) {
			messageId = message.getMessageId();
		}

		if (TextUtils.isEmpty(messageId)) {
			Log.e(LOG_TAG, "Message without id?!");
			return false;
		}

		// The chosen id is written into the message data so the stored message and its call item
		// are keyed by the same id.
		message.getData().setMessageId(messageId);

		// Passing true lets the factory create the call item when none exists; a null result is
		// treated as failure.
		final DBCallItem callItem = ManagedObjectFactory.CallItem.getCallItemByMessageId(messageId, true, message.getManagedObjectContext());

		if (callItem == null) {
			Log.e(LOG_TAG, "Failed to create call item?!");
			return false;
		}

		final String caller = notification.getCaller();
		final String callee = notification.getCallee();

		if (TextUtils.isEmpty(caller) && TextUtils.isEmpty(callee)) {
			Log.e(LOG_TAG, "Caller and callee are both empty!");
			return false;
		}

		final String localJid = getLocalJid();
		// An empty callee means the call was to this user, so the local JID stands in for it.
		final String calleeJid = TextUtils.isEmpty(callee) ? localJid : callee;
		final String otherPartyJid;

		// Set from/to
		message.setFrom(caller);
		message.setTo(calleeJid);

		// A call placed by the local JID is outgoing and filed under the callee; any other caller
		// makes it incoming and filed under the caller.
		if (TextUtils.equals(caller, localJid)) {
			message.getData().setDirection(IM800Message.MessageDirection.OUTGOING);
			otherPartyJid = calleeJid;

		} else {
			message.getData().setDirection(IM800Message.MessageDirection.INCOMING);
			otherPartyJid = caller;
		}

		// Set call details
		callItem.setCallMedia(notification.getMedia());
		callItem.setCallType(notification.getCallType());

		ElvavoChatType roomType;
		// On-net calls go to a native chat room and every other call type to an SMS room.
		if (callItem.getCallType() == M800CallType.ONNET) {
			roomType = ElvavoChatType.NATIVE;

		} else {
			roomType = ElvavoChatType.SMS;
		}

		// Only the plain MissedCall type forces a zero duration and a fixed result code; the
		// social and widget missed-call variants take the duration and status from the
		// notification.
		if (notification.getNotificationType() == ElvavoPushNotificationType.MissedCall) {
			callItem.setDuration(0);
			callItem.setResult(10);
		} else {
			callItem.setDuration(notification.getDuration());
			callItem.setResult(notification.getStatusCode());
		}

		// Set room id and type
		message.getData().setRoomType(roomType);
		// The room id comes from the other party, so incoming and outgoing calls with the same
		// peer share one room.
		String roomId = ChatConstant.generateRoomId(otherPartyJid, roomType);
		message.getData().setRoomId(roomId);

		callItem.setRoomId(roomId);

		message.setContentType(notification.getMessageType());

		if (!TextUtils.isEmpty(recordId)) {
			message.getData().setRecordId(recordId);
		}

		return true;
	}

	private boolean handleConferenceCallMessage(ElvavoMessage message) {
		final ConferenceCallNotification notification = (ConferenceCallNotification) message.getNotification();
		final String recordId = notification.getRecordId();
		String messageId = notification.getStanzaId();

		if (TextUtils.isEmpty(messageId)) {
			messageId = message.getMessageId();
		}

		if (TextUtils.isEmpty(messageId)) {
			Log.e(LOG_TAG, "Message without id?!");
			return false;
		}

		// Conference calls are filed under the notification's thread, which must be present.
		final String roomId = notification.getThread();

		if (TextUtils.isEmpty(roomId)) {
			Log.e(LOG_TAG, "Room id is empty!");
			return false;
		}

		message.getData().setMessageId(messageId);

		final DBCallItem callItem = ManagedObjectFactory.CallItem.getCallItemByMessageId(messageId, true, message.getManagedObjectContext());

		if (callItem == null) {
			Log.e(LOG_TAG, "Failed to create call item?!");
			return false;
		}

		// The sender is set to the room itself, not a caller, and the call is always recorded as
		// incoming, on-net and in a group room.
		message.setFrom(roomId);
		message.setContentType(notification.getMessageType());

		message.getData().setDirection(IM800Message.MessageDirection.INCOMING);
		message.getData().setRoomType(ElvavoChatType.GROUP);
		message.getData().setRoomId(roomId);
		message.getData().setRecordId(recordId);

		callItem.setRoomId(roomId);
		callItem.setCallMedia(notification.getMedia());
		callItem.setCallType(M800CallType.ONNET);

		if (notification.getNotificationType() == ElvavoPushNotificationType.MissedConferenceCall) {
			callItem.setDuration(0);
			callItem.setResult(10);
		} else {
			callItem.setDuration(notification.getDuration());
			callItem.setResult(notification.getStatusCode());
		}

		return true;
	}

	private boolean handleTextMessage(ElvavoMessage message) {
		final TextMessageNotification notification = (TextMessageNotification) message.getNotification();
		final String id = notification.getStanzaId();

		if (TextUtils.isEmpty(id)) {
			Log.e(LOG_TAG, "The text notification doesn't contain any message id");
			return false;
		}

		final ManagedObjectContext context = message.getManagedObjectContext();

		final DBChatMessage tempData = message.getData();
		// The placeholder data record is detached from the context; its creation date is kept in
		// tempData and copied onto the real record below.
		context.removeManagedObject(tempData);

		final DBChatMessage dbMessage = ManagedObjectFactory.ChatMessage.getMessageWithId(id, false, context);

		// A stored message with this id means the notification was already handled, so it is
		// dropped as a duplicate.
		if (dbMessage != null) {
			return false;
		}

		// This second lookup passes true so the factory inserts the record.
		final DBChatMessage realData = ManagedObjectFactory.ChatMessage.getMessageWithId(id, true, context);

		if (realData == null) {
			Log.e(LOG_TAG, "Failed to insert new chat message!");
			return false;
		}

		realData.setCreationDate(tempData.getCreationDate());
		message.setData(realData);

		message.setBody(ElvavoStringUtils.fromXmlEscapeString(notification.getBody()));
		message.setContentType(notification.getMessageType());

		String from = notification.getSenderJid();
		// Echo notifications are copies of this user's own messages, so sender and recipient are
		// swapped and the direction is outgoing.
		if (notification.getNotificationType().isEchoNotification()) {
			message.setFrom(getLocalJid());
			message.setTo(from);

			message.getData().setDirection(IM800Message.MessageDirection.OUTGOING);

		} else {
			message.setFrom(from);
			message.setTo(getLocalJid());

			message.getData().setDirection(IM800Message.MessageDirection.INCOMING);
		}

		ElvavoChatType chatType;
		String roomId;

		// Group messages use the notification's thread id as room; one-to-one messages derive a
		// native room id from the sender JID, which for echoes is the other party.
		if (notification.isGroup()) {
			chatType = ElvavoChatType.GROUP;
			roomId = notification.getThreadId();
		} else {
			chatType = ElvavoChatType.NATIVE;
			roomId = ChatConstant.generateRoomId(from, chatType);
		}

		message.getData().setRoomType(chatType);
		message.getData().setRoomId(roomId);

		final String recordId = notification.getRecordId();
		final String prevRecordId = notification.getPrevRecordId();

		message.getData().setRecordId(recordId);
		message.getData().setPrevRecordId(prevRecordId);

		// The notification's timestamp replaces the copied placeholder date only when it can be
		// parsed.
		Date timestamp = ElvavoStringUtils.convertDateStr(notification.getTimestamp());
		if (timestamp != null) {
			message.getData().setCreationDate(timestamp.getTime());
		}

		GeoLoc geo = notification.getLocation();
		if (geo != null) {
			message.setLocation(geo.getLatitude(), geo.getLongitude());
		}

		return true;
	}

	private boolean handleFileMessage(ElvavoMessage message) {
		// Media data is read before handleTextMessage replaces the message's data record.
		final DBMediaItem messageObject = message.getMediaData();

		if (!handleTextMessage(message)) return false;

		//processFileData
		final FileMessageNotification notification =  (FileMessageNotification) message.getNotification();
		final String mimeType = notification.getMimeType();
		final String fileName = notification.getFileName();
		final long fileSize = notification.getFileSize();
		final String expiration = notification.getExpiration();
		final String url = notification.getUrl();

		// Set EmbeddedFile
		final EmbeddedFile embeddedFile = new EmbeddedFile();
		embeddedFile.setMimeType(mimeType);
		embeddedFile.setName(fileName);
		embeddedFile.setSize(fileSize);
		embeddedFile.setExpiration(expiration);
		embeddedFile.setUrl(url);

		//processThumbnailFileData
		final String thumbnailCid = notification.getThumbnailCid();

		EmbeddedData data;
		// Without an existing media item a fresh EmbeddedData is used; otherwise the stored one is
		// read, and if that read yields null the message gets null embedded data.
		if (messageObject == null) {
			data = new EmbeddedData();

		} else {
			data = messageObject.getEmbeddedData(mapper);
		}

		if (data != null) {
			data.setCid(thumbnailCid);
			data.setFileSize(fileSize);
		}

		message.setEmbeddedData(data);
		message.setEmbeddedFile(embeddedFile);

		return true;
	}

	private boolean handleEphemeralMessage(ElvavoMessage message) {
		if (!handleTextMessage(message)) return false;

		final EphemeralNotification notification = (EphemeralNotification) message.getNotification();

		final EmbeddedData data = new EmbeddedData();
		data.setCid(notification.getCid());
		// The embedded data type is always set to image/jpeg.
		data.setType("image/jpeg");

		int ttl = 0;
		// Only incoming messages take the notification's TTL; echoed outgoing ones keep 0, so
		// their payload is not stored.
		if (message.getDirection() == IM800Message.MessageDirection.INCOMING) {
			ttl = notification.getTTL();
		}

		if (ttl > 0) {
			// The payload is kept encrypted and only when the TTL is positive.
			data.setData(ElvavoSimpleCrypto.encryptNotThrows(notification.getData()));
		}

		message.setEmbeddedData(data);

		final DBMediaItem messageObject = message.getMediaData();

		if (messageObject != null) {
			messageObject.setEphemeralTtl(ttl);
		}

		return true;
	}

	private boolean handleAssetMessage(ElvavoMessage message) {
		// handleTextMessage sets the content type from the notification, so a type it could not
		// map ends processing here.
		if (!handleTextMessage(message) || message.getContentType() == null) return false;

		final AssetNotification notification = (AssetNotification) message.getNotification();
		final String resourceId = notification.getResourceId();
		final EmbeddedResource.ResourceType resourceType = notification.getResourceType();
		final EmbeddedResource.ResourceNetwork resourceNetwork = notification.getResourceNetwork();

		final EmbeddedResource embeddedResource;
		// Remote resources are described by type and network only; every other type is built from
		// the resource id.
		if (resourceType == EmbeddedResource.ResourceType.remote) {
			embeddedResource = new EmbeddedResource(resourceType, resourceNetwork);
		} else {
			embeddedResource = new EmbeddedResource(resourceId, null, resourceType);
		}

		final DBMediaItem messageObject = message.getMediaData();

		if (messageObject != null) {
			messageObject.setEmbeddedResource(embeddedResource, mapper);
		}

		return true;
	}

	private void handleReceiptMessage(ElvavoMessage message) {
		final ReceiptNotification notification = (ReceiptNotification) message.getNotification();
		final String recordId = notification.getRecordId();
		final String prevRecordId = notification.getPrevRecordId();
		final String messageId = notification.getStanzaId();

		// The displayed receipt refers to the original message by its stanza id, and the record
		// element carries the record id and previous record id for ordering.
		MessageReceipt receipt = new MessageReceipt(MessageElementType.DISPLAYED_RECEIPT, messageId);
		message.addExtension(receipt);
		Record record = new Record(recordId, prevRecordId);
		message.addExtension(record);

		Date timestamp = ElvavoStringUtils.convertDateStr(notification.getTimestamp());
		if (timestamp != null) {
			message.getData().setCreationDate(timestamp.getTime());
		}
	}

	private void handleSystemTeamMessage(ElvavoMessage message) {
		// Every system-team notification is attributed to the system team JID and placed in its
		// system-team room.
		final String from = ChatConstant.getSystemTeamJid();
		message.getData().setSenderID(from);
		final String roomId = ChatConstant.generateRoomId(from, ElvavoChatType.SYSTEM_TEAM);
		message.getData().setRoomId(roomId);
	}

	private String getLocalJid() {
		final ElvavoConnectConfiguration configuration = connect.getConfiguration();
		// Built from configuration; username u1 with carrier name c1 gives "u1@c1".
		return configuration.getUsername() + "@" + configuration.getCarrierName();
	}
}
