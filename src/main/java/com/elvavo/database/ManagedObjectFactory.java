/*
 * Builds, finds and changes the app's stored records. Each record class has a small factory
 * method, and createManagedObject maps an ElvavoTable value to one of them, then fills the new
 * object from the cursor's current row. The nested static classes group queries and updates by
 * table. Most lookups read through a ManagedObjectContext with objectsWithSelection and stage
 * inserts with insertObject, leaving the commit to the caller's saveContext; bulk deletes and
 * updates go straight to ManagedObjectContext's static methods and take effect at once. Chat
 * message deletes and read-state changes then recompute the owning room's unread count and
 * last-read markers.
 */
package com.elvavo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.channel.packet.store.dto.ServerApplying;
import com.elvavo.channel.packet.store.dto.ServerItem;
import com.elvavo.channel.packet.store.enums.SocialType;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.room.DBChatRoomListener;
import com.elvavo.chat.room.ElvavoChatMemberRole;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.connect.ElvavoRoster;
import com.elvavo.database.DBStoreTransaction.TransactionState;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;
import com.elvavo.management.messages.enums.IdentityType;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.management.messages.v2.MUMSUserIdentity;
import com.elvavo.utils.ElvavoAssetUtil;
import com.elvavo.utils.ElvavoStringUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members: the per-table factory methods, the table dispatch used when rows are
 * read, and nested helper classes grouped by table.
 */
public class ManagedObjectFactory {

	/**
	 * Map keys read from each alert entry in SocialAlert.updateTransaction; a map lacking either
	 * key yields a null name or value on the stored alert.
	 */
	private static final String KEY_PARAM_NAME = "name";
	private static final String KEY_PARAM_VALUE = "value";
	private static final String TAG = ManagedObjectFactory.class.getSimpleName();
	/**
	 * Private so the class is used only through its static members.
	 */
	private ManagedObjectFactory() {

	}

