/*
 * Participant of a custom chat room that adds a map of custom attributes to the base participant
 * data. Writing an attribute updates both the in-memory map and the database attribute store,
 * keyed by the participant's database ID.
 */
package com.m800.sdk.chat.impl;

import com.m800.sdk.chat.custom.IM800CustomChatRoomParticipant;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.ManagedObjectFactory;

import java.util.Collections;
import java.util.Map;

class M800CustomChatRoomParticipantImpl extends M800ChatRoomParticipantImpl implements IM800CustomChatRoomParticipant {

    private final long participantDbId;
    /**
     * Held as passed, not copied, so setCustomAttribute changes the caller's map too.
     */
    private final Map<String, String> customAttributes;
    private final String participantJid;

    M800CustomChatRoomParticipantImpl(DBChatParticipant dbChatParticipant,
                                      Map<String, String> customAttributes) {
        super(dbChatParticipant);
        this.participantDbId = dbChatParticipant.getID();
        this.customAttributes = customAttributes;
        participantJid = dbChatParticipant.getJid();
    }

    @Override
    public String getParticipantId() {
        return participantJid;
    }

    @Override
    public Map<String, String> getCustomAttributes() {
        // A read-only view over the live map, so later setCustomAttribute calls show through it.
        return Collections.unmodifiableMap(customAttributes);
    }


    @Override
    public String getCustomAttribute(String name) {
        return customAttributes.get(name);
    }


    @Override
    public void setCustomAttribute(String name, String value) {
        customAttributes.put(name, value);
        // Persisted under the participant_property scope, with the database ID in decimal text as
        // the owner key.
        ManagedObjectFactory.Attribute.setAttribute(
                "participant_property", name, String.valueOf(participantDbId), value);
    }
}
