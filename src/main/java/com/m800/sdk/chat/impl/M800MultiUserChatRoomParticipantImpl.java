/*
 * Participant of a multi-user room that copies the jid, active flag, join date and role from the
 * database row at construction and serves them through getters.
 */
package com.m800.sdk.chat.impl;

import com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.utils.ElvavoStringUtils;

import java.util.Date;

class M800MultiUserChatRoomParticipantImpl extends M800ChatRoomParticipantImpl implements IM800MultiUserChatRoomParticipant {

    private String jid;
    private boolean active;
    private Date joinDate;
    private Role role;

    M800MultiUserChatRoomParticipantImpl(DBChatParticipant dbChatParticipant) {
        super(dbChatParticipant);
        setJid(dbChatParticipant.getJid());
        setActive(dbChatParticipant.isActive());
        // The stored joinedOn text is converted to a Date by ElvavoStringUtils.
        setJoinDate(ElvavoStringUtils.convertDateStr(dbChatParticipant.getJoinedOn()));
        // The role goes through its numeric code rather than the database enum, and roleFromCode
        // maps it.
        setRole(roleFromCode(dbChatParticipant.getRole().getCode()));
    }

    /**
     * Package-private, so other classes in this package can change the jid and active flag after
     * construction.
     */
    void setJid(String jid) {
        this.jid = jid;
    }

    void setActive(boolean active) {
        this.active = active;
    }

    private void setJoinDate(Date joinDate) {
        this.joinDate = joinDate;
    }

    private void setRole(Role role) {
        this.role = role;
    }

    @Override
    public String getJID() {
        return jid;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public Date getJoinDate() {
        return joinDate;
    }

    @Override
    public Role getRole() {
        return role;
    }

    /**
     * Code 1 maps to Admin and 2 to Creator; any other code, for example 0 or 3, falls through to
     * Member.
     */
    private Role roleFromCode(int code) {
        if (code == 1) {
            return Role.Admin;
        } else if (code == 2) {
            return Role.Creator;
        }
        return Role.Member;
    }
}