	/**
	 * Quotes a value as an SQL string literal, doubling any single quotes in it.
	 */
	private static String quoteSqlValue(String value) {
		// String.valueOf turns a null argument into the text null, so a null value becomes the
		// quoted literal 'null' rather than SQL NULL. For example, O'Brien becomes 'O''Brien',
		// which SQL reads back as the original text.
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/**
	 * The new* factories return fresh, empty objects; they are filled from a row only when
	 * createManagedObject passes them an open cursor.
	 */
	private static DBAttribute newAttribute() {
		return new DBAttribute();
	}

	public static DBChatMessage newChatMessage() {
		return new DBChatMessage();
	}

	public static DBChatParticipant newChatParticipant() {
		return new DBChatParticipant();
	}

	public static DBChatRoom newChatRoom() {
		return new DBChatRoom();
	}

	public static DBElvavoUser newElvavoUser() {
		return new DBElvavoUser();
	}

	public static DBElvavoUserView newElvavoUserView() {
		return new DBElvavoUserView();
	}

	public static DBNativeContact newNativeContact() {
		return new DBNativeContact();
	}

	/**
	 * Gives one shared DBSetting instance per key through DBSetting.settingCache. With an open
	 * cursor, the key is taken from the row and any cached object for it is returned as is.
	 * Otherwise a new object is created and cached under the key. The method is synchronized, so
	 * two callers cannot both miss the cache and create separate objects for the same key at the
	 * same time.
	 */
	private static synchronized DBSetting getSettingFromCursor(String key, Cursor c) {
		DBSetting obj;
		if (c != null && !c.isClosed()) {
			// The row's key column replaces the key argument, so the argument matters only when
			// there is no open cursor, as with createObjectByKey-style calls.
			key = c.getString(c.getColumnIndex("key"));

			if (key != null) {
				obj = DBSetting.settingCache.get(key);
				if (obj != null) return obj;
			}
		}

		// Reached on a cache miss, or when no cursor is given and no object was found for the
		// passed key.
		obj = new DBSetting();

		// A null key still returns a usable object, but it is logged and not cached, so later
		// calls will not find it again.
		if (key == null) {
			Log.wtf("Asset DB object new with null key!!!");
		} else {
			DBSetting.settingCache.put(key, obj);
		}

		return obj;
	}

	public static DBSocialContact newSocialContact() {
		return new DBSocialContact();
	}

	public static DBSocialContactView newSocialContactView() {
		return new DBSocialContactView();
	}

	private static DBSocialNetwork newSocialNetwork() {
		return new DBSocialNetwork();
	}

	private static DBRelationship newRelationship() {
		return new DBRelationship();
	}

	private static DBUserProfile newUserProfile() {
		return new DBUserProfile();
	}

	public static DBBlockedUser newBlockedUser() {
		return new DBBlockedUser();
	}

	public static DBYouTubeHistory newYouTubeHistory() {
		return new DBYouTubeHistory();
	}

	public static DBYouKuHistory newYouKuHistory() {
		return new DBYouKuHistory();
	}

	public static DBiTunesHistory newiTunesHistory() {
		return new DBiTunesHistory();
	}

	public static DBSuggestedProfile newSuggestedProfile() {
		return new DBSuggestedProfile();
	}
	
	public static DBMediaItem newMediaItem() {
		return new DBMediaItem();
	}

	private static DBStorePackageAssetRelationship newStorePackageAssetRelationship() {
		return new DBStorePackageAssetRelationship();
	}

	private static DBStoreItemAsset newStoreItemAsset() {
		return new DBStoreItemAsset();
	}

	public static DBStoreItemPackage newStoreItemPackage() {
		return new DBStoreItemPackage();
	}

	private static synchronized DBStoreTransaction newStoreTransaction() {
		return new DBStoreTransaction();
	}

	private static DBStoreTransactionCategory newStoreTransactionCategory() {
		return new DBStoreTransactionCategory();
	}
	
	private static DBCountry newCountry() {
		return new DBCountry();
	}
	
	private static DBAdditionalIdentity newAdditionalIdentity() {
		return new DBAdditionalIdentity();
	}

	public static DBSocialAlert newSocialAlert() {
		return new DBSocialAlert();
	}

	public static DBRateTable newShatelRateTable() {
		return new DBRateTable();
	}

	public static DBShatelChargingRate newShatelChargingRate() {
		return new DBShatelChargingRate();
	}

	public static DBShatelExchangeRate newShatelExchangeRate() { return new DBShatelExchangeRate(); }

	public static DBShatelChargingRateInfo newShatelChargingRateInfo() {return new DBShatelChargingRateInfo();}

	public static DBShatelExchangeRateInfo newShatelExchangeRateInfo() {return new DBShatelExchangeRateInfo(); }

	public static DBProcessingPurchaseTask newProcessingPurchaseTask() {
		return new DBProcessingPurchaseTask();
	}

	public static DBSmsMessage newSmsMessage() {
		return new DBSmsMessage();
	}

	public static DBAddFriendRequest newAddFriendRequest() {
		return new DBAddFriendRequest();
	}

	private static DBUserIdentity newUserIdentity() {
		return new DBUserIdentity();
	}

	public static DBCallItem newCallItem() {
		return new DBCallItem();
	}
	
	private static DBChatParticipantView newChatParticipantView() {
		return new DBChatParticipantView();
	}

	/**
	 * Builds an object for an M800Table without a row and hands the key value to the table's own
	 * newObject.
	 */
	static <T extends ManagedObject> T createObjectByKey(@Nonnull M800Table table, @Nullable Object value) {
		return newObjectFromTable(table, null, value);
	}
	
	/**
	 * Builds an object for an M800Table from the cursor's current row, with no key value.
	 */
	static <T extends ManagedObject> T createObjectFromCursor(@Nonnull M800Table table, @Nullable Cursor cursor) {
		return newObjectFromTable(table, cursor, null);
	}

	/**
	 * The cast to T is unchecked: if the caller's expected type differs from the class the table
	 * creates, the ClassCastException is raised where the result is assigned, not here.
	 */
	private static <T extends ManagedObject> T newObjectFromTable(@Nonnull M800Table table, @Nullable Cursor cursor, @Nullable Object value) {
		return (T) table.newObject(cursor, value);
	}

	/**
	 * Picks the record class for the table, then copies the cursor's current row into it when the
	 * cursor is open. The cursor is neither moved nor closed here, so the caller must position it
	 * first and close it afterwards. The value argument is used only for the Setting table. A
	 * table missing from the switch logs an error and returns null.
	 */
	static <T extends ManagedObject> T createManagedObject(@Nonnull ElvavoTable table, @Nullable Cursor c, @Nullable Object value) {
		ManagedObject obj = null;
		switch (table) {
			case ElvavoUser:
				obj = newElvavoUser();
				break;
			case Attribute:
				obj = newAttribute();
				break;
			case ChatMessage:
				obj = newChatMessage();
				break;
			case ChatParticipant:
				obj = newChatParticipant();
				break;
			case ChatRoom:
				obj = newChatRoom();
				break;
			case SuggestedProfile:
				obj = newSuggestedProfile();
				break;
			case YouTubeHistory:
				obj = newYouTubeHistory();
				break;
			case YouKuHistory:
				obj = newYouKuHistory();
				break;
			case iTunesHistory:
				obj = newiTunesHistory();
				break;
			case UserProfile:
				obj = newUserProfile();
				break;
			case BlockedUser:
				obj = newBlockedUser();
				break;
			case Setting:
				// Settings go through the key cache. When a cursor is given, the cached instance
				// for that row's key is returned and then refilled from the row by the fill step
				// below.
				obj = getSettingFromCursor((String) value, c);
				break;
			case SocialContact:
				obj = newSocialContact();
				break;
			case NativeContact:
				obj = newNativeContact();
				break;
			case SocialNetwork:
				obj = newSocialNetwork();
				break;
			case Relationship:
				obj = newRelationship();
				break;
			case MediaItem:
				obj = newMediaItem();
				break;
			case ElvavoUserView:
				obj = newElvavoUserView();
				break;
			case SocialContactView:
				obj= newSocialContactView();
				break;
			// A view and its base table share one record class here: asset rows and package-asset
			// view rows both become DBStoreItemAsset, and transaction table and view rows both
			// become DBStoreTransaction.
			case StoreItemAsset:
			case StorePackageAssetView:
				obj= newStoreItemAsset();
				break;
			case StoreItemPackage:
				obj= newStoreItemPackage();
				break;
			case StorePackageAssetRelationship:
				obj= newStorePackageAssetRelationship();
				break;
			case StoreTransactionView:
			case StoreTransaction:
				obj= newStoreTransaction();
				break;
			case StoreTransactionCategory:
				obj= newStoreTransactionCategory();
				break;
			case Country:
				obj= newCountry();
				break;
			case AdditionalIdentity:
				obj = newAdditionalIdentity();
				break;
			case SocialAlert:
				obj = newSocialAlert();
				break;
			case SmsMessage:
				obj = newSmsMessage();
				break;
			case ShatelRateTable:
                obj = newShatelRateTable();
                break;
            case ShatelChargingRate:
                obj = newShatelChargingRate();
                break;
            case ShatelExchangeRate:
                obj = newShatelExchangeRate();
				break;
            case ChatParticipantView:
            	obj = newChatParticipantView();
            	break;
            case ShatelChargingRateInfo:
                obj = newShatelChargingRateInfo();
                break;
            case ShatelExchangeRateInfo:
                obj = newShatelExchangeRateInfo();
                break;
            case ProcessingPurchaseTask:
                obj = newProcessingPurchaseTask();
                break;
			case AddFriendRequest:
				obj = newAddFriendRequest();
				break;
			case UserIdentity:
				obj = newUserIdentity();
				break;
			case CallItem:
				obj = newCallItem();
				break;
		}

		// Fills the object only when there is an open cursor. Objects made from a key alone stay
		// empty apart from what their factory set.
		if (c != null && !c.isClosed()) {
			if (obj != null) {
				obj.fromCurrentCursor(c);
			}
		}
		// Reached only for a table with no case above; the caller receives null.
		if(obj == null){
			Log.e(TAG, "NO FOUND IN ElvavoTable:" + table.getTableName());
		}
		return (T) obj;
	}

	public static class SocialAlert {
		/**
		 * A null selection deletes every alert row; returns the number of rows deleted.
		 */
		public static int clearAll() {
			return ManagedObjectContext.deleteObjects(ElvavoTable.SocialAlert, null, null);
		}

		@Nullable
		public static List<DBSocialAlert> updateTransaction(@Nonnull ArrayList<Map<String, String>> alert) {
			if (alert.size() > 0) {

				for (Map<String, String > map : alert)
				{
					ManagedObjectContext context = new ManagedObjectContext();
					DBSocialAlert dbSocialAlert = newSocialAlert();
					String name = map.get(KEY_PARAM_NAME);
					String value = map.get(KEY_PARAM_VALUE);
					dbSocialAlert.setParamName(name);
					dbSocialAlert.setParamValue(value);
					context.addManagedObject(dbSocialAlert);
					context.saveContext(true);
				}
			}
			return null;
		}
	}

	public static class SocialContact {
		public static int clearAll() {
			return ManagedObjectContext.deleteObjects(ElvavoTable.SocialContact, null, null);
		}

		@Nullable
		synchronized static DBSocialContact findBySocialId(String socialId, SocialNetworkType socialType, ManagedObjectContext context) {
			String selectionTobeApply = "socialId=? AND socialType=?";
			String[] selectionArgsToApply = new String[] { socialId, socialType.name() };

			List<DBSocialContact> results = context.objectsWithSelection(ElvavoTable.SocialContact, selectionTobeApply, selectionArgsToApply);
			return !results.isEmpty() ? results.get(0) : null;
		}

		/**
		 * @param socialId
		 * @param socialType
		 * @return a {@link DBSocialContact} object
		 */
		@Nullable
		synchronized public static DBSocialContact getSocialContactWithSocialId(String socialId, SocialNetworkType socialType) {
			// A new context is made for each call and not kept, so the returned contact is not
			// attached to any context the caller holds.
			ManagedObjectContext context = new ManagedObjectContext();
			return findBySocialId(socialId, socialType, context);
		}

		/**
		 * Same lookup as findBySocialId, but keyed on jid together with socialType's enum name.
		 */
		synchronized static DBSocialContact findByJid(String jid, SocialNetworkType socialType, ManagedObjectContext context) {
			String selectionTobeApply = "jid=? AND socialType=?";
			String[] selectionArgsToApply = new String[] { jid, socialType.name() };

			List<DBSocialContact> results = context.objectsWithSelection(ElvavoTable.SocialContact, selectionTobeApply, selectionArgsToApply);
			return !results.isEmpty() ? results.get(0) : null;
		}

		/**
		 * @param socialJId
		 * @param socialType
		 * @return a {@link DBSocialContact} object
		 */
		synchronized public static DBSocialContact getSocialContactWithJid(String socialJId, SocialNetworkType socialType) {
			ManagedObjectContext context = new ManagedObjectContext();
			return findByJid(socialJId, socialType, context);
		}
	}

	public static class CallItem {
		/**
		 * Returns the first call item whose messageId matches. When none exists and
		 * createIfNotFound is true, a new row is staged in the given context with its messageId
		 * set; it is written only when that context is saved. With createIfNotFound false and no
		 * match, the result is null.
		 */
		public static DBCallItem getCallItemByMessageId(@Nonnull String messageId, boolean createIfNotFound,
				@Nonnull ManagedObjectContext context) {

			String selection = "messageId=?";
			String[] selectionArgs = new String[] { messageId };

			List<DBCallItem> listCallItem = context.objectsWithSelection(ElvavoTable.CallItem, selection, selectionArgs);
			DBCallItem callItem = null;

			if (listCallItem.isEmpty()) {
				if (createIfNotFound) {
					callItem = (DBCallItem) context.insertObject(ElvavoTable.CallItem);
					callItem.setMessageId(messageId);
				}
			} else {
				callItem = listCallItem.get(0);
			}

			return callItem;
		}
	}
	
	public static class NativeContact {

		private static final ElvavoTable TABLE = ElvavoTable.NativeContact;

		@Nullable
		public static DBNativeContact getWithContactId(long contactId) {
			// Lookup only, through a new context: it never creates a row and returns null when
			// nothing matches.
			return getWithContactId(contactId, false, new ManagedObjectContext());
		}

		/**
		 * @param contactId DBNativeContact's contactId
		 * @param create Flag to insert if not found. Will not commit the change until user 'saveContext()' on context.
		 * @return a DBNativeContact if found. Or null if create flag = false.
		 */
		@Nullable
		public static DBNativeContact getWithContactId(long contactId, boolean create) {
			// When create is true, a missing contact is staged in a context this method creates
			// and does not return, so the caller has no context to save it with.
			return getWithContactId(contactId, create, new ManagedObjectContext());
		}

		/**
		 * @param contactId DBNativeContact's contactId
		 * @param create Flag to insert if not found. Will not commit the change until user 'saveContext()' on context.
		 * @param context a {@link ManagedObjectContext} object, use to persist the change.
		 * @return a DBNativeContact if found. Or null if create flag = false.
		 */
		@Nullable
		public static DBNativeContact getWithContactId(long contactId, boolean create, ManagedObjectContext context) {
			// Reads with CursorFactory and hands the cursor to objectsFromCursor, which builds the
			// objects and ties them to the given context.
			Cursor c = CursorFactory.query(
					TABLE, null, "contactId=?",
					new String[]{String.valueOf(contactId)}, null, null, null, null);
			List<DBNativeContact> list = context.objectsFromCursor(c, TABLE);

			DBNativeContact result = null;
			if (list.isEmpty()) {
				if (create) {
					// contactId is given to insertObject as the object's key and is also written
					// to the contactId column.
					result = (DBNativeContact) context.insertObject(TABLE, contactId);
					result.setContactId(contactId);
				}
			} else {
				result = list.get(0);
			}
			return result;
		}
	}
	
	public static class SmsMessage {

		private static final ElvavoTable TABLE = ElvavoTable.SmsMessage;

		/**
		 * Non-SMS messages return null without querying. For SMS messages, the row is found by the
		 * parent's message id and, if insert is set, created with the parent's message id and room
		 * id.
		 */
		synchronized public static DBSmsMessage getSmsData(@Nonnull DBChatMessage parent, boolean insert, @Nonnull ManagedObjectContext context) {
			if (parent.getType() != IM800Message.MessageContentType.sms) {
				return null;
			} else {
				return getOrInsertSmsMessage(parent.getMessageId(), parent.getRoomId(), insert, context);
			}
		}
		
		/**
		 * Looks up the SMS data by messageId only; roomId is used only when a new row has to be
		 * staged. Staged rows are written when the caller saves the context.
		 */
		synchronized static DBSmsMessage getOrInsertSmsMessage(@Nonnull String messageId, @NonNull String roomId, boolean insert, @Nonnull ManagedObjectContext context) {
			String selection = "messageId=?";
			String[] selectionArgs = new String[] { messageId };
			List<DBSmsMessage> smsMessages = context.objectsWithSelection(TABLE, selection, selectionArgs);

			DBSmsMessage dbSmsMessage = null;
			if (smsMessages.isEmpty()) {
				// No SmsMessage found
				if (insert) {
					// The message id also serves as the insert key, and it is written to the
					// column on the next line.
					dbSmsMessage = (DBSmsMessage) context.insertObject(TABLE, messageId);
					dbSmsMessage.setMessageId(messageId);
					dbSmsMessage.setRoomId(roomId);
				}
			} else {
				dbSmsMessage = smsMessages.get(0);
			}
			return dbSmsMessage;
		}
	}
	
	public static class MediaItem {

		/**
		 * Returns null for a null messageId or context instead of querying; otherwise returns the
		 * first media row for the message, or null.
		 */
		@Nullable
		synchronized public static DBMediaItem getMediaItem(String messageId, ManagedObjectContext context) {
			if (messageId == null || context == null) {
				return null;
			}
			
			String selection = "messageId=?";
			String[] selectionArg = { messageId };

			List<DBMediaItem> results = context.objectsWithSelection(ElvavoTable.MediaItem, selection, selectionArg);
			return !results.isEmpty() ? results.get(0) : null;
		}
		
		/**
		 * Returns the media row of a media-type message, optionally staging a new one.
		 */
		@Nullable
		synchronized public static DBMediaItem getMediaItem(@Nonnull DBChatMessage parent, boolean insert,
				@Nonnull ManagedObjectContext context) {

			// Only content types that report isMediaType have media rows. Any other type logs a
			// warning and returns null, even when insert is true.
			if (!parent.getType().isMediaType()) {
				Log.w(TAG, "Try to get media data from non-media message.");
				return null;
			}

			String messageId = parent.getMessageId();
			DBMediaItem result = getMediaItem(messageId, context);
			// A new row copies the message id, room id and content type from the parent message
			// and is stored only when the caller saves the context.
			if (result == null && insert) {
				result = (DBMediaItem) context.insertObject(ElvavoTable.MediaItem);
				result.setMessageId(messageId);
				result.setRoomId(parent.getRoomId());
				result.setType(parent.getType());
			}
			return result;
		}
	}

	public static class ChatMessage {
		/**
		 * Projection used by queryUnreadMessagesStatistic, so the messages built there carry only
		 * these five columns from the row.
		 */
		static String[] COLUMN_NAMES = new String[]{
				"senderID",
				"roomId",
				"type",
				"content",
				"date"
		};

		/**
		 * Returns up to limit messages in the room whose sender is deletorParticipant and whose
		 * type is in filters, newest first. An empty room id, or a null or empty filter array,
		 * returns an empty list without a query. The room id and sender are bound arguments, with
		 * the sender compared as its decimal string; the types are written into the SQL.
		 */
		public static List<DBChatMessage> queryControlMessage(String roomId, IM800Message.MessageContentType[] filters, long deletorParticipant,
				int limit) {
			List<DBChatMessage> result = new ArrayList<DBChatMessage>();
			if (!TextUtils.isEmpty(roomId) && filters != null && filters.length > 0) {
				StringBuilder selection = new StringBuilder();
				selection.append("roomId").append("=? AND ");

				selection.append("senderID").append("=? AND ");

				selection.append("type").append(" IN (");
				for (int i = 0; i < filters.length; i++) {
					IM800Message.MessageContentType notifyType = filters[i];
					if (i > 0) {
						selection.append(",");
					}
					// Each enum name is wrapped in single quotes and joined with commas, so two
					// filters X and Y give type IN ('X','Y').
					selection.append("'").append(notifyType.name()).append("'");
				}
				selection.append(")");

				String[] selectionArgs = new String[] { roomId, String.valueOf(deletorParticipant) };
				Cursor c = CursorFactory.query(
						ElvavoTable.ChatMessage, null, selection.toString(),
						selectionArgs, null, null, "date DESC", String.valueOf(limit));

				// The cursor is closed here whether or not it had rows, and the result is a new
				// list the caller owns.
				if (c != null && !c.isClosed()) {
					if (c.moveToFirst()) {
						List<DBChatMessage> list = ManagedObject.fromCursor(ElvavoTable.ChatMessage, c);
						if (!list.isEmpty()) {
							for (DBChatMessage message : list) {
								result.add(message);
							}
						}
					}
					c.close();
				}
			}
			return result;
		}

		/**
		 * Checks only whether any ChatMessage row has this messageId; no room condition is part of
		 * the query. A missing or closed cursor counts as not found.
		 */
		public static boolean isMessageInRoom(String messageId) {
			String columnId = "_id";
			String selection = "messageId=?";
			String[] selectionArgs = new String[]{messageId};

			Cursor c = CursorFactory.query(
					DBChatMessage.TABLE, new String[]{columnId}, selection,
					selectionArgs, null, null, null, null);
			if (c != null && !c.isClosed()) {
				int count = c.getCount();
				c.close();
				return (count > 0);
			}

			return false;
		}

		/**
		 * Single-id form of removeMessages; returns the number of rows deleted or flagged.
		 */
		public static int removeMessage(@NonNull String messageId) {
			return removeMessages(new String[] { messageId });
		}

		/**
		 * Handles each id in turn. Ids with no stored message are logged and skipped. A message
		 * that the recipient has read, or whose status is INVALID, OUTGOING_DELIVERY_FAILED or
		 * OUTGOING_PROCESSING, is deleted outright; any other message is only flagged as removed,
		 * which also drops its SMS and media rows. Each affected room's unread state is then
		 * recomputed once. The result is the sum of rows deleted or flagged.
		 */
		public static int removeMessages(@NonNull String[] messageIds) {
			ManagedObjectContext context = new ManagedObjectContext();

			// A set, so a room with several removed messages is refreshed only once after the
			// loop.
			Set<String> roomIds = new HashSet<>();
			int rows = 0;
			for (String messageId : messageIds) {
				DBChatMessage msg = getMessageWithId(messageId, false, context);
				if (msg == null) {
					Log.d(TAG, "Cannot find message with id " + messageId);
					continue;
				}

				roomIds.add(msg.getRoomId());

				if (msg.isRecipientRead() ||
						msg.getStatus() == IM800Message.MessageStatus.INVALID ||
						msg.getStatus() == IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED ||
						msg.getStatus() == IM800Message.MessageStatus.OUTGOING_PROCESSING) {
					rows += deleteMessageById(messageId);
				} else {
					rows += markMessageRemoved(messageId);
				}
			}

			for (String roomId : roomIds) {
				// onlyEmpty is false here, so the room's last update and unread count are
				// recomputed from the messages that remain.
				updateRoomUnreadState(roomId, false);
			}
			return rows;
		}

		/**
		 * Deletes every message of the room. Only when at least one row went, the room's last-read
		 * ids are cleared and its unread count set to 0 through the onlyEmpty path, which leaves
		 * the last update date untouched.
		 */
		public static int deleteMessagesByRoom(String roomId) {
			// Delete messages
			int rows = ManagedObjectContext.deleteObjects(ElvavoTable.ChatMessage, "roomId=?", new String[]{roomId});

			if (rows > 0) {
				updateRoomUnreadState(roomId, true);
			}
			return rows;
		}

		/**
		 * Deletes the room's messages except control message types, whose list comes from
		 * MessageContentType as a ready-made SQL list. If anything was deleted, the room is
		 * recounted from the messages left.
		 */
		public static int deleteNonControlMessagesByRoom(@NonNull String roomId) {
			String selection = "roomId=? AND " +
					"type NOT IN " + IM800Message.MessageContentType.getControlMessageSelectionString();

			int rows = ManagedObjectContext.deleteObjects(ElvavoTable.ChatMessage, selection, new String[]{ roomId });
			if (rows > 0) {
				updateRoomUnreadState(roomId, false);
			}
			return rows;
		}

		/**
		 * Works in three modes. With a room id, that room's messages are deleted, narrowed by
		 * msgSelection when one is given. With no room id but a selection, the distinct rooms of
		 * matching messages are collected first and each is handled in turn. With neither, every
		 * message is deleted and all rooms are reset. Each room that lost at least one row has its
		 * unread state recomputed. Returns the total number of rows deleted.
		 */
		public static int deleteMessages(@Nullable String roomId,
				@Nullable String msgSelection, @Nullable String[] msgSelectionArgs) {
			List<String> roomIds = new ArrayList<>();
			// A null or empty roomId and msgSelection both count as absent here.
			if (TextUtils.isEmpty(roomId)) {
				if (TextUtils.isEmpty(msgSelection)) {
					// delete all messages for all rooms (roomIds will be null)
					roomIds = null;
				} else {
					// Selection defined for filtering messages even without roomId
					Cursor c = CursorFactory.rawQuery("SELECT DISTINCT roomId FROM " + DBChatMessage.TABLE.name() + " WHERE " + msgSelection, msgSelectionArgs);
					// The room list comes from the same msgSelection and arguments, so the
					// selection must be valid against the ChatMessage table on its own.
					if (c != null) {
						if (c.moveToFirst()) {
							do {
								roomIds.add(c.getString(0));
							} while (c.moveToNext());
						}
						c.close();
					}
				}

			} else {
				roomIds.add(roomId);
			}

			int rows;
			// A null room list marks the delete-everything mode set above.
			if (roomIds == null) {
				rows = ManagedObjectContext.deleteObjects(ElvavoTable.ChatMessage, null, null);
				resetAllRooms();
			} else {
				String deleteSelection = "roomId=?";
				List<String> selectionArgs = new ArrayList<>();
				// The first argument is overwritten with each room id inside the loop, so one
				// argument list serves every room; the caller's arguments follow in the order of
				// the ? marks. For example, args {x} give [room1, x], then [room2, x].
				selectionArgs.add("holder");
				if (!TextUtils.isEmpty(msgSelection)) {
					// The parentheses keep an OR inside msgSelection from escaping the roomId
					// condition.
					deleteSelection = "roomId=? AND (" + msgSelection + ")";
					if (msgSelectionArgs != null) {
						selectionArgs.addAll(Arrays.asList(msgSelectionArgs));
					}
				}
				rows = 0;
				for (String id : roomIds) {
					selectionArgs.set(0, id);
					int delRows = ManagedObjectContext.deleteObjects(ElvavoTable.ChatMessage, deleteSelection,
							selectionArgs.toArray(new String[selectionArgs.size()]));
					rows += delRows;
					if (delRows > 0) {
						updateRoomUnreadState(id, false);
					}
				}
			}
			return rows;
		}

		/**
		 * Deletes the ChatMessage row itself; SMS and media rows for the id are not touched on
		 * this path.
		 */
		private static int deleteMessageById(@NonNull String messageId) {
			String selection = "messageId=?";
			String[] selectionArg = new String[] { messageId };
			return ManagedObjectContext.deleteObjects(ElvavoTable.ChatMessage, selection, selectionArg);
		}

		/**
		 * Deletes the message's SMS and media rows, then sets removed=1 on the ChatMessage row
		 * instead of deleting it. Only the ChatMessage update count is returned.
		 */
		private static int markMessageRemoved(@NonNull String messageId) {
			String selection = "messageId=?";
			String[] selectionArgs = new String[] { messageId };

			// Remove unreachable data
			ManagedObjectContext.deleteObjects(ElvavoTable.SmsMessage, selection, selectionArgs);
			ManagedObjectContext.deleteObjects(ElvavoTable.MediaItem, selection, selectionArgs);

			ContentValues values = new ContentValues();
			values.put("removed", 1);
			return ManagedObjectContext.updateObjects(ElvavoTable.ChatMessage, values, selection, selectionArgs);
		}

		/**
		 * Refresh the last-read and unread state of a room
		 *
		 * @param roomId
		 * @param onlyEmpty
		 */
		private static void updateRoomUnreadState(String roomId, boolean onlyEmpty) {
			// Does nothing if the room does not exist. With onlyEmpty, both last-read ids are
			// cleared and unread becomes 0, and lastUpdate is left as it is. Otherwise lastUpdate
			// becomes the creation date of the newest visible message, or the room's own creation
			// date if none is left, and unread is recounted. The result is saved through this
			// method's own context.
			ManagedObjectContext context = new ManagedObjectContext();
			DBChatRoom room = ChatRoom.roomWithRoomId(roomId, false, context);
			if (room != null) {
				int unread = 0;
				if (onlyEmpty) {
					room.setLastReadMessageIdServer(null);
					room.setLastReadMessageIdLocal(null);
				} else {
					DBChatMessage lastMessage = getLatestVisibleMessage(roomId);
					// For example, if the newest remaining visible message was created at time
					// 1000, lastUpdate becomes that time; in an emptied room it falls back to the
					// room's create date.
					Date lastDate = lastMessage != null ? new Date(lastMessage.getCreationDate()) : room.getCreateDate();
					unread = countUnreadInRoom(roomId);
					room.setLastUpdate(lastDate);
				}
				room.setUnreadCount(unread);

				context.saveContext();
			}
		}

		/**
		 * Used when every message has been deleted. Each room's lastUpdate goes back to its
		 * creation date, its unread count to 0 and both last-read ids to null, all in one commit.
		 */
		private static void resetAllRooms() {
			List<DBChatRoom> rooms = Collections.emptyList();
			Cursor c = CursorFactory.rawQuery("SELECT * FROM " + DBChatRoom.TABLE.name(), null);
			if (c != null && !c.isClosed()) {
				rooms = ManagedObject.fromCursor(ElvavoTable.ChatRoom, c);
				c.close();
			}

			ManagedObjectContext context = new ManagedObjectContext();
			for (DBChatRoom room : rooms) {
				// Rooms read through ManagedObject.fromCursor are attached to the context here, so
				// the edits that follow are written by the single saveContext below.
				context.addManagedObject(room);
				room.setLastUpdate(room.getCreateDate());
				room.setUnreadCount(0);
				room.setLastReadMessageIdServer(null);
				room.setLastReadMessageIdLocal(null);
			}
			context.saveContext();
		}

		/**
		 * Finds the newest message of the room that is not a groupchat_property message and not
		 * flagged removed, where a NULL removed counts as not removed. Returns null if no such
		 * message exists.
		 */
		private static DBChatMessage getLatestVisibleMessage(String roomId) {
			DBChatMessage dbMessage = null;
			String[] selectionArgs = new String[] { roomId, IM800Message.MessageContentType.groupchat_property.name(), "0" };
			Cursor cursor = CursorFactory.query(
					ElvavoTable.ChatMessage, null,
					"roomId=? AND type!=? AND (removed=? OR removed IS NULL)",
					selectionArgs,
					null, null, "date DESC", "1");
			if (cursor != null && !cursor.isClosed()) {
				if (cursor.moveToFirst()) {    // Should have only one row
					List<DBChatMessage> list = ManagedObject.fromCursor(ElvavoTable.ChatMessage, cursor);
					if (!list.isEmpty()) {
						dbMessage = list.get(0);
					}
				}
				cursor.close();
			}
			return dbMessage;
		}

		/**
		 * Counts INCOMING_UNREAD messages in the room that are not flagged removed, again treating
		 * NULL removed as not removed. Returns 0 when the cursor is missing.
		 */
		private static int countUnreadInRoom(@Nonnull String roomId) {
			int unreadCount = 0;
			Cursor cursor = CursorFactory.rawQuery(
					"SELECT COUNT(*) FROM " + DBChatMessage.TABLE.name() + " WHERE roomId=? AND (removed IS NULL OR removed=?) AND status=?",
					new String[]{ roomId, "0", IM800Message.MessageStatus.INCOMING_UNREAD.name() });
			if (cursor != null && !cursor.isClosed()) {
				if (cursor.moveToFirst()) { // Should have only one row
					unreadCount = cursor.getInt(0);
				}
				cursor.close();
			}

			return unreadCount;
		}

		/**
		 * Sets every INCOMING_UNREAD message in the room to INCOMING_READ in one update. If any
		 * row changed, the room's local last-read id is refreshed and its unread count set to 0,
		 * then saved. An unknown room changes nothing and returns 0.
		 */
		public static int updateAllMessageAsRead(@NonNull String roomId) {
			int rows = 0;
			ManagedObjectContext context = new ManagedObjectContext();
			DBChatRoom room = ChatRoom.roomWithRoomId(roomId, false, context);
			if (room != null) {
				room.getType();    // This looks useless so far...

				String selection = "roomId=? AND status=?";
				String[] selectionArgs = new String[] { roomId, IM800Message.MessageStatus.INCOMING_UNREAD.name() };
				ContentValues values = new ContentValues();
				values.put("status", IM800Message.MessageStatus.INCOMING_READ.name());

				rows = ManagedObjectContext.updateObjects(DBChatMessage.TABLE, values, selection, selectionArgs);
				if (rows > 0) {
					// updateLastReadLocal writes the id onto this room object, so the saveContext
					// on the room's context below persists it.
					updateLastReadLocal(room);
					Log.d(TAG, "Set room " + roomId + " unread count to 0");
					room.setUnreadCount(0);
					context.saveContext();
				}
			}

			return rows;
		}

		/**
		 * Marks one message as read only if it is in the given room and still INCOMING_UNREAD, so
		 * repeated calls do not decrement the count twice. The room's unread count drops by the
		 * rows changed: 5 unread and one match give 4.
		 */
		public static int updateMessageAsRead(@Nonnull String messageId, @Nonnull String roomId) {
			int rows = 0;
			ManagedObjectContext context = new ManagedObjectContext();
			DBChatRoom room = ChatRoom.roomWithRoomId(roomId, false, context);
			if (room != null) {
				room.getType();    // This looks useless so far...

				String selection = "messageId=? AND roomId=? AND status=?";
				String[] selectionArgs = new String[] { messageId, roomId, IM800Message.MessageStatus.INCOMING_UNREAD.name() };
				ContentValues values = new ContentValues();
				values.put("status", IM800Message.MessageStatus.INCOMING_READ.name());

				rows = ManagedObjectContext.updateObjects(DBChatMessage.TABLE, values, selection, selectionArgs);
				if (rows > 0) {
					updateLastReadLocal(room);
					int unread = room.getUnreadCount() - rows;
					Log.d(TAG, "Set room " + roomId + " unread count to " + unread);
					room.setUnreadCount(unread);
					context.saveContext();
				}
			}

			return rows;
		}

		/**
		 * Marks as read every unread incoming message in the room dated at or before chatMsg's
		 * creation date. Then the server-side last-read id moves to chatMsg unless the stored one
		 * points to a newer message, and the unread count drops by the number of rows changed.
		 */
		public static int updateMessagesAsRead(@Nonnull DBChatMessage chatMsg, @Nonnull String roomId) {
			int rows = 0;
			ManagedObjectContext context = new ManagedObjectContext();
			DBChatRoom room = ChatRoom.roomWithRoomId(roomId, false, context);
			if (room != null) {
				room.getType();    // This looks useless so far...

				long utcTime = chatMsg.getCreationDate();
				String selection = "date<=? AND roomId=? AND status=?";
				String[] selectionArgs = new String[] { String.valueOf(utcTime), roomId, IM800Message.MessageStatus.INCOMING_UNREAD.name() };
				ContentValues values = new ContentValues();
				values.put("status", IM800Message.MessageStatus.INCOMING_READ.name());

				rows = ManagedObjectContext.updateObjects(DBChatMessage.TABLE, values, selection, selectionArgs);
				if (rows > 0) {
					updateLastReadLocal(room);

					// update last read info
					String lastReadMessageIdServer = room.getLastReadMessageIdServer();
					// With no stored last-read id, chatMsg becomes it and the room is saved here;
					// the unread update below saves again.
					if (lastReadMessageIdServer == null) {
						room.setLastReadMessageIdServer(chatMsg.getMessageId());
						context.saveContext();
					} else {
						// A stored last-read message that no longer exists, or is not newer than
						// chatMsg, is replaced. Stored date 100 with utcTime 150 is replaced;
						// stored date 200 is kept.
						DBChatMessage lastReadMessage = getMessageWithId(lastReadMessageIdServer, false, context);
						if (lastReadMessage == null || lastReadMessage.getCreationDate() <= utcTime) {
							room.setLastReadMessageIdServer(chatMsg.getMessageId());
						}
					}

					// The count is the cached value minus the rows changed here, not a recount
					// from the table.
					int unread = room.getUnreadCount() - rows;
					Log.d(TAG, "Set room " + roomId + " unread count to " + unread);
					room.setUnreadCount(unread);
					context.saveContext();
				}
			}

			return rows;
		}

		/**
		 * Finds the newest INCOMING_READ message that is not a control type, breaking date ties by
		 * the higher _id. Its id is set as the room's local last-read id. If there is none, the
		 * room is left unchanged. This method does not save; the caller's save on the room's own
		 * context does.
		 */
		private static void updateLastReadLocal(DBChatRoom room) {
			ManagedObjectContext context = new ManagedObjectContext();

			// Query non-control read message
			String forReadMessage = "roomId=? AND status=? AND " +
					"type NOT IN " + IM800Message.MessageContentType.getControlMessageSelectionString();
			String[] selectionArgs = new String[]{ room.getRoomId(), IM800Message.MessageStatus.INCOMING_READ.name() };
			List<DBChatMessage> readMessages = context.objectsWithSelection(
					ElvavoTable.ChatMessage,
					forReadMessage,
					selectionArgs,
					"date DESC, _id DESC", "1");
			if (!readMessages.isEmpty()) {
				room.setLastReadMessageIdLocal(readMessages.get(0).getMessageId());
			}
		}

		/**
		 * Get {@link DBChatMessage} object with message id.
		 * @param messageId
		 * @param createIfNotFound
		 * @param context the {@link ManagedObjectContext} that queries messageId
		 * @return a DBChatMessage object
		 */
		public static DBChatMessage getMessageWithId(String messageId, boolean createIfNotFound, ManagedObjectContext context) {
			// Exact match on messageId; the first row wins if there are several. A created message
			// is only staged in the context.
			String selection = "messageId=?";
			String[] selectionArgs = new String[] { messageId };

			List<DBChatMessage> listChatMessages = context.objectsWithSelection(
					ElvavoTable.ChatMessage, selection, selectionArgs);
			DBChatMessage chatMessage = null;

			if (listChatMessages.isEmpty()) {
				if (createIfNotFound) {
					chatMessage = (DBChatMessage) context
							.insertObject(ElvavoTable.ChatMessage);
					chatMessage.setMessageId(messageId);
				}
			} else {
				chatMessage = listChatMessages.get(0);
			}

			return chatMessage;
		}


		/**
		 * @return number of chatroom has at least one unread message
		 */
		public static int getNumberOfUnreadChatroom() {
			String selection = "status=?";
			String[] selectionArg = new String[] { IM800Message.MessageStatus.INCOMING_UNREAD.name() };

			// COUNT(DISTINCT roomId) over unread rows, so three unread messages spread over two
			// rooms give 2.
			Cursor cursor = CursorFactory.query(
					ElvavoTable.ChatMessage, new String[]{"COUNT ( DISTINCT roomId)"},
					selection, selectionArg, null, null, null, null);

			int count = 0;
			if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}

			if (cursor != null) {
				cursor.close();
			}

			return count;
		}

		/**
		 * Counts all unread incoming messages outside the excluded rooms, newest first. When
		 * limitToReturn is positive, it also returns the newest limitToReturn of them. Returns
		 * null when there is no cursor or no unread message at all.
		 */
		@Nullable
		public static UnreadMessageStatistic queryUnreadMessagesStatistic(int limitToReturn, List<String> excludedIds) {

			List<DBChatMessage> dbMessages = null;
			UnreadMessageStatistic statistic = null;

			StringBuilder exclusionStatement = new StringBuilder();
			// With no exclusions the clause is NOT IN (), which SQLite accepts and which matches
			// every row.
			if (excludedIds == null || excludedIds.size() == 0) {
				exclusionStatement.append('(').append(')');
			} else {
				exclusionStatement.append('(');
				for (String idName : excludedIds) {
					// A length above 1 means an id already follows the opening parenthesis, so
					// commas go only between ids: {a, b} gives ('a','b').
					if (exclusionStatement.length() > 1) {
						exclusionStatement.append(',');
					}
					exclusionStatement.append(quoteSqlValue(idName));
				}
				exclusionStatement.append(')');
			}

			String selection = "status=? AND roomId NOT IN " + exclusionStatement.toString();
			String[] selectionArg = new String[] { IM800Message.MessageStatus.INCOMING_UNREAD.name() };

			Cursor c = CursorFactory.query(ElvavoTable.ChatMessage,
					COLUMN_NAMES, selection, selectionArg, null, null, "date DESC", null);


			if (c != null && !c.isClosed()) {
				if (c.moveToFirst()) {

					// Count conversation
					List<String> countConversation = new ArrayList<>();
					// The total covers every matching row, whatever the limit.
					int totalMessages = c.getCount();

					// Only collect messages when a limit is given
					if (limitToReturn > 0) {
						int position = 0;
						dbMessages = new ArrayList<>(limitToReturn + 1);
						// Reads at most limitToReturn rows, stopping early when the cursor runs
						// out.
						do {
							String organization = c.getString(c.getColumnIndex("roomId"));
							if (organization != null && !countConversation.contains(organization)) {
								countConversation.add(organization);
							}

							DBChatMessage message = new DBChatMessage();
							message.fromCurrentCursor(c);

							dbMessages.add(message);
						} while (++position < limitToReturn && c.moveToNext());
					}

					statistic = new UnreadMessageStatistic(totalMessages, countConversation.size(), dbMessages);
				}
				c.close();
			}

			return statistic;
		}

        /**
         * Data object to summarize un-read messages information
         *
         * It contains three properties
         * <ol>
         * <li>Total unread messages</li>
         * <li>Total unread conversation</li>
         * <li>List of recent unread messages (according to query) can exclude some conversation
         * (eg. group), depend on query specify messages limit to return.
         * </ol>
         */
		public static class UnreadMessageStatistic {
			/**
			 * Not final, unlike the other two fields, so holders can change it after the statistic
			 * is built.
			 */
			public int unreadMessages;
			public final int unreadConversations;
			public final List<DBChatMessage> messages;
			public UnreadMessageStatistic(int totalMessages, int totalConversation, List<DBChatMessage> messages) {
				this.unreadMessages = totalMessages;
				this.unreadConversations = totalConversation;
				this.messages = messages;
			}
		}
	}

