/*
 * Wraps a stored call-log message. The shared message fields come from the parent constructor, and
 * the call details are read once from the row's call item, so later changes to that row are not
 * seen.
 */
package com.m800.sdk.chat.impl;

import com.m800.sdk.call.M800CallMedia;
import com.m800.sdk.call.M800CallType;
import com.m800.sdk.chat.IM800CallMessage;
import com.elvavo.database.DBCallItem;
import com.elvavo.database.DBChatMessageView;

class M800CallMessageImpl extends M800ChatMessageImpl implements IM800CallMessage {

    private long duration;
    private int callResult;
    private M800CallType callType;
    private M800CallMedia callMedia;

    M800CallMessageImpl(DBChatMessageView dbMessageView, M800ChatRoomUtils chatRoomUtils) {
        super(dbMessageView, chatRoomUtils);

        // Assumes the view carries a call item. The getters only return the values captured here.
        DBCallItem callItem = dbMessageView.getCallItem();
        this.duration = callItem.getDuration();
        this.callResult = callItem.getResult();
        this.callType = callItem.getCallType();
        this.callMedia = callItem.getCallMedia();
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public int getCallResult() {
        return callResult;
    }

    @Override
    public M800CallType getCallType() {
        return callType;
    }

    @Override
    public M800CallMedia getCallMedia() {
        return callMedia;
    }
}
