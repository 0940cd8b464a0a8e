/*
 * Connects an Android client to account, device, push, social and user-search services. Signup
 * goes through an HTTP request manager. Most other operations wrap a message in an IQ or presence
 * packet and send it over the base class's channel. Server replies come back through anonymous
 * callbacks, which first update the local ElvavoDatabase or managed-object store and only then
 * forward to the caller's callback. Signup stores the JID, credentials and configuration username
 * that later calls read. Contact sync state is shared through atomic fields, and the address book
 * loader through synchronized accessors.
 */
package com.elvavo.connect.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.m800.sdk.user.contact.M800NativeAddressBookLoader;
import com.elvavo.Log;
import com.elvavo.account.ContactSyncTask;
import com.elvavo.channel.ChannelConfiguration;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.ElvavoJid;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.channel.packet.ElvavoRequest;
import com.elvavo.channel.packet.ElvavoResponse;
import com.elvavo.channel.packet.devices.DeviceManagerRequest;
import com.elvavo.channel.packet.earncredit.EarnCreditRequest;
import com.elvavo.channel.packet.findfriends.UserSourcingFactory;
import com.elvavo.connect.HttpRequestManager;
import com.elvavo.connect.ElvavoConnectInteractor;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.connect.carriersettings.M800CarrierSettings;
import com.elvavo.connect.carriersettings.RetrieveCarrierSettings;
import com.elvavo.connect.carriersettings.RetrieveCarrierSettingsException;
import com.elvavo.connect.httptask.AuthorizationHeaderGenerator;
import com.elvavo.connect.httptask.AuthorizationHeaderGeneratorImpl;
import com.elvavo.connect.httptask.GetCarrierSettingsRequestTask;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.contact.DefaultNativeAddressBookLoader;
import com.elvavo.database.DBAdditionalIdentity;
import com.elvavo.database.DBSuggestedProfile;
import com.elvavo.database.DBUserIdentity;
import com.elvavo.database.M800DBModuleManager;
import com.elvavo.database.ElvavoDB;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.management.messages.MCESEarnCreditRequest;
import com.elvavo.management.messages.MCESInviteMappingRequest;
import com.elvavo.management.messages.MUMSActiveDeviceListRequest;
import com.elvavo.management.messages.MUMSDeactivateAllDevicesRequest;
import com.elvavo.management.messages.MUMSDeactivateDeviceRequest;
import com.elvavo.management.messages.MUMSQrCodeValidationRequest;
import com.elvavo.management.messages.MUMSUpdatePushTokenRequest;
import com.elvavo.management.messages.MUMSUpdatePushTokenResponse;
import com.elvavo.management.messages.MUMSUserDeactivationRequest;
import com.elvavo.management.messages.MUMSUserLoginRequest;
import com.elvavo.management.messages.MUMSUserLoginResponse;
import com.elvavo.management.messages.MUMSUserPreferencesRequest;
import com.elvavo.management.messages.MUMSUserSignupResponse;
import com.elvavo.management.messages.MUSSFindSingleUserRequest;
import com.elvavo.management.messages.MUSSFindSingleUserResponse;
import com.elvavo.management.messages.MUSSFindUsersByLocationRequest;
import com.elvavo.management.messages.MUSSGetRecommendationsRequest;
import com.elvavo.management.messages.MUSSGetRecommendationsResponse;
import com.elvavo.management.messages.MUSSRemoveRecommendationRequest;
import com.elvavo.management.messages.MUSSRemoveRecommendationResponse;
import com.elvavo.management.messages.MUSSReportUserRequest;
import com.elvavo.management.messages.dto.EarnCreditReason;
import com.elvavo.management.messages.dto.MUMSAdditionalIdentity;
import com.elvavo.management.messages.dto.MUMSApplication;
import com.elvavo.management.messages.dto.MUMSApplicationProvisionalInformation;
import com.elvavo.management.messages.dto.MUMSAttribute;
import com.elvavo.management.messages.dto.MUMSPreferenceAttribute;
import com.elvavo.management.messages.dto.MUMSPushToken;
import com.elvavo.management.messages.dto.MUMSPushTokenValue;
import com.elvavo.management.messages.dto.MUMSSocialIdentity;
import com.elvavo.management.messages.dto.MUMSVersionUpgrade;
import com.elvavo.management.messages.dto.UserDetails;
import com.elvavo.management.messages.dto.UserRecommendation;
import com.elvavo.management.messages.enums.AttributeAction;
import com.elvavo.management.messages.enums.IdentityType;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.management.messages.enums.ValidationType;
import com.elvavo.management.messages.http.MUMSHttpErrorResponse;
import com.elvavo.management.messages.social.MUMSSocialDeactivationRequest;
import com.elvavo.management.messages.social.MUMSUpdateSocialAuthorizationTokenRequest;
import com.elvavo.management.messages.v2.MUMSUserAddIdentityRequestV2;
import com.elvavo.management.messages.v2.MUMSUserIdentity;
import com.elvavo.management.messages.v2.MUMSUserRemoveIdentityRequestV2;
import com.elvavo.management.messages.v2.MUMSUserSignupRequestV2;
import com.elvavo.management.messages.v2.MUMSUserSignupResponseV2;
import com.elvavo.management.messages.v2.MUMSUserVerifyRequestV2;
import com.elvavo.type.ElvavoError;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.DeviceInfoHelper;
import com.elvavo.utils.ElvavoScheduler;
import com.elvavo.utils.ElvavoSchedulerImpl;
import com.elvavo.utils.ElvavoSimpleCrypto;
import com.elvavo.utils.ElvavoStringUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnegative;

/**
 * Mass-market client built on ElvavoConnectImpl. It covers signup and login over HTTP, identity,
 * device, push, social and friend requests over the channel, and throttled native address book
 * sync. Channel calls return the sendIQ/sendPresence result, or an error code when no channel is
 * available, and in that case no callback is ever invoked.
 */
public class ElvavoConnectMassMarketImpl extends ElvavoConnectImpl implements ElvavoConnectMassMarket {
    private static final String TAG = ElvavoConnectMassMarketImpl.class.getSimpleName();

    /**
     * Pattern for push token timestamps, ending in a literal Z; formatUtcTimestamp sets the UTC
     * zone so that the literal matches the formatted time.
     */
    private static final String UTC_TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    /**
     * Default throttle for syncAddressBook: 60 * 1000 = 60000 ms, so a sync is refused when the
     * previous successful one finished less than a minute ago.
     */
    private static final long DEFAULT_SYNC_INTERVAL_MILLIS = 60 * 1000L;

    /**
     * True while a syncAddressBook call holds the sync slot. It is taken by compareAndSet and
     * cleared on every exit after that, so a concurrent caller gets Error_OtherTaskRunning.
     */
    private final AtomicBoolean contactSyncing;
    /**
     * Minimum gap in milliseconds between syncs; atomic so that setMinContactSyncInterval can
     * change it from any thread while a sync is checking it.
     */
    private final AtomicLong minContactSyncInterval;
    /**
     * Wall-clock time of the last sync that returned without throwing. It starts at 0, so the
     * first sync after construction is never throttled.
     */
    private final AtomicLong lastContactSyncTime;

    /**
     * Read and written only through the synchronized accessors at the end of the class, apart from
     * the default set in the constructor.
     */
    private M800NativeAddressBookLoader nativeAddressBookLoader;
    private M800DBModuleManager dbModuleManager;

    /**
     * Used by signup and the debug-host setters; setConfiguration replaces it with a new instance
     * built from the new configuration.
     */
    private HttpRequestManager httpRequestManager;
    private ElvavoScheduler carrierSettingsScheduler;
    private AuthorizationHeaderGenerator authorizationHeaderGenerator;
    private RetrieveCarrierSettings retrieveCarrierSettings;

