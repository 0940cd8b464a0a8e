/*
 * Builds and owns the SDK object graph from the global M800SDKConfiguration. The constructor
 * copies and checks configuration values, sets up logging, the shared executor and the database,
 * seeds encryption with the device ID, then creates every manager and registers itself with
 * M800SDKInternal. Configuration values live in package-visible fields that setConfigurationValues
 * rewrites, and both setCarrierSettings and refreshConfiguration go through it later. A connection
 * reaches the managers only through setElvavoConnect, while ManagementImpl reports sign-out,
 * allocation, connection and token events back through the callback methods, which fan out to the
 * internal listener set. Most user getters read straight from ElvavoDatabase rather than from
 * fields.
 */
package com.m800.sdk.common;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.m800.sdk.IM800LifeCycle;
import com.m800.sdk.IM800Management;
import com.m800.sdk.M800ApplicationPlatform;
import com.m800.sdk.M800Error;
import com.m800.sdk.M800SDK;
import com.m800.sdk.M800SDKConfiguration;
import com.m800.sdk.chat.IM800ChatMessageManager;
import com.m800.sdk.chat.custom.IM800CustomChatRoomManager;
import com.m800.sdk.chat.impl.M800ChatMessageManagerImpl;
import com.m800.sdk.chat.impl.M800CustomChatRoomManagerImpl;
import com.m800.sdk.chat.impl.M800MultiUserChatRoomManagerImpl;
import com.m800.sdk.chat.impl.M800SMSChatRoomManagerImpl;
import com.m800.sdk.chat.impl.M800SingleUserChatRoomManagerImpl;
import com.m800.sdk.chat.impl.M800SystemChatRoomManagerImpl;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager;
import com.m800.sdk.chat.sc.IM800SystemChatRoomManager;
import com.m800.sdk.chat.sms.IM800SMSChatRoomManager;
import com.m800.sdk.chat.suc.IM800SingleUserChatRoomManager;
import com.m800.sdk.credit.IM800CreditManager;
import com.m800.sdk.credit.impl.M800CreditManagerImpl;
import com.m800.sdk.custom.IM800CustomRequestManager;
import com.m800.sdk.custom.impl.M800CustomRequestManagerImpl;
import com.m800.sdk.notification.mqtt.M800MqttManager;
import com.m800.sdk.rate.IM800RateManager;
import com.m800.sdk.rate.impl.M800RateManagerImpl;
import com.m800.sdk.setting.IM800UserPreference;
import com.m800.sdk.setting.impl.M800UserPreferenceImpl;
import com.m800.sdk.user.IM800AccountManager;
import com.m800.sdk.user.IM800UserManager;
import com.m800.sdk.user.impl.M800AccountManagerImpl;
import com.m800.sdk.user.impl.M800UserManagerImpl;
import com.elvavo.Log;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.connect.carriersettings.M800CarrierSettings;
import com.elvavo.database.M800DBModuleManager;
import com.elvavo.database.M800SDKCoreModule;
import com.elvavo.database.ElvavoDB;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.store.ElvavoStorefrontManager;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.filetransfer.M800ImageCacheManager;
import com.elvavo.management.messages.dto.MUMSAttribute;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;
import com.elvavo.utils.DeviceInfoHelper;
import com.elvavo.utils.ImageHelper;
import com.elvavo.utils.ElvavoServiceExecutor;
import com.elvavo.utils.ElvavoSimpleCrypto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class M800SDKImpl extends M800SDK implements ManagementImpl.ManagementInternalCallback {
    private static final String TAG = "M800SDK";

    /**
     * Package-visible copies of configuration values, overwritten on every call to
     * setConfigurationValues.
     */
    String applicationKey;
    String applicationIdentifier;

    String carrier;

    String applicationVersion;
    M800ApplicationPlatform applicationPlatform;

    String developerKey;

    String capabilities;
    String expiration;
    /**
     * Derived from applicationKey, capabilities and expiration in setConfigurationValues; it keeps
     * its previous value whenever the key is null.
     */
    String capabilitiesSignature;

    String[] httpSignupHosts;
    String[] defaultIMHosts;
    String certificateForIM;

    boolean m800RosterDisabled;
    boolean nativeContactSyncDisabled;
    boolean savingCallLogEnabled;
    boolean savingConferenceCallLogEnabled;
    boolean countingUnreadControlMessageEnabled;

    /**
     * Copy-on-write set: the dispatch loops iterate a snapshot, so a listener may add or remove
     * listeners during a callback without ConcurrentModificationException, and adding the same
     * listener twice keeps one entry.
     */
    private Set<M800SDKInternalListener> internalListeners = new CopyOnWriteArraySet<>();
    /**
     * Set once in the constructor from DeviceInfoHelper and used there as the crypto seed as well.
     */
    private String deviceId;

    private final ManagementImpl management;
    private final M800UserManagerImpl userManager;
    private final M800RateManagerImpl rateManager;
    private final IM800CreditManager creditManager;
    private final IM800SingleUserChatRoomManager singleUserChatRoomManager;
    private final M800MultiUserChatRoomManagerImpl multiUserChatRoomManager;
    private final IM800SystemChatRoomManager systemChatRoomManager;
    private final IM800SMSChatRoomManager smsChatRoomManager;
    private final M800ChatMessageManagerImpl chatMessageManager;
    private final M800LifeCycleImpl lifeCycleManager;
    private final M800AccountManagerImpl accountManager;
    private final M800UserPreferenceImpl userPreference;
    private final M800CustomRequestManagerImpl customRequestManager;
    private final IM800CustomChatRoomManager customChatRoomManager;

    /**
     * Assigned in setConfigurationValues; getAppContext returns it, so it is null until that
     * method has run.
     */
    private Context context;

    public M800SDKImpl() {
        // Construction fails fast when no configuration has been attached to M800SDK.
        M800SDKConfiguration configuration = getConfiguration();

        if (configuration == null) {
            throw new RuntimeException("ERROR: No M800Configuration attached!");
        }

        // Uses the configuration's context directly because the context field is not assigned
        // until setConfigurationValues below.
        initFileLogger(configuration.getApplicationContext());
        Log.i(TAG, "Current M800SDK version:"+ getSDKVersion());

        // Adds the core module only when the shared module manager is not yet initialised, so it
        // is never added twice; initDatabase later hands the same manager to ElvavoDB.
        if (!sM800DBModuleManager.isInitialized()) {
            sM800DBModuleManager.addModule(new M800SDKCoreModule());
            sM800DBModuleManager.initialize();
        }

        // Must come before the init calls below, which all read getAppContext and so need the
        // context field this method assigns. It throws RuntimeException on a missing context,
        // version, platform, capabilities or signup host before anything else is set up.
        setConfigurationValues(configuration);

        initSharedExecutor();
        initDatabase();
        // Runs after initDatabase; the remote logger is created with the username read through
        // ElvavoDatabase.
        initRemoteLogger(configuration);

        deviceId = new DeviceInfoHelper(getAppContext()).getUniqueIdentifier();
        // The device ID seeds ElvavoSimpleCrypto before any of the managers below are created.
        ElvavoSimpleCrypto.setSeed(deviceId);

        // Both image caches point at the application's cache directory.
        ImageHelper.setCacheDirectory(getAppContext().getCacheDir());
        M800ImageCacheManager.getInstance().setCacheDirectory(getAppContext().getCacheDir());

        // Each manager is created once here and the final fields are never replaced; only their
        // connection changes later through setElvavoConnect.
        management = new ManagementImpl(this);
        userManager = new M800UserManagerImpl(getAppContext());
        // The contact-sync switch is the inverse of the configuration's disabled flag;
        // refreshConfiguration applies it again when the configuration changes.
        userManager.setNativeContactSyncEnabled(!configuration.isNativeContactSyncDisabled());
        rateManager = new M800RateManagerImpl(getAppContext());
        creditManager = new M800CreditManagerImpl();
        singleUserChatRoomManager = new M800SingleUserChatRoomManagerImpl();
        multiUserChatRoomManager = new M800MultiUserChatRoomManagerImpl();
        systemChatRoomManager = new M800SystemChatRoomManagerImpl(carrier);
        smsChatRoomManager = new M800SMSChatRoomManagerImpl();
        chatMessageManager = new M800ChatMessageManagerImpl();
        lifeCycleManager = new M800LifeCycleImpl(getAppContext());
        accountManager = new M800AccountManagerImpl(getAppContext());
        userPreference = new M800UserPreferenceImpl(getAppContext());
        customRequestManager = new M800CustomRequestManagerImpl();
        customChatRoomManager = new M800CustomChatRoomManagerImpl();

        // Submitted to the background IO thread so loading the country list does not hold up
        // construction.
        ElvavoServiceExecutor.submitToBackgroundIOThread(new Runnable() {
            @Override
            public void run() {
                // Needs to fill the country list to database
                ManagedObjectFactory.Country.prepareDefaultCountryList(getAppContext());
            }
        });

        // Start MQTT service
        if (getConfiguration().isMqttEnabled()) {
            // Uses the context field, which setConfigurationValues has already set above.
            new M800MqttManager().connectMqttService(context, getConfiguration().getMqttConfiguration());
        }

        // Registered last, once every manager exists, so onConnectedToM800 can use userPreference.
        // M800SDKInternal.initialize throws IllegalStateException if an instance already exists,
        // so only one M800SDKImpl can finish construction.
        management.addConnectionListener(new InternalConnectionListener());
        M800SDKInternal.initialize(this, management);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Whether or not super.clone succeeds, the method ends in CloneNotSupportedException, so
        // the SDK instance cannot be copied.
        super.clone();
        throw new CloneNotSupportedException("Forbidden!");
    }

    M800DBModuleManager getDbModuleManager() {
        return sM800DBModuleManager;
    }

    public void setCarrierSettings(M800CarrierSettings settings) {
        // Starts from the current global configuration, overrides only the five carrier values,
        // installs the result globally and reloads the fields. Unlike refreshConfiguration, it
        // neither calls management.refreshConfiguration nor updates contact sync.
        M800SDKConfiguration configuration = M800SDK.getConfiguration();
        M800SDKConfiguration.Builder builder = new M800SDKConfiguration.Builder(configuration);
        builder
                .setApplicationKey(settings.getApplicationKey())
                .setApplicationIdentifier(settings.getApplicationIdentifier())
                .setApplicationSecret(settings.getApplicationSecret())
                .setDeveloperKey(settings.getDeveloperKey())
                .setCarrier(settings.getCarrierId());
        M800SDKConfiguration newConfig = builder.build();
        M800SDK.setConfiguration(newConfig);
        setConfigurationValues(newConfig);
    }

    /**
     * Assigns every field before validating, so a RuntimeException for a missing value leaves the
     * fields already overwritten with the new configuration. Required values are only checked for
     * null; the signup hosts must also be non-empty.
     */
    public void setConfigurationValues(M800SDKConfiguration configuration) {
        context = configuration.getApplicationContext();

        applicationKey = configuration.getApplicationKey();
        applicationIdentifier = configuration.getApplicationIdentifier();

        carrier = configuration.getCarrier();

        applicationVersion = configuration.getApplicationVersion();
        applicationPlatform = configuration.getApplicationPlatform();

        developerKey = configuration.getDeveloperKey();

        capabilities = configuration.getCapabilities();
        expiration = configuration.getExpiration();

        httpSignupHosts = configuration.getHTTPSignupHosts();
        defaultIMHosts = configuration.getDefaultIMHosts();
        certificateForIM = configuration.getCertificateForIM();

        m800RosterDisabled = configuration.isM800RosterDisabled();
        nativeContactSyncDisabled = configuration.isNativeContactSyncDisabled();
        savingCallLogEnabled = configuration.isSavingCallLogEnabled();
        savingConferenceCallLogEnabled = configuration.isSavingConferenceCallLogEnabled();
        countingUnreadControlMessageEnabled = configuration.isCountingUnreadControlMessageEnabled();

        if (context == null) {
            throw new RuntimeException("ERROR: Application context not provided.");
        }

        if (applicationVersion == null) {
            throw new RuntimeException("ERROR: Application version not provided.");
        }

        if (applicationPlatform == null) {
            throw new RuntimeException("ERROR: Application platform not provided.");
        }

        if (capabilities == null) {
            throw new RuntimeException("ERROR: Application Capabilities not provided.");
        }

        if (httpSignupHosts == null || httpSignupHosts.length == 0) {
            throw new RuntimeException("ERROR: Signup server not provided.");
        }

        // A missing expiration defaults to "0" before signing, so the signature input is then the
        // capabilities plus "0".
        if (expiration == null) {
            expiration = "0";
        }

        // Without an application key no signature is computed, and capabilitiesSignature keeps its
        // previous value, which is null on the first call.
        if (applicationKey != null) {
            capabilitiesSignature = computeCapabilitiesSignature(applicationKey, capabilities, expiration);
        }
    }

    private void initSharedExecutor() {
        ElvavoServiceExecutor.initiateSharedExecutor(getAppContext());
    }

    private void initDatabase() {
        ElvavoDB.initiate(getAppContext(), sM800DBModuleManager);
    }

    @Override
    public IM800Management getManagement() {
        return management;
    }

    @Override
    public IM800CreditManager getCreditManager() {
        return creditManager;
    }

    @Override
    public IM800UserManager getUserManager() {
        return userManager;
    }

    @Override
    public IM800ChatMessageManager getChatMessageManager() {
        return chatMessageManager;
    }

    @Override
    public IM800SingleUserChatRoomManager getSingleUserChatRoomManager() {
        return singleUserChatRoomManager;
    }

    @Override
    public IM800MultiUserChatRoomManager getMultiUserChatRoomManager() {
        return multiUserChatRoomManager;
    }

    @Override
    public IM800SystemChatRoomManager getSystemChatRoomManager() {
        return systemChatRoomManager;
    }

    @Override
    public IM800SMSChatRoomManager getSMSChatRoomManager() {
        return smsChatRoomManager;
    }

    @Override
    public IM800UserPreference getUserPreference() {
        return userPreference;
    }

    @Override
    public IM800AccountManager getAccountManager() {
        return accountManager;
    }

    @Override
    public IM800RateManager getRateManager() {
        return rateManager;
    }

    @Override
    public IM800CustomRequestManager getCustomRequestManager() {
        return customRequestManager;
    }

    @Override
    public IM800CustomChatRoomManager getCustomChatRoomManager() {
        return customChatRoomManager;
    }

    @Override
    public IM800LifeCycle getLifeCycleManager() {
        return lifeCycleManager;
    }

    @Override
    public String getUsername() {
        return ElvavoDatabase.User.getCurrentUserName();
    }

    @Override
    public String getUserJID() {
        return ElvavoDatabase.User.getUserJid();
    }

    @Override
    public String getPrefixOfJid() {
        return ElvavoDatabase.System.VIOPPrefix.value();
    }

    @Override
    public String getUserPhoneNumber() {
        return ElvavoDatabase.User.getCurrentUserPhoneNumber();
    }

    @Override
    public String getUserPhoneNumberCountryCode() {
        return ElvavoDatabase.User.getCurrentUserCallCode();
    }

    @Override
    public String getSDKVersion() {
        return "3.2.0.101 (101)";
    }

    @Override
    public void setEnableDebugAllocations(boolean enable) {
        ElvavoDatabase.System.enabledDebugAllocation(enable);
    }

    /**
     * Converts each M800Allocation to the internal allocation type: the port goes through
     * String.valueOf, so 5222 is stored as "5222", and the priority travels as the single
     * attribute "com.elvavo.resource.priority". An empty collection stores an empty list, while a
     * null one throws NullPointerException from the loop.
     */
    @Override
    public void setDebugAllocations(Collection<M800Allocation> allocations) {
        List<MUMSInstanceAllocation> newAllocations = new ArrayList<>();

        for (M800Allocation allocationDTO : allocations) {
            MUMSInstanceAllocation allocation = new MUMSInstanceAllocation();
            allocation.setHost(allocationDTO.getHost());
            allocation.setPort(String.valueOf(allocationDTO.getPort()));
            allocation.setProtocol(allocationDTO.getProtocol());
            allocation.setType(allocationDTO.getType());

            Collection<MUMSAttribute> allocationAttrs = new ArrayList<>();
            MUMSAttribute attr = new MUMSAttribute();
            attr.setName("com.elvavo.resource.priority");
            attr.setValue(allocationDTO.getPriority());
            allocationAttrs.add(attr);
            allocation.setAttributes(allocationAttrs);

            newAllocations.add(allocation);
        }

        ElvavoDatabase.System.setAllocations(newAllocations,true);
    }

    @Override
    public void setDebugHosts(String[] hosts) {
        management.setDebugHosts(hosts);
    }

    @Override
    public void setEnableDebugHosts(boolean enable) {
        management.setEnableDebugHosts(enable);
    }

    /**
     * Reloads the fields before telling management to refresh, then reapplies the inverted
     * contact-sync flag.
     */
    public void refreshConfiguration(M800SDKConfiguration configuration) {
        setConfigurationValues(configuration);

        management.refreshConfiguration();
        userManager.setNativeContactSyncEnabled(!configuration.isNativeContactSyncDisabled());
    }

    @Override
    public String getDisplayName() {
        // Comes from the account manager, unlike the other user getters, which read
        // ElvavoDatabase.
        return getAccountManager().getName();
    }

    @Override
    public String getPassword() {
        return ElvavoDatabase.User.getCurrentUserPassword();
    }

    @Override
    public boolean hasUserSignedUp() {
        return management.signedUp.get();
    }

    @Override
    public String getCarrier() {
        return carrier;
    }

    @Override
    public String getApplicationIdentifier() {
        return applicationIdentifier;
    }

    @Override
    public String getApplicationKey() {
        return applicationKey;
    }

    Context getAppContext() {
        return context;
    }

    /**
     * Hands the same connection, or null on teardown, to eight managers; the credit, single-user,
     * system, SMS and custom chat room managers get nothing here. A non-null connection updates
     * the storefront singleton, and null releases it.
     */
    void setElvavoConnect(@Nullable ElvavoConnectMassMarket elvavoConnect) {
        userManager.setElvavoConnect(elvavoConnect);
        lifeCycleManager.setConnection(elvavoConnect);
        customRequestManager.setElvavoConnect(elvavoConnect);
        multiUserChatRoomManager.setElvavoConnect(elvavoConnect);
        accountManager.setElvavoConnect(elvavoConnect);
        userPreference.setElvavoConnect(elvavoConnect);
        chatMessageManager.setElvavoConnect(elvavoConnect);
        rateManager.setElvavoConnect(elvavoConnect);
        if (elvavoConnect != null) ElvavoStorefrontManager.updateInstance(elvavoConnect, getAppContext());
        else ElvavoStorefrontManager.releaseInstance();
    }

    // Starts logback file logging when the build is debuggable
    private void initFileLogger(Context context) {
        // Returns without any setup when there is no context or the file logger cannot be created.
        // In a debuggable build, an oversized log file is removed before logback starts, and the
        // same logger goes into both the Elvavo and Smack static hooks.
        if (context == null) {
            return;
        }

        M800FileLogger logger = M800FileLogger.createInstance();
        if (logger == null) {
            return;
        }

        if (Log.isDebuggable()) {
            Logback.removeLogFileIfTooBig(context);
            new Logback().startLogback(context, getSDKVersion());
            Log.sElvavoFileLogger = logger;
            de.measite.smack.Log.sFileLogger = logger;
        }
    }

    private void initRemoteLogger(M800SDKConfiguration configuration) {
        if (configuration == null) {
            return;
        }

        // Checks the class by name before touching M800RemoteLogger, which refers to RemoteLogger,
        // so that class is only loaded when the optional library is present.
        if (!ClassUtils.doesClassExist("com.m800.remoteloggingsdk.RemoteLogger")) {
            Log.d(TAG, "missing remote logger library");
            return;
        }

        // The constructor already initialises the RemoteLogger singleton with these credentials,
        // even in a non-debuggable build; only the hook installation below depends on
        // debuggability.
        M800RemoteLogger logger = new M800RemoteLogger(configuration.getApplicationContext(),
                getUsername(),
                configuration.getCarrier(),
                configuration.getApplicationKey(),
                configuration.getApplicationSecret());
        if (logger == null) {
            return;
        }

        if (Log.isDebuggable()) {
            Logback.removeLogFileIfTooBig(configuration.getApplicationContext());
            Log.sElvavoRemoteLogger = logger;
            de.measite.smack.Log.sRemoteLogger = logger;
        }
    }

    /**
     * Delegates to M800Utils.Security.hmacSha256Hex with capabilities, expiration and key; any
     * exception is logged, and the empty string is returned instead of propagating.
     */
    private String computeCapabilitiesSignature(String key, String capabilities, String expiration) {
        String signature = "";

        try {
            signature = M800Utils.Security.hmacSha256Hex(capabilities, expiration, key);
        } catch (Exception e) {
            Log.e(TAG, "Failed to get Capabilities Signature!", e);
        }

        return signature;
    }

    /**
     * Each ManagementImpl callback below is forwarded to every registered internal listener in set
     * iteration order.
     */
    @Override
    public void onSignout() {
        for (M800SDKInternalListener listener : internalListeners) {
            listener.onSignOut();
        }
    }
    /**
     * An allocation change reaches listeners as a provision information update, which they can
     * read back through M800SDKInternal.getProvisionInformation.
     */
    @Override
    public void onAllocationUpdate() {
        for(M800SDKInternalListener listener: internalListeners) {
            listener.onProvisionInformationUpdate();
        }
    }

    /**
     * The connection argument is not forwarded; listeners fetch it from ManagementImpl, as
     * M800SDKInternal does.
     */
    @Override
    public void onElvavoConnectCreated(ElvavoConnectMassMarket elvavoConnect) {
        for (M800SDKInternalListener listener : internalListeners) {
            listener.onElvavoConnectCreated();
        }
    }

    @Override
    public void onSSOTokenUpdated(String token) {
        for (M800SDKInternalListener listener : internalListeners) {
            listener.onSSOTokenUpdated(token);
        }
    }

    void addInternalListener(@NonNull M800SDKInternalListener listener) {
        internalListeners.add(listener);
    }

    void removeInternalListener(@NonNull M800SDKInternalListener listener) {
        internalListeners.remove(listener);
    }

    String getDeviceId() {
        return deviceId;
    }

    String getSSOToken() {
        return ElvavoDatabase.User.getCurrentUserToken();
    }

    /**
     * Registered on management in the constructor. After each connect, the user preferences are
     * synced on a background thread so the connection callback returns at once.
     */
    private class InternalConnectionListener implements IM800Management.M800ManagementConnectionListener {

        @Override
        public void onConnectedToM800() {
            ElvavoServiceExecutor.submitToBackgroundThread(new Runnable() {
                @Override
                public void run() {
                    userPreference.syncData(false);
                }
            });
        }

        @Override
        public void onDisconnectedFromM800(M800Error reason) {
            Log.d(TAG, "onDisconnectedFromM800 ");
        }
    }
}