	public static class ChatRoom {
		/**
		 * Deletes group rooms only. Their participants and messages are not deleted here, and no
		 * listener is told, unlike deleteChatRoom.
		 */
		public static void removeAllGroupChatRoom() {
			// Room type is stored as the enum ordinal, so reordering ElvavoChatType changes which
			// stored rows these queries match.
			ManagedObjectContext.deleteObjects(ElvavoTable.ChatRoom, "type=?", new String[]{String.valueOf(ElvavoChatType.GROUP.ordinal())});
		}

		/**
		 * Delete the chat room with the given room id and type.
		 *
		 * @param roomId
		 * @param type
		 * @return number of deleted rows
		 */
		public static int deleteChatRoom(String roomId, ElvavoChatType type) {
			// Delete ChatRoom
			int rows =  ManagedObjectContext.deleteObjects(ElvavoTable.ChatRoom, "roomId=? AND type=?",
					new String[]{roomId, String.valueOf(type.ordinal())});

			// DBChatRoomListener is told only when a row was actually deleted; messages and
			// participants are left to the caller.
			if (rows > 0) {
				DBChatRoomListener.getInstance().chatRoomRemovedFromDB(roomId, type);
			}
			return rows;
		}

		/**
		 * @param roomId
		 * @param createWhenNotFound Will not commit the change until user 'saveContext()' on context.
		 * @param context a {@link ManagedObjectContext} object, use to persist the change.
		 * @return a {@link DBChatRoom} object.  If create flag = false and not found, then the return
		 * is null.
		 */
		public static DBChatRoom roomWithRoomId(String roomId,
				boolean createWhenNotFound, ManagedObjectContext context) {
			// Room type is not part of the match, so the first row with this room id is returned
			// whatever its type.
			List<DBChatRoom> listChatRooms = context.objectsWithSelection(
					ElvavoTable.ChatRoom, "roomId=?", new String[]{roomId});
			if (listChatRooms.isEmpty()) {
				if (createWhenNotFound) {
					DBChatRoom chatRoom = (DBChatRoom) context
							.insertObject(ElvavoTable.ChatRoom);
					chatRoom.setRoomId(roomId);
					return chatRoom;
				}
			} else {
				return listChatRooms.get(0);
			}

			return null;
		}

