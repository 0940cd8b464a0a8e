/*
 * Builds the full schema for a new database and migrates an existing one patch by patch.
 * createTables creates every table, then the views and indexes that come after the tables above
 * them. upgradeTables jumps into a fall-through switch at the stored version and applies that
 * patch and every later one in order. Patches that change a view's source tables set one of the
 * instance's dirty flags. After the last patch, recreateChangedViews rebuilds each flagged view
 * once.
 */
package com.elvavo.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;
import com.elvavo.chat.message.IM800Message;

import javax.annotation.Nonnull;

class ElvavoDBHelper {
    /**
     * Each flag marks a view whose source tables a patch has changed. The view is rebuilt once
     * after all patches run, so several patches touching the same tables cost one rebuild.
     */
    private boolean socialContactViewDirty;
    private boolean elvavoUserViewDirty;
    private boolean storeTransactionViewDirty;
    private boolean storePackageAssetViewDirty;
    private boolean chatParticipantViewDirty;
    private boolean chatMessageViewDirty;
    private boolean chatRoomViewDirty;

    /**
     * Used for a brand-new database. All tables are created before the first view or index call,
     * and the chat views are created last, after the chat, call and identity tables.
     */
    void createTables(@Nonnull SQLiteDatabase db) {
        DBSetting.createTable(db);

        DBElvavoUser.createTable(db);

        DBNativeContact.createTable(db);

        DBSocialContact.createTable(db);
        DBSocialNetwork.createTable(db);
        DBChatRoom.createTable(db);
        DBChatMessage.createTable(db);
        DBChatParticipant.createTable(db);
        DBAttribute.createTable(db);
        DBRelationship.createTable(db);
        DBUserProfile.createTable(db);
        DBMediaItem.createTable(db);
        DBBlockedUser.createTable(db);
        DBYouTubeHistory.createTable(db);
        DBiTunesHistory.createTable(db);
        DBYouKuHistory.createTable(db);
        DBSuggestedProfile.createTable(db);
        DBStoreItemAsset.createTable(db);
        DBStoreItemPackage.createTable(db);
        DBStorePackageAssetRelationship.createTable(db);
        DBStoreTransaction.createTable(db);
        DBStoreTransactionCategory.createTable(db);
        // The user view is created here, after the user, native contact and social contact tables
        // it follows in this list.
        DBElvavoUserView.createView(db);
        DBSocialContactView.createIndexes(db);
        DBStorePackageAssetView.createIndexes(db);
        DBStoreTransactionView.createView(db);

        DBElvavoRateTable.createTable(db);
        DBCountry.createTable(db);

        DBSmsMessage.createTable(db);

        DBAdditionalIdentity.createTable(db);
        DBSocialAlert.createTable(db);

        DBRateTable.createTable(db);
        DBShatelChargingRate.createTable(db);
        DBShatelExchangeRate.createTable(db);
        DBShatelChargingRateInfo.createTable(db);
        DBShatelExchangeRateInfo.createTable(db);

        DBProcessingPurchaseTask.createTable(db);
        DBAddFriendRequest.createTable(db);
        DBUserIdentity.createTable(db);
        DBCallItem.createTable(db);

        // The three chat views come after every table creation, so any of those tables already
        // exists when they are built.
        DBChatParticipantView.createView(db);
        DBChatMessageView.createView(db);
        DBChatRoomView.createView(db);
    }

    /**
     * Returns true when oldVersion is between 100 and 137, false otherwise. For example,
     * oldVersion 135 runs upgradeTo135, upgradeTo136 and upgradeTo137, then recreateChangedViews,
     * and returns true. With 138 or 99 no patch runs and it returns false.
     */
    boolean upgradeTables(@Nonnull SQLiteDatabase db, int oldVersion) {
        boolean upgraded = true;
        // each case falls through so that all later patches are applied too
        switch (oldVersion) {
            case 100:
                upgradeTo100(db);
            case 101:
                upgradeTo101(db);
            case 102:
                upgradeTo102(db);
            case 103:
                upgradeTo103(db);
            case 104:
                upgradeTo104(db);
            case 105:
                upgradeTo105(db);
            case 106:
                upgradeTo106(db);
            case 107:
                upgradeTo107(db);
            case 108:
                upgradeTo108(db);
            case 109:
                upgradeTo109(db);
            case 110:
                upgradeTo110(db);
            case 111:
                upgradeTo111(db);
            case 112:
                upgradeTo112(db);
            case 113:
                upgradeTo113(db);
            case 114:
                upgradeTo114(db);
            case 115:
                upgradeTo115(db);
            // A database at 116 or 117 gets the same single patch.
            case 116:
            case 117:
                upgradeTo117(db);
            // Every entry point from 100 to 125 reaches this call with its original oldVersion,
            // not the case label. The inner switch therefore sees 105 for a database that started
            // at 105 and takes its default branch.
            case 118:
            case 119:
            case 120:
            case 121:
            case 122:
            case 123:
            case 124:
            case 125:
                upgradeTo119To125(db, oldVersion);
            case 126:
                upgradeTo126(db);
            case 127:
                upgradeTo127(db);
            case 128:
            case 129:
                upgradeTo128(db);
            case 130:
                upgradeTo130(db);
            case 131:
                upgradeTo131(db);
            case 132:
                upgradeTo132(db);
            case 133:
                upgradeTo133(db);
            case 134:
                upgradeTo134(db);
            case 135:
                upgradeTo135(db);
            case 136:
                upgradeTo136(db);
            case 137:
                upgradeTo137(db);
                // Views are rebuilt only here, after the final patch, so every successful path
                // ends with one pass over the dirty flags.
                recreateChangedViews(db);
                break;
            // Unknown versions leave the database untouched; the caller decides what to do with
            // the false result.
            default:
                upgraded = false;
        }

        return upgraded;
    }