    /**
     * Builds the HTTP manager, the sync throttling state, a default address book loader and the
     * carrier-settings interactor. The database module manager is kept for the wipe and
     * re-initialise calls made during signup.
     */
    public ElvavoConnectMassMarketImpl(ElvavoConnectConfiguration configuration, M800DBModuleManager dbModuleManager) {
        super(configuration);

        httpRequestManager = new HttpRequestManagerImpl(configuration);

        contactSyncing = new AtomicBoolean(false);
        minContactSyncInterval = new AtomicLong(DEFAULT_SYNC_INTERVAL_MILLIS);
        lastContactSyncTime = new AtomicLong(0L);

        // The current user's phone number and call code are read once, here. A later signup that
        // stores a new phone number does not rebuild this loader.
        String phoneNumber = ElvavoDatabase.User.getCurrentUserPhoneNumber();
        String callCode = ElvavoDatabase.User.getCurrentUserCallCode();
        nativeAddressBookLoader = new DefaultNativeAddressBookLoader(phoneNumber, callCode);
        this.dbModuleManager = dbModuleManager;
        // The scheduler and header generator must be assigned before createCarrierSettingsTask
        // runs below, because that method reads both fields; moving these lines after it would
        // hand the task nulls.
        carrierSettingsScheduler = new ElvavoSchedulerImpl();
        authorizationHeaderGenerator = new AuthorizationHeaderGeneratorImpl();
        // Carrier settings are cached in the database through this helper. The getter returns the
        // stored settings only when their alias equals the requested identifier, e.g. stored alias
        // "x" with identifier "y" gives null, so cached settings for a different carrier are never
        // returned.
        retrieveCarrierSettings = new RetrieveCarrierSettings(carrierSettingsScheduler, this.configuration, createCarrierSettingsTask(), ElvavoConnectMassMarketImpl.this, new RetrieveCarrierSettings.DbHelper() {
            @Override
            public void setCarrierSettings(M800CarrierSettings carrierSettings) {
                ElvavoDatabase.System.setCarrierSettings(carrierSettings);
            }

            @Override
            public M800CarrierSettings getCarrierSettings(String identifier) {
                M800CarrierSettings carrierSettingsFromDB = ElvavoDatabase.System.getCarrierSettings();
                if (carrierSettingsFromDB == null ||
                        !identifier.equals(carrierSettingsFromDB.getCarrierAlias())) {
                    return null;
                }
                return carrierSettingsFromDB;
            }
        });
    }

    /**
     * Posts a V2 signup request over HTTP and, when a reply arrives, stores the new account
     * through handleSignupResponse before calling back. Validation type, request id and code are
     * sent only when validationType is non-null. A reply whose username, carrier, password or SSO
     * token is empty reaches the caller as HTTP_INVALID_RESPONSE_CONTENT with a null error body.
     * The callback may be null; local state is still updated.
     */
    @Override
    public void signup(MUMSUserIdentity userIdentity, String validationRequestId, String validationCode, ValidationType validationType, boolean nonVerification, String language, final HttpRequestManager.Callback<MUMSUserSignupResponseV2> callback, boolean checkBackUpDB) {
        MUMSUserSignupRequestV2 request = new MUMSUserSignupRequestV2();
        request.setCarrierIdentifier(getConfiguration().getCarrierName());
        request.setNonVerifiedMode(nonVerification);
        request.setApplicationKey(getConfiguration().getApplicationKey());
        request.setUserIdentity(userIdentity);
        request.setMobileDevice(getConfiguration().getMobileDevice());
        if(validationType != null){
            request.setValidationType(validationType.name());
            request.setValidationRequestId(validationRequestId);
            request.setValidationCode(validationCode);
        }
        // Final copies let the anonymous callback below use the arguments after signup has
        // returned.
        final MUMSUserIdentity identity = userIdentity;
        final boolean finalNonVerification = nonVerification;
        final String finalLanguage = language;
        final boolean finalCheckBackUpDB = checkBackUpDB;
        httpRequestManager.post(getContext(), HttpRequestManager.RequestMethod.Signup, null, request, MUMSUserSignupResponseV2.class, new HttpRequestManager.Callback<MUMSUserSignupResponseV2>() {
            @Override
            public void onComplete(MUMSUserSignupResponseV2 result) {
                Log.d(TAG, "Signup onComplete");
                // All local saving and the reconnect finish before the caller's callback runs, so
                // the caller sees a fully stored account in onComplete.
                boolean success = handleSignupResponse(result, identity, finalNonVerification, finalLanguage, finalCheckBackUpDB);
                if (callback != null) {
                    if (success) {
                        callback.onComplete(result);
                    } else {
                        callback.onError(ElvavoError.HTTP_INVALID_RESPONSE_CONTENT.code(), null);
                    }
                }
            }

            @Override
            public void onError(long errorCode, MUMSHttpErrorResponse result) {
                Log.d(TAG, "Signup onError");
                if (callback != null) {
                    // HTTP failures are forwarded unchanged and leave local state untouched.
                    callback.onError(errorCode, result);
                }
            }
        });
    }

    /**
     * Delegates to the interactor built in the constructor. useCache travels in the params, and
     * the DbHelper given there decides whether a cached entry matches the alias.
     */
    @Override
    public void retrieveCarrierSettings(String carrierAlias, boolean useCache, ElvavoConnectInteractor.Callback<M800CarrierSettings, RetrieveCarrierSettingsException> callback) {
        retrieveCarrierSettings.execute(new RetrieveCarrierSettings.Params(carrierAlias, useCache), callback);
    }

    /**
     * Called once, from the constructor. The task shares the carrier-settings scheduler with the
     * interactor and receives the configuration object held at that moment.
     */
    private GetCarrierSettingsRequestTask createCarrierSettingsTask() {
        return new GetCarrierSettingsRequestTask(configuration.getContext(), carrierSettingsScheduler, authorizationHeaderGenerator, configuration);
    }

    /**
     * Returns true only when username, carrier, password and SSO token are all non-empty;
     * otherwise nothing is stored and no reconnect happens. The database is wiped or restored
     * first, so the writes that follow land in the database that will be kept. User, social,
     * credential, flag and provision data are then written, and reconnect(true) runs last.
     */
    private boolean handleSignupResponse(MUMSUserSignupResponse response, MUMSUserIdentity userIdentity, boolean nonVerification, String language, boolean checkBackUpDB) {
        boolean success = false;
        String username = response.getUsername();
        String carrier = response.getCarrierName();
        String password = response.getPassword();
        String ssoToken = response.getSsoToken();
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(carrier) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(ssoToken)) {
            ElvavoJid elvavoJid = new ElvavoJid(username, carrier);
            String jid = elvavoJid.toBareJid();

            // Without a backup check, the stored current-user JID decides what happens. A
            // different JID, compared ignoring case, wipes the private databases and records the
            // new JID. The same JID keeps the existing data.
            if (!checkBackUpDB) {
                SharedPreferences sp = getContext().getSharedPreferences("M800ImportantConfig", Context.MODE_PRIVATE);
                String previousUser = sp.getString("com.elvavo.user.current.user", "");
                if (!jid.equalsIgnoreCase(previousUser)) {
                    // current user has changed, cleanup of private db files are necessary for new user
                    ElvavoDB.deleteDB(getContext(), true, dbModuleManager);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("com.elvavo.user.current.user", jid);
                    // commit writes synchronously, so the new JID is persisted before the signup
                    // data below is saved.
                    editor.commit();
                }
            } else {
                // With checkBackUpDB set, the JID comparison and wipe above are skipped, and
                // restoreDatabase may swap in a backup file instead.
                restoreDatabase(jid);
            }

            saveSignupUser(nonVerification, userIdentity, language, jid, response);
            saveSocialIdentity(response);
            saveCredentials(response, username);
            // Both flags are raised only on a successful signup, after the account data has been
            // written.
            ElvavoDatabase.System.FreshStartup.set(true);
            ElvavoDatabase.System.InitialLogin.set(true);
            saveProvisionalInformation(response);
            // The reconnect follows saveCredentials because that method is what puts username,
            // password and token into the configuration.
            reconnect(true);
            success = true;
        }

