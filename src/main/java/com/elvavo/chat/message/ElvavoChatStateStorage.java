/*
 * Holds the latest chat state for each participant JID in each room, in a two-level map, and a new
 * state replaces the previous one. It has no locking of its own; DBMessageListener calls it under
 * its own lock.
 */
package com.elvavo.chat.message;

import android.support.v4.util.ArrayMap;

import com.elvavo.chat.packet.element.ChatState;

import java.util.Map;

public class ElvavoChatStateStorage {
    private final Map<String, ParticipantsChatStateMap> participantsChatStateMaps = new ArrayMap<>();

    public void reset() {
        participantsChatStateMaps.clear();
    }

    public void setChatState(String rid, String jid, ChatState chatState) {
        // The inner map is created with a room's first state and kept until reset.
        if (!participantsChatStateMaps.containsKey(rid)) {
            participantsChatStateMaps.put(rid, new ParticipantsChatStateMap());
        }

        participantsChatStateMaps.get(rid).putChatState(jid, chatState);

    }

    public ChatState getChatState(String rid, String jid) {
        if (!participantsChatStateMaps.containsKey(rid)) {
            return null;
        }

        return participantsChatStateMaps.get(rid).getChatState(jid);
    }

    /**
     * Returns a fresh copy, empty for an unknown room, so callers can change it without affecting
     * stored states.
     */
    public Map<String, ChatState> getParticipantsChatStateMap(String rid) {
        Map<String, ChatState> map = new ArrayMap<>();

        if (participantsChatStateMaps.containsKey(rid)) {
            map.putAll(participantsChatStateMaps.get(rid).chatStates);
        }

        return map;
    }

    private static class ParticipantsChatStateMap {
        private final Map<String, ChatState> chatStates = new ArrayMap<>();

        void putChatState(String jid, ChatState chatState) {
            chatStates.put(jid, chatState);
        }

        ChatState getChatState(String jid) {
            return chatStates.get(jid);
        }
    }
}
