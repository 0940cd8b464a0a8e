package com.elvavo.connect.impl;

import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoResponse;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.ElvavoSettingStore;
import com.elvavo.management.messages.dto.MUMSAttribute;
import com.elvavo.management.messages.dto.MUMSPreferenceAttribute;
import com.elvavo.type.ElvavoError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The base class which stores client specific preferences of Elvavo services.
 * It simplifies the store/load operations.
 */
public class ClientPreference {
    private static final String TAG = ClientPreference.class.getSimpleName();

    /**
     * Filled by the constructor. A later instance with the same key replaces the earlier one for
     * lookups.
     */
    private static final Map<String, ClientPreference> preferencesByKey = new HashMap<>();
    /**
     * Holds at most one staged value per preference. A later set overwrites an earlier uncommitted
     * one.
     */
    private static final Map<ClientPreference, String> pendingPreferences = new HashMap<>();

    private final ElvavoSettingStore settingStore;
    private final String keyName;

    ClientPreference(String keyName) {
        this.keyName = keyName;
        this.settingStore = new ElvavoSettingStore(keyName);
        // Registering here is what lets fromString and applyAttributes find the preference. It
        // must be constructed before server attributes arrive.
        preferencesByKey.put(keyName, this);
    }

    /**
     * For internal ({@link com.elvavo.connect.impl}) package usage only, Manipulate the
     * UserSettings in database by {@link com.elvavo.database.ElvavoSettingStore}.
     */
    public ElvavoSettingStore getElvavoSetting() {
        return settingStore;
    }

    public String key() {
        return keyName;
    }

    private static int pendingCount() {
        return pendingPreferences.size();
    }

    private static void clearPending() {
        pendingPreferences.clear();
    }

    /**
     * Store the pending preferences into MUMS and refresh the local cache if server-side storage is succeeded.
     *
     * @param connect  connect helper
     * @param callback callback when operation complete
     */
    public static synchronized void commitPendingPreferences(@Nonnull ElvavoConnectMassMarket connect, @Nullable final ClientPreferenceCallback callback) {
        // With nothing staged, no request is sent, and the callback reports false.
        if (pendingPreferences.isEmpty()) {
            Log.i(TAG, "Nothing is pending to be committed");
            if (callback != null) {
                callback.finish(false);
            }
            return;
        }

        final Map<ClientPreference, String> sentPreferences = new HashMap<>(pendingPreferences);
        Collection<MUMSPreferenceAttribute> preferences = new ArrayList<>(pendingCount() + 1);

        for (Map.Entry<ClientPreference, String> entry : pendingPreferences.entrySet()) {
            MUMSPreferenceAttribute attr = new MUMSPreferenceAttribute();
            attr.setName(entry.getKey().settingStore.key());
            attr.setValue(entry.getValue());
            // Entries whose store key is null are left out of the request.
            if (attr.getName() != null) {
                preferences.add(attr);
            }
        }

        int error = connect.updateUserPreferences(preferences, new ElvavoIQCallback() {
            @Override
            public void complete(String packetId, ElvavoIQ responseMessage) {
                // Only a ElvavoResponse counts as success. Any other reply writes nothing locally.
                boolean success = responseMessage instanceof ElvavoResponse;
                if (success) {
                    // Store pending preferences into db.
                    for (Map.Entry<ClientPreference, String> entry : sentPreferences.entrySet()) {
                        entry.getKey().settingStore.set(entry.getValue());
                    }
                }

                // Clear the sent preferences anyway; values staged since then stay pending.
                pendingPreferences.entrySet().removeAll(sentPreferences.entrySet());

                if (callback != null) {
                    callback.finish(success);
                }
            }

            @Override
            public void error(ElvavoIQ responseMessage) {
                // Clear the sent preferences anyway; values staged since then stay pending.
                pendingPreferences.entrySet().removeAll(sentPreferences.entrySet());

                if (callback != null) {
                    callback.finish(false);
                }
            }
        });

        // The request could not be issued. Staged values are dropped and the callback is told
        // false here.
        if (error != ElvavoError.NO_ERROR.code()) {
            clearPending();

            if (callback != null) {
                callback.finish(false);
            }
        }
    }

    /**
     * Find preference by key.
     *
     * @param key preference key.
     */
    public static ClientPreference fromString(String key) {
        return preferencesByKey.get(key);
    }

    /**
     * Writes straight to the store, bypassing the staged values. Names with no registered
     * preference are logged and skipped.
     */
    static void applyAttributes(Collection<MUMSAttribute> attributes) {
        for (MUMSAttribute attr : attributes) {
            ClientPreference preference = fromString(attr.getName());
            if (preference == null) {
                Log.e(TAG, "Unknown ClientPreferences: " + attr.getName() + ":" + attr.getValue());
            } else {
                preference.settingStore.set(attr.getValue());
            }
        }
    }

    /**
     * This only stages the value. value() keeps returning the stored value until a commit
     * succeeds.
     */
    public void set(String value) {
        // Put into pendingPreferences
        pendingPreferences.put(this, value);
    }

    public String value() {
        return settingStore.value();
    }

    /**
     * Set value to database immediately.
     * Attention: use only for setting value synced from server.
     */
    public void setImmediately(String value) {
        // Save immediately into DB
        settingStore.set(value);
    }

    public static class Notification extends ClientPreference {

        Notification(String key) {
            super(key);
        }

        /**
         * Null is ignored. Otherwise the enum name is staged, for example "EMAIL".
         */
        public void set(NotificationType value) {
            if (value != null) {
                // Put into pendingPreferences
                pendingPreferences.put(this, value.name());
            }
        }

        public static enum NotificationType {
            BOTH, EMAIL, PUSH, DISABLED;

            /**
             * Safely construct a NotificationType from a String. If the String does not
             * represent a valid NotificationType, return null.
             *
             * @param string The String to convert
             * @return the NotificationType represented by the String, or null if the String is invalid
             */
            @Nullable
            public static NotificationType fromString(String string) {
                NotificationType type = null;
                if (string != null) {
                    try {
                        // Case is ignored, so "push" maps to PUSH. Null or unknown text yields
                        // null.
                        type = valueOf(string.toUpperCase());
                    } catch (Exception ignored) {
                    }
                }
                return type;
            }
        }
    }

    public static class ExcludeSearch extends ClientPreference {

        ExcludeSearch(String key) {
            super(key);
        }

        public void set(boolean value) {
            // Put into pendingPreferences
            pendingPreferences.put(this, Boolean.valueOf(value).toString());
        }

        public boolean booleanValue() {
            return getElvavoSetting().booleanValue();
        }
    }

    /**
     * The callback interface when operation completes.
     */
    public interface ClientPreferenceCallback {
        /**
         * The callback method when operation finishes.
         *
         * @param success {@code true} when operation succeeds, {@code false} otherwise
         */
        void finish(boolean success);
    }

}
