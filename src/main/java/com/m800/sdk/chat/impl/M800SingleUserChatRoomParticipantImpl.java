/*
 * Presents a stored chat participant as a single-user chat room participant. The parent
 * constructor receives the record first, then its JID is copied once into a field, so getJID
 * returns that copy and does not read the record again.
 */
package com.m800.sdk.chat.impl;

import com.m800.sdk.chat.suc.IM800SingleUserChatRoomParticipant;
import com.elvavo.database.DBChatParticipant;

class M800SingleUserChatRoomParticipantImpl extends M800ChatRoomParticipantImpl implements IM800SingleUserChatRoomParticipant
{
    private String jid;
    
    M800SingleUserChatRoomParticipantImpl(DBChatParticipant dbChatParticipant)
    {
        super(dbChatParticipant);
        setJid(dbChatParticipant.getJid());
    }

    @Override
    public String getJID()
    {
        return jid;
    }

    void setJid(String jid)
    {
        this.jid = jid;
    }
}
