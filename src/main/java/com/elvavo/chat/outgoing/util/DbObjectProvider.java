/*
 * Reads chat data for the outgoing-message code: message and media rows by message id through
 * ManagedObjectFactory within a given context, and the current user's social id, social name and
 * user JID from ElvavoDatabase stored values.
 */
package com.elvavo.chat.outgoing.util;

import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBMediaItem;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;

/**
 * Wrapper for retrieve information object from database
 */
public class DbObjectProvider {
    public DBChatMessage getDBChatMessage(final String messageId, final ManagedObjectContext moc) {
		// Callers in this package treat a null result as meaning no stored message.
		return ManagedObjectFactory.ChatMessage.getMessageWithId(messageId, false, moc);
	}

    public DBMediaItem getDBMediaItem(final String messageId, final ManagedObjectContext moc) {
        return ManagedObjectFactory.MediaItem.getMediaItem(messageId, moc);
    }
    
    public String getCurrentUserSocialId() {
    	return ElvavoDatabase.Social.FacebookId.value();
    }
    
    public String getCurrentUserSocialName() {
    	return ElvavoDatabase.Social.FacebookName.value();
    }
    
    public String getUserId() {
    	return ElvavoDatabase.User.getUserJid();
	}
}
