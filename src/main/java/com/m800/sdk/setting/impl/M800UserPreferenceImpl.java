/*
 * Keeps the user's settings as strings in a private SharedPreferences file, tells registered
 * listeners about each change on the main thread, and pushes the values to the server over two
 * separate requests. Most setters store their value, post a listener callback, then start a
 * non-forced sync. Fields with an attribute key go out as a list of preference attributes, while
 * the caller-id setting goes through its own display-preference call. A sync is skipped while its
 * request is in flight, or when the MD5 token of the values to send equals the token stored after
 * the last successful request. On success the sent token and a time are stored, and a follow-up
 * sync sends anything changed meanwhile. No request is made until setElvavoConnect supplies a
 * connection, though values are still saved and listeners still told.
 */
package com.m800.sdk.setting.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.m800.sdk.IM800Management;
import com.m800.sdk.setting.IM800UserPreference;
import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.connect.impl.ClientPreferences;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.management.messages.dto.MUMSPreferenceAttribute;
import com.elvavo.management.messages.enums.AttributeAction;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.MD5;
import com.elvavo.utils.ElvavoServiceExecutor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class M800UserPreferenceImpl implements IM800UserPreference {

    private static final String TAG = M800UserPreferenceImpl.class.getSimpleName();

    /**
     * Name of the SharedPreferences file that holds both the settings and the sync tokens and
     * times; renaming it leaves earlier stored values unread.
     */
    private static final String PREFS_NAME = "M800UserPreference";

    private final Context context;
    /**
     * Read and written under this object's monitor through setElvavoConnect and getConnect; while
     * null, syncUserPreferences and syncElvavoMeSetting send nothing and report no sync status.
     */
    private ElvavoConnectMassMarket elvavoConnect;
    /**
     * Handler of the latest attribute request, replaced on each send; isUserPrefSyncing treats the
     * attribute channel as busy until this handler's finished flag is set, and as idle while the
     * field is still null.
     */
    private SetUserPreferenceResponseHandler userPreferenceResponseHandler;
    /**
     * Listener of the latest caller-id request, replaced on each send; isElvavoMeSyncing reads its
     * finished flag the same way as for the attribute handler.
     */
    private MyAccessElvavoMeResponseListener elvavoMeResponseListener;
    /**
     * A set, so adding the same listener twice registers it once; callbacks read it only through
     * snapshotListeners.
     */
    private Set<IM800UserPreferenceListener> listeners = new HashSet<>();
    /**
     * Guards only the listener set; the listener callbacks themselves run outside it, on copies.
     */
    private final Object listenersLock = new Object();

    /**
     * Only keeps the context; the preferences file is looked up by name on each access through
     * getPrefs.
     */
    public M800UserPreferenceImpl(Context context) {
        this.context = context;
    }

    /**
     * Synchronized together with getConnect, so a connection set on one thread is visible to sync
     * methods running on another.
     */
    public synchronized void setElvavoConnect(final ElvavoConnectMassMarket connect) {
        elvavoConnect = connect;
    }

    private synchronized ElvavoConnectMassMarket getConnect() {
        return elvavoConnect;
    }

    /**
     * Stores the language through the typed overload, which also notifies listeners and syncs,
     * then writes the raw code into the connection configuration when a connection exists; the
     * typed overload never touches the configuration.
     */
    @Override
    @Deprecated
    public void setLanguage(String language) {
        setLanguage(IM800Management.M800Language.fromCode(language));

        ElvavoConnectMassMarket connect = getConnect();
        if (connect != null) {
            connect.getConfiguration().setUserLanguage(language);
        }
    }

    @Override
    public void setLanguage(final IM800Management.M800Language language) {
        // A null language is ignored: nothing is saved, no listener is told and no sync starts.
        if (language != null) {
            // Stored as the language code, which getLanguage parses back and languageAttribute
            // sends.
            savePreference(SyncRequiredField.USER_LANGUAGE.prefKey, language.getCode());
            // Copy taken before posting, so listeners added or removed before the runnable runs do
            // not change who is told of this change.
            final List<IM800UserPreferenceListener> listeners = snapshotListeners();
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for (IM800UserPreferenceListener listener : listeners) {
                        listener.onLanguageUpdated(language);
                    }
                }
            });

            // Non-forced: nothing is sent if the attribute token already matches the last synced
            // one, or while a request is in flight, in which case that request's success handler
            // sends the new value.
            syncPreferences(false);
        }
    }

    @Override
    @Deprecated
    public String getLanguage(String defaultValue) {
        // Returns the stored code as is, without checking that it parses to a known language.
        return getPreference(SyncRequiredField.USER_LANGUAGE.prefKey, defaultValue);
    }

    @Override
    public IM800Management.M800Language getLanguage(IM800Management.M800Language defaultValue) {
        // An unset, empty or unparsable stored code yields defaultValue, as does a code for which
        // fromCode returns null.
        IM800Management.M800Language language = null;
        String value = getPreference(SyncRequiredField.USER_LANGUAGE.prefKey, null);
        if (!TextUtils.isEmpty(value)) {
            try {
                language = IM800Management.M800Language.fromCode(value);
            } catch (Exception ignore) {
                // Unable to parse value
            }
        }

        return language != null ? language : defaultValue;
    }

    @Override
    public void enableRecommendation(final boolean enable) {
        // Booleans are stored as the strings "true" or "false" and read back with Boolean.valueOf.
        savePreference(SyncRequiredField.RECOMMENDATION_ENABLED.prefKey, "" + enable);
        final List<IM800UserPreferenceListener> listeners = snapshotListeners();
        ElvavoServiceExecutor.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (IM800UserPreferenceListener listener : listeners) {
                    listener.onRecommendationEnabled(enable);
                }
            }
        });

        syncPreferences(false);
    }

    @Override
    public boolean isRecommendationEnabled() {
        boolean result = false;
        // An unset value reads as "true", so the feature is on until turned off; any stored string
        // other than "true" (ignoring case) reads as false.
        String value = getPreference(SyncRequiredField.RECOMMENDATION_ENABLED.prefKey, "true");
        if (!TextUtils.isEmpty(value)) {
            try {
                result = Boolean.valueOf(value);
            } catch (Exception ignore) {
                // Unable to parse value
            }
        }
        return result;
    }

    @Override
    public void enableFindUsersByPinPhone(final boolean enable) {
        // One switch drives two stored fields, which are later sent as two separate attributes.
        savePreference(SyncRequiredField.FIND_FRIENDS_BY_PIN.prefKey, "" + enable);
        savePreference(SyncRequiredField.FIND_FRIENDS_BY_PHONE.prefKey, "" + enable);

        final List<IM800UserPreferenceListener> listeners = snapshotListeners();
        ElvavoServiceExecutor.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (IM800UserPreferenceListener listener : listeners) {
                    listener.onFindUsersByPinPhoneEnabled(enable);
                }
            }
        });

        syncPreferences(false);
    }

    @Override
    public boolean isFindUsersByPinPhoneEnabled() {
        // True only when both stored fields read as true; each defaults to true when unset.
        return isFindByPhoneEnabled() && isFindByPinEnabled();
    }

    @Override
    public void enableFindUsersByLocation(final boolean enable) {
        savePreference(SyncRequiredField.FIND_FRIENDS_BY_LOCATION.prefKey, "" + enable);
        final List<IM800UserPreferenceListener> listeners = snapshotListeners();
        ElvavoServiceExecutor.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (IM800UserPreferenceListener listener : listeners) {
                    listener.onFindUsersByLocationEnabled(enable);
                }
            }
        });

        syncPreferences(false);
    }

    @Override
    public boolean isFindUsersByLocationEnabled() {
        boolean result = false;
        // Parsed like isRecommendationEnabled: unset means enabled.
        String value = getPreference(SyncRequiredField.FIND_FRIENDS_BY_LOCATION.prefKey, "true");
        if (!TextUtils.isEmpty(value)) {
            try {
                result = Boolean.valueOf(value);
            } catch (Exception ignore) {
                // Unable to parse value
            }
        }
        return result;
    }

    @Override
    public void showMyCallerId(final boolean show) {
        // This field has no attribute key, so it is not in the attribute list; it goes out only
        // through the caller-id request, whose token covers it.
        savePreference(SyncRequiredField.SHOW_MY_CALLER_ID.prefKey, "" + show);
        final List<IM800UserPreferenceListener> listeners = snapshotListeners();
        ElvavoServiceExecutor.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (IM800UserPreferenceListener listener : listeners) {
                    listener.onShowingMyCallerId(show);
                }
            }
        });

        // Starts only the caller-id sync, since the attribute token does not include this field.
        syncElvavoMe(false);
    }

    @Override
    public boolean isShowingMyCallerId() {
        boolean result = false;
        String value = getPreference(SyncRequiredField.SHOW_MY_CALLER_ID.prefKey, "true");
        if (!TextUtils.isEmpty(value)) {
            try {
                result = Boolean.valueOf(value);
            } catch (Exception ignore) {
                // Unable to parse value
            }
        }
        return result;
    }

    @Override
    public void showOthersCallerId(final boolean show) {
        // Kept only locally; no request ever carries this value.
        savePreference(SyncRequiredField.SHOW_OTHERS_CALLER_ID.prefKey, "" + show);

        // SHOW_OTHERS_CALLER_ID has no attribute and is not sent to the server,
        // so the local token is updated directly
        String localHash = computeLocalHash(false);
        // If a caller-id request is in flight, its listener stores its own token on success.
        // Writing the token here would then be overwritten by the older one, so nothing is
        // written and the follow-up sync after success sends and stores the current values.
        if (!isElvavoMeSyncing()) {
            // The caller-id token hashes both caller-id fields, so without this write isDataSynced
            // would report unsynced after this change until the next caller-id request.
            savePreference(PreferenceField.MAAIIME_TOKEN_KEY, localHash);
            savePreference(PreferenceField.MAAIIME_TIME_KEY, System.currentTimeMillis());
        }

        final List<IM800UserPreferenceListener> listeners = snapshotListeners();
        ElvavoServiceExecutor.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (IM800UserPreferenceListener listener : listeners) {
                    listener.onShowingOthersCallerId(show);
                    // No request is made for this field, so unless another request is in flight,
                    // listeners are told straight away that nothing is syncing.
                    if (!isDataSyncing()) {
                        listener.onSyncStatusChanged(false);
                    }
                }
            }
        });
    }

    @Override
    public boolean isShowingOthersCallerId() {
        boolean result = false;
        // Parsed like the other flags: unset means shown.
        String value = getPreference(SyncRequiredField.SHOW_OTHERS_CALLER_ID.prefKey, "true");
        if (!TextUtils.isEmpty(value)) {
            try {
                result = Boolean.valueOf(value);
            } catch (Exception ignore) {
                // Unable to parse value
            }
        }
        return result;
    }

    @Override
    public void shareMyPresence(final boolean share) {
        // Sent under an inverted attribute, so sharing enabled goes out as "false".
        savePreference(SyncRequiredField.SHARE_MY_LAST_SEEN.prefKey, "" + share);
        final List<IM800UserPreferenceListener> listeners = snapshotListeners();
        ElvavoServiceExecutor.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (IM800UserPreferenceListener listener : listeners) {
                    listener.onSharingMyPresence(share);
                }
            }
        });

        syncPreferences(false);
    }

    @Override
    public boolean isSharingMyPresence() {
        boolean result = false;
        String value = getPreference(SyncRequiredField.SHARE_MY_LAST_SEEN.prefKey, "true");
        if (!TextUtils.isEmpty(value)) {
            try {
                result = Boolean.valueOf(value);
            } catch (Exception ignore) {
                // Unable to parse value
            }
        }
        return result;
    }


    @Override
    public void enableDisplayedReceipt(final boolean enable) {
        // Also inverted when sent: enabled goes out as "false".
        savePreference(SyncRequiredField.SEND_DISPLAYED_RECEIPT.prefKey, "" + enable);
        final List<IM800UserPreferenceListener> listeners = snapshotListeners();
        ElvavoServiceExecutor.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (IM800UserPreferenceListener listener : listeners) {
                    listener.onDisplayedReceiptEnabled(enable);
                }
            }
        });

        syncPreferences(false);
    }

    @Override
    public boolean isDisplayedReceiptEnabled() {
        boolean result = false;
        String value = getPreference(SyncRequiredField.SEND_DISPLAYED_RECEIPT.prefKey, "true");
        if (!TextUtils.isEmpty(value)) {
            try {
                result = Boolean.valueOf(value);
            } catch (Exception ignore) {
                // Unable to parse value
            }
        }
        return result;
    }

    @Override
    public void enableMessageNotification(final boolean enable) {
        // Both notification fields take the same value and neither is inverted when sent.
        savePreference(SyncRequiredField.IM_NOTIFICATION_ENABLED.prefKey, "" + enable);
        savePreference(SyncRequiredField.JOINER_NOTIFICATION_ENABLED.prefKey, "" + enable);

        final List<IM800UserPreferenceListener> listeners = snapshotListeners();
        ElvavoServiceExecutor.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (IM800UserPreferenceListener listener : listeners) {
                    listener.onMessageNotificationEnabled(enable);
                }
            }
        });

        syncPreferences(false);
    }

    @Override
    public boolean isMessageNotificationEnabled() {
        // True only when both notification fields read as true.
        return isImNotificationEnabled() && isJoinerNotificationEnabled();
    }

    @Override
    public boolean isDataSynced() {
        // The attribute side hashes the stored strings of fields with an attribute key, which
        // comes out equal to computeHashFromAttributes over the sent list for "true"/"false"
        // values, because that method undoes the inversion; the caller-id side hashes the two
        // fields without one.
        String prefHash = computeLocalHash(true);
        String elvavoMeHash = computeLocalHash(false);

        // While either token is absent it reads as "", which matches no hash of one or more
        // values, since the separators make the hashed text non-empty.
        return isUserPrefTokenSynced(prefHash) && isElvavoMeTokenSynced(elvavoMeHash);
    }

    @Override
    public boolean isDataSyncing() {
        // True while either channel's latest request has not finished.
        return isUserPrefSyncing() || isElvavoMeSyncing();
    }

    @Override
    public long getLastSyncTime() {
        // Later of the two stored success times, in epoch milliseconds; -1 when neither has been
        // stored.
        return Math.max(getPreferenceLong(PreferenceField.USER_PREF_TIME_KEY, -1L),
                getPreferenceLong(PreferenceField.MAAIIME_TIME_KEY, -1L));
    }

    @Override
    public void syncData(boolean force) {
        // force skips only the token comparison; a channel with a request in flight is still left
        // alone.
        syncPreferences(force);
        syncElvavoMe(force);
    }

    private SharedPreferences getPrefs() {
        // MODE_PRIVATE keeps the file to this app; repeated lookups by the same name return the
        // same instance within the process, so writes through one call are seen by the next.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void addListener(IM800UserPreferenceListener listener) {
        // Null is rejected up front so the notification loops never meet a null entry.
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }

        synchronized (listenersLock) {
            listeners.add(listener);
        }
    }

    /**
     * Copied under the lock so callbacks can run on the main thread without holding it and without
     * clashing with concurrent add or remove; iteration follows the HashSet and so has no set
     * order.
     */
    private List<IM800UserPreferenceListener> snapshotListeners() {
        List<IM800UserPreferenceListener> listeners;
        synchronized (listenersLock) {
            listeners = new ArrayList<>();
            listeners.addAll(this.listeners);
        }
        return listeners;
    }

    @Override
    public void removeListener(IM800UserPreferenceListener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }
        synchronized (listenersLock) {
            listeners.remove(listener);
        }
    }

    @Override
    public void clearListeners() {
        synchronized (listenersLock) {
            listeners.clear();
        }
    }

    /**
     * Walks the fields in enum order, so the attribute list and the token hashed from it follow
     * that order; fields with no branch below, the two caller-id fields, yield neither value nor
     * attribute and are skipped.
     */
    private List<MUMSPreferenceAttribute> buildSyncAttributes() {
        List<MUMSPreferenceAttribute> attributes = new ArrayList<>();

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            for (SyncRequiredField field : SyncRequiredField.values()) {
                Boolean value = null;
                MUMSPreferenceAttribute attribute = null;
                // The language builds its own attribute because its value is a code, not a
                // boolean.
                if (field == SyncRequiredField.USER_LANGUAGE) {
                    attribute = languageAttribute();
                } else if (field == SyncRequiredField.RECOMMENDATION_ENABLED) {
                    value = isRecommendationEnabled();
                } else if (field == SyncRequiredField.FIND_FRIENDS_BY_PIN) {
                    value = isFindByPinEnabled();
                } else if (field == SyncRequiredField.FIND_FRIENDS_BY_PHONE) {
                    value = isFindByPhoneEnabled();
                } else if (field == SyncRequiredField.FIND_FRIENDS_BY_LOCATION) {
                    value = isFindUsersByLocationEnabled();
                } else if (field == SyncRequiredField.SHARE_MY_LAST_SEEN) {
                    value = isSharingMyPresence();
                } else if (field == SyncRequiredField.SEND_DISPLAYED_RECEIPT) {
                    value = isDisplayedReceiptEnabled();
                } else if (field == SyncRequiredField.IM_NOTIFICATION_ENABLED) {
                    value = isImNotificationEnabled();
                } else if (field == SyncRequiredField.JOINER_NOTIFICATION_ENABLED) {
                    value = isJoinerNotificationEnabled();
                }

                // Boolean fields get their attribute here so buildAttribute can apply the
                // inversion.
                if (attribute == null && value != null) {
                    attribute = buildAttribute(field, value);
                }
                if (attribute != null) {
                    attributes.add(attribute);
                }
            }
        }
        return attributes;
    }

    private MUMSPreferenceAttribute languageAttribute() {
        // An unset or unparsable language goes out as English, the same default computeLocalHash
        // uses for an unset language.
        IM800Management.M800Language language = getLanguage(IM800Management.M800Language.M800LanguageEnglish);
        return new MUMSPreferenceAttribute(SyncRequiredField.USER_LANGUAGE.attributeKey, language.getCode(), AttributeAction.SET);
    }

    private MUMSPreferenceAttribute buildAttribute(SyncRequiredField field, boolean value) {
        // XOR with invertValue negates the value for marked fields: recommendation enabled (true)
        // with invertValue true is sent as "false", while a notification flag true is sent as
        // "true".
        return new MUMSPreferenceAttribute(field.attributeKey, "" + (value ^ field.invertValue), AttributeAction.SET);
    }

    /**
     * withAttributeKey picks one of two disjoint field groups: true takes the fields with an
     * attribute key, false those without, the two caller-id fields; values are the raw stored
     * strings, not re-parsed booleans.
     */
    private String computeLocalHash(boolean withAttributeKey) {
        String hash = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            List<String> attributeValues = new ArrayList<>();

            for (SyncRequiredField field : SyncRequiredField.values()) {
                if (withAttributeKey == (field.attributeKey != null)) {

                    // These defaults must match the values sent for unset fields ("true", and English
                    // for the language), otherwise an unset field would hash differently from the
                    // value that was sent for it.
                    String defaultValue = field != SyncRequiredField.USER_LANGUAGE ? "true"
                            : IM800Management.M800Language.M800LanguageEnglish.getCode();
                    String value = sp.getString(field.prefKey, defaultValue);

                    attributeValues.add(value);
                }
            }

            // For example, with both caller-id fields unset, the false group hashes the text
            // "true\ntrue\n".
            hash = hashStrings(attributeValues.toArray(new String[attributeValues.size()]));
        }

        return hash;
    }

    /**
     * Produces the token stored after a successful attribute request, shaped to equal
     * computeLocalHash(true): boolean values are parsed and XORed back with invertValue, so
     * recommendation stored "true" and sent as "false" hashes as false ^ true = "true".
     */
    private String computeHashFromAttributes(List<MUMSPreferenceAttribute> attributes) {
        List<String> attributeValues = new ArrayList<>();
        if (attributes != null) {
            for (MUMSPreferenceAttribute attribute : attributes) {
                String value = attribute.getValue();
                // A null value hashes as an empty entry, which still adds its separator and keeps
                // later entries in place.
                if (value == null) {
                    value = "";
                } else {
                    SyncRequiredField field = SyncRequiredField.findByAttributeKey(attribute.getName());
                    // The language and unknown attribute names keep their value as sent.
                    if (field != null && field.attributeKey != null && field != SyncRequiredField.USER_LANGUAGE) {

                        boolean booleanValue = Boolean.parseBoolean(value);
                        value = "" + (booleanValue ^ field.invertValue);
                    }
                }
                attributeValues.add(value);
            }
        }

        return hashStrings(attributeValues.toArray(new String[attributeValues.size()]));
    }

    /**
     * Ends every entry with a newline, so empty or null entries still change the text: ["a", ""]
     * gives "a\n\n"; only a null or empty array gives an empty text, which returns "" instead of a
     * hash.
     */
    private String hashStrings(String[] strings) {
        StringBuilder builder = new StringBuilder();
        if (strings != null) {
            for (String value : strings) {
                if (!TextUtils.isEmpty(value)) {
                    builder.append(value);
                }
                builder.append("\n"); // Append separator
            }
        }

        String combinedString = builder.toString();
        return !TextUtils.isEmpty(combinedString) ? MD5.calculateMD5(combinedString) : "";
    }

    /**
     * Null or empty keys are ignored; apply() updates the in-memory values at once and writes to
     * disk in the background, so an immediate read through getPrefs sees the new value.
     */
    private void savePreference(String key, String value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(key, value);
            editor.apply();
        }
    }

    /**
     * Long variant, used for the success times of the two channels.
     */
    private void savePreference(String key, long value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong(key, value);
            editor.apply();
        }
    }

    /**
     * Returns defaultValue for an empty key or an absent entry; used only with keys written by the
     * string savePreference, since getString fails on a value of another type.
     */
    private String getPreference(String key, String defaultValue) {
        if (TextUtils.isEmpty(key)) {
            return defaultValue;
        }

        String value = defaultValue;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            value = sp.getString(key, value);
        }
        return value;
    }

    private long getPreferenceLong(String key, long defaultValue) {
        if (TextUtils.isEmpty(key)) {
            return defaultValue;
        }

        long value = defaultValue;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            value = sp.getLong(key, value);
        }
        return value;
    }

    /**
     * An empty list sends nothing and leaves the handler field as it was, so the channel's syncing
     * state does not change.
     */
    private void syncUserPreferences(List<MUMSPreferenceAttribute> attributes) {
        if (attributes == null || attributes.size() <= 0) {
            return;
        }

        // Token computed from exactly what is sent, so a change made while the request is in
        // flight is not marked as synced when it succeeds.
        final String token = computeHashFromAttributes(attributes);

        ElvavoConnectMassMarket connect = getConnect();
        if (connect != null) {
            // Assigned before the request so isUserPrefSyncing reports busy for any sync started
            // meanwhile.
            userPreferenceResponseHandler = new SetUserPreferenceResponseHandler(token);

            final List<IM800UserPreferenceListener> listeners = snapshotListeners();
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for (IM800UserPreferenceListener listener : listeners) {
                        listener.onSyncStatusChanged(true);
                    }
                }
            });
            // A code other than NO_ERROR means the request was not made; error() then marks the
            // handler finished and posts onSyncStatusChanged(false), which runs after the true
            // posted above.
            int error = connect.updateUserPreferences(attributes, userPreferenceResponseHandler);
            if (error != ElvavoError.NO_ERROR.code()) {
                userPreferenceResponseHandler.error();
            }
        }
    }

    private void syncElvavoMeSetting() {
        // Taken at send time over both caller-id fields, to be stored by the listener on success.
        String token = computeLocalHash(false);
        ElvavoConnectMassMarket connect = getConnect();
        if (connect != null) {
            elvavoMeResponseListener = new MyAccessElvavoMeResponseListener(token);

            final List<IM800UserPreferenceListener> listeners = snapshotListeners();
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for (IM800UserPreferenceListener listener : listeners) {
                        listener.onSyncStatusChanged(true);
                    }
                }
            });

            // Only SHOW_MY_CALLER_ID is sent; unset reads as shown.
            boolean elvavoMeEnabled = Boolean.valueOf(getPreference(SyncRequiredField.SHOW_MY_CALLER_ID.prefKey, "true"));
            // The in-flight state ends only through the listener's onSuccess or onFailure.
            connect.setUserElvavoMeDisplayPreference(elvavoMeEnabled, elvavoMeResponseListener);
        }
    }

    private void syncPreferences(boolean force) {
        // While a request is in flight nothing new is sent; that request's success handler calls
        // this again, so changes made meanwhile still go out.
        if (!isUserPrefSyncing()) {
            List<MUMSPreferenceAttribute> attributes = buildSyncAttributes();
            String token = computeHashFromAttributes(attributes);

            // Non-forced syncs stop when the token of the current values equals the one stored
            // after the last success.
            if (!force && isUserPrefTokenSynced(token)) {
                Log.d(TAG, "Data is already synced.");
            } else {
                syncUserPreferences(attributes);
            }
        } else {
            Log.d(TAG, "Data is syncing.");
        }
    }

    /**
     * Same gate as syncPreferences, for the caller-id channel and its own stored token.
     */
    private void syncElvavoMe(boolean force) {
        if (!isElvavoMeSyncing()) {
            String token = computeLocalHash(false);

            if (!force && isElvavoMeTokenSynced(token)) {
                Log.d(TAG, "MyElvavoMeSetting is already synced.");
            } else {
                syncElvavoMeSetting();
            }
        } else {
            Log.d(TAG, "MyElvavoMeSetting is syncing.");
        }
    }

    /**
     * An absent token reads as "", which equals only the hash of an empty attribute list.
     */
    private boolean isUserPrefTokenSynced(String newToken) {
        String oldToken = getPreference(PreferenceField.USER_PREF_TOKEN_KEY, "");
        return oldToken.equals(newToken);
    }

    private boolean isElvavoMeTokenSynced(String newToken) {
        String oldToken = getPreference(PreferenceField.MAAIIME_TOKEN_KEY, "");
        return oldToken.equals(newToken);
    }

    /**
     * Idle before any request has been made, and after complete, error or a failed send.
     */
    private boolean isUserPrefSyncing() {
        return userPreferenceResponseHandler != null && !userPreferenceResponseHandler.isFinished();
    }

    private boolean isElvavoMeSyncing() {
        return elvavoMeResponseListener != null && !elvavoMeResponseListener.isFinished();
    }

    /**
     * Unset means enabled, like the public flag getters.
     */
    private boolean isFindByPhoneEnabled() {
        boolean result = false;
        String value = getPreference(SyncRequiredField.FIND_FRIENDS_BY_PHONE.prefKey, "true");
        if (!TextUtils.isEmpty(value)) {
            try {
                result = Boolean.valueOf(value);
            } catch (Exception ignore) {
                // Unable to parse value
            }
        }
        return result;
    }

    private boolean isFindByPinEnabled() {
        boolean result = false;
        String value = getPreference(SyncRequiredField.FIND_FRIENDS_BY_PIN.prefKey, "true");
        if (!TextUtils.isEmpty(value)) {
            try {
                result = Boolean.valueOf(value);
            } catch (Exception ignore) {
                // Unable to parse value
            }
        }
        return result;
    }

    /**
     * Unset means enabled; isMessageNotificationEnabled combines this with the joiner flag.
     */
    private boolean isImNotificationEnabled() {
        boolean result = false;
        String value = getPreference(SyncRequiredField.IM_NOTIFICATION_ENABLED.prefKey, "true");
        if (!TextUtils.isEmpty(value)) {
            try {
                result = Boolean.valueOf(value);
            } catch (Exception ignore) {
                // Unable to parse value
            }
        }
        return result;
    }

    private boolean isJoinerNotificationEnabled() {
        boolean result = false;
        String value = getPreference(SyncRequiredField.JOINER_NOTIFICATION_ENABLED.prefKey, "true");
        if (!TextUtils.isEmpty(value)) {
            try {
                result = Boolean.valueOf(value);
            } catch (Exception ignore) {
                // Unable to parse value
            }
        }
        return result;
    }

    /**
     * Callback for one attribute request, bound to the token of what that request sent; each new
     * request gets a new handler.
     */
    private class SetUserPreferenceResponseHandler implements ElvavoIQCallback {

        private String token;
        private boolean finished;

        private SetUserPreferenceResponseHandler(String token) {
            this.token = token;
            this.finished = false;
        }

        @Override
        public void complete(String packetId, ElvavoIQ packet) {
            if (token == null) {
                token = "";
            }
            savePreference(PreferenceField.USER_PREF_TOKEN_KEY, token);
            savePreference(PreferenceField.USER_PREF_TIME_KEY, System.currentTimeMillis());
            // Marked finished before the follow-up is posted, so the syncPreferences call below
            // does not see this request as still in flight.
            finished = true;

            final List<IM800UserPreferenceListener> listeners = snapshotListeners();
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for (IM800UserPreferenceListener listener : listeners) {
                        listener.onSyncStatusChanged(false);
                    }

                    // Sync again if needed.
                    syncPreferences(false);
                }
            });
        }

        @Override
        public void error(ElvavoIQ packet) {
            error();
        }

        /**
         * Also called directly when the request could not be sent; it stores no token and does not
         * retry, so the next setter call or syncData sends again.
         */
        public void error() {
            finished = true;
            final List<IM800UserPreferenceListener> listeners = snapshotListeners();
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for (IM800UserPreferenceListener listener : listeners) {
                        listener.onSyncStatusChanged(false);
                    }
                }
            });
        }

        public boolean isFinished() {
            return finished;
        }
    }

    /**
     * Callback for one caller-id request, bound to the token hashed when it was sent.
     */
    private class MyAccessElvavoMeResponseListener implements ElvavoConnectImpl.AccessElvavoMeSettingListener {

        private String token;
        private boolean finished;

        private MyAccessElvavoMeResponseListener(String token) {
            this.token = token;
            this.finished = false;
        }

        /**
         * Same success handling as the user-preference handler: the token is saved, then
         * syncElvavoMe(false) resends only if the caller-id values changed.
         */
        @Override
        public void onSuccess(boolean currentValue) {
            if (token == null) {
                token = "";
            }
            savePreference(PreferenceField.MAAIIME_TOKEN_KEY, token);
            savePreference(PreferenceField.MAAIIME_TIME_KEY, System.currentTimeMillis());
            final List<IM800UserPreferenceListener> listeners = snapshotListeners();
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // The request counts as in flight until the follow-up sync below can run, so
                    // showOthersCallerId does not store a token that skips a change made meanwhile.
                    finished = true;
                    for (IM800UserPreferenceListener listener : listeners) {
                        listener.onSyncStatusChanged(false);
                    }

                    // Sync again if needed.
                    syncElvavoMe(false);
                }
            });
        }

        @Override
        public void onFailure(int error) {
            // Unlike onSuccess, marks finished at once, since no token is stored and no follow-up
            // sync runs.
            finished = true;
            final List<IM800UserPreferenceListener> listeners = snapshotListeners();
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for (IM800UserPreferenceListener listener : listeners) {
                        listener.onSyncStatusChanged(false);
                    }
                }
            });
        }

        public boolean isFinished() {
            return finished;
        }
    }

    /**
     * Keys for each channel's last synced token and success time, kept in the same file as the
     * settings.
     */
    private class PreferenceField {

        static final String USER_PREF_TOKEN_KEY = "LAST_SYNC_USER_PREF_TOKEN";
        static final String MAAIIME_TOKEN_KEY = "LAST_SYNC_MAAIIME_TOKEN";
        static final String USER_PREF_TIME_KEY = "LAST_SYNC_USER_PREF_TIME";
        static final String MAAIIME_TIME_KEY = "LAST_SYNC_MAAIME_TIME";

    }

    /**
     * Describes each stored setting: prefKey names its local entry, attributeKey the server
     * attribute it is sent as (null for fields left out of the attribute list), and invertValue
     * whether the boolean is negated when sent and negated back when hashed. Declaration order
     * fixes the order of attributes and hashed values, so reordering changes every token and makes
     * the next non-forced sync resend once.
     */
    private enum SyncRequiredField {

        USER_LANGUAGE("USER_LANGUAGE", ClientPreferences.Language.key(), false),
        RECOMMENDATION_ENABLED("RECOMMENDATION_ENABLED", ClientPreferences.ExcludeSearchByContacts.key(), true),
        FIND_FRIENDS_BY_PHONE("FIND_FRIENDS_BY_PHONE", ClientPreferences.ExcludeSearchByPhone.key(), true),
        FIND_FRIENDS_BY_PIN("FIND_FRIENDS_BY_PIN", ClientPreferences.ExcludeSearchByPin.key(), true),
        FIND_FRIENDS_BY_LOCATION("FIND_FRIENDS_BY_LOCATION", ClientPreferences.ExcludeSearchByLocation.key(), true),
        SHOW_MY_CALLER_ID("SHOW_MY_CALLER_ID", null, false),
        SHOW_OTHERS_CALLER_ID("SHOW_OTHERS_CALLER_ID", null, false), // Not sent to the server
        SHARE_MY_LAST_SEEN("SHARE_MY_LAST_SEEN", ClientPreferences.LastSeenHidden.key(), true),
        SEND_DISPLAYED_RECEIPT("SEND_DISPLAYED_RECEIPT", ClientPreferences.DisplayedReceiptDisabled.key(), true),
        /**
         * The storage key differs from the constant name; changing any prefKey leaves values
         * stored under the old key unread and reverts the setting to its default.
         */
        IM_NOTIFICATION_ENABLED("MESSAGE_NOTIFICATION_ENABLED", ClientPreferences.NotificationImSetting.key(), false),
        JOINER_NOTIFICATION_ENABLED("JOINER_NOTIFICATION_ENABLED", ClientPreferences.NotificationJoinerSetting.key(), false);


        String prefKey;
        String attributeKey;
        boolean invertValue;

        SyncRequiredField(String prefKey, String attributeKey, boolean invertValue) {
            this.prefKey = prefKey;
            this.attributeKey = attributeKey;
            this.invertValue = invertValue;
        }

        /**
         * Linear search over the fields; returns null for a null or unknown key, and fields
         * without an attribute key never match.
         */
        static SyncRequiredField findByAttributeKey(String attributeKey) {
            for (SyncRequiredField value : SyncRequiredField.values()) {
                if (value.attributeKey != null && value.attributeKey.equals(attributeKey)) {
                    return value;
                }
            }
            return null;
        }
    }
}
