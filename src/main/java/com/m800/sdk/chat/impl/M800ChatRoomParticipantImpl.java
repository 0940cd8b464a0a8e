/*
 * Base for chat room participants. The constructor reads the room id and stored chat type from a
 * participant row and maps that type to a public participant type. Subclasses supply the rest of
 * the interface and may replace both values through the protected setters.
 */
package com.m800.sdk.chat.impl;

import com.m800.sdk.chat.IM800ChatRoomParticipant;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.database.DBChatParticipant;

abstract class M800ChatRoomParticipantImpl implements IM800ChatRoomParticipant {

    private String roomId;
    private ParticipantType participantType;

    M800ChatRoomParticipantImpl(DBChatParticipant dbChatParticipant) {
        setRoomId(dbChatParticipant.getRoomId());
        setParticipantType(convertParticipantType(dbChatParticipant.getType()));
    }

    @Override
    public String getRoomID() {
        return roomId;
    }

    @Override
    public ParticipantType getParticipantType() {
        return participantType;
    }

    protected void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    protected void setParticipantType(ParticipantType participantType) {
        this.participantType = participantType;
    }

    /**
     * Null, INVALID and BROADCAST_INVISIBLE give INVALID, and SYSTEM_TEAM and SMS get their own
     * types. Every other chat type, such as NATIVE, GROUP or CUSTOM, counts as an M800_USER
     * participant.
     */
    private ParticipantType convertParticipantType(ElvavoChatType chatType) {
        ParticipantType participantType;

        if (chatType == null) {
            participantType = ParticipantType.INVALID;
        } else {
            switch (chatType) {
                case SYSTEM_TEAM:
                    participantType = ParticipantType.M800_SYSTEM;
                    break;
                case SMS:
                    participantType = ParticipantType.SMS;
                    break;
                case INVALID:
                case BROADCAST_INVISIBLE:
                    participantType = ParticipantType.INVALID;
                    break;
                default:
                    participantType = ParticipantType.M800_USER;
                    break;
            }
        }

        return participantType;
    }
}