    /**
     * db version 100 upgrade changes
     */
    private void upgradeTo100(SQLiteDatabase db) {
        // Version 100 rebuilds the social contact table in full before any later patch adds
        // columns to it.
        DBSocialContact.recreateTable(db);
    }

    /**
     * db version 101 upgrade changes
     */
    private void upgradeTo101(SQLiteDatabase db) {
        DBMediaItem.createTable(db);
        DBBlockedUser.createTable(db);
        DBSuggestedProfile.createTable(db);
        DBiTunesHistory.createTable(db);
        DBYouKuHistory.createTable(db);
        DBYouTubeHistory.createTable(db);

        // migrate user profile and image urls into media table
        DBUserProfile.upgradeTo102(db);
        // Image URLs are moved out of the chat message table into the media table created a few
        // lines above, so the media table must exist first.
        DBChatMessage.migrateToMediaTable(db);

        // add cover url to social contact table
        DBSocialContact.addCoverUrlColumn(db);

        DBSocialContactView.createIndexes(db);

        // The view is only flagged here, because later patches may change the user table again
        // before views are rebuilt.
        elvavoUserViewDirty = true;
    }

    /**
     * db version 102 upgrade changes
     */
    private void upgradeTo102(SQLiteDatabase db) {
        DBStoreItemAsset.createTable(db);
        DBStoreItemPackage.createTable(db);
        DBStorePackageAssetRelationship.createTable(db);
        DBStoreTransaction.createTable(db);
        DBStoreTransactionCategory.createTable(db);
        DBStorePackageAssetView.createIndexes(db);
        DBStoreTransactionView.createView(db);

        DBSocialAlert.createTable(db);

        socialContactViewDirty = true;
        elvavoUserViewDirty = true;
    }

    /**
     * db version 103 upgrade changes
     */
    private void upgradeTo103(SQLiteDatabase db) {
        DBElvavoUser.addIntegrationRawIdColumn(db);
    }

    /**
     * db version 104 upgrade changes
     */
    private void upgradeTo104(SQLiteDatabase db) {
        Log.d("No DB patch 101");
        Log.d("Apply DB patch 102");
        // migrate user profile and image urls into media table
        DBUserProfile.upgradeTo102(db);
        DBChatMessage.migrateToMediaTable(db);

        // add cover url to social contact table
        DBSocialContact.addCoverUrlColumn(db);

        Log.d("No DB patch 103");
        Log.d("Apply DB patch 104");

        // add integrationRawId to elvavo user table
        DBElvavoUser.addIntegrationRawIdColumn(db);

        // set dirty flag
        socialContactViewDirty = true;
        elvavoUserViewDirty = true;
        storeTransactionViewDirty = true;
        storePackageAssetViewDirty = true;

        Log.d("DB version 105 patches all applied!");
    }