        /**
         * Returns group rooms whose readonly is not 1 and whose propertiesSynced is 0. In SQL a
         * NULL readonly does not satisfy the != test, so such rooms are not returned.
         */
        public static List<DBChatRoom> getOutOfSyncedChatRooms(ManagedObjectContext context) {
            String[] selectionArgs = new String[] {
                    String.valueOf(ElvavoChatType.GROUP.ordinal()),
                    "1",
                    "0"
            };

            return context.objectsWithSelection(ElvavoTable.ChatRoom,
                    "type=? AND readonly!=? AND propertiesSynced=?",
                    selectionArgs);
        }
	}

	public static class ChatParticipant {
		/**
		 * Participant attributes are Attribute rows with type participant_property and extra1 set
		 * to the participant id as a decimal string; the map is keyed by attribute name.
		 */
		public static Map<String, String> getAllAttribute(long id) {
			return Attribute.getAttributes("participant_property", String.valueOf(id));
		}
		/**
		 * Each call adds a new Attribute row rather than updating one, so several rows can share a
		 * name; Attribute.getAttribute reads the newest by _id.
		 */
		public static void setAttribute(long internalId, String name, String value) {
			Attribute.setAttribute("participant_property", name, String.valueOf(internalId), value);
		}
		/**
		 * Deletes all participants of the room and returns how many rows went.
		 */
		public static int deleteChatParticipants(String roomId) {
			String selection = "roomId=?";
			String[] selectionArg = new String[] { roomId };

			return ManagedObjectContext.deleteObjects(ElvavoTable.ChatParticipant, selection, selectionArg);
		}

		/**
		 * @param jid
		 * @param roomId
		 * @param createIfNotFound {@link ManagedObjectContext} will not commit the change until
		 * user 'saveContext()' on context. {@link DBChatParticipant} will be null if the flag
		 * is false and the participant is not found.
		 * @param context
		 * @return {@link DBChatParticipant} object
		 */
		public static DBChatParticipant getParticipantWithJid(@Nonnull String jid, @Nonnull String roomId,
				boolean createIfNotFound, @Nonnull ManagedObjectContext context) {
			// A participant is identified by jid and room together; a staged insert sets both
			// columns.
			String selection = "jid=? AND roomId=?";
			String[] selectionArgs = new String[] { jid, roomId };

			List<DBChatParticipant> listChatParticipants = context.objectsWithSelection(
					ElvavoTable.ChatParticipant, selection, selectionArgs);
			DBChatParticipant chatParticipant = null;

			if (listChatParticipants.isEmpty()) {
				if (createIfNotFound) {
					chatParticipant = (DBChatParticipant) context
							.insertObject(ElvavoTable.ChatParticipant);
					chatParticipant.setJid(jid);
					chatParticipant.setRoomId(roomId);
				}
			} else {
				chatParticipant = listChatParticipants.get(0);
			}

			return chatParticipant;
		}

		/**
		 * @param roomId
		 * @param context
		 * @return a List of {@link DBChatParticipant} object
         */
		public static List<DBChatParticipant> getParticipantsWithRoomId(
				@Nonnull String roomId, @Nonnull ManagedObjectContext context) {
			String selection = "roomId=?";
			String[] selectionArgs = new String[] { roomId };

			List<DBChatParticipant> listChatParticipants = context.objectsWithSelection(
					ElvavoTable.ChatParticipant, selection, selectionArgs);

			// An empty result is Collections.emptyList, which cannot be modified, so callers must
			// not add to it.
			if (listChatParticipants.isEmpty()) {
				return Collections.emptyList();
			} else {
				return listChatParticipants;
			}
		}

		/**
		 * @param roomId
		 * @param excludedMember
		 * @param context
		 * @return a List of {@link DBChatParticipant} object
		 */
		public static List<DBChatParticipant> getParticipantsWithRoomId(
				@Nonnull String roomId, @NonNull List<String> excludedMember, @Nonnull ManagedObjectContext context) {
			// Each excluded jid is quoted and followed by a comma, and the last character is then
			// dropped. For example, [a, b] gives roomId=? AND jid NOT IN ('a','b').
			StringBuilder selection = new StringBuilder("roomId").append("=?").append(" AND ").append("jid").append(" NOT IN (");
			for (String ex : excludedMember) {
				selection.append(quoteSqlValue(ex)).append(",");
			}
			selection.deleteCharAt(selection.length() - 1).append(')');
			String[] selectionArgs = new String[] { roomId };

			List<DBChatParticipant> listChatParticipants = context.objectsWithSelection(
					ElvavoTable.ChatParticipant, selection.toString(), selectionArgs);

			if (listChatParticipants.isEmpty()) {
				return Collections.emptyList();
			} else {
				return listChatParticipants;
			}
		}

		/**
		 * Check whether a particular participant is active in a particular {@link DBChatRoom}
		 * @param jid
		 * @param type
		 * @param roomId
		 * @param context
		 * @return true if the participant is active, otherwise false.
		 */
		synchronized public static boolean isParticipantActive(String jid, ElvavoChatType type, String roomId, ManagedObjectContext context) {
			// Active means the jid, the identity_type equal to the chat type's enum name, and the
			// room all match, the role is not the Creator code (a NULL or empty role also
			// qualifies), and status is 1.
			String selection = "jid=? AND identity_type=? AND roomId=? AND ";

            selection += "(role!=? OR role IS NULL OR role=?) AND ";
            selection += "status=?";

			// The six arguments fill the ? marks in order: jid, type name, room id, Creator code,
			// empty string, 1.
			String[] selectionArgs = new String[] {jid, type.name(), roomId, String.valueOf(ElvavoChatMemberRole.Creator.getCode()), "", "1"};

			List<DBChatParticipant> listChatParticipants = context.objectsWithSelection(
					ElvavoTable.ChatParticipant, selection, selectionArgs);

			if (listChatParticipants.isEmpty()) {
				return false;
			} else {
				return true;
			}
		}

		/**
		 * Get all {@link DBChatParticipant} in a particular {@link DBChatRoom} use a specific
		 * {@link ManagedObjectContext}
		 * @param roomId
		 * @param context
		 * @return a List of {@link DBChatParticipant} object
		 */
		public static List<DBChatParticipant> getActiveParticipantsWithRoomId(
				@Nonnull String roomId, @Nonnull ManagedObjectContext context) {

			// role<>? leaves out rows whose role is NULL, because SQL comparisons with NULL are
			// not true; isParticipantActive, by contrast, adds NULL roles explicitly.
			String selection = "";

			selection = selection + "roomId=?";

			selection = selection + " AND role<>?";

			selection = selection + " AND status=?";

			String[] selectionArgs = new String[] { roomId, String.valueOf(ElvavoChatMemberRole.Creator.getCode()), "1" };

			return context.objectsWithSelection(
					ElvavoTable.ChatParticipant, selection, selectionArgs);
		}

		public static List<DBChatParticipant> getParticipantsWithRoomIdAndRole(
				@Nonnull String roomId, @Nonnull ElvavoChatMemberRole role, @Nonnull ManagedObjectContext context) {
			// The role is matched by its ordinal. The Creator role is looked up with status 0;
			// every other role with status 1.
			String selection = "roomId=?" + " AND "
					+ "role=?" + " AND "
					+ "status=?";


            String[] selectionArgs;
            switch (role) {
                case Creator:
                    selectionArgs = new String[]{roomId, String.valueOf(role.ordinal()), "0"};
                    break;
                default:
                    selectionArgs = new String[]{roomId, String.valueOf(role.ordinal()), "1"};
                    break;
            }

			return context.objectsWithSelection(
					ElvavoTable.ChatParticipant, selection, selectionArgs);
		}
	}

	public static class ChatMessageView {
		/**
		 * Private so only the static query methods are used.
		 */
		private ChatMessageView() {
		}

        /**
         * @param roomId The room which the messages belongs in. Can be null.
         * @param limit The amount of messages to return, maximum.
         * @param dateOrderDesc Order the messages by date desc if true, asc if false.
         * @param types A list of content types of messages to return. Can be null.
         * @return A list of messages of the given type/s in the given room/s
         */
        public static List<DBChatMessageView> getChatMessageView(@Nullable String roomId, @Nonnegative int limit,
                                                                 boolean dateOrderDesc, @Nullable IM800Message.MessageContentType[] types) {
			// With no room and no types there is no WHERE clause, and the query pages the whole
			// view.
			String filter = buildWhereClause(roomId, types);
			if (filter == null) {
				filter = "";
			}

            // Ties on date fall back to _id, so pages keep a stable order. Room r, limit 20,
            // descending gives SELECT * FROM view WHERE roomId='r' AND (removed IS NULL OR
            // removed=0) ORDER BY date DESC, _id DESC LIMIT 20.
            String sql = dateOrderDesc ?
                    "SELECT * FROM " + DBChatMessageView.TABLE.name() + filter +
                            " ORDER BY date DESC, _id DESC LIMIT " + limit :
                    "SELECT * FROM " + DBChatMessageView.TABLE.name() + filter +
                            " ORDER BY date, _id LIMIT " + limit;
			Cursor c = CursorFactory.rawQuery(sql, null);

			return cursorToViews(c);
		}

        /**
         * Get messages dated at or before/after the given date
         *
         * @param roomId The room which the messages belongs in. Can be null.
         * @param limit The amount of messages to return, maximum.
         * @param fromDate The date from and on which the messages are received.
         * @param dateOrderDesc Order the messages by date desc if true, asc if false.
         * @param types A list of content types of messages to return. Can be null.
         * @return A list of messages of the given type/s in the given room/s
         */
		public static List<DBChatMessageView> getChatMessageView(@Nullable String roomId, @Nonnegative int limit, @NonNull Date fromDate,
                                                                 boolean dateOrderDesc, @Nullable IM800Message.MessageContentType[] types) {
			// The bound is inclusive: a message at exactly fromDate is returned. The date is bound
			// as epoch milliseconds in decimal.
			String filter;
			String sql;

            filter = buildWhereClause(roomId, types);

            if (dateOrderDesc) {
                // A null filter means there is no WHERE yet, so one is opened here; otherwise the
                // date condition is added with AND.
                filter = filter == null ? " WHERE date<=?" : filter + " AND date<=?";
                sql = "SELECT * FROM " + DBChatMessageView.TABLE.name() + filter + " ORDER BY date DESC, _id DESC LIMIT " + limit;

            } else {
                filter = filter == null ? " WHERE date>=?" : filter + " AND date>=?";
                sql = "SELECT * FROM " + DBChatMessageView.TABLE.name() + filter + " ORDER BY date, _id LIMIT " + limit;
            }

			Cursor c = CursorFactory.rawQuery(sql, new String[] { String.valueOf(fromDate.getTime()) });

			return cursorToViews(c);
		}

