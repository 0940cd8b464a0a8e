/*
 * Names each push notification kind the code recognizes and turns incoming type strings into one
 * of them. Each constant carries two spellings, a short dotted code and a longer dotted alias, and
 * fromString accepts either one regardless of case. If nothing matches exactly, fromString tries a
 * prefix rule for ElvavoUpdate and then returns Unkonwn. NewJoinerNotification and
 * SyncAddressBookNotification write the short code into a new notification, while the no-argument
 * ProfileUpdateNotification constructor writes the alias, so both spellings must keep resolving to
 * the same constant. isEchoNotification groups the four constants whose names begin with Echo.
 */
package com.elvavo.notification;

import javax.annotation.Nonnull;

public enum ElvavoPushNotificationType {
    /**
     * Order matters here: fromString tests the constants in declaration order and returns the
     * first whose code or alias matches. If two constants ever shared a string, the one declared
     * earlier would win.
     */
    NewJoiner("c.m.n.n.j", "com.elvavo.notification.new.joiner"),
    NewJoinerSocial("c.m.n.n.j.s", "com.elvavo.notification.new.joiner.social"),
    PromotionalWelcome("c.m.n.p.w", "com.elvavo.notification.promotional.welcome"),
    IncomingCall("c.m.n.i.c", "com.elvavo.notification.incoming.call"),
    IncomingCallSocial("c.m.n.i.s.c", "com.elvavo.notification.incoming.social.call"),
    MissedCall("c.m.n.m.c", "com.elvavo.notification.missed.call"),
    MissedCallSocial("c.m.n.m.s.c", "com.elvavo.notification.missed.social.call"),
    AnsweredCall("c.m.n.a.c", "com.elvavo.notification.answered.call"),
    AnsweredCallSocial("c.m.n.a.s.c", "com.elvavo.notification.answered.social.call"),
    CallTerminated("c.m.n.t.c", "com.elvavo.notification.terminated.call"),
    IncomingWidgetCall("c.m.n.w.i.c", "com.elvavo.notification.widget.incoming.call"),
    MissedWidgetCall("c.m.n.w.m.c", "com.elvavo.notification.widget.missed.call"),
    MissedConferenceCall("c.m.n.c.c.m", "com.elvavo.notification.conference.call.missed"),
    TerminatedConferenceCall("c.m.n.c.c.t", "com.elvavo.notification.conference.call.terminated"),
    IncomingMessage("c.m.n.i.m", "com.elvavo.notification.incoming.message"),
    IncomingMessageSocial("c.m.n.i.s.m", "com.elvavo.notification.incoming.social.message"),
    IncomingFile("c.m.n.i.f", "com.elvavo.notification.incoming.file"),
    IncomingFileSocial("c.m.n.i.s.f", "com.elvavo.notification.incoming.social.file"),
    IncomingImage("c.m.n.i.i.f", "com.elvavo.notification.incoming.image.file"),
    IncomingImageSocial("c.m.n.i.s.i.f", "com.elvavo.notification.incoming.social.image.file"),
    IncomingAudio("c.m.n.i.a.f", "com.elvavo.notification.incoming.audio.file"),
    IncomingAudioSocial("c.m.n.i.s.a.f", "com.elvavo.notification.incoming.social.audio.file"),
    IncomingVideo("c.m.n.i.v.f", "com.elvavo.notification.incoming.video.file"),
    IncomingVideoSocial("c.m.n.i.s.v.f", "com.elvavo.notification.incoming.social.video.file"),
    IncomingEphemeral("c.m.n.i.i.e", "com.elvavo.notification.incoming.image.ephemeral"),
    IncomingEphemeralSocial("c.m.n.i.s.i.e", "com.elvavo.notification.incoming.social.image.ephemeral"),
    IncomingSticker("c.m.n.i.s", "com.elvavo.notification.incoming.sticker"),
    IncomingStickerSocial("c.m.n.i.s.s", "com.elvavo.notification.incoming.social.sticker"),
    IncomingVoiceSticker("c.m.n.i.v", "com.elvavo.notification.incoming.voice_sticker"),
    IncomingVoiceStickerSocial("c.m.n.i.s.v", "com.elvavo.notification.incoming.social.voice_sticker"),
    IncomingAnimation("c.m.n.i.a", "com.elvavo.notification.incoming.animation"),
    IncomingAnimationSocial("c.m.n.i.s.a", "com.elvavo.notification.incoming.social.animation"),
    IncomingOnlineAudio("c.m.n.i.o.a", "com.elvavo.notification.incoming.online.audio"),
    IncomingOnlineAudioSocial("c.m.n.i.s.o.a", "com.elvavo.notification.incoming.social.online.audio"),
    IncomingOnlineVideo("c.m.n.i.o.v", "com.elvavo.notification.incoming.online.video"),
    IncomingOnlineVideoSocial("c.m.n.i.s.o.v", "com.elvavo.notification.incoming.social.online.video"),
    EchoText("c.m.n.e.m.t", "com.elvavo.notification.echo.message.text"),
    EchoFile("c.m.n.e.m.f", "com.elvavo.notification.echo.message.file"),
    EchoEphemeral("c.m.n.e.m.e", "com.elvavo.notification.echo.message.ephemeral"),
    EchoDisplayedReceipt("c.m.n.e.r.d", "com.elvavo.notification.echo.receipt.displayed"),
    IncomingChannelMessage("c.m.n.c.m", "com.elvavo.notification.channel.message"),
    IncomingChannelFile("c.m.n.c.f", "com.elvavo.notification.channel.file"),
    IncomingChannelImage("c.m.n.c.i.f", "com.elvavo.notification.channel.image.file"),
    IncomingChannelAudio("c.m.n.c.a.f", "com.elvavo.notification.channel.audio.file"),
    IncomingChannelVideo("c.m.n.c.v.f", "com.elvavo.notification.channel.video.file"),
    IncomingChannelEphemeral("c.m.n.c.i.e", "com.elvavo.notification.channel.image.ephemeral"),
    IncomingChannelSticker("c.m.n.c.s", "com.elvavo.notification.channel.sticker"),
    IncomingChannelVoiceSticker("c.m.n.c.v", "com.elvavo.notification.channel.voice_sticker"),
    IncomingChannelAnimation("c.m.n.c.a", "com.elvavo.notification.channel.animation"),
    IncomingChannelOnlineAudio("c.m.n.c.o.a", "com.elvavo.notification.channel.online.audio"),
    IncomingChannelOnlineVideo("c.m.n.c.o.v", "com.elvavo.notification.channel.online.video"),
    IncomingChannelInvite("c.m.n.c.i", "com.elvavo.notification.channel.invite"),
    IncomingChannelInviteAdmin("c.m.n.c.i.a", "com.elvavo.notification.channel.invite.admin"),
    GiftSent("c.m.n.s.g.s", "com.elvavo.notification.store.gift.sent"),
    SocialGiftSent("c.m.n.s.g.s.s", "com.elvavo.notification.store.gift.social.sent"),
    GiftReceived("c.m.n.s.g.r", "com.elvavo.notification.store.gift.received"),
    SocialGiftReceived("c.m.n.s.g.s.r", "com.elvavo.notification.store.gift.social.received"),
    UserProfileUpdated("c.m.n.e.p.u", "com.elvavo.notification.echo.profile.updated"),
    UserPreferencesUpdated("c.m.n.e.pref.u", "com.elvavo.notification.echo.preferences.updated"),
    GroupPersonalPropertiesUpdated("c.m.n.e.g.p.p.u", "com.elvavo.notification.echo.group.personal.properties.updated"),
    IncomingFriendRequest("c.m.n.i.f.r", "com.elvavo.notification.incoming.friend.request"),
    DeviceRegistration("c.m.n.d.r", "com.elvavo.notification.device.registration"),
    SyncAddressBook("c.m.n.a.b.s.r", "com.elvavo.notification.address.book.sync.request"),
    BalanceInfo("c.m.n.b.i", "com.elvavo.notification.balance.info"),
    ProfileUpdate("c.m.n.p.u", "com.elvavo.notification.profile.update"),
    SocialAlert("c.m.n.e.p.a", "com.elvavo.notification.external.page.alert"),
    EarnCreditUpdate("c.m.n.p.m", "com.elvavo.notification.promotional.manualtopup"),
    /**
     * Its alias uses "notifications" rather than the "notification" used by the other constants,
     * so fromString matches CustomMessage only by that exact spelling. Its code "c.m.n.c" begins
     * many channel codes, but that causes no mix-up because the loop matching is exact.
     */
    CustomMessage("c.m.n.c", "com.elvavo.notifications.custom"),
    CreditClaimed("c.m.n.p.v.c.c", "com.elvavo.notification.promotional.vsf.credit.claim"),
    /**
     * Besides its own code and alias, fromString maps to this constant any string that begins with
     * either of them, for example "c.m.n.m.x" when nothing matches exactly.
     */
    ElvavoUpdate("c.m.n.m", "com.elvavo.notification.mmm"),
    /**
     * Returned by fromString when neither the exact match nor the ElvavoUpdate prefix applies; its
     * own code and alias also resolve to it directly.
     */
    Unkonwn("c.m.n.unknown", "com.elvavo.notification.unknown");