    /**
     * db version 105 upgrade changes
     */
    private void upgradeTo105(SQLiteDatabase db) {
        // Both store tables are emptied, presumably so they can be refilled after the setting
        // below marks the data as not yet synced.
        DBStoreTransaction.clearTable(db);
        DBStoreTransactionCategory.clearTable(db);

        // Make GetMyApplyingSynced row into DBSetting table to become not synced as init value
        ContentValues cv = new ContentValues();
        cv.put("key", ElvavoDatabase.Store.GetMyApplyingSynced.key());
        cv.put("value", 0);
        // CONFLICT_REPLACE overwrites an existing row with the same key, so the setting ends at 0
        // whether or not it existed. The result is the row id, or -1 on error.
        long result = db.insertWithOnConflict(DBSetting.TABLE.getTableName(), null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        Log.d("Updated GetMyApplyingSynced : " + result);
    }

    /**
     * db version 106 upgrade changes
     */
    private void upgradeTo106(SQLiteDatabase db) {
        // create country rate table
        DBElvavoRateTable.createTable(db);

        DBCountry.createTable(db);

        DBSmsMessage.createTable(db);

        // add message id index for media items
        DBMediaItem.createMessageIdIndex(db);

        DBUserProfile.upgradeTo107(db);

        // add thumbnail columns for suggested profiles
        DBSuggestedProfile.addThumbColumns(db);

        elvavoUserViewDirty = true;
    }

    /**
     * db version 107 upgrade changes
     */
    private void upgradeTo107(SQLiteDatabase db) {
        // failed or delivering messages from versions <= 2.4.0 cannot be resent after upgrade, mark them invalid
        ContentValues cv = new ContentValues();
        cv.put("status", IM800Message.MessageStatus.INVALID.name());

        String strOutGoingDeliverFailed = IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED.name();
        String strOutGoingDelivering = IM800Message.MessageStatus.OUTGOING_DELIVERING.name();

        // Only rows whose status is delivery failed or delivering are changed; the count of
        // changed rows is logged.
        int rows = db.update(ElvavoTable.ChatMessage.getTableName(),
                cv, "status=? OR status=?",
                new String[]{strOutGoingDeliverFailed, strOutGoingDelivering});
        Log.d("Failed messages in <= Elvavo 2.4.0 canceled resend : " + rows);
    }

    /**
     * db version 108 upgrade changes
     */
    private void upgradeTo108(SQLiteDatabase db) {
        DBAdditionalIdentity.createTable(db);
    }

    /**
     * db version 109 upgrade changes
     */
    private void upgradeTo109(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("key", ElvavoDatabase.Store.GetMyApplyingSynced.key());
        cv.put("value", 0);
        long result = db.insertWithOnConflict(DBSetting.TABLE.getTableName(), null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        Log.d("Updated GetMyApplyingSynced : " + result);

        // Dropping and recreating gives an empty table with the current definition; any rows it
        // held are discarded.
        DBAdditionalIdentity.dropTable(db);
        DBAdditionalIdentity.createTable(db);
    }

    /**
     * db version 110 upgrade changes
     */
    private void upgradeTo110(SQLiteDatabase db) {
        DBNativeContact.updateTable111(db);
    }

    /**
     * db version 111 upgrade changes
     */
    private void upgradeTo111(SQLiteDatabase db) {
        DBSocialAlert.createTable(db);

        DBRateTable.createTable(db);
        DBShatelChargingRate.createTable(db);
        DBShatelExchangeRate.createTable(db);
        DBShatelChargingRateInfo.createTable(db);
        DBShatelExchangeRateInfo.createTable(db);
    }

    /**
     * db version 112 upgrade changes
     */
    private void upgradeTo112(SQLiteDatabase db) {
        // Repeats the version 111 table creations.
        upgradeTo111(db);
    }

    /**
     * db version 113 upgrade changes
     */
    private void upgradeTo113(SQLiteDatabase db) {
        DBChatParticipant.addRoleColumn(db);
    }

    /**
     * db version 114 upgrade changes
     */
    private void upgradeTo114(SQLiteDatabase db) {
        DBChatRoom.addVersionAndSmartNotificationColumns(db);
    }

    /**
     * db version 115 upgrade changes
     */
    private void upgradeTo115(SQLiteDatabase db) {
        DBProcessingPurchaseTask.createTable(db);
    }

    /**
     * db version 116-117 upgrade changes
     */
    private void upgradeTo117(SQLiteDatabase db) {
        DBChatRoom.addLocationColumn(db);
    }

    /**
     * db version 118-125 upgrade changes
     */
    private void upgradeTo119To125(SQLiteDatabase db, int startFrom) {
        // Chooses the per-version steps from the starting version. Entering at 119 runs all three
        // steps below it; 120 skips the thumbnail column; 121 only adds the participant version
        // column. Every other starting value, including anything from 100 to 118, takes the
        // default branch.
        switch (startFrom) {
            case 119:
                DBMediaItem.addThumbnailColumn(db);
            case 120:
                DBChatRoom.updateOwnerToParticipantId(db);
            case 121:
                DBChatParticipant.addVersionColumn(db);
                break;

            // Databases at 122 or 123 skip the per-version steps but still receive the common
            // steps after the switch.
            case 122:
            case 123:
                break;

            // Default is used for db v118, v124 and v125
            default:
                // The default branch is the only place that adds the social contact name column.
                // It then applies the same three steps as the 119 path.
                DBSocialContact.addNameColumn(db);
                DBMediaItem.addThumbnailColumn(db);
                DBChatRoom.updateOwnerToParticipantId(db);
                DBChatParticipant.addVersionColumn(db);
                break;
        }

        // These three steps run for every starting version that reaches this method.
        DBChatMessage.addVersionColumns(db);
        DBChatRoom.addLastReadMessageIdColumns(db);
        DBAttribute.recreateTable(db);
    }

    /**
     * db version 126 upgrade changes
     */
    private void upgradeTo126(SQLiteDatabase db) {
        DBNativeContact.updateTable127(db);

    }

    /**
     * db version 127 upgrade changes
     */
    private void upgradeTo127(SQLiteDatabase db) {
        DBSmsMessage.addRoomIdColumn(db);
    }

    /**
     * db version 128-129 upgrade changes
     */
    private void upgradeTo128(SQLiteDatabase db) {
        DBAddFriendRequest.createTable(db);
    }

    /**
     * db version 130 upgrade changes
     */
    private void upgradeTo130(SQLiteDatabase db) {
        DBNativeContact.updateTable131(db);
        DBSuggestedProfile.addStatusColumn(db);
        DBUserProfile.upgradeTo131(db);
    }

    /**
     * db version 131 upgrade changes
     */
    private void upgradeTo131(SQLiteDatabase db) {
        DBChatMessage.addInquiryIdColumn(db);
    }

    /**
     * db version 132 upgrade changes
     */
    private void upgradeTo132(SQLiteDatabase db) {
        DBChatMessage.updateControlMessageType_2_0_2(db);
    }

    /**
     * db version 133 upgrade changes
     */
    private void upgradeTo133(SQLiteDatabase db) {
        // The primary identity row is inserted before the user table gains its subscription
        // column; the user view is flagged because that table changed.
        DBUserIdentity.insertPrimaryIdentity(db);
        DBElvavoUser.addSubscriptionStatusColumn(db);

        elvavoUserViewDirty = true;
    }

    /**
     * db version 134 upgrade changes
     */
    private void upgradeTo134(SQLiteDatabase db) {
        // Add call record table
        DBCallItem.createTable(db);
        // Update chat message table
        DBChatMessage.rebuildTableWithParticipants_2_x_0(db);
        // Update media table
        DBMediaItem.rebuildTable(db);
        // Update SMS record table
        DBSmsMessage.rebuildTable(db);
        // Update chat room table
        DBChatRoom.addUnreadCountColumn(db);
        // Update chat participant table
        DBChatParticipant.rebuildExcludingCreators(db);
        // Update identity table
        DBUserIdentity.addVerifiedColumn(db);
        // Update setting table
        DBSetting.storeRegionAndCallCode(db);

        chatParticipantViewDirty = true;
        chatMessageViewDirty = true;
        chatRoomViewDirty = true;
    }

    /**
     * db version 135 upgrade changes
     */
    private void upgradeTo135(SQLiteDatabase db) {
        // add property synced column to chat room table
        DBChatRoom.addPropertiesSyncedColumn(db);
        // migrate notification settings
        DBAttribute.migrateNotificationData(db);
    }

    /**
     * db version 136 upgrade changes
     */
    private void upgradeTo136(SQLiteDatabase db) {
        // add shouldProcessFile column to media item table
        DBMediaItem.addShouldProcessFileColumn(db);
        // The chat message view is flagged again because the media item table it is rebuilt with
        // gained a column.
        chatMessageViewDirty = true;
    }

    /**
     * db version 137 upgrade changes
     */
    private void upgradeTo137(SQLiteDatabase db) {
        // change chat room owner ids to jid format
        DBChatRoom.updateOwnerToJid(db);
        // Owner ids are rewritten in place, so the chat room view is rebuilt to match the stored
        // format.
        chatRoomViewDirty = true;
    }

    /**
     * Rebuilds only the views whose flags were set during patches run on this instance, in a fixed
     * order: contact and user views first, then store views, then chat participant, message and
     * room views.
     */
    private void recreateChangedViews(SQLiteDatabase db) {
        if (socialContactViewDirty) {
            DBSocialContactView.recreateTable(db);
        }
        if (elvavoUserViewDirty) {
            DBElvavoUserView.recreateTable(db);
        }
        if (storeTransactionViewDirty) {
            DBStoreTransactionView.recreateTable(db);
        }
        if (storePackageAssetViewDirty) {
            DBStorePackageAssetView.recreateTable(db);
        }
        if (chatParticipantViewDirty) {
            DBChatParticipantView.recreateTable(db);
        }
        if (chatMessageViewDirty) {
            DBChatMessageView.recreateTable(db);
        }
        if (chatRoomViewDirty) {
            DBChatRoomView.recreateTable(db);
        }
    }
}
