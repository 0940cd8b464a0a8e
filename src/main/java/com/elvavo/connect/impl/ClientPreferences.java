/*
 * Defines the fixed set of client preferences as static constants, each bound to its setting key.
 * Constructing each one registers it in the static key map of ClientPreference, so lookups by key
 * and applying server attributes only find these preferences once this class has been initialized.
 * Every key here is distinct; a repeated key would replace the earlier entry in that map.
 */
package com.elvavo.connect.impl;

public class ClientPreferences {

    /**
     * A plain preference: set stages any string unchanged for the next commit.
     */
    public static final ClientPreference Language = new ClientPreference("com.elvavo.personal.user.language.preference");

    /**
     * Search exclusion flags stage their value as the text true or false, and booleanValue reads
     * it back.
     */
    public static final ClientPreference.ExcludeSearch ExcludeSearchByPhone = new ClientPreference.ExcludeSearch("com.elvavo.privacy.exclude.search.direct.phone");

    public static final ClientPreference.ExcludeSearch ExcludeSearchByPin = new ClientPreference.ExcludeSearch("com.elvavo.privacy.exclude.search.direct.pin");

    public static final ClientPreference.ExcludeSearch ExcludeSearchByEmail = new ClientPreference.ExcludeSearch("com.elvavo.privacy.exclude.search.direct.email");

    public static final ClientPreference.ExcludeSearch ExcludeSearchByContacts = new ClientPreference.ExcludeSearch("com.elvavo.privacy.exclude.search.contacts");

    public static final ClientPreference.ExcludeSearch ExcludeSearchByLocation = new ClientPreference.ExcludeSearch("com.elvavo.privacy.exclude.search.location");

    /**
     * Notification settings stage the enum name, such as PUSH; a null type stages nothing.
     */
    public static final ClientPreference.Notification NotificationWelcomeSetting = new ClientPreference.Notification("com.elvavo.privacy.notification.welcome.setting");

    public static final ClientPreference.Notification NotificationJoinerSetting = new ClientPreference.Notification("com.elvavo.privacy.notification.joiner.setting");

    public static final ClientPreference.Notification NotificationCallSetting = new ClientPreference.Notification("com.elvavo.privacy.notification.call.setting");

    public static final ClientPreference.Notification NotificationImSetting = new ClientPreference.Notification("com.elvavo.privacy.notification.im.setting");

    public static final ClientPreference.Notification NotificationVoiceMailSetting = new ClientPreference.Notification("com.elvavo.privacy.notification.voicemail.setting");

    public static final ClientPreference.Notification NotificationPromotionalSetting = new ClientPreference.Notification("com.elvavo.privacy.notification.promotional.setting");

    /**
     * These two reuse the boolean storage of the search flags, so true is staged as the text true.
     */
    public static final ClientPreference.ExcludeSearch LastSeenHidden = new ClientPreference.ExcludeSearch("com.elvavo.privacy.lastseen.hidden");

    public static final ClientPreference.ExcludeSearch DisplayedReceiptDisabled = new ClientPreference.ExcludeSearch("com.elvavo.privacy.displayed.receipt.disabled");
}
