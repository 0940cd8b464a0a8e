package com.elvavo.connect;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.m800.sdk.user.contact.M800NativeAddressBookLoader;
import com.elvavo.account.ContactSyncTask;
import com.elvavo.connect.carriersettings.M800CarrierSettings;
import com.elvavo.connect.carriersettings.RetrieveCarrierSettingsException;
import com.elvavo.connect.impl.ElvavoConnectConfiguration;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.management.messages.MUSSFindSingleUserRequest;
import com.elvavo.management.messages.dto.EarnCreditReason;
import com.elvavo.management.messages.dto.MUMSPreferenceAttribute;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.management.messages.enums.ValidationType;
import com.elvavo.management.messages.v2.MUMSUserIdentity;
import com.elvavo.management.messages.v2.MUMSUserSignupResponseV2;

import java.util.Collection;

import javax.annotation.Nonnegative;

/**
 * Adds account-level operations to IElvavoConnect: carrier settings, signup, login, identities,
 * friends, users, devices, contact sync and debug hosts.
 */
public interface ElvavoConnectMassMarket extends IElvavoConnect{

    /**
     * Getting login carrier settings
     * @param countryCode country code
     * @param includeOtherCarriers include other carrier settings
     * @param callback result callback
     */
    void retrieveCarrierSettings(String countryCode,
                                 boolean includeOtherCarriers,
                                 ElvavoConnectInteractor.Callback<M800CarrierSettings, RetrieveCarrierSettingsException> callback);

    /**
     * Signup related methods
     */
    void signup(@Nullable final MUMSUserIdentity identity,
                      @Nullable final String password,
                      @Nullable final String validationCode,
                      @Nullable final ValidationType validationType,
                      final boolean newValidationRequest,
                      @Nullable final String referralCode,
                      @Nullable final HttpRequestManager.Callback<MUMSUserSignupResponseV2> callback,
                      final boolean retryIfPasswordExist);

    /**
     * Login related method
     */
    int loginUser(@NonNull final String password,
                       @NonNull final String newPassword,
                       @Nullable final ElvavoIQCallback iqCallback);

    /**
     * Validate related method
     */
    int validateDeviceCode(@NonNull final String deviceId, final ElvavoIQCallback callback);

    /**
     * Update the push token of the device
     */
    int updatePushToken(final @NonNull String deviceId, @NonNull String deviceToken, final @Nullable ElvavoIQCallback callback);

    /**
     * Elvavo friends related methods
     */
    int addElvavoFriend(final String userId, final String greetingMessage);
    /**
     * These friend operations take no callback. The caller sees only the returned send code.
     */
    int acceptAddFriendRequest(final String elvavoId);
    int removeElvavoFriend(final String elvavoId);
    int declineAddFriendRequest(final String elvavoId);
    int cancelAddFriendRequest(final String elvavoId);

    /**
     * User related methods
     */
    int deactivateUser(final String password, final ElvavoIQCallback callback);
    /**
     * Sends a report about another user. The reason and the content go as separate fields.
     */
    int reportUser(final String userId, final String reportReason,
                   final String reportContent, final ElvavoIQCallback callback);

    /**
     * Sends all the attributes in the collection in one request.
     */
    int updateUserPreferences(final Collection<MUMSPreferenceAttribute> attributes, final ElvavoIQCallback callback);

    /**
     * User recommendation related methods
     */
    int getRecommendedUsers(final ElvavoIQCallback callback);
    int removeRecommendedUser(final String userId, final String reason, final ElvavoIQCallback callback);
    /**
     * One message is used for every number in the array.
     */
    int inviteNumbers(final String[] numbers, final String message, final ElvavoIQCallback callback);
    int findUserByLocation(double latitude, double longitude, float radius, final ElvavoIQCallback callback);

    /**
     * User Credit related methods
     */
    int earnCreditOfType(EarnCreditReason type, final ElvavoIQCallback callback);

    /**
     * User Identity related methods
     */
    int addIdentity(@NonNull MUMSUserIdentity identity,
                         @Nullable String password,
                         @Nullable String email,
                         @Nullable ValidationType validationType,
                         boolean createNewVerificationCode,
                         @Nullable ElvavoIQCallback callback);

    /**
     * Unlike addIdentity, validationType is required here.
     */
    int verifyIdentity(@NonNull final MUMSUserIdentity identity,
                            @Nullable final String password,
                            @Nullable final String verificationCode,
                            @NonNull final ValidationType validationType,
                            @Nullable final ElvavoIQCallback callback);

    /**
     * The identity is required; the callback may be null.
     */
    int removeIdentity(@NonNull final MUMSUserIdentity identity,
                   @Nullable final ElvavoIQCallback callback);

    /**
     * Find single user
     * @param attrType Type Specific Query Attributes
     * @param value Value which client are interested to query with
     * @param callback The async callback
     * @return Error code of this request
     */
    int findSingleUser(@NonNull final MUSSFindSingleUserRequest.SearchAttributeType attrType,
                       @NonNull final String value,
                       @Nullable final ElvavoIQCallback callback);

    /**
     * Social Network related methods
     */
    int updateSocialIdentity(String channelUserId,
                             SocialNetworkType type,
                             String socialProviderId,
                             long validationExpirationTimestamp,
                             String socialNetworkToken,
                             ElvavoIQCallback callback);

    /**
     * Identifies the social account with the same three values as updateSocialIdentity, but
     * without a token or expiry.
     */
    int deactivateSocialIdentity(String channelUserId,
                                 SocialNetworkType type,
                                 String socialProviderId,
                                 ElvavoIQCallback callback);


    /**
     * Query Available device list
     * @param callback Callback
     * @return return code for IQ send
     */
    int getDeviceList(@NonNull final ElvavoIQCallback callback);

    /**
     * Kick all devices
     * @param callback Callback
     * @return return code for IQ send
     */
    int kickAllDevices(boolean includeCurrentDevice, final ElvavoIQCallback callback);

    /**
     * Kick specific device
     * @param deviceId Device ID
     * @param callback Callback
     * @return return code for IQ send
     */
    int kickDevice(@NonNull final String deviceId, final ElvavoIQCallback callback);

    /**
     * Get current device id
     * @return device ID in current application
     */
    String getCurrentDeviceId();

    //Native Address book
    void setNativeAddressBookLoader(M800NativeAddressBookLoader native_address_book_loader);
    /**
     * Returns the loader set through setNativeAddressBookLoader.
     */
    M800NativeAddressBookLoader getNativeAddressBookLoader();

    /**
     * Contact sync
     */
    boolean isSyncingContact();
    /**
     * Minimum interval between contact syncs. It must not be negative.
     */
    void setMinContactSyncInterval(@Nonnegative long mMinContactSyncInterval);

    /**
     * Returns its result directly rather than through a callback.
     */
    ContactSyncTask.ContactSyncResult syncAddressBook(boolean isForceSync);

    /**
     * Takes the same argument types as the debug-host setters on HttpRequestManager.
     */
    void setEnableDebugHost(boolean enable);
    void setDebugHosts(String[] hosts);

    /**
     * Setter counterpart of IElvavoConnect.getConfiguration.
     */
    void setConfiguration(ElvavoConnectConfiguration configuration);

    /**
     * Push channel identifiers. As interface fields they are static and final whether or not the
     * modifiers are written.
     */
    public static final String PUSH_GCM = "GCM";
    public static final String PUSH_MQTT = "MQTT";
    public static final String PUSH_JPUSH = "JPUSH";
}