		/**
		 * Get messages that came before/after this message, not including this message
		 *
		 * @param roomId The room which the messages belongs in. Can be null.
		 * @param limit The amount of messages to return, maximum.
		 * @param messageId The id of the message from which the other messages were received. The results will be referenced back to this message.
		 * @param dateOrderDesc Order the messages by date desc if true, asc if false.
		 * @param types A list of content types of messages to return. Can be null.
		 * @return A list of messages of the given type/s in the given room/s
		 */
		public static List<DBChatMessageView> getChatMessageView(@Nullable String roomId,
				@Nonnegative int limit, @NonNull String messageId, boolean dateOrderDesc,
				@Nullable IM800Message.MessageContentType[] types) {
			// First reads the anchor message's _id and date from the ChatMessage table, then pages
			// the view strictly before or after it. (date, _id) is used as one combined key, so
			// messages sharing the anchor's date are split by row id. The anchor itself is never
			// returned.
			String sql = "SELECT _id, date FROM " + DBChatMessage.TABLE.name() + " WHERE messageId=?";
			Cursor c = CursorFactory.rawQuery(sql, new String[] { messageId });

			List<DBChatMessageView> viewList;
			if (c != null && !c.isClosed()) {
				if (c.moveToFirst()) {
					long rowId = c.getLong(0);
					long date = c.getLong(1);

					String filter = buildWhereClause(roomId, types);

					// Descending with anchor date 500 and _id 42 returns rows with date below 500,
					// or date 500 and _id below 42.
					if (dateOrderDesc) {
						sql = filter == null ? " WHERE date<? OR (date=? AND _id<?)" :
								filter + " AND (date<? OR (date=? AND _id<?))";
						sql = "SELECT * FROM " + DBChatMessageView.TABLE.name() + sql +
								" ORDER BY date DESC, _id DESC LIMIT " + limit;

					} else {
						sql = filter == null ? " WHERE date>? OR (date=? AND _id>?)" :
								filter + " AND (date>? OR (date=? AND _id>?))";
						sql = "SELECT * FROM " + DBChatMessageView.TABLE.name() + sql +
								" ORDER BY date, _id LIMIT " + limit;
					}

					// The three values fill date, date and _id in the order the ? marks appear in
					// both branches.
					String[] selectionArgs = new String[] {
							String.valueOf(date), String.valueOf(date), String.valueOf(rowId) };
					Cursor d = CursorFactory.rawQuery(sql, selectionArgs);

					viewList = cursorToViews(d);

				} else {
					// An unknown messageId gives an empty list. The anchor cursor is closed either
					// way; the page cursor is closed by cursorToViews.
					Log.i(TAG, "Message not found");
					viewList = Collections.emptyList();
				}
				c.close();
			} else {
				Log.e(TAG, "Cannot get cursor!");
				viewList = Collections.emptyList();
			}

			return viewList;
		}

		/**
         * @param roomId The room which the messages belongs in. Can be null.
         * @param types A list of content types of messages to return. Can be null.
		 * @return A valid where clause, starting with " WHERE ", or null.
         */
		private static String buildWhereClause(String roomId, IM800Message.MessageContentType[] types) {
            // The room condition also hides messages flagged removed. Types become quoted names
            // joined with commas. Room r and types [A] give " WHERE roomId='r' AND (removed IS
            // NULL OR removed=0) AND type IN ('A')". With neither a room nor types the result is
            // null.
            StringBuilder filter = new StringBuilder();

            if (roomId != null) {
                // Check room and removed flag
                filter.append("roomId").append("=").append(quoteSqlValue(roomId)).append(" AND (")
                        .append("removed").append(" IS NULL OR ").append("removed").append("=0)");
            }

            if (types != null && types.length > 0) {
                // Check filter
                if (roomId != null) {
                    filter.append(" AND ");
                }
                filter.append("type").append(" IN (");
                for (IM800Message.MessageContentType type : types) {
                    filter.append("'").append(type).append("',");
                }
                // Drops the trailing comma left after the last type before the list is closed.
                filter.deleteCharAt(filter.length() - 1).append(')');
            }

            if (filter.length() > 0) {
                // WHERE is added only when some condition was written, so callers can test the
                // result for null and add their own.
                filter.insert(0, " WHERE ");
            }

			return filter.length() > 0 ? filter.toString() : null;
		}

		private static List<DBChatMessageView> cursorToViews(Cursor cursor) {
			// Closes the cursor it receives. A null or closed cursor gives an empty list, and the
			// result is a new list the caller owns.
			List<DBChatMessageView> viewList = new ArrayList<DBChatMessageView>();
			if (cursor != null && !cursor.isClosed()) {
				if (cursor.moveToFirst()) {
					do {
						viewList.add(DBChatMessageView.fromCursor(cursor));
					} while (cursor.moveToNext());
				}
                cursor.close();
			}

			return viewList;
		}
	}

	public static class UserProfile {

		/**
		 * True when any BlockedUser row has this exact jid; the jid is not reduced to its bare
		 * form first.
		 */
		public static boolean isBlocked(@Nonnull String jid) {
			String selection = "jid=?";
			String[] selectionArg = new String[] { jid };

			final ManagedObjectContext context = new ManagedObjectContext();
			final List<DBBlockedUser> result = context.objectsWithSelection(ElvavoTable.BlockedUser,
                    selection, selectionArg);

            return result.size() > 0;
		}

		/**
		 * @param context a {@link ManagedObjectContext} object, use to persist the change.
		 * @param jid
		 * @param createIfNotFound {@link ManagedObjectContext} will not commit the change until
		 * user 'saveContext()' on context. {@link DBUserProfile} will be null if the flag
		 * is false and the jid is not found.
		 * @return a {@link DBUserProfile} object
		 */
		synchronized public static DBUserProfile queryByJid(@Nonnull ManagedObjectContext context, @Nonnull String jid, boolean createIfNotFound) {
			// The jid is first passed through ElvavoStringUtils.parseBareAddress, so the lookup
			// and any staged insert use the same form. A created profile is written only when the
			// caller saves the context.
			jid = ElvavoStringUtils.parseBareAddress(jid);
			DBUserProfile userProfile = null;
			ElvavoTable table = ElvavoTable.UserProfile;

			List<DBUserProfile> userProfiles = context.objectsWithSelection(table, "jid=?",
					new String[] { jid });
			if (!userProfiles.isEmpty()) {
				userProfile = userProfiles.get(0);

			} else if (createIfNotFound) {
				userProfile = (DBUserProfile) context.insertObject(table,
						jid);

				userProfile.setJid(jid);
			}

			return userProfile;
		}

		/**
		 * @param jid
		 * @return a {@link DBUserProfile} object
         */
		public static DBUserProfile queryByJid(@Nonnull String jid) {
			// Read-only lookup in a new context; returns null when there is no profile.
			return queryByJid(new ManagedObjectContext(), jid, false);
		}

		/**
		 * source and profile_thumbnail both return the image tag, profile_cover the cover image,
		 * and both video types the video. Other types return null. Without a user profile, the
		 * suggested profile's image tag is returned for any type.
		 */
		@Nullable
		static String getProfileImageUrl(String jid, com.elvavo.type.UserProfile.ProfileImageType type) {
			DBUserProfile userProfile = queryByJid(jid);
			DBSuggestedProfile suggestedProfile = null;
			if (null != userProfile) {
				switch (type) {
					case source:
					case profile_thumbnail: {
						return userProfile.getImageTag();
					}
					case profile_cover: {
						return userProfile.getCoverImage();
					}
					case maaiime_video:
					case maaiime_thumbnail:
						return userProfile.getVideo();
				}
			} else {
				suggestedProfile = SuggestedProfile.getSuggestedProfileWithJid(jid, new ManagedObjectContext());
				if (suggestedProfile != null)
					return suggestedProfile.getImageTag();
			}

			return null;
		}

		@Nullable
		public static URI getMfsUri() {
			MUMSInstanceAllocation mumsAllocation = ElvavoDatabase.System
					.getAllocatedResource(MUMSInstanceAllocation.Type.FS, MUMSInstanceAllocation.Priority.MAIN);
			if (mumsAllocation == null) {
				mumsAllocation = ElvavoDatabase.System
						.getAllocatedResource(MUMSInstanceAllocation.Type.FS, MUMSInstanceAllocation.Priority.FALLBACK);
			}
			if (mumsAllocation == null) {
				Log.e(TAG,
						"Fail to get allocated resource from database");
				return null;
			}

			URI mfsUri;
			try {
				mfsUri = new URI(mumsAllocation.getProtocol(), null,
						mumsAllocation.getHost(),
						Integer.parseInt(mumsAllocation.getPort()), "/",
						null, null);
			} catch (NumberFormatException | URISyntaxException exception) {
				Log.e(TAG,
						"Failed to create MFS URI", exception);
				return null;
			}

			return mfsUri;
		}

		/**
		 * Returns null when no profile exists for the jid.
		 */
		public static String queryName(String jid) {
			DBUserProfile userProfile = queryByJid(jid);
			return userProfile != null ? userProfile.getName() : null;
		}

		public static void saveProfile(String jid, com.elvavo.type.UserProfile profile) {
			// Convenience form that stages the profile and commits it straight away in its own
			// context.
			ManagedObjectContext context = new ManagedObjectContext();
			saveProfile(jid, profile, context);
			context.saveContext();
		}

		/**
		 * @param jid
		 * @param profile
		 * @param context a {@link ManagedObjectContext} object, use to persist the change.
		 */
		public static void saveProfile(String jid, com.elvavo.type.UserProfile profile, ManagedObjectContext context) {
			// Keeps the default name order and also writes the status.
			saveProfile(jid, profile, context, null, true);
		}

		/**
		 * Finds or stages the profile, then copies the fields. Email, birthday, gender and all
		 * image and video fields are overwritten even with null values from profile. Name,
		 * platform and version are set only when present, and status only when saveStatus is true.
		 * If jid equals the signed-in user's jid, the profile is also passed to
		 * ElvavoDatabase.UserProfile. Nothing is committed here.
		 */
		public static void saveProfile(@NonNull String jid, @NonNull com.elvavo.type.UserProfile profile,
                                       @NonNull ManagedObjectContext context, @Nullable String order, boolean saveStatus) {
			DBUserProfile userProfile = queryByJid(context, jid, true);
			userProfile.setEmail(profile.getEmail());
			userProfile.setBirthDay(profile.getBirthday());
            if (profile.getName() != null) {
				userProfile.setName(profile.getName(), order);
			}
			if (profile.getPlatform() != null) {
				userProfile.setAppPlatform(profile.getPlatform());
			}
			if (profile.getVersion() != null) {
				userProfile.setAppVersion(profile.getVersion());
			}
			userProfile.setGender(profile.getSex());
			userProfile.setImageTag(profile.getImageUrl());
			userProfile.setImageThumb(profile.getImageThumbUrl());
			userProfile.setCoverImage(profile.getCoverUrl());
			userProfile.setVideo(profile.getVideoUrl());
			userProfile.setVideoThumb(profile.getVideoThumbUrl());
			if (saveStatus) {
				userProfile.setStatus(profile.getStatus());
			}
			// Only touch the update time when something has changed
			if (userProfile.getChangedValues().size() > 0) {
				userProfile.setLastUpdate(java.lang.System.currentTimeMillis());
			}
			
			// The comparison uses the jid as passed in, not the bare form used for the lookup.
			if (TextUtils.equals(jid, ElvavoDatabase.User.getUserJid())) {
				ElvavoDatabase.UserProfile.setUserProfile(profile);
			}
		}

		/**
		 * Returns false when no profile exists for the jid. Otherwise it returns whatever
		 * saveContext reports after setting the status.
		 */
		public static boolean updateUserStatus(String jid, String status) {
			boolean changed = false;

			final ManagedObjectContext context = new ManagedObjectContext();

			final DBUserProfile userProfile = queryByJid(context, jid, false);

			if (userProfile != null) {
				userProfile.setStatus(status);
				changed = context.saveContext();
			} else {
				return false;
			}

			return changed;
		}
	}

	public static class AdditionalIdentity {

		private static final ElvavoTable TABLE = ElvavoTable.AdditionalIdentity;

		/**
		 * Deletes every additional identity of the jid and returns the number of rows removed.
		 */
		public static int deleteAdditionalIdentity(@NonNull String jid) {
			String selection = "jid=?";
			String[] selectionArgs = new String[] { jid };

			return ManagedObjectContext.deleteObjects(TABLE, selection, selectionArgs);
		}

		/**
		 * Deletes only the row pairing this jid with this additional id.
		 */
		public static int deleteAdditionalIdentity(@NonNull String jid, @NonNull String additionalId) {
			String selection = "jid=? AND additionalId=?";
			String[] selectionArgs = new String[] { jid, additionalId };

			return ManagedObjectContext.deleteObjects(TABLE, selection, selectionArgs);
		}

		public static List<DBAdditionalIdentity> getByJid(@NonNull String jid) {
			return getByJidInContext(jid, null);
		}

		/**
		 * A null context is replaced by a new one. Passing the caller's context lets the returned
		 * objects be edited and saved with it.
		 */
		static List<DBAdditionalIdentity> getByJidInContext(@NonNull String jid, @Nullable ManagedObjectContext managedContext) {
			String selection = "jid=?";
			String[] selectionArgs = new String[] { jid };

			if (managedContext == null) {
				managedContext = new ManagedObjectContext();
			}
			return managedContext.objectsWithSelection(TABLE, selection, selectionArgs);
		}

		public static List<DBAdditionalIdentity> getByAdditionalId(@NonNull String additionalId) {
			return getByAdditionalIdInContext(additionalId, null);
		}

		static List<DBAdditionalIdentity> getByAdditionalIdInContext(@NonNull String additionalId, @Nullable ManagedObjectContext managedContext) {
			String selection = "additionalId=?";
			String[] selectionArgs = new String[] { additionalId };

			if (managedContext == null) {
				managedContext = new ManagedObjectContext();
			}
			return managedContext.objectsWithSelection(TABLE, selection, selectionArgs);
		}

		public static DBAdditionalIdentity get(@NonNull String jid, @NonNull String additionalId) {
			return get(jid, additionalId, null);
		}

		/**
		 * Returns the first row matching both jid and additionalId, or null when none exists.
		 */
		public static DBAdditionalIdentity get(@NonNull String jid, @NonNull String additionalId,
				@Nullable ManagedObjectContext managedContext) {
			String selection = "jid=? AND additionalId=?";
			String[] selectionArgs = new String[] { jid, additionalId };

			if (managedContext == null) {
				managedContext = new ManagedObjectContext();
			}
			List<DBAdditionalIdentity> additionalIdentityList = managedContext.objectsWithSelection(TABLE, selection, selectionArgs);

			return additionalIdentityList.isEmpty() ? null : additionalIdentityList.get(0);
		}
	}

	public static class BlockedUser {
		/**
		 * After the delete, and only if a row went, a throwaway DBBlockedUser replays the removal
		 * through its change tracking. The first setJid's changedValues are swapped into
		 * originalValues, setJid(null) is applied on top, and extractChangedValuesForCommit and
		 * markSaved run without any context. The object is then dropped; the database work was
		 * done by deleteObjects. The method is synchronized on BlockedUser.
		 */
		synchronized public static int deleteBlockedUser(String jid) {
			String selection = "jid=?";
			String[] selectionArgs = new String[] { jid };

			int result = ManagedObjectContext.deleteObjects(ElvavoTable.BlockedUser, selection,
					selectionArgs);
			if (result > 0) {
				DBBlockedUser deletedBlockedUser = newBlockedUser();
				deletedBlockedUser.setJid(jid);

				// The swap makes the values written by the first setJid the object's original
				// values, so the next setJid(null) is a change away from that jid.
				ContentValues cv = deletedBlockedUser.changedValues;
				deletedBlockedUser.changedValues = deletedBlockedUser.originalValues;
				deletedBlockedUser.originalValues = cv;

				deletedBlockedUser.setJid(null);
				deletedBlockedUser.extractChangedValuesForCommit();
				deletedBlockedUser.markSaved();
			}

			return result;
		}

