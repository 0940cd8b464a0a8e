/*
 * Builds system addresses from the configured application carrier, and uses "carrier.example" when
 * none is set. The results are "team@carrier", "multicast.carrier" with no '@', and "sms.carrier".
 * Room ids are formed as id(TYPE).
 */
package com.elvavo.chat;

import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.utils.ElvavoStringUtils;

import javax.annotation.Nonnull;

import org.jivesoftware.smack.util.StringUtils;

public class ChatConstant {
    private final static String teamLocal = "team";
    private final static String multicastLocal = "multicast";
	private final static String smsPrefix = "sms.";
	
	private ChatConstant() { /*Do Nothing */ }
	/**
	 * Drops any resource part and compares case-insensitively, so "TEAM@carrier/x" still matches.
	 */
	public static boolean isSystemTeamJid(@Nonnull String jid) {
		String bareJid = StringUtils.parseBareAddress(jid);
		return getSystemTeamJid().equalsIgnoreCase(bareJid);
	}

    public static String getSystemMulticastJid() {
        String carrier = ElvavoDatabase.AppConfig.ApplicationCarrier.value();
        if (carrier == null) {
            carrier = "carrier.example";
        }
        return multicastLocal + "." + carrier;
    }

	@Nonnull
	public static String getSystemTeamJid() {
		String carrier = ElvavoDatabase.AppConfig.ApplicationCarrier.value();
		if (carrier == null) {
			carrier = "carrier.example";
		}
		return teamLocal + "@" + carrier;
	}
	
	public static String getSMSCarrier() {
        String carrier = ElvavoDatabase.AppConfig.ApplicationCarrier.value();
        if (carrier == null) {
            carrier = "carrier.example";
        }
        return smsPrefix + carrier;
    }
	
    /**
     * Only SMS ids that contain '@' are reduced through parseName. Example: "x" with SMS gives
     * "x(SMS)".
     */
    public static String generateRoomId(@Nonnull String jid, @Nonnull ElvavoChatType chatType) {
        String id = (chatType == ElvavoChatType.SMS && jid.contains("@")) ? ElvavoStringUtils.parseName(jid) : jid;
        return id + "(" + chatType.name() + ")";
    }
}
