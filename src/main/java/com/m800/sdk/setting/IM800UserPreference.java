package com.m800.sdk.setting;

import com.m800.sdk.IM800Management;

/**
 * User preferences, kept locally and synced with the server.
 */
public interface IM800UserPreference {
    interface IM800UserPreferenceListener {
        void onLanguageUpdated(IM800Management.M800Language language);

        void onRecommendationEnabled(boolean enabled);

        void onFindUsersByPinPhoneEnabled(boolean enabled);

        void onFindUsersByLocationEnabled(boolean enabled);

        void onShowingMyCallerId(boolean show);

        void onShowingOthersCallerId(boolean show);

        void onSharingMyPresence(boolean share);

        void onDisplayedReceiptEnabled(boolean enabled);

        void onMessageNotificationEnabled(boolean enabled);

        void onSyncStatusChanged(boolean syncing);
    }

    @Deprecated
    void setLanguage(String language);

    void setLanguage(IM800Management.M800Language language);

    @Deprecated
    String getLanguage(String defaultValue);

    IM800Management.M800Language getLanguage(IM800Management.M800Language defaultValue);

    void enableRecommendation(boolean enable);

    boolean isRecommendationEnabled();

    void enableFindUsersByPinPhone(boolean enable);

    boolean isFindUsersByPinPhoneEnabled();

    void enableFindUsersByLocation(boolean enable);

    boolean isFindUsersByLocationEnabled();

    void showMyCallerId(boolean show);

    boolean isShowingMyCallerId();

    void showOthersCallerId(boolean show);

    boolean isShowingOthersCallerId();

    void shareMyPresence(boolean share);

    boolean isSharingMyPresence();

    void enableDisplayedReceipt(boolean enable);

    boolean isDisplayedReceiptEnabled();

    void enableMessageNotification(boolean enable);

    boolean isMessageNotificationEnabled();

    boolean isDataSynced();

    boolean isDataSyncing();

    long getLastSyncTime();

    void syncData(boolean force);

    void addListener(IM800UserPreferenceListener listener);

    void removeListener(IM800UserPreferenceListener listener);

    void clearListeners();
}