		/**
		 * Same check as UserProfile.isBlocked: an exact jid match in a new context.
		 */
		public static boolean isBlocked(@Nonnull String jid) {
			return new ManagedObjectContext().objectsWithSelection(ElvavoTable.BlockedUser, "jid=?", new String[] { jid })
					.size() > 0;
		}
	}

	public static class Nickname {
		/**
		 * Updates the stored nickname for the jid's bare address, or stages a new attribute for
		 * it, and commits at once.
		 */
		public static void saveNickname(String jid, String nickname) {
			ManagedObjectContext context = new ManagedObjectContext();
			DBAttribute attribute = findNicknameAttribute(context, jid);
			if (attribute == null) {
				attribute = (DBAttribute) context.insertObject(ElvavoTable.Attribute);
				attribute.setType("nickname");
				// The name is stored in the same bare form that findNicknameAttribute searches
				// for.
				attribute.setName(ElvavoStringUtils.parseBareAddress(jid));
			}
			attribute.setValue(nickname);
			context.saveContext();
		}

		static DBAttribute findNicknameAttribute(ManagedObjectContext context, String jid) {
			DBAttribute attribute = null;
			// When parseBareAddress yields null, no query runs and null is returned.
			if (null != (jid = ElvavoStringUtils.parseBareAddress(jid))) {
				List<DBAttribute> results = context.objectsWithSelection(ElvavoTable.Attribute,
						"type=? AND name=?",
						new String[]{"nickname", jid});
				if (!results.isEmpty()) {
					attribute = results.get(0);
				}
			}
			return attribute;
		}

		/**
		 * Returns null when no nickname is stored.
		 */
		public static String queryNickname(String jid) {
			DBAttribute attribute = findNicknameAttribute(new ManagedObjectContext(), jid);
			return attribute != null ? attribute.getValue() : null;
		}
	}

	public static class ElvavoUser {
		/**
		 * A null status is stored as an empty string. Nothing happens when no user row has this
		 * exact jid.
		 */
		public static void updateStatusForUser(String bareJid, String status) {
			ManagedObjectContext context = new ManagedObjectContext();
			DBElvavoUser elvavoUser = getElvavoUserWithJid(bareJid, context);
			if (elvavoUser != null) {
				elvavoUser.setStatus(status == null ? "" : status);
				context.saveContext();
			}
		}

		/**
		 * Rows come from ElvavoCursorFactory and are turned into objects directly, without any
		 * ManagedObjectContext, so the caller gets unattached objects. The result is never null;
		 * with no cursor it is empty.
		 */
		@Nonnull
		public static List<DBElvavoUser> queryElvavoUsersByContactId(long contactId, @Nullable String jid,
				@Nullable List<String> excludeJids) {
			List<DBElvavoUser> users = new ArrayList<>();
			Cursor c = ElvavoCursorFactory.queryElvavoUserByContactAndJid(contactId, excludeJids, jid);
			if (c != null && !c.isClosed()) {
				if (c.moveToFirst()) {
					// Walks every row until the cursor is past the last one; the cursor is closed
					// below.
					while (!c.isAfterLast()) {
						DBElvavoUser user = newElvavoUser();
						user.fromCurrentCursor(c);
						users.add(user);
						c.moveToNext();
					}
				}
				c.close();
			}
			return users;
		}

		/**
		 * The jid is reduced with parseBareAddress before the query, and only the first row is
		 * read.
		 */
		@Nullable
		public static DBElvavoUser queryElvavoUserByJid(String bareJid) {
			Cursor c = ElvavoCursorFactory.queryElvavoUserByJid(ElvavoStringUtils.parseBareAddress(bareJid));
			DBElvavoUser user = null;
			if (c != null && !c.isClosed()) {
				if (c.moveToFirst()) {
					user = newElvavoUser();
					user.fromCurrentCursor(c);
				}
				c.close();
			}
			return user;
		}

		/**
		 * A null phone never matches; otherwise Android's PhoneNumberUtils.compare decides.
		 */
		private static boolean isSamePhone(String phone, DBElvavoUser user) {
			return phone != null && PhoneNumberUtils.compare(phone, user.getPhone());
		}

		public static int clearAll() {
			return ManagedObjectContext.deleteObjects(ElvavoTable.ElvavoUser, null, null);
		}

		/**
		 * Matches the jid exactly as given, with no bare-address step; the first match or null is
		 * returned.
		 */
		public static synchronized DBElvavoUser getElvavoUserWithJid(String jid, ManagedObjectContext context) {
			String[] selectionArgs = new String[] { jid };
			List<DBElvavoUser> users = context.objectsWithSelection(ElvavoTable.ElvavoUser, "jid=?", selectionArgs);
			return users.isEmpty() ? null : users.get(0);
		}

		/**
		 * Returns the input jids that have no row in the user view, in their input order. Each
		 * found user removes one occurrence from a copy of the input, so a jid listed twice and
		 * found once stays in the result once.
		 */
		public static List<String> findJidsNotExistInDB(ArrayList<String> jids) {
			ManagedObjectContext context = new ManagedObjectContext();
			StringBuilder selection = new StringBuilder();
			// Writes one jid=? per input, joined by OR: three jids give jid=? OR jid=? OR jid=?,
			// matching the argument array built from the list.
			for (int i = 0; i < jids.size() - 1; i++) {
				selection.append("jid=? OR ");
			}
			selection.append("jid=?");
			List<DBElvavoUserView> users = context.objectsWithSelection(ElvavoTable.ElvavoUserView, selection.toString(),
					jids.toArray(new String[jids.size()]));
			List<String> missingJids = new ArrayList<>(jids);
			for (DBElvavoUserView user : users) {
				missingJids.remove(user.getJid());
			}
			return missingJids;
		}

		/**
		 * Reads the ElvavoUser table directly with the jid as given. Only the first row is read,
		 * and the result is not attached to any context.
		 */
		@Nullable
		public static DBElvavoUser getElvavoUserByJid(String jid) {
			DBElvavoUser user = null;
			Cursor c = CursorFactory.query(ElvavoTable.ElvavoUser, "jid=?", new String[] { jid });
			if (c != null && !c.isClosed()) {
				if (c.moveToFirst()) {
					user = newElvavoUser();
					user.fromCurrentCursor(c);
				}
				c.close();
			}
			return user;
		}
	}

	public static class Attribute {
		/**
		 * Always stages and commits a new row, even when one with the same type, name and extra1
		 * exists. A null value is stored as an empty string.
		 */
		public static void setAttribute(String type, String name, String extra1, String value) {
			ManagedObjectContext context = new ManagedObjectContext();

			DBAttribute attribute = (DBAttribute) context.insertObject(
					ElvavoTable.Attribute);
			attribute.setType(type);
			attribute.setName(name);
			attribute.setExtra1(extra1);
			attribute.setValue(null == value ? "" : value);

			Log.d(TAG, "name:" + name + " value:" + value);

			context.saveContext();
		}

		/**
		 * Maps each name to its value for the type and extra1. When several rows share a name, the
		 * one seen last overwrites the others in the map.
		 */
		public static Map<String, String> getAttributes(String type, String extra1) {
			ManagedObjectContext context = new ManagedObjectContext();
			Map<String, String> attributes = new HashMap<String, String>();

			String selection = "type=? AND extra1=?";
			String[] selectionArgs = new String[] { type, extra1 };

			List<DBAttribute> listAttributes = context.objectsWithSelection(
					ElvavoTable.Attribute, selection,
					selectionArgs);

			for (DBAttribute attribute : listAttributes) {

				attributes.put(attribute.getName(), attribute.getValue());

			}

			return attributes;
		}

		public static String getAttribute(String type, String name, String extra1) {
			ManagedObjectContext context = new ManagedObjectContext();

			// All three of type, name and extra1 must match. Since setAttribute always appends,
			// ordering by _id descending picks the most recently written value.
			String selection = "type=? AND name=? AND extra1=?";
			String[] selectionArgs = new String[] { type, name, extra1 };

			List<DBAttribute> listAttributes = context.objectsWithSelection(
					ElvavoTable.Attribute, selection,
					selectionArgs, "_id DESC", "1");

			// Only the newest matching row's value is returned.
			return listAttributes.isEmpty() ? null : listAttributes.get(0)
					.getValue();

		}

	}

	public static class SuggestedProfile {
		/**
		 * Deletes the suggested profile rows for the jid and returns how many went.
		 */
		public static int deleteSuggestedProfile(String jid) {
			String selection = "jid=?";
			String[] selectionArgs = new String[]{jid};

			return ManagedObjectContext.deleteObjects(ElvavoTable.SuggestedProfile, selection, selectionArgs);
		}

		/**
		 * Returns the first suggested profile for the exact jid, or null when none exists.
		 */
		public static DBSuggestedProfile getSuggestedProfileWithJid(
				String jid, ManagedObjectContext context) {

			String selection = "jid=?";
			String[] selectionArgs = new String[]{jid};

			List<DBSuggestedProfile> list = context.objectsWithSelection(ElvavoTable.SuggestedProfile,
                    selection, selectionArgs);
			return list.isEmpty() ? null : list.get(0);
		}
	}
	
	public static class UserIdentity {
		/**
		 * A null identity is ignored. Otherwise a new row is always inserted and committed, even
		 * if the same identity is already stored.
		 */
		public static void addIdentity(MUMSUserIdentity userIdentity, boolean isPrimary, boolean isVerified) {
            if (userIdentity != null) {
                ManagedObjectContext context = new ManagedObjectContext();
                DBUserIdentity dbUserIdentity = (DBUserIdentity) context.insertObject(ElvavoTable.UserIdentity);
                dbUserIdentity.setIdentifier(userIdentity.getIdentifier());
                dbUserIdentity.setType(userIdentity.getIdentifierType());
                dbUserIdentity.setCountryCode(userIdentity.getCountryCode());
                dbUserIdentity.setPrimary(isPrimary);
                dbUserIdentity.setVerified(isVerified);
                context.saveContext();
            }
		}

		/**
		 * Deletes by the row's _id and returns the number of rows removed.
		 */
		public static int removeIdentity(long id) {
			return ManagedObjectContext.deleteObjects(ElvavoTable.UserIdentity, "_id=?", new String[]{ String.valueOf(id) });
		}

		/**
		 * Phone-number identities also have to match the country code. Other identity types match
		 * on identifier and type only, whatever country code they carry.
		 */
		public static DBUserIdentity getIdentity(@NonNull MUMSUserIdentity identity,
				@NonNull ManagedObjectContext context) {
			String selection = "identifier=? AND type=?";
			String[] selectionArgs;
			if (TextUtils.equals(identity.getIdentifierType(), IdentityType.PHONE_NUMBER.name())) {
				selection += " AND countryCode=?";
				selectionArgs = new String[]{
						identity.getIdentifier(),
						identity.getIdentifierType(),
						identity.getCountryCode()
				};
			} else {
				selectionArgs = new String[]{
						identity.getIdentifier(),
						identity.getIdentifierType()
				};
			}

			List<DBUserIdentity> raw = context.objectsWithSelection(ElvavoTable.UserIdentity, selection, selectionArgs);
			return raw.isEmpty() ? null : raw.get(0);
		}
		
		public static DBUserIdentity getPrimaryIdentity() {
            final ManagedObjectContext context = new ManagedObjectContext();

			// isPrimary is stored as 1 for true. If several rows are primary, the first returned
			// wins.
			String selection = "isPrimary=?";
			String[] selectionArgs = new String[] { "1" };

			List<DBUserIdentity> userIdentities = context.objectsWithSelection(
					ElvavoTable.UserIdentity, selection, selectionArgs);

			return userIdentities.isEmpty() ? null : userIdentities.get(0);
		}

		public static List<DBUserIdentity> getIdentities() {
            final ManagedObjectContext context = new ManagedObjectContext();
			// A null selection returns every stored identity.
			return context.objectsWithSelection(ElvavoTable.UserIdentity, null, null);
		}
	}

	public static class RateTable {

		/**
		 * @return the first {@link DBRateTable} object, or null if there is none
		 */
		public static DBRateTable getRateTable(@NonNull ManagedObjectContext context) {
			// Returns the first rate table row the context gives back, or null when there is none.
			final List<DBRateTable> rateTableList =
					context.objectsWithSelection(ElvavoTable.ShatelRateTable, null, -1, -1);

			if (rateTableList.size() > 0) {
				return rateTableList.get(0);
			} else {
				return null;
			}
		}

	}

	public static class AddFriendRequest {

		/**
		 * Direction is stored as its numeric code(). Returns the first request for the jid in that
		 * direction, or null.
		 */
		@Nullable
		public static DBAddFriendRequest query(@Nonnull String jid, @Nonnull ElvavoRoster.AddFriendRequestDirection direction, @NonNull ManagedObjectContext context) {
			String selection = "jid=? AND direction=?";
			String[] selectionArgs = new String[] {
					jid,
					String.valueOf(direction.code())
			};
			List<DBAddFriendRequest> raw = context.objectsWithSelection(ElvavoTable.AddFriendRequest, selection, selectionArgs);
			return raw.isEmpty() ? null : raw.get(0);
		}

		/**
		 * A null direction lists every request. The list is sorted newest creationDate first.
		 */
		public static List<DBAddFriendRequest> query(ElvavoRoster.AddFriendRequestDirection direction, @NonNull ManagedObjectContext context) {
			String selection = null;
			String[] args = null;
			if (direction != null) {
				selection = "direction=?";
				args = new String[] {String.valueOf(direction.code())};
			}
			return context.objectsWithSelection(ElvavoTable.AddFriendRequest, selection, args, "creationDate DESC ");
		}

		/**
		 * Counts requests in one direction, or all requests when direction is null. Returns 0 when
		 * the cursor cannot be read.
		 */
		public static int getRequestsCount(ElvavoRoster.AddFriendRequestDirection direction) {
			String selection = null;
			String[] args = null;
			if (direction != null) {
				selection = "direction=?";
				args = new String[] {String.valueOf(direction.code())};
			}
			Cursor cursor = CursorFactory.query(ElvavoTable.AddFriendRequest, new String[] {"COUNT (*)"}, selection, args, null, null, null, null);
			if (cursor != null && !cursor.isClosed()) {
				int count = 0;
				if (cursor.moveToFirst()) {
					count = cursor.getInt(0);
				}
				cursor.close();
				return count;
			}
			return 0;
		}

