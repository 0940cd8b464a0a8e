/*
 * Lists the chat room types, each with a flag for displayed-receipt support, and offers an
 * int-to-type lookup and a check for the social types.
 */
package com.elvavo.chat.room;

public enum ElvavoChatType {
    NATIVE(true),
    SYSTEM_TEAM(true),
    @Deprecated
    SYSTEM_ASSISTANT(false),

    FACEBOOK(true),
    WEIBO(true),
    TWITTER(true),
    LINKEDIN(true),
    GOOGLE(true),
    FOURSQUARE(true),

    SMS(false),
    GROUP(true),
    INVALID(false),

    BROADCAST_INVISIBLE(false),

    CUSTOM(true);

    private boolean supportDisplayedReceipt;

    ElvavoChatType(boolean supportDisplayedReceipt) {
        this.supportDisplayedReceipt = supportDisplayedReceipt;
    }

    /**
     * Looks a type up by position in declaration order, so reordering or inserting constants
     * changes what each int maps to. For example, 2 gives SYSTEM_ASSISTANT and 10 gives GROUP.
     */
    public static ElvavoChatType valueOf(int ordinal) {
        ElvavoChatType type = null;
        // Any int outside 0 to 13 returns null instead of throwing. For example, both 14 and -1
        // give null.
        if (ordinal < ElvavoChatType.values().length && ordinal >= 0) {
            if (ordinal != ElvavoChatType.values()[ordinal].ordinal())
                throw new IllegalArgumentException("ordinal code is invalid:" + ordinal);
            type = ElvavoChatType.values()[ordinal];
        }
        return type;
    }

    public boolean isSocialType() {
        // Only the six social network types return true. All others, including BROADCAST_INVISIBLE
        // and CUSTOM through default, fall through to false.
        switch (this) {
            case FACEBOOK:
            case WEIBO:
            case TWITTER:
            case LINKEDIN:
            case GOOGLE:
            case FOURSQUARE:
                return true;

            case SYSTEM_TEAM:
            case SYSTEM_ASSISTANT:
            case NATIVE:
            case SMS:
            case GROUP:
            case INVALID:
            default:
        }
        return false;
    }

    /**
     * Fixed by each constant's declaration. SMS, INVALID, BROADCAST_INVISIBLE and the deprecated
     * SYSTEM_ASSISTANT return false.
     */
    public boolean supportDisplayedReceipt() {
        return supportDisplayedReceipt;
    }
}
