package com.domain.sinodynamic.tng.consumer.model.m800;

import com.domain.sinodynamic.tng.consumer.model.im.IMMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Data of a chat state change event. Includes the current {@link com.domain.sinodynamic.tng.consumer.model.im.IMMessage.ChatState}, the JID of the user changing and the ID
 * of the room in which the event occurred.
 */
public class ChatStateChangeEvent {
    /**
     * Lazy groups capture the text between the first underscore and the next @. For example,
     * "abc_123@host" gives "123" and "a_b_c@h" gives "b_c".
     */
    private static final Pattern JID_PATTERN = Pattern.compile(".*?_(.*?)@.*?");
    private IMMessage.ChatState state;
    private String jid;
    private String roomId;

    public ChatStateChangeEvent(IMMessage.ChatState state, String jid, String roomId) {
        this.state = state;
        this.jid = jid;
        this.roomId = roomId;
    }

    public IMMessage.ChatState getChatState() {
        return state;
    }

    /**
     * Will return the ID without the JID prefix.
     *
     * @return the user ID without the JID prefix or null if the internal JID string cannot be matched
     */
    public String getID() {
        // Stays null when jid has no underscore followed later by an @.
        String ID = null;
        // jid must not be null, because Pattern.matcher throws NullPointerException on null input.
        Matcher matcher = JID_PATTERN.matcher(jid);
        if(matcher.find()) {
            ID = matcher.group(1);
        }

        return ID;
    }

    public String getJID() {
        return jid;
    }

    @Override
    public String toString() {
        return "ChatStateChangeEvent{" +
                "state=" + state +
                ", jid='" + jid + '\'' +
                ", roomId='" + roomId + '\'' +
                '}';
    }



}