		/**
		 * Builds the request directly, attaches it to the context and commits at once, returning
		 * the save result. No check is made for an existing request with the same jid and
		 * direction.
		 */
		public static boolean insert(@NonNull String jid, @NonNull ElvavoRoster.AddFriendRequestDirection direction, @Nonnull Date date, @Nullable String note, @NonNull ManagedObjectContext context) {
			DBAddFriendRequest request = newAddFriendRequest();
			request.setJid(jid);
			request.setDirection(direction);
			request.setNote(note);
			request.setCreationDate(date);
			context.addManagedObject(request);
			return context.saveContext();
		}

		/**
		 * Removes the requests matching jid and direction code; returns the number of rows
		 * deleted.
		 */
		public static int delete(@NonNull String jid, @NonNull ElvavoRoster.AddFriendRequestDirection direction) {
			return ManagedObjectContext.deleteObjects(ElvavoTable.AddFriendRequest, "jid=? AND direction=?",
					new String[] {
							jid,
							String.valueOf(direction.code())
					});
		}

	}
	
	public static class Country {
		
		/**
		 * Compared with the stored list version. A different value makes prepareDefaultCountryList
		 * load again on its next call.
		 */
		private static final int DEFAULT_LIST_VERSION = 1;

		/**
		 * Runs only when the stored version differs from DEFAULT_LIST_VERSION. For each language
		 * with no rows yet, it reads countries_<lang>.json from the app assets, parses the array
		 * and stages one DBCountry per entry. Missing or unparsable files are logged and skipped.
		 * Languages that already have rows are not reloaded. Everything is committed in one save.
		 */
		synchronized public static void prepareDefaultCountryList(@NonNull Context context) {
            // An absent version reads as 0, so the first run always loads.
            final int versionStored = ElvavoDatabase.AppConfig.CountryListVersionStore.intValue(0);
            if (versionStored == DEFAULT_LIST_VERSION) {
                Log.d(TAG, "DefaultCountryListVersion already the latest.");
                return;
            }

            final ManagedObjectContext managedObjectContext = new ManagedObjectContext();

            for (String lang : new String[] { "ar", "en", "es", "fr", "id", "ja", "ko", "th", "vi", "zh", "zh_cn", "pt", "fa", "sr", "hr", "bs" }) {
                List<DBCountry> list = getCountryListByLanguage(lang);
                if (list.isEmpty()) {
					String countriesData = ElvavoAssetUtil.readAsset(context, "countries_" + lang + ".json");
                    if (countriesData == null) {
                        Log.e(TAG, "Cannot read JSON for country - " + lang);
                        continue;
                    }
                    Log.d(TAG, countriesData);

                    final JSONArray jsonArray;
                    try {
                        jsonArray = new JSONArray(countriesData);
                    } catch (JSONException ex) {
                        Log.e(TAG, "Error on parsing JSON - " + lang, ex);
                        continue;
                    }

                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            DBCountry c = (DBCountry) managedObjectContext.insertObject(ElvavoTable.Country);

                            c.setSection(obj.getString("sectionName"));
                            c.setName(obj.getString("name"));
                            // The JSON key and the column both use the spelling countyCode, which
                            // getCountryNameByLanguageAndCountryCode also queries.
                            c.setCountryCode(obj.getString("countyCode"));
                            c.setCallCode(obj.getInt("callCode"));
                            c.setCountryOrder(obj.getInt("countryOrder"));
                            c.setLanguage(lang);
                        } catch (JSONException ex) {
                            // A malformed entry is logged and the loop moves on to the next entry
                            // in the same file.
                            Log.e(TAG, "Error on insert JSON - " + jsonArray.toString(), ex);
                        }
                    }
                }
            }

