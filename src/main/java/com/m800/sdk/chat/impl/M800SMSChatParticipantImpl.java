/*
 * Represents a participant of an SMS room, whose phone number is the part of its JID before the
 * first "@", taken once in the constructor.
 */
package com.m800.sdk.chat.impl;

import com.m800.sdk.chat.sms.IM800SMSChatRoomParticipant;
import com.elvavo.database.DBChatParticipant;

public class M800SMSChatParticipantImpl extends M800ChatRoomParticipantImpl implements IM800SMSChatRoomParticipant {
    private String phoneNumber;

    M800SMSChatParticipantImpl(DBChatParticipant participant) {
        super(participant);
        // "+85212345678@host" gives "+85212345678"; a JID without "@" is kept whole.
        setPhoneNumber(participant.getJid().split("@")[0]);
    }

    void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public String getPhoneNumber() {
        return phoneNumber;
    }
}