        return success;
    }

    /**
     * Restores app.db from app.db.bak, which sits in the same directory. This happens only when
     * the backup is a regular file and jid matches the stored current user, ignoring case. After
     * the rename the database layer is re-initialised, and the device's unique identifier must
     * equal the configured device id; otherwise the restored data is deleted and the crypto seed
     * is reset to that id.
     */
    private void restoreDatabase(final String jid){
        Log.d(TAG, "<SignUp> Start to restore DB...");

        File dbFile = getContext().getDatabasePath("app.db");
        File dbBackup  = new File(dbFile.getPath() + ".bak");

        if(dbBackup.exists() && dbBackup.isFile()){

            // An unset entry reads as the empty default and cannot match the non-empty jid that
            // the test below requires.
            String strCurUser = getContext().getSharedPreferences("ElvavoImportantConfig",
                    Context.MODE_PRIVATE).getString("com.elvavo.user.current.user", "");

            //Restore backup only if the backup user is current user
            if((!jid.isEmpty()) && (jid.equalsIgnoreCase(strCurUser))) {
                // The live file is removed so that the backup can take its path. If deletion fails
                // nothing is logged, and the rename is still attempted.
                if (dbFile.exists() && dbFile.delete()) {
                    Log.d(TAG, "<SignUp> Removed the current DB file for restore :" + dbFile.getAbsolutePath());
                }
                if(dbBackup.renameTo(dbFile)){
                    // The database layer is re-initiated on the renamed file before any
                    // ElvavoDatabase access below, so that those writes reach the restored data.
                    ElvavoDB.reInitiate(getContext(), dbModuleManager);

                    //Checking device id. This is very IMPORTANT
                    boolean isRecovered = false;

                    // An empty unique identifier leaves isRecovered false, which sends the restore
                    // down the delete path.
                    String userPhone = new DeviceInfoHelper(getContext()).getUniqueIdentifier();
                    String savedPhone = getConfiguration().getDeviceId();

                    if(!userPhone.isEmpty())
                        isRecovered = userPhone.equals(savedPhone);

                    if(isRecovered){
                        Log.e(TAG, "<SignUp> Restored back up DB");
                        // Restored, so force a group membership resync
                        ElvavoDatabase.Chat.UserMembershipLastSyncTime.set(null);
                        ElvavoDatabase.Chat.UserMembershipLastSyncedGroupId.set(null);
                        ElvavoDatabase.Chat.UserMembershipSynced.set(false);

                    }
                    else{
                        Log.e(TAG, "Failed to recover crypto seed, abandon database restore!");
                        //Failed. Remove the imported user DB
                        ElvavoDB.deleteDB(getContext(), true, dbModuleManager);
                        // The seed is reset to the configured device id, the same value used when
                        // no backup exists.
                        ElvavoSimpleCrypto.setAndSaveSeed(savedPhone);
                    }
                } else {
                    // The rename failed, so there is no re-initialise and no seed change. The live
                    // file stays deleted if the delete above succeeded.
                    Log.e(TAG, "<SignUp> DB backup file cannot be restore!");
                }
            }
            //Need to remove the backup file
            if(dbBackup.delete()) {
                // The backup is deleted in every branch. After a successful rename nothing remains
                // at that path, so this log appears only when no rename took place, for example
                // when the backup belongs to a different user.
                Log.d(TAG, "<SignUp> Removed backup DB : " + dbBackup.getAbsolutePath());
            }
        } else {
            // No backup file, so the crypto seed comes straight from the configured device id.
            ElvavoSimpleCrypto.setAndSaveSeed(getConfiguration().getDeviceId());
        }
        Log.d(TAG, "<SignUp> Restore DB done");
    }

    /**
     * Writes the signup user's JID, primary identity, phone region, language, credit, profile,
     * phone number, additional identities and preferences. Each optional part of the response is
     * skipped when null, so a minimal reply stores only the JID, identity, region and language.
     */
    private void saveSignupUser(boolean nonVerification, MUMSUserIdentity userIdentity, String language, String jid, MUMSUserSignupResponse signupResp) {
        ElvavoDatabase.User.setUserJid(jid);

        // verification flag
        Log.d(TAG, "<SignUp> nonVerifiedMode: " + nonVerification);
        // The identity counts as unverified only when the caller asked for non-verified mode and
        // the server also reports it unverified. For example, nonVerification false gives verified
        // true whatever the server says.
        boolean verified = true;
        if (nonVerification && !signupResp.isVerified()) {
            verified = false;
        }
        Log.d(TAG, "<SignUp> isVerified: " + verified);
        ManagedObjectFactory.UserIdentity.addIdentity(userIdentity, true, verified);
        // A null identity stores a null region instead of failing on this line.
        ElvavoDatabase.User.setCurrentUserPhoneRegion(userIdentity == null ? null : userIdentity.getCountryCode());

        // language setting
        ClientPreferences.Language.setImmediately(language);
        // The language is written to client preferences immediately and to the running
        // configuration, so both hold the same value.
        getConfiguration().setUserLanguage(language);

        // credit information
        if (signupResp.getCreditInfo() != null) {
            ElvavoDatabase.UserCredit.setCreditInformation(signupResp.getCreditInfo());
        }

        // user profile
        if(signupResp.getUserProfile() != null) {
            UserProfile userProfile = new UserProfile();
            userProfile.fromAttributes(signupResp.getUserProfile());

            ManagedObjectFactory.UserProfile.saveProfile(jid, userProfile);
        }

        // save phone number
        String phoneNumber = signupResp.getE164PhoneNumber();
        if (phoneNumber != null) {
            ElvavoDatabase.User.setCurrentUserPhoneNumber(phoneNumber);
        }

        // save additional identities
        final ManagedObjectContext moc = new ManagedObjectContext();
        // Every additional identity is tagged with the signup JID and added to one context.
        // saveContext(true) runs even when the collection is null or empty.
        Collection<MUMSAdditionalIdentity> adIdentities = signupResp.getAdditionalIdentities();
        if (adIdentities != null && !adIdentities.isEmpty()) {
            for (DBAdditionalIdentity dbAdditionalIdentity : DBAdditionalIdentity.convert(adIdentities)) {
                dbAdditionalIdentity.setJid(jid);
                moc.addManagedObject(dbAdditionalIdentity);
            }
        }
        moc.saveContext(true);

        //user preferences
        if (signupResp.getPreferences() != null)
            ClientPreference.applyAttributes(signupResp.getPreferences());
    }

    /**
     * Only the first social identity is stored, into the Facebook token, name and id entries,
     * whatever network it came from. The name joins first (or full), middle and last names with
     * single spaces and skips null parts: "Ann", null, "Lee" gives "Ann Lee"; all null gives an
     * empty name.
     */
    private void saveSocialIdentity(MUMSUserSignupResponse signupResp) {
        Collection<MUMSSocialIdentity> socialIdentities = signupResp.getSocialIdentities();
        if (socialIdentities != null && !socialIdentities.isEmpty()) {
            MUMSSocialIdentity socialIdentity = socialIdentities.iterator().next();
            StringBuilder builder = new StringBuilder();
            if(socialIdentity.getFirstNameOrFullName() != null) {
                builder.append(socialIdentity.getFirstNameOrFullName());
            }
            if(socialIdentity.getMiddleName() != null) {
                if(builder.length() > 0) {
                    builder.append(" ");
                }
                builder.append(socialIdentity.getMiddleName());
            }
            if(socialIdentity.getLastName() != null) {
                if(builder.length() > 0) {
                    builder.append(" ");
                }
                builder.append(socialIdentity.getLastName());
            }
            String name = builder.toString();

            Log.d(TAG, "<SignUp> FaceBook Name: " + name);

            ElvavoDatabase.Social.FacebookToken.set(socialIdentity.getAuthorizationToken());
            ElvavoDatabase.Social.FacebookName.set(name);
            ElvavoDatabase.Social.FacebookId.set(socialIdentity.getUserId());
        }
    }

    /**
     * Password and SSO token go to the database and to the running configuration together, and the
     * reconnect that follows signup uses the configuration. Channel verification values are
     * written only when non-empty, and the device secret only when non-null, so an empty field in
     * the reply keeps any previously stored value.
     */
    private void saveCredentials(MUMSUserSignupResponse signupResp, String username) {
        String password = signupResp.getPassword();
        String ssoToken = signupResp.getSsoToken();
        ElvavoDatabase.User.setCurrentUserPassword(password);
        ElvavoDatabase.User.setCurrentUserToken(ssoToken);

        // also fill in connection object
        ElvavoConnectConfiguration config = getConfiguration();
        config.setUsername(username);
        config.setPassword(password);
        config.setToken(ssoToken);

        // for ElvavoChannel verify
        final String verifyCaps = signupResp.getCapabilities();
        final String verifySig = signupResp.getCapsig();
        final String deviceSecret = signupResp.getDeviceSecret();
        final String verifyExpires = String.valueOf(signupResp.getExpires());
        if (!TextUtils.isEmpty(verifySig)) {
            ElvavoDatabase.Connection.Capsig.set(verifySig);
        }
        if (!TextUtils.isEmpty(verifyCaps)) {
            ElvavoDatabase.Connection.Capabilities.set(verifyCaps);
        }
        if (!TextUtils.isEmpty(verifyExpires)) {
            ElvavoDatabase.Connection.Expires.set(verifyExpires);
        }
        if (deviceSecret != null) {
            ElvavoDatabase.Connection.setDeviceSecret(deviceSecret);
        }

        // carrier information
        ElvavoDatabase.AppConfig.ApplicationCarrier.set(signupResp.getCarrierName());
    }

    /**
     * When provisioning data is present, it is stored and a channel allocation update is always
     * signalled. processVersionUpgrade signals only when setProvision reports changed channels. No
     * version-upgrade check runs on signup.
     */
    private void saveProvisionalInformation(MUMSUserSignupResponse signupResp) {
        MUMSApplicationProvisionalInformation aprovInfo = signupResp.getProvisionalInformation();
        if (aprovInfo != null) {
            ElvavoDatabase.System.setProvision(aprovInfo);
            channelAllocationUpdated();
            Log.d(TAG, "<SignUp> Save provision done");
        }
    }

    /**
     * Stores provisioning data, then decides whether to announce an upgrade by comparing the
     * offered version with the app's own version. For a non-critical upgrade, the baseline is
     * raised to the last ignored version when that is higher, so an offer no newer than the stored
     * ignored version is not announced. A critical upgrade is compared against the real app
     * version only.
     */
    private void processVersionUpgrade(MUMSApplicationProvisionalInformation aprovInfo){
        if (aprovInfo != null) {
            int updatedChannelCount = ElvavoDatabase.System.setProvision(aprovInfo);
            if (updatedChannelCount > 0) {
                channelAllocationUpdated();
            }

            MUMSVersionUpgrade verUpgrade = aprovInfo.getVersionUpgrade();

            SharedPreferences mConfig = getContext().getSharedPreferences(
                    "M800Config", Context.MODE_PRIVATE);

            // Get current version from application
            MUMSApplication mApp = getConfiguration().getApplication();

            int iMajor = mApp.getVersionMajor();
            int iMinor = mApp.getVersionMinor();
            int iPatch = mApp.getVersionPatch();

            // Each ignored part defaults to -1 when never stored. That is below zero, so for
            // non-negative app version parts the baseline stays the app version.
            int iIgnoredMajor = mConfig.getInt("ElvavoConnect_LAST_IGNORED_VERSION_UPGRADE_MAJOR", -1);
            int iIgnoredMinor = mConfig.getInt("ElvavoConnect_LAST_IGNORED_VERSION_UPGRADE_MINOR", -1);
            int iIgnoredPatch = mConfig.getInt("ElvavoConnect_LAST_IGNORED_VERSION_UPGRADE_PATCH", -1);

            if (verUpgrade != null) {
                Log.i(TAG, String.format(Locale.US, "Upgrade version message received.\nCurrent Version: %d.%d.%d\nIgnored Version: %d.%d.%d\nUpgrade Version: %d.%d.%d\nVersion isCritical: %b",
                                iMajor, iMinor, iPatch, iIgnoredMajor, iIgnoredMinor, iIgnoredPatch,
                                verUpgrade.getMajor(), verUpgrade.getMinor(), verUpgrade.getPatch(),
                                verUpgrade.isCritical()));

                // The nested checks raise the baseline to the ignored version only when the
                // ignored version is greater or equal in major.minor.patch order. Example: app
                // 1.2.3, ignored 1.4.0: majors are equal and minor 2 < 4, so the baseline becomes
                // 1.4.0. An offer of 1.4.0 is then not announced, while 1.4.1 is. App 2.0.0 with
                // ignored 1.9.9 keeps 2.0.0.
                if (!verUpgrade.isCritical()) {
                    if (iMajor <= iIgnoredMajor) {
                        if (iMajor == iIgnoredMajor) {
                            if (iMinor <= iIgnoredMinor) {
                                if (iMinor == iIgnoredMinor) {
                                    if (iPatch <= iIgnoredPatch) {
                                        iPatch = iIgnoredPatch;
                                    }
                                } else {
                                    iMinor = iIgnoredMinor;
                                    iPatch = iIgnoredPatch;
                                }
                            }
                        } else {
                            iMajor = iIgnoredMajor;
                            iMinor = iIgnoredMinor;
                            iPatch = iIgnoredPatch;
                        }
                    }
                }

                // If the new version is greater, notify the user to upgrade
                if ((verUpgrade.getMajor() > iMajor)
                    || ((verUpgrade.getMajor() == iMajor) && (verUpgrade.getMinor() > iMinor))
                    || ((verUpgrade.getMajor() == iMajor) && (verUpgrade.getMinor() == iMinor) && (verUpgrade.getPatch() > iPatch))) {
                    // Reached only for a strictly greater version in major, minor, patch order; an
                    // offer equal to the baseline is never announced.
                    onVersionUpgrade(verUpgrade);
                }
            }
        }
    }

    /**
     * Sends a login IQ with the device id, device information and application key; the source IP
     * is left null. On completion, handleUserLoginResponse updates stored state before the
     * caller's callback runs, while errors are only forwarded. Returns NOT_CONNECTED_SERVER
     * without sending when there is no channel.
     */
    @Override
    public int loginUser(@NonNull String username, @NonNull String carrier, final ElvavoIQCallback callback) {
        MUMSUserLoginRequest loginRequest = new MUMSUserLoginRequest();
        loginRequest.setUsername(username);
        loginRequest.setCarrierName(carrier);
        loginRequest.setSourceIP(null);
        loginRequest.setDeviceId(getConfiguration().getDeviceId());
        loginRequest.setDeviceInformation(getConfiguration().getMobileDevice());
        loginRequest.setApplicationKey(getConfiguration().getApplicationKey());

        ElvavoRequest iq = new ElvavoRequest(loginRequest);

        ElvavoChannel channel = getChannel();

        if (channel != null) {
            return channel.sendIQ(iq, new ElvavoIQCallback() {
                @Override
                public void complete(final String id, final ElvavoIQ response) {
                    handleUserLoginResponse(response);
                    if (callback != null) {
                        callback.complete(id, response);
                    }
                }

                @Override
                public void error(ElvavoIQ response) {
                    if (callback != null) {
                        callback.error(response);
                    }
                }
            });
        } else {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }
    }

    /**
     * Responses that are not ElvavoResponse, or that do not parse as a login response, are logged
     * and otherwise ignored.
     */
    private void handleUserLoginResponse(ElvavoIQ response) {
        if (!(response instanceof ElvavoResponse)) {
            Log.e(TAG, "<handleUserLoginResponse> Not elvavo response!");
            return;
        }
        ElvavoResponse mResp = (ElvavoResponse) response;
        MUMSUserLoginResponse loginResponse = mResp.getElvavoResponse(MUMSUserLoginResponse.class);
        if(loginResponse == null){
            Log.e(TAG, "<handleUserLoginResponse> Not user login response!");
            return;
        }

        //Handle credit info
        if(loginResponse.getCreditInfo() != null){
            // Credit information is replaced only when the reply carries it.
            ElvavoDatabase.UserCredit.setCreditInformation(loginResponse.getCreditInfo());
            Log.d(TAG, "<handleUserLoginResponse> setCreditInformation done");
        }

        //Handle charging rate ETag
        String chargingRateETags = loginResponse.getChargingRateEtag();
        // Both ETags are written unconditionally, with whatever value the reply carries.
        ElvavoDatabase.RateTable.setChargingRateETag(chargingRateETags);
        Log.d(TAG, "<handleUserLoginResponse> setChargingRateETag: " + chargingRateETags);

        //Handle exchange rate ETag
        String exchangeRateETags = loginResponse.getExchangeRateEtag();
        ElvavoDatabase.RateTable.setExchangeRateETag(exchangeRateETags);
        Log.d(TAG, "<handleUserLoginResponse> setExchangeRateETag: " + exchangeRateETags);

        //Handle version upgrade
        MUMSApplicationProvisionalInformation aProvInfo = loginResponse.getProvisionalInformation();
        // A null provisional information object is passed through; processVersionUpgrade then does
        // nothing.
        processVersionUpgrade(aProvInfo);
        Log.d(TAG, "<handleUserLoginResponse> processVersionUpgrade done");

        // Store channel verification data
        if(!TextUtils.isEmpty(loginResponse.getCapsig()) && !TextUtils.isEmpty(loginResponse.getCapabilites())){
            // Capsig, capabilities and expiry are stored only when capsig and capabilities are
            // both non-empty. They are also copied into the current channel's configuration, so
            // the channel holds the same values as the database.
            ElvavoDatabase.Connection.Capsig.set(loginResponse.getCapsig());
            ElvavoDatabase.Connection.Capabilities.set(loginResponse.getCapabilites());
            ElvavoDatabase.Connection.Expires.set(loginResponse.getExpires());

            ElvavoChannel channel = getChannel();
            if(channel != null) {
                ChannelConfiguration channelConfig = channel.getConfiguration();
                channelConfig.setVerifyCapsig(loginResponse.getCapsig());
                channelConfig.setVerifyCapabilities(loginResponse.getCapabilites());
                channelConfig.setVerifyExpires(String.valueOf(loginResponse.getExpires()));
            }
            Log.d(TAG, "<handleUserLoginResponse> processUserVerify done");
        }
    }

    /**
     * Asks the server to add an identity to the configured user; validation fields are sent only
     * with a non-null validationType. Any completed reply, whatever its type, adds the identity
     * locally with false as the second flag (signup passes true) and verified set to
     * !nonVerification.
     */
    @Override
    public int addIdentity(@NonNull MUMSUserIdentity userIdentity, @Nullable String validationRequestId, @Nullable String validationCode, @Nullable ValidationType validationType, boolean nonVerification, @Nullable ElvavoIQCallback callback) {
        MUMSUserAddIdentityRequestV2 addIdentity = new MUMSUserAddIdentityRequestV2();
        addIdentity.setCarrierIdentifier(getConfiguration().getCarrierName());
        addIdentity.setDeviceId(getConfiguration().getDeviceId());
        addIdentity.setNonVerifiedMode(nonVerification);
        addIdentity.setUserIdentity(userIdentity);
        addIdentity.setUsername(getConfiguration().getUsername());
        if(validationType != null){
            addIdentity.setValidationType(validationType.name());
            addIdentity.setValidationRequestId(validationRequestId);
            addIdentity.setValidationCode(validationCode);
        }

        ElvavoRequest iq = new ElvavoRequest(addIdentity);

        ElvavoChannel channel = getChannel();

        if (channel != null) {
            final MUMSUserIdentity identity = userIdentity;
            final boolean verified = !nonVerification;

            return channel.sendIQ(iq, new ElvavoIQCallback() {
                @Override
                public void complete(String id, ElvavoIQ response) {
                    Log.e(TAG, "addIdentity onComplete");
                    // add identity locally
                    ManagedObjectFactory.UserIdentity.addIdentity(identity, false, verified);
                    if (callback != null) {
                        callback.complete(id, response);
                    }
                }

                @Override
                public void error(ElvavoIQ response) {
                    Log.e(TAG, "addIdentity onError");
                    if (callback != null) {
                        callback.error(response);
                    }
                }
            });
        } else {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }
    }

    /**
     * The identity must already exist locally; otherwise ILLEGAL_STATE is returned before the
     * channel is checked, and nothing is sent. The row found here is removed later, by its ID,
     * once the server replies with an ElvavoResponse.
     */
    @Override
    public int removeIdentity(@NonNull MUMSUserIdentity userIdentity, @Nullable ElvavoIQCallback callback) {
        //Check if exist
        final DBUserIdentity existIdentity = ManagedObjectFactory.UserIdentity.getIdentity(userIdentity, new ManagedObjectContext());
        if(existIdentity == null){
            return ElvavoError.ILLEGAL_STATE.code();
        }

        MUMSUserRemoveIdentityRequestV2 removeIdentity = new MUMSUserRemoveIdentityRequestV2();
        removeIdentity.setUserIdentity(userIdentity);

        ElvavoRequest iq = new ElvavoRequest(removeIdentity);

        ElvavoChannel channel = getChannel();

        if (channel != null) {
            return channel.sendIQ(iq, new ElvavoIQCallback() {
                @Override
                public void complete(final String id, final ElvavoIQ response) {
                    Log.e(TAG, "removeIdentity onComplete");
                    // A reply that is not a ElvavoResponse goes down the error path, and the local
                    // identity is kept.
                    if (!(response instanceof ElvavoResponse)) {
                        error(response);
                        return;
                    }
                    // remove the identity locally
                    ManagedObjectFactory.UserIdentity.removeIdentity(existIdentity.getID());
                    if (callback != null) {
                        callback.complete(id, response);
                    }
                }

                @Override
                public void error(ElvavoIQ response) {
                    Log.e(TAG, "removeIdentity onError");
                    if (callback != null) {
                        callback.error(response);
                    }
                }
            });
        } else {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }
    }

    /**
     * The request id is the current time in milliseconds. A reply that is not an ElvavoResponse,
     * or an identity no longer found locally, reaches the caller's error callback with the
     * server's reply. On success the local identity is marked verified and saved.
     */
    @Override
    public int verifyIdentity(@NonNull MUMSUserIdentity userIdentity, @Nullable String validationRequestId, @Nullable String validationCode, @NonNull ValidationType validationType, @Nullable final ElvavoIQCallback callback) {
        MUMSUserVerifyRequestV2 validator = new MUMSUserVerifyRequestV2();
        validator.setRequestId(String.valueOf(System.currentTimeMillis()));
        validator.setDeviceId(getConfiguration().getDeviceId());
        validator.setCarrierIdentifier(getConfiguration().getCarrierName());
        validator.setUserIdentity(userIdentity);
        validator.setValidationRequestId(validationRequestId);
        validator.setValidationCode(validationCode);
        validator.setValidationType(validationType.name());

        ElvavoRequest iq = new ElvavoRequest(validator);

        ElvavoChannel channel = getChannel();

        if (channel != null) {
            final MUMSUserIdentity identity = userIdentity;
            return channel.sendIQ(iq, new ElvavoIQCallback() {
                @Override
                public void complete(final String id, final ElvavoIQ response) {
                    Log.e(TAG, "verifyIdentity onComplete");
                    if (!(response instanceof ElvavoResponse)) {
                        error(response);
                        return;
                    }
                    // mark the identity verified locally
                    ManagedObjectContext moc = new ManagedObjectContext();
                    // The identity is looked up again in a fresh context when the reply arrives,
                    // so if it was removed in the meantime this takes the error path.
                    DBUserIdentity existIdentity = ManagedObjectFactory.UserIdentity.getIdentity(identity, moc);
                    if (existIdentity != null) {
                        existIdentity.setVerified(true);
                        moc.saveContext();
                        if (callback != null) {
                            callback.complete(id, response);
                        }
                    } else {
                        Log.e(TAG, "Verified a non-exist identity?!");
                        error(response);
                    }
                }

                @Override
                public void error(ElvavoIQ response) {
                    Log.e(TAG, "verifyIdentity onError");
                    if (callback != null) {
                        callback.error(response);
                    }
                }
            });
        } else {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }
    }

    /**
     * Only a primary identity of type PHONE_NUMBER can validate a device code. Without one,
     * UNAUTHORIZED_USER is returned before any channel check. The caller's callback is passed
     * straight to sendIQ, so the reply changes no local state.
     */
    @Override
    public int validateDeviceCode(@NonNull String validationCode, ElvavoIQCallback callback) {
        MUMSQrCodeValidationRequest request = new MUMSQrCodeValidationRequest();
        request.setValidationCode(validationCode);

        ElvavoConnectConfiguration config = getConfiguration();
        request.setApplicationKey(config.getApplicationKey());
        request.setDeviceId(config.getDeviceId());
        DBUserIdentity identity = ManagedObjectFactory.UserIdentity.getPrimaryIdentity();
        if (identity != null && identity.getType() == IdentityType.PHONE_NUMBER) {
            request.setPhoneNumber(identity.getIdentifier());
            request.setCountry(identity.getCountryCode());
        } else {
            return ElvavoError.UNAUTHORIZED_USER.code();
        }

        ElvavoRequest elvavoRequest = new ElvavoRequest(request);
        ElvavoChannel channel = getChannel();
        if (channel != null) {
            return channel.sendIQ(elvavoRequest, callback);
        } else {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }
    }

    /**
     * Device list, single-device and all-device requests share the DeviceManagerRequest wrapper
     * and hand the caller's callback to sendIQ untouched.
     */
    @Override
    public int getDeviceList(@NonNull ElvavoIQCallback callback) {
        DeviceManagerRequest iq = new DeviceManagerRequest(new MUMSActiveDeviceListRequest());
        ElvavoChannel channel = getChannel();
        if (channel != null) {
            return channel.sendIQ(iq, callback);
        } else {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }
    }

    @Override
    public int kickDevice(@NonNull String deviceId, ElvavoIQCallback callback) {
        MUMSDeactivateDeviceRequest request = new MUMSDeactivateDeviceRequest();
        request.setTargetDeviceId(deviceId);

        DeviceManagerRequest iq = new DeviceManagerRequest(request);
        ElvavoChannel channel = getChannel();
        if (channel != null) {
            return channel.sendIQ(iq, callback);
        } else {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }
    }

    @Override
    public int kickAllDevices(boolean includeCurrent, ElvavoIQCallback callback) {
        MUMSDeactivateAllDevicesRequest request = new MUMSDeactivateAllDevicesRequest();
        request.setIncludeThis(includeCurrent);

        DeviceManagerRequest iq = new DeviceManagerRequest(request);
        ElvavoChannel channel = getChannel();
        if (channel != null) {
            return channel.sendIQ(iq, callback);
        } else {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }
    }

    /**
     * Sends one push token of type GCM, JPUSH or MQTT, stamped with the current UTC time. Any
     * other type is logged, and the request goes out with an empty token set. On success the token
     * the server echoes for that type is stored. Any failure while reading the reply is caught and
     * reported to the callback as an error.
     */
    @Override
    public int updatePushToken(final @NonNull String pushToken, final @NonNull String type, @Nullable final ElvavoIQCallback callback) {
        MUMSUpdatePushTokenRequest request = new MUMSUpdatePushTokenRequest();
        request.setApplicationKey(getConfiguration().getApplicationKey());
        request.setCarrierName(getConfiguration().getCarrierName());
        request.setDeviceId(getConfiguration().getDeviceId());
        request.setUsername(getConfiguration().getUsername());

        MUMSPushToken tokens = new MUMSPushToken();
        MUMSPushTokenValue token = new MUMSPushTokenValue(pushToken, formatUtcTimestamp(new Date()));
        if(TextUtils.equals(type, "GCM")){
            tokens.setGCM(token);
        }
        else if(TextUtils.equals(type, "JPUSH")){
            tokens.setJPUSH(token);
        }
        else if(TextUtils.equals(type, "MQTT")){
            tokens.setMQTT(token);
        }
        else{
            Log.e(TAG, "Invalid push type: " + type);
        }
        request.setPushTokens(tokens);

        ElvavoRequest iq = new ElvavoRequest(request);
        ElvavoChannel channel = getChannel();
        if (channel != null) {
            return channel.sendIQ(iq, new ElvavoIQCallback() {
                @Override
                public void complete(String id, ElvavoIQ response) {
                    try {
                        // Only an ElvavoResponse is parsed. A null parsed response or a missing
                        // token entry throws, and the catch below turns that into callback.error.
                        if (response instanceof ElvavoResponse) {
                            MUMSUpdatePushTokenResponse updateResponse = ((ElvavoResponse) response).getElvavoResponse(MUMSUpdatePushTokenResponse.class);
                            MUMSPushToken mumsPushToken = updateResponse.getPushTokens();
                            if(TextUtils.equals(type, "GCM")){
                                MUMSPushTokenValue value = mumsPushToken.getGCM();
                                ElvavoDatabase.System.GCMPushToken.set(value.getToken());
                            }
                            else if(TextUtils.equals(type, "JPUSH")){
                                MUMSPushTokenValue value = mumsPushToken.getJPUSH();
                                ElvavoDatabase.System.JPUSHPushToken.set(value.getToken());
                            }
                            else if(TextUtils.equals(type, "MQTT")){
                                MUMSPushTokenValue value = mumsPushToken.getMQTT();
                                ElvavoDatabase.System.MQTTPushToken.set(value.getToken());
                            }

                            if (callback != null) {
                                callback.complete(id, response);
                            }
                        } else {
                            if (callback != null) {
                                callback.error(response);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error processing MUMSUpdatePushTokenResponse", e);
                        if (callback != null) {
                            callback.error(response);
                        }
                    }
                }

                @Override
                public void error(ElvavoIQ error) {
                    // On failure the stored GCM or JPUSH token is cleared to an empty string; for
                    // MQTT or an unknown type, stored tokens are left as they are.
                    if(TextUtils.equals(type, "GCM"))
                        ElvavoDatabase.System.GCMPushToken.set("");
                    else if(TextUtils.equals(type, "JPUSH"))
                        ElvavoDatabase.System.JPUSHPushToken.set("");

                    if (callback != null) {
                        callback.error(error);
                    }
                }
            });
        } else {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }
    }

    /**
     * Uses a new SimpleDateFormat for each call, in Locale.US and the UTC zone, so no formatter
     * instance is shared between calls and the digits are ASCII. Example: epoch millisecond 0
     * gives 1970-01-01T00:00:00.000Z.
     */
    private static String formatUtcTimestamp(Date date){
        SimpleDateFormat dateFormat = new SimpleDateFormat(UTC_TIMESTAMP_FORMAT, Locale.US);
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        dateFormat.setTimeZone(timeZone);
        return dateFormat.format(date);
    }

    /**
     * Sends the caller's social token for exchange, with the exchange flag true, together with its
     * expiry timestamp. The username comes from the argument, not the configuration.
     */
    @Override
    public int updateSocialIdentity(String username, SocialNetworkType socialNetwork, String socialId, long expireDate, String authToken, ElvavoIQCallback callback) {

        MUMSUpdateSocialAuthorizationTokenRequest request = new MUMSUpdateSocialAuthorizationTokenRequest();
        request.setUsername(username);
        request.setCarrierName(getConfiguration().getCarrierName());
        request.setDeviceId(getConfiguration().getDeviceId());
        request.setSocialId(socialId);
        request.setApplicationKey(getConfiguration().getApplicationKey());

        request.setSocialAuthorizationToken(authToken);
        request.setNetworkType(socialNetwork);
        request.setExpirationTimestamp(expireDate);
        request.setExchange(true);

        ElvavoRequest iq = new ElvavoRequest(request);
        ElvavoChannel channel = getChannel();
        if (channel != null) {
            return channel.sendIQ(iq, callback);
        } else {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }
    }

    /**
     * The username sent is ElvavoStringUtils.parseName applied to name; carrier, device and
     * application key come from the configuration.
     */
    @Override
    public int deactivateUser(String name, ElvavoIQCallback callback) {

        MUMSUserDeactivationRequest request = new MUMSUserDeactivationRequest();
        request.setUsername(ElvavoStringUtils.parseName(name));
        request.setCarrierName(getConfiguration().getCarrierName());
        request.setDeviceId(getConfiguration().getDeviceId());
        request.setApplicationKey(getConfiguration().getApplicationKey());

        ElvavoRequest iq = new ElvavoRequest(request);
        ElvavoChannel channel = getChannel();
        if (channel != null) {
            return channel.sendIQ(iq, callback);
        } else {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }
    }

    /**
     * Marks the deactivation as not coming from the social provider. It identifies the user by the
     * same fields as updateSocialIdentity.
     */
    @Override
    public int deactivateSocialIdentity(String username, SocialNetworkType socialNetwork, String socialId, ElvavoIQCallback callback) {
        MUMSSocialDeactivationRequest request = new MUMSSocialDeactivationRequest();
        request.setUsername(username);
        request.setCarrierName(getConfiguration().getCarrierName());
        request.setDeviceId(getConfiguration().getDeviceId());
        request.setSocialId(socialId);
        request.setApplicationKey(getConfiguration().getApplicationKey());
        request.setFromSocialProvider(false);
        request.setNetworkType(socialNetwork);

        ElvavoRequest iq = new ElvavoRequest(request);
        ElvavoChannel channel = getChannel();
        if (channel != null) {
            return channel.sendIQ(iq, callback);
        } else {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }
    }

    /**
     * A null or empty collection returns ILLEGAL_STATE without sending. Each attribute in the
     * caller's collection is set to the SET action in place before sending, so the caller sees
     * that change after the call.
     */
    @Override
    public int updateUserPreferences(Collection<MUMSPreferenceAttribute> attributes, ElvavoIQCallback callback) {
        if(attributes == null || attributes.size()==0){
            return ElvavoError.ILLEGAL_STATE.code();
        }
        for(MUMSPreferenceAttribute attr : attributes){
            attr.setAction(AttributeAction.SET);
        }

        MUMSUserPreferencesRequest request = new MUMSUserPreferencesRequest();
        ElvavoConnectConfiguration config = getConfiguration();
        request.setDeviceId(config.getDeviceId());
        request.setApplicationKey(config.getApplicationKey());
        request.setUsername(config.getUsername());
        request.setCarrierName(config.getCarrierName());

        request.setAttributes(attributes);

        ElvavoRequest iq = new ElvavoRequest(request);
        ElvavoChannel channel = getChannel();
        if (channel != null) {
            return channel.sendIQ(iq, callback);
        } else {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }
    }

    /**
     * Credit earning and number invitations both travel inside an EarnCreditRequest wrapper; the
     * callback receives the server's reply unchanged.
     */
    @Override
    public int earnCreditOfType(EarnCreditReason type, ElvavoIQCallback callback) {

        MCESEarnCreditRequest request = new MCESEarnCreditRequest();
        request.setEarnReason(type);
        request.setCarrierName(getConfiguration().getCarrierName());
        request.setUsername(getConfiguration().getUsername());

        EarnCreditRequest iq = new EarnCreditRequest(request);
        ElvavoChannel channel = getChannel();
        if (channel != null) {
            return channel.sendIQ(iq, callback);
        } else {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }
    }

    /**
     * The numbers array and country code go onto the request as given; no local state changes on
     * reply.
     */
    @Override
    public int inviteNumbers(String[] numbers, String countryCode, ElvavoIQCallback callback) {

        MCESInviteMappingRequest request = new MCESInviteMappingRequest();
        request.setUsername(getConfiguration().getUsername());
        request.setCarrierName(getConfiguration().getCarrierName());
        request.setPhoneNumbers(numbers);
        request.setCountryCode(countryCode);

        EarnCreditRequest iq = new EarnCreditRequest(request);
        ElvavoChannel channel = getChannel();
        if (channel != null) {
            return channel.sendIQ(iq, callback);
        } else {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }
    }

    /**
     * The friend presence methods return BAD_REQUEST when the roster is disabled, and they need a
     * channel that exists and is validated; otherwise they return NOT_CONNECTED_SERVER. They send
     * with no callback, so the return value is the only result the caller gets.
     */
    @Override
    public int addElvavoFriend(String user, String nickName) {
        if(getConfiguration().isDisableRoster()){
            return ElvavoError.BAD_REQUEST.code();
        }
        ElvavoChannel channel = getChannel();
        ElvavoPresence presence = ElvavoPresence.newAddFriendRequest(user, nickName);
        if (channel != null && channel.isChannelValidated()) {
            return channel.sendPresence(presence, null);
        } else {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }
    }

    @Override
    public int removeElvavoFriend(String user) {
        if(getConfiguration().isDisableRoster()){
            return ElvavoError.BAD_REQUEST.code();
        }
        // Built by hand, unlike the add request, with the stored user JID as the sender.
        ElvavoPresence presence = new ElvavoPresence();
        presence.setFrom(ElvavoDatabase.User.getUserJid());
        presence.setTo(user);
        presence.setType(ElvavoPresence.Type.unsubscribe);

        ElvavoChannel channel = getChannel();
        if (channel != null && channel.isChannelValidated()) {
            return channel.sendPresence(presence, null);
        } else {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }
    }

    /**
     * Unlike the other friend methods, this one makes no roster-disabled check, so a subscribed
     * presence is sent whenever a validated channel exists.
     */
    @Override
    public int acceptAddFriendRequest(String user) {
        ElvavoPresence presence = new ElvavoPresence();
        presence.setFrom(ElvavoDatabase.User.getUserJid());
        presence.setTo(user);
        presence.setType(ElvavoPresence.Type.subscribed);

        ElvavoChannel channel = getChannel();
        if (channel != null && channel.isChannelValidated()) {
            return channel.sendPresence(presence, null);
        } else {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }
    }

    /**
     * Declining sends the unsubscribed type, which differs from the unsubscribe type used for
     * removal and cancelling.
     */
    @Override
    public int declineAddFriendRequest(String user) {
        if(getConfiguration().isDisableRoster()){
            return ElvavoError.BAD_REQUEST.code();
        }
        ElvavoPresence presence = new ElvavoPresence();
        presence.setFrom(ElvavoDatabase.User.getUserJid());
        presence.setTo(user);
        presence.setType(ElvavoPresence.Type.unsubscribed);
        ElvavoChannel channel = getChannel();
        if (channel != null && channel.isChannelValidated()) {
            return channel.sendPresence(presence, null);
        } else {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }
    }

    /**
     * Cancelling sends the same unsubscribe presence as removing a friend, so the roster checks of
     * removeElvavoFriend apply.
     */
    @Override
    public int cancelAddFriendRequest(String user) {
        return removeElvavoFriend(user);
    }

    /**
     * Fetches recommendations and rebuilds the local suggested-profile table from them before
     * calling back. The table is cleared only when the reply holds at least one recommendation.
     * Users already in the local database are skipped, and sequence numbers count only stored
     * entries: recommendations A, B, C with B known are saved as A=0 and C=1. The caller's
     * complete runs for every completed reply, parsable or not.
     */
    @Override
    public int getRecommendedUsers(final ElvavoIQCallback callback) {

        MUSSGetRecommendationsRequest request = new MUSSGetRecommendationsRequest();
        request.setDeviceIdentifier(getConfiguration().getDeviceId());
        request.setCarrierName(getConfiguration().getCarrierName());
        request.setUsername(getConfiguration().getUsername());
        request.setRequestId(String.valueOf(System.currentTimeMillis()));

        UserSourcingFactory.GetRecommendationsRequest iq = UserSourcingFactory.createRequest(request);
        final ElvavoChannel channel = getChannel();
        if (channel != null) {
            return channel.sendIQ(iq, new ElvavoIQCallback() {
                        @Override
                        public void complete(String id, ElvavoIQ resultIQ) {
                            MUSSGetRecommendationsResponse suggestionsResponse = null;
                            if (resultIQ instanceof ElvavoResponse) {
                                ElvavoResponse response = (ElvavoResponse) resultIQ;
                                suggestionsResponse = response.getElvavoResponse(MUSSGetRecommendationsResponse.class);
                            }

                            if (suggestionsResponse != null) {
                                List<UserRecommendation> userSuggestions = suggestionsResponse.getRecommendations();
                                if (userSuggestions != null && userSuggestions.size() > 0) {
                                    // Clearing old local data
                                    DBSuggestedProfile.deleteAll(ElvavoDB.getDB());

                                    // JIDs are formed as username@carrier, the same form used for
                                    // the membership test and the saved profile below.
                                    final ArrayList<String> searchJids = Lists.newArrayList();
                                    for (UserRecommendation suggest : userSuggestions) {
                                        searchJids.add(suggest.getUsername() + '@' + suggest.getCarrierName());
                                    }

                                    // Check if any of the suggested profiles already existed in local DB and skip them
                                    final List<String> nonExistingJids = ManagedObjectFactory.ElvavoUser.findJidsNotExistInDB(searchJids);

                                    //Process Suggested Profiles
                                    final ManagedObjectContext moc = new ManagedObjectContext();
                                    int seq = 0;
                                    for (UserRecommendation suggest : userSuggestions) {
                                        final String fullJid = suggest.getUsername() + '@' + suggest.getCarrierName();
                                        if (!nonExistingJids.contains(fullJid)) {
                                            // Information existed in DB or skipped entry
                                            continue;
                                        }

                                        final DBSuggestedProfile suggestedProfile = ManagedObjectFactory.newSuggestedProfile();
                                        suggestedProfile.setReason(suggest.getReason().name());
                                        suggestedProfile.setSequence(seq++);
                                        suggestedProfile.setType("GetRecommendations");
                                        suggestedProfile.setVerified(suggest.isVerified());
                                        suggestedProfile.setPromoted(suggest.isPromoted());
                                        suggestedProfile.setAdditionalInfo(suggest.getAdditionalInformation());
                                        suggestedProfile.setJid(suggest.getUsername() + '@' + suggest.getCarrierName());

                                        // A profile is attached only when the recommendation has
                                        // attributes; otherwise the suggestion is stored without
                                        // one.
                                        UserProfile userProfile;
                                        if ((suggest.getAttributes() != null) && (suggest.getAttributes().size() > 0)) {
                                            userProfile = new UserProfile();
                                            userProfile.fromAttributes(suggest.getAttributes());
                                            suggestedProfile.setProfile(userProfile);
                                        }

                                        moc.addManagedObject(suggestedProfile);
                                    }

                                    // All new suggestions are saved together, after the loop.
                                    moc.saveContext();
                                }
                            }

                            callback.complete(id, resultIQ);
                        }

                        @Override
                        public void error(ElvavoIQ errorIQ) {
                            callback.error(errorIQ);
                        }
                    }
            );
        } else {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }
    }

    /**
     * The local suggested profile username@carrierName is deleted only when the reply parses as a
     * remove-recommendation response. The caller's complete runs either way.
     */
    @Override
    public int removeRecommendedUser(final String username, final String carrierName, final ElvavoIQCallback callback) {

        MUSSRemoveRecommendationRequest request = new MUSSRemoveRecommendationRequest();
        request.setDeviceIdentifier(getConfiguration().getDeviceId());
        request.setCarrierName(getConfiguration().getCarrierName());
        request.setUsername(getConfiguration().getUsername());
        request.setTargetCarrierName(carrierName);
        request.setTargetUsername(username);
        request.setRequestId(String.valueOf(System.currentTimeMillis()));

        UserSourcingFactory.RemoveRecommendationRequest iq = UserSourcingFactory.createRequest(request);
        ElvavoChannel channel = getChannel();
        if (channel != null) {
            return channel.sendIQ(iq, new ElvavoIQCallback() {
                        @Override
                        public void complete(String id, ElvavoIQ resultIQ) {
                            MUSSRemoveRecommendationResponse response = null;
                            if (resultIQ instanceof ElvavoResponse) {
                                response = ((ElvavoResponse) resultIQ).getElvavoResponse(MUSSRemoveRecommendationResponse.class);
                            }

                            if (response != null) {
                                // Removing local data
                                ManagedObjectFactory.SuggestedProfile.deleteSuggestedProfile(username + '@' + carrierName);
                            }

                            if (callback != null) {
                                callback.complete(id, resultIQ);
                            }
                        }

                        @Override
                        public void error(ElvavoIQ errorIQ) {
                            if (callback != null) {
                                callback.error(errorIQ);
                            }
                        }
                    }
            );
        } else {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }
    }

    /**
     * Location, radius and a millisecond request id are sent. The callback gets the raw reply, and
     * nothing is stored locally.
     */
    @Override
    public int findUserByLocation(double latitude, double longitude, float radius, final ElvavoIQCallback callback) {

        ElvavoChannel channel = getChannel();
        MUSSFindUsersByLocationRequest request = new MUSSFindUsersByLocationRequest();
        request.setDeviceIdentifier(getConfiguration().getDeviceId());
        request.setCarrierName(getConfiguration().getCarrierName());
        request.setUsername(getConfiguration().getUsername());

        request.setCurrentLatitude(latitude);
        request.setCurrentLongitude(longitude);
        request.setRequestId(String.valueOf(System.currentTimeMillis()));
        request.setRequiredRadius(radius);

        UserSourcingFactory.FindUsersByLocationsRequest iq = UserSourcingFactory.createRequest(request);
        if (channel != null) {
            return channel.sendIQ(iq, callback
            );
        } else {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }
    }

    /**
     * A found user's profile is saved locally under username@carrier before the caller's complete
     * runs. A completed reply that lacks an ElvavoResponse, a parsed response or a result is
     * reported to the caller as an INVALID_PACKET error instead of a completion.
     */
    @Override
    public int findSingleUser(@NonNull MUSSFindSingleUserRequest.SearchAttributeType type, @NonNull String keyword, @Nullable final ElvavoIQCallback callback) {
        MUSSFindSingleUserRequest request = new MUSSFindSingleUserRequest();
        request.setDeviceIdentifier(getConfiguration().getDeviceId());
        request.setCarrierName(getConfiguration().getCarrierName());
        request.setUsername(getConfiguration().getUsername());

        request.setRequestId(String.valueOf(System.currentTimeMillis()));
        request.setAttributeType(type);
        request.setAttributeValue(keyword);

        UserSourcingFactory.FindSingleUserRequest iq = UserSourcingFactory.createRequest(request);

        ElvavoChannel channel = getChannel();
        if (channel != null) {
            return channel.sendIQ(iq, new ElvavoIQCallback() {
                        @Override
                        public void complete(String id, ElvavoIQ resultIQ) {
                            if (resultIQ instanceof ElvavoResponse) {
                                MUSSFindSingleUserResponse response = ((ElvavoResponse) resultIQ).getElvavoResponse(MUSSFindSingleUserResponse.class);
                                if (response != null) {
                                    UserDetails details = response.getResult();
                                    if (details != null) {
                                        UserProfile profile = new UserProfile();
                                        String jid = details.getUsername() + '@' + details.getCarrierName();
                                        Collection<MUMSAttribute> attributes = details.getAttributes();
                                        // When attributes are missing, an empty profile is still
                                        // saved for the JID.
                                        if (attributes != null)
                                            profile.fromAttributes(attributes);

                                        final ManagedObjectContext moc = new ManagedObjectContext();
                                        ManagedObjectFactory.UserProfile.saveProfile(jid, profile, moc);
                                        moc.saveContext();

                                        if (callback != null)
                                            callback.complete(id, resultIQ);
                                        return;
                                    }
                                }
                            }
                            // process the error
                            if (callback != null) {
                                callback.error(ElvavoIQ.newIQError(ElvavoError.INVALID_PACKET));
                            }
                        }

                        @Override
                        public void error(ElvavoIQ errorIQ) {
                            if (callback != null)
                                callback.error(errorIQ);
                        }
                    }
            );
        } else {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }
    }

    /**
     * Reports the target user with the given reason; the reply goes straight to the callback, and
     * nothing is stored.
     */
    @Override
    public int reportUser(String username, String carrierName, String reason, final ElvavoIQCallback callback) {
        ElvavoChannel channel = getChannel();
        MUSSReportUserRequest request = new MUSSReportUserRequest();
        request.setDeviceIdentifier(getConfiguration().getDeviceId());
        request.setCarrierName(getConfiguration().getCarrierName());
        request.setUsername(getConfiguration().getUsername());

        request.setReason(reason);
        request.setRequestId(String.valueOf(System.currentTimeMillis()));
        request.setTargetUsername(username);
        request.setTargetCarrierName(carrierName);

        UserSourcingFactory.ReportUserRequest iq = UserSourcingFactory.createRequest(request);
        if (channel != null) {
            return channel.sendIQ(iq, callback);
        } else {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }
    }

    /**
     * Runs a contact sync synchronously on the calling thread and returns its result. Checks run
     * in this order: native sync disabled, no signed-in JID, another sync running, then
     * throttling. After the running flag is taken, every path must clear it. The last sync time
     * changes only when the task returns without throwing.
     */
    @Override
    public ContactSyncTask.ContactSyncResult syncAddressBook(boolean fullSync) {
        if (getConfiguration().isDisableNativeContactSync()) {
            Log.e(TAG, "<syncAddressBook> native contact sync is disabled");
            return ContactSyncTask.ContactSyncResult.Error_InvalidRequest;
        }

        Log.d(TAG, "<syncAddressBook> fullSync = " + fullSync);
        if (TextUtils.isEmpty(ElvavoDatabase.User.getUserJid())) {
            Log.w(TAG, "Not signed yet!");
            return ContactSyncTask.ContactSyncResult.Error_InvalidUser;
        }

        // compareAndSet takes the slot atomically, so of two concurrent callers exactly one
        // proceeds.
        if (!contactSyncing.compareAndSet(false, true)) {
            return ContactSyncTask.ContactSyncResult.Error_OtherTaskRunning;
        }

        // Check last sync time
        long intervalCheck = minContactSyncInterval.get();
        long lastSyncTime = lastContactSyncTime.get();
        // Example with the default 60000 ms: a sync finished at time T blocks a call at T+30000,
        // because 30000 < 60000, but allows one at T+60000. The flag is released before returning;
        // otherwise no later sync could start.
        if (System.currentTimeMillis() - lastSyncTime < intervalCheck) {
            contactSyncing.set(false);
            return ContactSyncTask.ContactSyncResult.Error_RequestTooFrequent;
        }

        ContactSyncTask syncTask = new ContactSyncTask(getContext(), fullSync, getConfiguration().isDisableRoster(), this);
        try {
            ContactSyncTask.ContactSyncResult result = syncTask.call();
            // Recorded before the flag is cleared, so a caller that next takes the slot also sees
            // the new time.
            lastContactSyncTime.set(System.currentTimeMillis());
            contactSyncing.set(false);
            return result;
        } catch (Exception e) {
            // A task that throws leaves the last sync time unchanged, so an immediate retry is not
            // throttled.
            Log.d(TAG, "Error on starting native address book!", e);
            contactSyncing.set(false);
            return ContactSyncTask.ContactSyncResult.Error_NoResponse;
        }
    }
    
    /**
     * Zero turns throttling off: current time minus last sync time is never below 0 unless the
     * clock has gone backwards.
     */
    @Override
    public void setMinContactSyncInterval(@Nonnegative long millis) {
        minContactSyncInterval.set(millis);
    }

    @Override
    public boolean isSyncingContact() {
        // True only while a syncAddressBook call is between taking and releasing the running flag.
        return contactSyncing.get();
    }

    @Override
    public String getCurrentDeviceId() {
        return getConfiguration().getDeviceId();
    }

    /**
     * Synchronized with the getter, so a loader set on one thread is seen by the next reader on
     * another.
     */
    @Override
    public synchronized void setNativeAddressBookLoader(M800NativeAddressBookLoader nativeAddrBookLoader) {
        nativeAddressBookLoader = nativeAddrBookLoader;
    }

    @Override
    public synchronized M800NativeAddressBookLoader getNativeAddressBookLoader() {
        return nativeAddressBookLoader;
    }

    /**
     * Debug host settings are applied to the current HTTP manager; setConfiguration creates a new
     * manager.
     */
    @Override
    public void setDebugHosts(String[] hosts) {
        httpRequestManager.setDebugHosts( hosts );
    }

    @Override
    public void setEnableDebugHost(boolean enable) {
        httpRequestManager.setEnabledDebugHosts(enable);
    }

    /**
     * Replaces the configuration and builds a new HTTP manager from it for later signups. The
     * carrier-settings task and interactor created in the constructor keep the configuration
     * object they were given then.
     */
    @Override
    public void setConfiguration(ElvavoConnectConfiguration configuration) {
        this.configuration = configuration;
        httpRequestManager = new HttpRequestManagerImpl(configuration);
    }
}
