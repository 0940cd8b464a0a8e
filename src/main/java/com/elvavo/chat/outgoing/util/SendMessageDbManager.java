/*
 * Performs the database side of storing a chat message. insertElvavoMessage checks that the
 * message has a counterpart address and should be saved. It then updates the chat room's unread
 * count, last-read message and last message, adds the room to the message's context and inserts
 * the message. The room updates look up the previously referenced message through DbObjectProvider
 * and compare creation times, so a room moves only to a message that is not older. saveMessageData
 * and saveMediaData add the message or media object to this manager's context and save it.
 */
package com.elvavo.chat.outgoing.util;

import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBChatRoom;
import com.elvavo.database.ManagedObjectContext;

import java.util.Date;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Manager class deal with all DB operation required by SendMessage
 */
public class SendMessageDbManager {
	private static final String logTag = SendMessageDbManager.class.getSimpleName();

    private final ManagedObjectContext managedObjectContext;
    private final DbObjectProvider dbObjectProvider;


	public SendMessageDbManager(final ManagedObjectContext managedObjectContext, final DbObjectProvider DbObjectProvider) {
		this.managedObjectContext = managedObjectContext;
		this.dbObjectProvider = DbObjectProvider;
	}

	public String getCurrentUserSocialId() {
        return dbObjectProvider.getCurrentUserSocialId();
	}
	
	public String getCurrentUserSocialName() {
        return dbObjectProvider.getCurrentUserSocialName();
	}

	public void insertElvavoMessage(final ElvavoMessage elvavoMessage, final DBChatRoom chatRoom) throws InsertMessageException {
		Log.d(logTag, "Task for insert message to room...");

		// This condition normally is defensive code. This should not be met if there is no bug
		if (elvavoMessage.getDirection() == IM800Message.MessageDirection.OUTGOING) {
			final String recipientJID = elvavoMessage.getTo();
			// parseBareAddress drops any resource part, so "bob@host/phone" is checked as
			// "bob@host"; a recipient that is null or reduces to empty is rejected.
			if (TextUtils.isEmpty(recipientJID == null ? null : StringUtils
					.parseBareAddress(recipientJID))) {
				throw new InsertMessageException("Outgoing message without recipient " + elvavoMessage.getMessageId(), null);
			}
		} else {
			// Any direction other than OUTGOING is treated as incoming and must have a sender.
			if (TextUtils.isEmpty(elvavoMessage.getFrom())) {
				throw new InsertMessageException("Incoming message without sender " + elvavoMessage.getMessageId(), null);
			}
		}

		Log.d(logTag,"Message: " + elvavoMessage.getMessageId() + " insert to room: " + elvavoMessage.getRoomId());

        // Every rejection throws before the room is touched, so a refused message leaves the chat
        // room unchanged.
        if (!elvavoMessage.needSaveAsLastMessage()) {
            throw new InsertMessageException("Message: " + elvavoMessage.getMessageId() + " no need to save", null);
        }

        // Increase unread count for new incoming message
        if (elvavoMessage.getData().isValueChanged("messageId")
                && elvavoMessage.getStatus() == IM800Message.MessageStatus.INCOMING_UNREAD) {
            chatRoom.setUnreadCount(chatRoom.getUnreadCount() + 1);
        }

        // Update last read message to chat room if this message marked as read
        updateLastReadMessage(elvavoMessage, chatRoom);

        updateLastMessage(elvavoMessage, chatRoom); // Always update last message

		// The room is added to the message's own managed object context, not to this manager's
		// context, right before the message is inserted.
		elvavoMessage.getManagedObjectContext().addManagedObject(chatRoom);
        elvavoMessage.insertIntoDatabase();
    }

    public void saveMessageData(final ElvavoMessage elvavoMessage) {
        managedObjectContext.addManagedObject(elvavoMessage.getData());
        managedObjectContext.saveContext();
    }

    public void saveMediaData(final ElvavoMessage elvavoMessage) {
        managedObjectContext.addManagedObject(elvavoMessage.getMediaData());
        managedObjectContext.saveContext();
    }

    /**
     * Checked exception for a message that insertElvavoMessage refuses; the callers here pass no
     * cause.
     */
    public static class InsertMessageException extends Exception {
		private static final long serialVersionUID = -3463002211416907674L;

		public InsertMessageException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}
	}

    /**
     * Only INCOMING_READ messages move the last-read id. A room with no last-read id, or whose
     * last-read message is no longer stored, always takes the new message.
     */
    public void updateLastReadMessage(final ElvavoMessage newMessage, final DBChatRoom chatRoom) {
        if (newMessage.getStatus() == IM800Message.MessageStatus.INCOMING_READ) {
            final String newMessageId = newMessage.getMessageId();
            final String oldMessageId = chatRoom.getLastReadMessageIdLocal();
            DBChatMessage oldMessage = oldMessageId == null ? null : dbObjectProvider.getDBChatMessage(oldMessageId, managedObjectContext);
            if (oldMessage != null) {
                managedObjectContext.removeManagedObject(oldMessage);
                // The stored creation time is compared in milliseconds with the new Date's
                // getTime, and a tie goes to the new message: old 1000 against new 1000 moves the
                // pointer, while old 1001 keeps it.
                if (oldMessage.getCreationDate() <= newMessage.getCreationDate().getTime()) {
                    chatRoom.setLastReadMessageIdLocal(newMessageId);
                }
            } else {
                chatRoom.setLastReadMessageIdLocal(newMessageId);
            }
        }

    }

    public void updateLastMessage(final ElvavoMessage newMessage, final DBChatRoom chatRoom) {
        final Date lastUpdateDate = newMessage.getCreationDate();
        final String newMessageId = newMessage.getMessageId();
        final String oldMessageId = chatRoom.getLastMessageId();
        DBChatMessage oldMessage = oldMessageId == null ? null : dbObjectProvider.getDBChatMessage(oldMessageId, managedObjectContext);

        // A room with no last message, or whose last message is no longer stored, always takes the
        // new one.
        boolean shouldUpdate = (oldMessage == null);

        if (oldMessage != null) {
            managedObjectContext.removeManagedObject(oldMessage);
            // The tie rule matches the last-read case: old 2000 ms against new 1500 ms keeps the
            // old message and its last-update date, while old 1500 against new 2000 updates both.
            shouldUpdate = !(oldMessage.getCreationDate() > lastUpdateDate.getTime());
        }

        if(shouldUpdate) {
            chatRoom.setLastUpdate(lastUpdateDate);
            chatRoom.setLastMessageId(newMessageId);
        }
    }
}