            // The version is recorded only after a successful commit, so a failed save leads to
            // another load attempt on the next call.
            if (managedObjectContext.saveContext()) {
                ElvavoDatabase.AppConfig.CountryListVersionStore.set(DEFAULT_LIST_VERSION);
            }
		}
		
		/**
		 * Returns the countries for the language ordered by countryOrder. With no cursor it
		 * returns an empty list rather than null.
		 */
		@Nonnull
		public static List<DBCountry> getCountryListByLanguage(@Nonnull String language) {
			// Indonesian may be given as the legacy code 'in'; it is stored as 'id'
			if ("in".equalsIgnoreCase(language)) {
				language = "id";
			}
			
			final ManagedObjectContext context = new ManagedObjectContext();
			
			String selection = "language=?";
            String[] selectionArgs = new String[] { language };
            
            List<DBCountry> list;
            Cursor c = CursorFactory.query(ElvavoTable.Country, null,
					selection, selectionArgs, null, null,
					"countryOrder",
					null);

            if (c != null && !c.isClosed()) {
                list = context.objectsFromCursor(c, ElvavoTable.Country);
            } else {
                Log.wtf(TAG, ElvavoTable.Country + " is null! or closed!");
                list = new ArrayList<>();
            }
			
			return list;
		}
		
		/**
		 * Keys the countries by country code; if two entries share a code, the later one in
		 * countryOrder replaces the earlier.
		 */
		@Nonnull
		public static Map<String, DBCountry> getCountryMapByLanguage(@Nonnull String language) {
			Map<String, DBCountry> countryMap = new HashMap<String, DBCountry>();

			for(DBCountry country : getCountryListByLanguage(language)){
				countryMap.put(country.getCountryCode(), country);
			}
			
			return countryMap;
		}

		public static String getCountryNameByLanguageAndCountryCode(@Nonnull String language, String countryCode) {
			ElvavoTable table = ElvavoTable.Country;
			String selection = "language=? AND countyCode=?";
			// The language is lowercased and the country code uppercased before matching, so rows
			// only match if they are stored in those cases. A null countryCode throws here.
			String[] selectionArgs = new String[] { language.toLowerCase(), countryCode.toUpperCase() };

			// Returns an empty string, not null, when no row matches.
			String returnVal = "";
			Cursor c = CursorFactory.query(table, new String[] { "name" },
					selection,
					selectionArgs,
					null,
					null,
					null,
					null);

			if (c != null && !c.isClosed()) {
				if (c.moveToFirst()) {
					returnVal = c.getString(0);
				}
			}

			if (c != null) {
				c.close();
			}

			return returnVal;
		}
	}

	public static class StoreAssetManagement {

		/**
		 * The package is read before its rows are deleted so that its tab icon path can still be
		 * returned. The package row and its asset links are deleted at once. Then every view row
		 * with an image path and a NULL itemId is collected, its image path is cleared in the
		 * asset table, and its path is added to the returned list. No file is removed here.
		 */
		@Nonnull
		public static List<String> deletePackage(@Nonnull String itemId) {
			List<String> deletedFilePath = new ArrayList<>();
			DBStoreItemPackage storeItem = getPackage(itemId, new ManagedObjectContext(), false);

			String selection = "itemId=?";
			String[] selectionArgs = new String[] {itemId};
			ManagedObjectContext.deleteObjects(ElvavoTable.StoreItemPackage, selection, selectionArgs);

			ManagedObjectContext.deleteObjects(ElvavoTable.StorePackageAssetRelationship, selection, selectionArgs);
			if (storeItem != null) {
				deletedFilePath.add(storeItem.getTabIconPath());
			}

			// Passing null selects view rows that have an image path and a NULL itemId.
			List<DBStoreItemAsset> assetList = getAssetsByItemId(null);
			Set<String> assetWithImagePath = new HashSet<>();
			for (DBStoreItemAsset item : assetList) {
				assetWithImagePath.add(item.getAssetId());
				deletedFilePath.add(item.getImagePath());
			}

			// The count is only logged; the caller gets the collected file paths.
			int rows = clearImagePaths(assetWithImagePath);
			Log.d(rows + " asset(s) deleted image path from DB.");
			return deletedFilePath;
		}

		/**
		 * Loads the assets whose assetId is in the set, clears their image path and commits. It
		 * returns how many were loaded if the save succeeded, otherwise 0. An empty set does
		 * nothing. Only assetId is matched, so the same asset id under several categories is
		 * cleared in each.
		 */
		@Nonnegative
		private static int clearImagePaths(@Nonnull Set<String> assetIdList) {
			int updated = 0;
			if (assetIdList.size() > 0) {
				ElvavoTable table = ElvavoTable.StoreItemAsset;
				StringBuilder condition = new StringBuilder("assetId IN (");
				int i = 0;
				// Quotes each id and puts commas between them: {a, b} gives assetId IN ('a', 'b').
				for (String assetId : assetIdList) {
					if (i > 0) {
						condition.append(", ");
					}
					condition.append(quoteSqlValue(assetId));
					i++;
				}
				condition.append(")");
				ManagedObjectContext managedObjectContext = new ManagedObjectContext();
				List<DBStoreItemAsset> list = managedObjectContext.objectsWithSelection(table, condition.toString(), null);

				for (DBStoreItemAsset asset : list) {
					asset.setImagePath(null);
				}

				if (managedObjectContext.saveContext()) {
					updated = list.size();
				}
			}
			return updated;
		}

		/**
		 * Returns the first package with this itemId. When none exists and insert is true, a new
		 * one is staged with itemId as both its key and its column value.
		 */
		@Nullable
		public static DBStoreItemPackage getPackage(@Nonnull String itemId, @Nonnull ManagedObjectContext context, boolean insert) {
			ElvavoTable table = ElvavoTable.StoreItemPackage;

			String selection = "itemId=?";
			String[] selectionArgs = new String[] { itemId };

			List<DBStoreItemPackage> listItem = context.objectsWithSelection(table, selection, selectionArgs);
			DBStoreItemPackage item = null;

			if (listItem.isEmpty()) {
				if (insert) {
					item = (DBStoreItemPackage) context.insertObject(table, itemId);
					item.setItemId(itemId);
				}
			} else {
				item = listItem.get(0);
			}
			return item;
		}

		@Nonnull
		public static List<DBStoreItemPackage> getPackages(@Nonnull String categoryId, @Nonnull ManagedObjectContext context) {
			ElvavoTable table = ElvavoTable.StoreItemPackage;

			String selection = "categoryId=?";
			String[] selectionArgs = new String[]{categoryId};
			// Packages of the category are ordered by packageOrder ascending, and by newest _id
			// when the order ties.
			Cursor c = CursorFactory.query(table, null, selection, selectionArgs, null, null,
					"packageOrder ASC,_id DESC", null);
			return context.objectsFromCursor(c, table);
		}

		/**
		 * An asset is identified by assetId and categoryId together.
		 */
		public static DBStoreItemAsset getAsset(@Nonnull String categoryId, @Nonnull String assetId,
				@Nonnull ManagedObjectContext context, boolean insert) {
			// The insert key is the category id followed by the asset id: categoryId c1 and
			// assetId a9 give c1a9.
			String uniqueId = categoryId + assetId;
			ElvavoTable table = ElvavoTable.StoreItemAsset;

			String selection = "assetId=? AND categoryId=?";
			String[] selectionArgs = new String[] { assetId, categoryId };

			List<DBStoreItemAsset> listAsset = context.objectsWithSelection(table, selection, selectionArgs);
			DBStoreItemAsset item = null;

			if (listAsset.isEmpty()) {
				if (insert) {
					item = (DBStoreItemAsset) context.insertObject(table, uniqueId);
					item.setAssetId(assetId);
					item.setCategoryId(categoryId);
				}
			} else {
				item = listAsset.get(0);
			}
			return item;
		}

		/**
		 * Replaces a package's asset links. The old relationship rows are deleted from the
		 * database at once, while the new ones are only staged in the context. The package must
		 * have an itemId.
		 */
		public static void setAssetsToPackage(@Nonnull DBStoreItemPackage itemPack, @Nonnull List<String> assetList,
				@Nonnull ManagedObjectContext context) {
			String itemId = itemPack.getItemId();
			if (itemId == null) {
				// Thrown before anything is deleted, so a package without an id leaves the stored
				// links untouched.
				throw new IllegalArgumentException("Provided a storePackage without item ID!!!");
			}

			Set<String> assets = new HashSet<>();

			// Delete existing assets
			String selection = "itemId=?";
			String[] selectionArgs = new String[] { itemPack.getItemId() };
			ManagedObjectContext.deleteObjects(ElvavoTable.StorePackageAssetRelationship, selection, selectionArgs);

			// Empty and repeated ids are skipped but keep their index, so order values can have
			// gaps: [a, '', a, b] gives a=0 and b=3.
			for (int i = 0; i < assetList.size(); i++) {
				String assetData = assetList.get(i);
				if (!TextUtils.isEmpty(assetData) && !assets.contains(assetData)) {
					DBStorePackageAssetRelationship relationShip = newStorePackageAssetRelationship();
					relationShip.setAssetId(assetList.get(i));
					relationShip.setAssetOrder(i);
					relationShip.setItemId(itemId);
					relationShip.setCategoryId(itemPack.getCategoryId());
					context.addManagedObject(relationShip);

					assets.add(assetList.get(i));
				}
			}
			// The package keeps the full list as given, including empty and repeated ids, and is
			// attached so it is saved with the new links.
			itemPack.setAssetList(assetList);
			context.addManagedObject(itemPack);
		}

		/**
		 * Returns view rows that have an image path, either for the itemId or, for null, with a
		 * NULL itemId, ordered by assetOrder. For a real itemId, the package must exist: otherwise
		 * the list is emptied; if it exists, verifyAssets gets the list.
		 */
		@Nonnull
		public static List<DBStoreItemAsset> getAssetsByItemId(@Nullable String itemId) {
			ManagedObjectContext context = new ManagedObjectContext();
			ElvavoTable table = ElvavoTable.StorePackageAssetView;

			StringBuilder where = new StringBuilder();

			where.append("imagePath").append(" IS NOT NULL AND ");
			where.append("itemId");

			String[] selectionArgs = null;
			if (itemId == null) {
				where.append(" IS NULL");
			} else {
				where.append("=?");
				selectionArgs = new String[] {itemId};
			}

			Cursor c = CursorFactory.query(ElvavoTable.StorePackageAssetView, null, where.toString(),
					selectionArgs, null, null, "assetOrder ASC", null);
			List<DBStoreItemAsset> assetList = context.objectsFromCursor(c, table);
			if (itemId != null) {
				DBStoreItemPackage itemPack = getPackage(itemId, context, false);
				if (itemPack == null) {
					assetList.clear();

				} else {
					itemPack.verifyAssets(assetList);
				}
			}
			return assetList;
		}

	}

	public static class StoreTransaction {

		/**
		 * Deletes the transaction and its category rows. The category delete runs even when no
		 * transaction row matched. The result is true if either delete removed at least one row.
		 */
		public static boolean deleteTransaction(@Nonnull String transId) {
			boolean rows = ManagedObjectContext.deleteObjects(ElvavoTable.StoreTransaction,
					"transactionId=?", new String[] { transId }) > 0;
            rows |= ManagedObjectContext.deleteObjects(ElvavoTable.StoreTransactionCategory,
					"transactionId=?", new String[] { transId }) > 0;
            return rows;
		}

		/**
		 * Returns the first transaction with this id, or stages a new one when create is true. Any
		 * exception during lookup or insert is logged and gives null, the same as not found.
		 */
		public static @Nullable DBStoreTransaction getTransaction(@Nonnull String transactionId,
				@Nonnull ManagedObjectContext context, boolean create) {

			ElvavoTable table = ElvavoTable.StoreTransaction;

			String selection = "transactionId=?";
			String[] selectionArgs = new String[] { transactionId };

			DBStoreTransaction item = null;
			try {
				List<DBStoreTransaction> listItem = context.objectsWithSelection(table, selection, selectionArgs);
				if (listItem.isEmpty()) {
					if (create) {
						item = (DBStoreTransaction) context.insertObject(table, transactionId);
						item.setTransactionId(transactionId);
					}
				} else {
					item = listItem.get(0);
				}
			} catch (Exception e) {
				Log.wtf(TAG, e);
				item = null;
			}
			return item;
		}

		/**
		 * Finds a transaction with no beneficiary at all: both beneficiary columns must be NULL.
		 */
		@Nullable
		public static DBStoreTransaction getTransactionByItemId(@Nonnull String itemId, @Nonnull ManagedObjectContext context) {
			return getTransactionByItemId(itemId, context, null);
		}

		/**
		 * A null source means the beneficiary type column must be NULL.
		 */
		@Nullable
		public static DBStoreTransaction getTransactionByItemId(@Nonnull String itemId, @Nonnull ManagedObjectContext context, @Nullable String beneficiaryId) {
			return getTransactionByItemId(itemId, context, null, beneficiaryId);
		}

		/**
		 * Only non-consumable transactions match. A null beneficiary id or source turns into an IS
		 * NULL test rather than being ignored. For example, itemId i with beneficiary b and no
		 * source gives isConsumable=0 AND itemId=? AND beneficiarId=? AND beneficiaryType IS NULL
		 * with args [i, b].
		 */
		@Nullable
		public static DBStoreTransaction getTransactionByItemId(@Nonnull String itemId,
				@Nonnull ManagedObjectContext context, @Nullable SocialType beneficiarySource,
				@Nullable String beneficiaryId) {

			ElvavoTable table = ElvavoTable.StoreTransaction;

			StringBuilder selection = new StringBuilder("isConsumable=0 AND ");
			List<String> selectionArgs = new ArrayList<>();

			selection.append("itemId").append("=?").append(" AND ");
			selectionArgs.add(itemId);

			selection.append("beneficiarId");
			if (beneficiaryId == null) {
				selection.append(" IS NULL AND ");
			} else {
				selection.append("=? AND ");
				selectionArgs.add(beneficiaryId);
			}

			selection.append("beneficiaryType");
			if (beneficiarySource == null) {
				selection.append(" IS NULL");
			} else {
				selection.append("=?");
				selectionArgs.add(beneficiarySource.name());
			}

			List<DBStoreTransaction> listItem = context.objectsWithSelection(table, selection.toString(), selectionArgs.toArray(new String[selectionArgs.size()]));

			return listItem.isEmpty() ? null : listItem.get(0);
		}

		/**
		 * The old category rows are deleted immediately; the new ones are staged in the context.
		 * Empty ids are skipped, and the set means each category is added once.
		 */
		public static void setCategoriesToTransaction(@Nonnull String transactionId, @Nonnull Set<String> categoryIdList, @Nonnull ManagedObjectContext context) {
			// Delete existing categories
			String selection = "transactionId=?";
			ManagedObjectContext.deleteObjects(ElvavoTable.StoreTransactionCategory, selection, new String[] { transactionId });

			for (String categoryId : categoryIdList) {
				if (!TextUtils.isEmpty(categoryId)) {
					DBStoreTransactionCategory category = newStoreTransactionCategory();
					category.setCategoryId(categoryId);
					category.setTransactionId(transactionId);
					context.addManagedObject(category);
				}
			}
		}

		/**
		 * Both filters are joined with AND, and a null filter adds nothing. isOutgoingGift true
		 * asks for beneficiarId IS NOT NULL, and false for IS NULL. With both null the selection
		 * is empty.
		 */
		public static @Nonnull List<DBStoreTransaction> getTransactions(@Nullable TransactionState transactionState,
				@Nullable Boolean isOutgoingGift, @Nonnull ManagedObjectContext context) {

			ElvavoTable table = ElvavoTable.StoreTransaction;
            StringBuilder selection = new StringBuilder();
            List<String> selectionArgs = new ArrayList<>();

			if (transactionState != null) {
                selection.append("transactionState").append("=?");
                selectionArgs.add(transactionState.name());
			}

			if (isOutgoingGift != null) {
                if (selection.length() > 0) {
                    selection.append(" AND ");
                }
                selection.append("beneficiarId").append(" IS");
                if (isOutgoingGift) {
                    selection.append(" NOT");
                }
                selection.append(" NULL");
			}

			return context.objectsWithSelection(table,
                    selection.toString(), selectionArgs.toArray(new String[selectionArgs.size()]));
		}

        /**
         * Save the transaction.
         *
         * @param serverApplying All transaction data received from the server
         * @param transactionState Optional. If null, the transaction state is kept.
         * @param create True: create new entity if necessary.
         * @return Updated DBStoreTransaction object
         */
		@Nullable
		public static DBStoreTransaction updateTransaction(@Nonnull ServerApplying serverApplying,
				@Nullable TransactionState transactionState, boolean create) {
			// Commits once after the update; the save result is not checked, and a null
			// transaction is returned as it is.
			ManagedObjectContext managedContext = new ManagedObjectContext();
            DBStoreTransaction transaction = updateTransaction(serverApplying, transactionState, managedContext, create);
			managedContext.saveContext();
			
			return transaction;
		}

		/**
		 * Save the transaction.
		 *
		 * @param serverApplying All transaction data received from the server
		 * @param transactionState Optional. If null, the transaction state is kept.
		 * @param managedContext Must not be null
		 * @param create True: create new entity if necessary.
		 * @return Updated DBStoreTransaction object
		 */
		public static @Nullable DBStoreTransaction updateTransaction(@Nonnull ServerApplying serverApplying,
				@Nullable TransactionState transactionState,
				@Nonnull ManagedObjectContext managedContext, boolean create) {
			
			// The transaction is found, or created if allowed, by the server's transaction id.
			// With no transaction the method returns null before touching anything else.
			String transactionId = serverApplying.getTransactionId();
			String itemId = serverApplying.getItem();
			DBStoreTransaction transaction = getTransaction(transactionId, managedContext, create);

			if (transaction == null) {
				return null;
			}

			boolean isConsumable = serverApplying.isConsumable();

			// Nullable data
			ServerItem.Product productType = serverApplying.getProduct();
			Map<String, String> names = serverApplying.getName();
			String iconUrl = serverApplying.getIcon();

            // Runs only when create is true and the object reports isNew. It sets the item id,
            // replaces the categories and starts the state at Claimed; existing transactions keep
            // theirs.
            if (create && transaction.isNew()) {
                transaction.setItemId(itemId);
                Set<String> categories = new HashSet<>();
                categories.addAll(serverApplying.getCategories());
                setCategoriesToTransaction(transactionId, categories, managedContext);
                transaction.setTransactionState(TransactionState.Claimed);
            }
            
			// The timestamp is parsed with the XEP-0082 UTC formatter from ElvavoStringUtils. An
			// unparsable value is logged and the purchased time is left unchanged.
			String strPurchaseTimestamp = serverApplying.getPurchaseTimestamp();
			if (null != strPurchaseTimestamp) {
				DateFormat sdf = ElvavoStringUtils.get_XEP_0082_UTC_FORMAT(true);
				try {
					transaction.setPurchasedTime(sdf.parse(strPurchaseTimestamp).getTime());
				} catch (ParseException e) {
					Log.e(TAG,"PurchaseTime from server response cannot be parsed!",e);
				}
			}

            // If the current state has a negative priority, a new state with an even lower
            // priority is refused and the old one kept. Old -1 with new -2 stays old; old -1 with
            // new 0 changes. A current priority of 0 or more accepts any new state. This step
            // reads the stored state, so it must not be null.
            if (transactionState != null) {
                TransactionState oldState = transaction.getTransactionState();
                if (oldState.getPriority() < 0) {
                    if (transactionState.getPriority() < oldState.getPriority()) {
						Log.e(TAG, "Not reasonable to update transaction [" + transaction.getTransactionId()
								+ "] from " + oldState + " to " + transactionState
								+ ". Transaction state keep as original.");
                        transactionState = oldState;
                    }
                }
                transaction.setTransactionState(transactionState);
            }
			// isConsumable is always overwritten; the icon, product type and names only when the
			// server sent them.
			transaction.setIsConsumable(isConsumable);

            if (iconUrl != null) {
                transaction.setIconUrl(iconUrl);
            }
            if (productType != null) {
                transaction.setProductType(productType);
            }
            if (names != null) {
                transaction.setNames(names);
            }

			return transaction;
		}


		/**
		 * Reads the transaction view for non-consumable items with no beneficiary, a transactionId
		 * that differs from the itemId, and myCollectionPriority at least 0, optionally limited to
		 * one category. Results are sorted by priority, then sorting value, then purchase time,
		 * all descending.
		 */
		@Nonnull
		public static List<DBStoreTransaction> getMyCollectionsList(@Nullable String categoryId) {
			ManagedObjectContext context = new ManagedObjectContext();
			ElvavoTable table = ElvavoTable.StoreTransactionView;

			StringBuilder selection = new StringBuilder("isConsumable=0 AND ");
			selection.append("beneficiarId").append(" IS NULL AND ");
			// Compares the transactionId column with the itemId column, not with a bound value.
			selection.append("transactionId").append("!=").append("itemId").append(" AND ");
			selection.append("myCollectionPriority").append(" >= 0");

			String[] selectionArgs = null;
			if (categoryId != null) {
				selection.append(" AND ").append("categoryId").append("=?");
				selectionArgs = new String[] {categoryId};
			}

			Cursor c = CursorFactory.query(table, null, selection.toString(),
					selectionArgs, null, null, "myCollectionPriority DESC," +
					"transactionSortingValue DESC," +
					"purchasedTime DESC", null);
			return context.objectsFromCursor(c, ElvavoTable.StoreTransactionView);
		}

		/**
		 * Counts non-consumable, own, not-yet-viewed or being-viewed transactions. Returns 0 when
		 * the cursor cannot be read.
		 */
		public static int getNumberOfNewGift(@Nullable String categoryId) {
			ElvavoTable table = ElvavoTable.StoreTransactionView;
			// The plain table is used when no category is given; the view, which is queried for
			// the categoryId condition, only when one is.
			if (categoryId == null) {
				table = ElvavoTable.StoreTransaction;
			}

			StringBuilder selection = new StringBuilder("isConsumable=0 AND ");
			selection.append("beneficiarId").append(" IS NULL AND ");
			selection.append("transactionId").append("!=").append("itemId").append(" AND ");
			// ClaimedNotViewed and ClaimedViewing both count as new gifts.
			selection.append("( ").append("transactionState").append("=? OR ");
			selection.append("transactionState").append("=? )");

			List<String> selectionArgs = new ArrayList<>();
			selectionArgs.add(TransactionState.ClaimedNotViewed.name());
			selectionArgs.add(TransactionState.ClaimedViewing.name());
			if (categoryId != null) {
				selection.append(" AND ").append("categoryId").append("=?");
				selectionArgs.add(categoryId);
			}

			Cursor c = CursorFactory.query(table, null, selection.toString(),
					selectionArgs.toArray(new String[selectionArgs.size()]), null, null, null, null);

			if (c != null && !c.isClosed()) {
				int count = c.getCount();
				c.close();
				return count;
			}
			return 0;
		}

		/**
		 * Within one context, ClaimedNotViewed transactions move to ClaimedViewing and
		 * ClaimedViewing ones to Claimed, for own transactions only (beneficiary NULL). Returns
		 * the number of objects changed if the single commit succeeds, otherwise 0.
		 */
		public static int startViewNewGifts() {
			int rows = 0;
			ManagedObjectContext context = new ManagedObjectContext();
			List<DBStoreTransaction> newList = getTransactions(TransactionState.ClaimedNotViewed, false, context);
			for (DBStoreTransaction transaction : newList) {
				rows++;
				transaction.setTransactionState(TransactionState.ClaimedViewing);
			}

			List<DBStoreTransaction> viewingList = getTransactions(TransactionState.ClaimedViewing, false, context);
			for (DBStoreTransaction transaction : viewingList) {
				rows++;
				transaction.setTransactionState(TransactionState.Claimed);
			}

			return context.saveContext() ? rows : 0;
		}

		/**
		 * Both new-gift states go straight to Claimed. It returns the changed count if the commit
		 * succeeds, otherwise 0.
		 */
		public static int endViewNewGifts() {
			int rows = 0;
			ManagedObjectContext context = new ManagedObjectContext();

			List<DBStoreTransaction> newList = getTransactions(TransactionState.ClaimedNotViewed, false, context);
			for (DBStoreTransaction transaction : newList) {
				rows++;
				transaction.setTransactionState(TransactionState.Claimed);
			}

			List<DBStoreTransaction> viewingList = getTransactions(TransactionState.ClaimedViewing, false, context);
			for (DBStoreTransaction transaction : viewingList) {
				rows++;
				transaction.setTransactionState(TransactionState.Claimed);
			}

			return context.saveContext() ? rows : 0;
		}
	}

	public static class Setting {
		/**
		 * Never returns null. A cached instance is attached to the given context so that edits are
		 * saved with it. Otherwise the row is loaded, or a new one is staged under the key and
		 * written when the context is saved.
		 */
		@Nonnull
		static synchronized DBSetting getSetting(String key, ManagedObjectContext context) {
			DBSetting setting = DBSetting.settingCache.get(key);
			if (setting != null) {
				context.addManagedObject(setting);
			} else {
				String[] selectionArgs = new String[] { key };
				List<DBSetting> settings = context.objectsWithSelection(ElvavoTable.Setting, "key=?", selectionArgs);
				if (settings.isEmpty()) {
					setting = (DBSetting) context.insertObject(ElvavoTable.Setting, key);
					setting.setKey(key);
				} else {
					setting = settings.get(0);
				}
			}
			return setting;
		}
	}
	
}
