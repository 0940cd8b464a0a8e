/*
 * Merges group-chat state into local database objects, with version numbers deciding which changes
 * apply. applyMessage applies a single control message when it is newer than the room's version
 * and reports whether a gap remains that needs full group info. syncGroup merges a complete
 * ChatGroup snapshot through processGroupInfo. Both paths use addMembers, which writes
 * participants into a ManagedObjectContext. Each participant record keeps the version that last
 * changed it, and updates carrying an older version are skipped.
 */
package com.elvavo.chat.muc;

import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.packet.element.ChatGroup;
import com.elvavo.chat.packet.element.ChatMember;
import com.elvavo.chat.packet.element.ChatOwner;
import com.elvavo.chat.packet.element.GroupProperty;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.chat.room.ElvavoChatRoomProperty;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.UserProfileManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class SyncGroupTask {
	private static final String logTag = SyncGroupTask.class.getSimpleName();

	/**
	 * Returns true when full group info must be fetched. Example: room at 5 and a control message
	 * at 6: the message is applied, the local count becomes 6, no gap is left, and the room is set
	 * to 6. A message at 8 with no ChatGroup leaves 6 < 8, so the room stays at 5 and true is
	 * returned. A message carrying a ChatGroup always sets the version.
	 */
	boolean applyMessage(@Nonnull ElvavoMessage message, @Nonnull ElvavoMUC room) {
		boolean requestGroupInfo = false;

		long currentRoomVersion = room.getGroupVersion();
		long messageVersion = message.getVersion();

		Log.d(logTag, "curVersion=" + currentRoomVersion + " msgVersion=" + messageVersion);

		if (messageVersion > currentRoomVersion) {
			if (message.getContentType().isControlMessage()) {
				applyControlMessage(message, messageVersion, room);
				// Counts the applied control message as one version step, so only a message
				// exactly one ahead closes the gap.
				currentRoomVersion++;
			}

			requestGroupInfo = message.getChatGroup() == null && currentRoomVersion < messageVersion;
			if (!requestGroupInfo) {
				Log.d(logTag, "Set group version to " + messageVersion);
				room.setGroupVersion(messageVersion);
			}
		} else {
			Log.w(logTag, "Current group version is greater than or equal to message version, no need to apply message content");
		}

		return requestGroupInfo;
	}

	/**
	 * Uses its own context and saves it only when a room came back; a group with no id writes
	 * nothing.
	 */
	void syncGroup(@Nonnull ChatGroup chatGroup) {
		ManagedObjectContext context = new ManagedObjectContext();
		long version = chatGroup.getVersion();
		ElvavoMUC elvavoMUC = processGroupInfo(chatGroup, null, version, context);
		if (elvavoMUC != null) {
			elvavoMUC.setGroupVersion(version);
			context.saveContext();
		}
	}

	/*
	 * Merge ChatGroup into room's database object. Room object is auto-created when not given.
	 * Returns null when the group or its id is missing.
	 */
	@Nullable
	private ElvavoMUC processGroupInfo(@Nullable ChatGroup chatGroup, @Nullable ElvavoMUC elvavoMUC, long version, @Nonnull ManagedObjectContext context) {
		if (chatGroup != null) {
			String groupId = chatGroup.getGroupId();
			if (!TextUtils.isEmpty(groupId)) {
				// Create room object if not given
				if (elvavoMUC == null) {
					elvavoMUC = (ElvavoMUC) ElvavoChatRoomFactory.createChatRoom(groupId, ElvavoChatType.GROUP, context, null, chatGroup.getCreatedDate());
				}

				Log.d(logTag, "Process group info for room " + groupId);

				String subject = chatGroup.getSubject();
				if (subject != null) {
					Log.d(logTag, "Set room subject: " + subject);
					elvavoMUC.setGroupName(subject);
				}

				ChatOwner owner = chatGroup.getOwner();
				if (owner != null) {
					Log.d(logTag, "Set room owner: " + owner.getJid());
					elvavoMUC.setGroupOwner(owner.getJid());
				}

				applyGroupProperties(chatGroup.getProperties(), elvavoMUC);
				// A snapshot passes true for removeNonMembers, so addMembers also runs its marking
				// step for the room's other participants.
				addMembers(elvavoMUC, chatGroup.getMembers(), version, true, context);
				return elvavoMUC;
			}
		}

		return null;
	}

	private void applyControlMessage(@Nonnull ElvavoMessage message, long messageVersion, @Nonnull ElvavoMUC elvavoMUC) {
		ManagedObjectContext context = message.getManagedObjectContext();

		IM800Message.MessageContentType contentType = message.getContentType();

		Log.d(logTag, "Apply control message's change to group chat room, message type: " + contentType);

		// Every case below except groupchat_left clears setGroupReadOnly; groupchat_left sets it only
		// when the current user was removed.
		switch (contentType) {
		case groupchat_subject:
			elvavoMUC.setGroupName(message.getSubject());
			elvavoMUC.setGroupReadOnly(false);
			break;
		case groupchat_image:
			elvavoMUC.setGroupIcon(message.getPropertyValue());
			elvavoMUC.setGroupReadOnly(false);
			break;
		case groupchat_theme:
			elvavoMUC.setProperty(ElvavoChatRoomProperty.theme.name(), message.getPropertyValue());
			elvavoMUC.setGroupReadOnly(false);
			break;
		case groupchat_joined:
			// Added members here do not deactivate anyone else; a ChatGroup carried by the message
			// is then merged into this same room with the full-list handling.
			addMembers(elvavoMUC, message.getChatMembers(), messageVersion, false, context);

			String subject = message.getSubject();
			if (subject != null) {
				Log.d(logTag, "Set room subject: " + subject);
				elvavoMUC.setGroupName(subject);
			}

			processGroupInfo(message.getChatGroup(), elvavoMUC, messageVersion, context);

			elvavoMUC.setGroupReadOnly(false);
			break;
		case groupchat_left:
			// Do not auto-create participant when removing member
			removeMembers(elvavoMUC, message.getChatMembers(), messageVersion, context);
			break;
		case groupchat_roles_admin:
		case groupchat_roles_member:
			addMembers(elvavoMUC, message.getChatMembers(), messageVersion, false, context);
			elvavoMUC.setGroupReadOnly(false);
			break;
		default:
			break;
		}
	}

	private void removeMembers(@Nonnull ElvavoMUC elvavoMUC, @Nonnull Set<ChatMember> chatMembers, long version, @Nonnull ManagedObjectContext context) {
		ElvavoChatRoom.ChatRoomHelper helper = elvavoMUC.getChatRoomHelper();
		String currentUserJid = helper.getCurrentUserJid();

		boolean currentUserRemoved = false;
		for (ChatMember chatMember : chatMembers) {
			String jid = chatMember.getJid();
			// Do not auto-create participant when removing member
			DBChatParticipant participant = helper.getDBChatParticipant(jid, elvavoMUC.getRoomId(), false, context);
			// Ignores stale removals: a participant last changed at version 9 stays active when a
			// leave event of version 7 arrives.
			if (participant != null && participant.getVersion() <= version) {
				// Record the version, so changes from earlier versions do not reactivate the participant
				participant.setActive(false);
				participant.setVersion(version);

				// Only flag groupResigned when primary user leaves
				if (TextUtils.equals(jid, currentUserJid)) {
					currentUserRemoved = true;
				}
			}
		}

		// Written on every leave event, so removing only other members clears an earlier read-only
		// flag.
		elvavoMUC.setGroupReadOnly(currentUserRemoved);

		if (currentUserRemoved) {
			// All other participants should be made inactive when current user is removed
			List<DBChatParticipant> chatParticipants = helper.getDBChatParticipants(elvavoMUC.getRoomId(), context);
			for (DBChatParticipant participant : chatParticipants) {
				participant.setActive(false);
			}
		}
	}

	private void applyGroupProperties(@Nullable Collection<GroupProperty> groupProperties, @Nonnull ElvavoMUC elvavoMUC) {
		if (groupProperties != null) {
			for (GroupProperty groupProperty : groupProperties) {
				// Unrecognised names are stored with their raw value; for recognised ones,
				// groupImage uses the body rather than the value, and a recognised name with no
				// case is dropped.
				ElvavoChatRoomProperty elvavoChatRoomProperty = ElvavoChatRoomProperty.fromPropertyName(groupProperty.getName());

				if (elvavoChatRoomProperty == null) {
					elvavoMUC.setProperty(groupProperty.getName(), groupProperty.getValue());
					continue;
				}

				switch (elvavoChatRoomProperty) {
				case groupImage:
					elvavoMUC.setGroupIcon(groupProperty.getBody());
					break;
				case theme:
				case notification:
				case smartNotification:
					elvavoMUC.setProperty(elvavoChatRoomProperty.name(), groupProperty.getValue());
					break;
				}
			}
		}
	}

	/**
	 * Null chatMembers does nothing, and an empty set changes no participant.
	 */
	private void addMembers(@Nonnull ElvavoMUC elvavoMUC, @Nullable Set<ChatMember> chatMembers, long version, boolean removeNonMembers, @Nonnull ManagedObjectContext context) {
		if (chatMembers != null) {
			List<String> jids = new ArrayList<String>();
			String roomId = elvavoMUC.getRoomId();
			for (ChatMember chatMember : chatMembers) {
				String jid = chatMember.getJid();
				jids.add(jid);

				// Use temp context to verify if participant exists in database,
				// this prevents playback message (that contains status before last group version) from creating participant
				// when participant record does not exist, or its last active status was shown in later version
				ManagedObjectContext tempContext = new ManagedObjectContext();
				DBChatParticipant participant = elvavoMUC.getChatRoomHelper().getDBChatParticipant(chatMember.getJid(), roomId, true, tempContext);
				// Detached from the temporary context, which is never saved, a newly created
				// record is kept only if the version check below adopts it into the caller's
				// context.
				tempContext.removeManagedObject(participant);

				// Equal versions still apply; a stored version 12 against an incoming 10 leaves
				// the participant untouched.
				if (participant.getVersion() <= version) {
					context.addManagedObject(0, participant);

					participant.setType(ElvavoChatType.GROUP);
					participant.setVersion(version);
					participant.setRole(chatMember.getRole());
					participant.setJoinedOn(chatMember.getJoinedOn());
					participant.setActive(true);

					UserProfile userProfile = chatMember.getUserProfile();

					// A missing profile triggers a NORMAL-priority fetch through the room's
					// connection, skipped when there is none; a given profile is saved in the same
					// context as the participant.
					if (userProfile == null) {
						// Trigger server retrieve
						IElvavoConnect connection = elvavoMUC.getElvavoConnect();
						if (connection != null) {
							connection.getProfileManager().updateUserProfile(jid, UserProfileManager.Priority.NORMAL);
						}
					} else {
						ManagedObjectFactory.UserProfile.saveProfile(jid, userProfile, context);
					}
				}
			}

			// A full member list was given: mark the room's other participants inactive
			if (removeNonMembers) {
				// An empty member list skips marking, so it never deactivates the whole room.
				if (jids.size() > 0) {
					// Saves the updates above before the room's participants are queried.
					context.saveContext();

					List<DBChatParticipant> participantsToMark = elvavoMUC.getChatRoomHelper().getDBChatParticipants(roomId, jids, context);
					for (DBChatParticipant validParticipant : participantsToMark) {
						// Marked participants take the snapshot's version, so later messages with
						// older versions fail the check above and cannot reactivate them.
						validParticipant.setVersion(version);
						validParticipant.setActive(false);
					}
				}
			}
		}
	}
}