    /**
     * Short code; the NewJoiner, PromotionalWelcome and SyncAddressBook constructors and the
     * attribute-based ProfileUpdate constructor store this value as the notification type.
     */
    private final String type;
    /**
     * Long dotted form, which fromString accepts as an equal alternative to the code; the
     * no-argument ProfileUpdateNotification constructor writes this form.
     */
    private final String alias;

    ElvavoPushNotificationType(String type, String alias) {
        this.type = type;
        this.alias = alias;
    }

    public String getType() {
        return type;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * True for exactly EchoText, EchoFile, EchoEphemeral and EchoDisplayedReceipt; constants whose
     * alias contains "echo", such as UserProfileUpdated or GroupPersonalPropertiesUpdated, return
     * false.
     */
    public boolean isEchoNotification() {
        return this == EchoFile || this == EchoDisplayedReceipt || this == EchoText || this == EchoEphemeral;
    }

    /**
     * Never returns null: an exact match first, then the ElvavoUpdate prefix rule, else Unkonwn. A
     * null argument gets past the equalsIgnoreCase loop but throws NullPointerException at
     * startsWith.
     */
    public static ElvavoPushNotificationType fromString(@Nonnull String type) {
        // Walks values() on every call, a linear scan that compares each constant against both its
        // code and its alias.
        for (ElvavoPushNotificationType elvavoType : ElvavoPushNotificationType.values()) {
            // The exact match ignores case, so "C.M.N.I.M" yields IncomingMessage. Because it runs
            // before the prefix rule, "c.m.n.m.c" still yields MissedCall rather than ElvavoUpdate.
            if (elvavoType.getType().equalsIgnoreCase(type) || elvavoType.getAlias().equalsIgnoreCase(type)) {
                return elvavoType;
            }
        }

        // Handle any type prefixed with the general 'c.m.n.m' type or its alias
        if (type.startsWith(ElvavoPushNotificationType.ElvavoUpdate.getType())
            || type.startsWith(ElvavoPushNotificationType.ElvavoUpdate.getAlias())) {
            // Unlike the loop, startsWith is case-sensitive: "c.m.n.m.x" reaches this line, but
            // "C.M.N.M.X" does not and falls through to Unkonwn.
            return ElvavoPushNotificationType.ElvavoUpdate;
        }

        // An empty string also ends here, because no code or alias is empty and neither
        // ElvavoUpdate spelling is a prefix of it.
        return ElvavoPushNotificationType.Unkonwn;
    }
}
