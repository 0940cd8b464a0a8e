package com.m800.sdk;

import com.m800.sdk.chat.IM800ChatMessageManager;
import com.m800.sdk.chat.custom.IM800CustomChatRoomManager;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager;
import com.m800.sdk.chat.sc.IM800SystemChatRoomManager;
import com.m800.sdk.chat.sms.IM800SMSChatRoomManager;
import com.m800.sdk.chat.suc.IM800SingleUserChatRoomManager;
import com.m800.sdk.common.M800Allocation;
import com.m800.sdk.common.M800ModuleInternal;
import com.m800.sdk.common.M800SDKImpl;
import com.m800.sdk.credit.IM800CreditManager;
import com.m800.sdk.custom.IM800CustomRequestManager;
import com.m800.sdk.rate.IM800RateManager;
import com.m800.sdk.setting.IM800UserPreference;
import com.m800.sdk.user.IM800AccountManager;
import com.m800.sdk.user.IM800UserManager;
import com.elvavo.Log;
import com.elvavo.database.DBModule;
import com.elvavo.database.M800DBModuleManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * M800SDK class represents the top level of SDK functionality and is a factory class for other managers.
 */
public abstract class M800SDK {
    private static final String DEBUG_TAG = "M800SDK";

    // Allow other module/lib project to add and access DB module
    protected static M800DBModuleManager sM800DBModuleManager = new M800DBModuleManager(new DBModule());

    /**
     * Shared by module listeners and application listeners. Duplicate adds are ignored, and
     * HashSet gives no notification order.
     */
    private static Set<OnM800SDKInitializedListener> sM800SDKInitListeners = new HashSet<OnM800SDKInitializedListener>();

    /**
     * Must run before initialize, because modules are told of initialization only once. Only
     * M800ModuleInternal implementations are accepted; any other module throws
     * IllegalStateException.
     */
    public static void addModule(M800Module module) {
        if (isInitialized()) {
            throw new IllegalStateException("You must add db modules before initialize M800SDK!!!");
        }

        if (module instanceof M800ModuleInternal) {
            M800ModuleInternal moduleInternal = (M800ModuleInternal) module;
            sM800SDKInitListeners.add(moduleInternal);
            sM800DBModuleManager.addModule(moduleInternal.getM800DbModule());
        }
        else {
            throw new IllegalStateException("Failed to add new module");
        }
    }

    /**
     * A listener added after initialize has run is never called, since notification happens only
     * when the singleton is created.
     */
    public static synchronized void addOnM800SDKInitializedListener(OnM800SDKInitializedListener listener) {
        sM800SDKInitListeners.add(listener);
    }

    public static synchronized void removeOnM800SDKInitializedListener(OnM800SDKInitializedListener listener) {
        sM800SDKInitListeners.remove(listener);
    }

    /**
     * The current singleton instance of M800SDK.
     */
    private static M800SDK INSTANCE = null;

    /**
     * Null until setConfiguration is called.
     */
    private static M800SDKConfiguration _configuration = null;

    /**
     * Creates the singleton once and notifies every registered listener while holding the class
     * lock. Returns true only on the call that created the instance and false on every later call.
     */
    public static synchronized boolean initialize() {
        boolean isNew = false;
        if (INSTANCE == null) {
            INSTANCE = new M800SDKImpl();
            for (OnM800SDKInitializedListener listener: new HashSet<OnM800SDKInitializedListener>(sM800SDKInitListeners)) {
                listener.onM800SDKInitialized();
            }
            isNew = true;
        }

        return isNew;
    }

    public static boolean isInitialized() {
        return INSTANCE != null;
    }

    /**
     * Get the singleton instance of M800SDK, initializing it if needed.
     *
     * @return the singleton instance of M800SDK.
     */
    public static synchronized M800SDK getInstance() {
        // initialize does nothing once an instance exists, so this never returns null.
        initialize();
        return INSTANCE;
    }

    /**
     * Get the M800SDKConfiguration of the SDK
     * @return the current configuration
     */
    public static M800SDKConfiguration getConfiguration() {
        return _configuration;
    }

    /**
     * Set the M800SDKConfiguration for application to change the configuration of the SDK
     * @param configuration The new configuration
     */
    public static void setConfiguration(M800SDKConfiguration configuration) {
        // Before initialize, only the stored value changes. After it, the update is refused with
        // IllegalStateException once a user has signed up.
        if (INSTANCE != null && INSTANCE.hasUserSignedUp()) {
            throw new IllegalStateException("Configuration cannot be updated since the user is already signed up.");
        }
        _configuration = configuration;

        if (INSTANCE != null) {
            // Refresh various objects inside SDK
            M800SDKImpl sdkImpl = (M800SDKImpl) INSTANCE;
            // The cast holds because initialize is the only place INSTANCE is assigned, and it
            // always assigns an M800SDKImpl.
            sdkImpl.refreshConfiguration(configuration);
        }
    }

    /**
     * Get the application identifier set at M800 cloud
     * @return the identifier
     */
    public abstract String getApplicationIdentifier();

    /**
     * Get the application key set by M800 cloud
     * @return the key
     */
    public abstract String getApplicationKey();

    /**
     * Get the phone number assigned to signed-up user.
     * @return a string representation of E.164 number.
     */
    public abstract String getUserPhoneNumber();

    /**
     * Get the E.164 country code assigned to signed-up user.
     * @return the E.164 country code.
     */
    public abstract String getUserPhoneNumberCountryCode();

    /**
     * Get the SDK version string
     * @return the SDK version
     */
    public abstract String getSDKVersion();

    /**
     * Get the user's JID
     * @return the user's JID
     */
    public abstract String getUserJID();

    // Prefix of JID
    public abstract String getPrefixOfJid();

    /**
     * Get the password for current client.
     * @return the password
     */
    public abstract String getPassword();

    /**
     * Get the account if signed in
     *
     * @return username
     */
    public abstract String getUsername();

    /**
     * Get the carrier that the current client is on.
     * @return the carrier
     */
    public abstract String getCarrier();

    /**
     * @return display name of current account
     */
    public abstract String getDisplayName();

    /**
     * Get a new M800SDKConfiguration builder for application to build the configuration of the SDK
     * @return a new builder
     */
    public static M800SDKConfiguration.Builder newConfigurationBuilder() {
        return new M800SDKConfiguration.Builder();
    }

    /**
     *  Get the user manager interface.
     */
    public abstract IM800UserManager getUserManager();

    /**
     * Get the Account manager interface.
     */
    public abstract IM800AccountManager getAccountManager();

    /**
     * Get the M800 Chat Manager interface.
     */
    public abstract IM800ChatMessageManager getChatMessageManager();

    /**
     * Get the SMS chat manager interface.
     * The interface provides management of SMS chat rooms.
     */
    public abstract IM800SMSChatRoomManager getSMSChatRoomManager();

    /**
     * Get the system chat room manager interface.
     * The interface provides management of system generated chat rooms.
     */
    public abstract IM800SystemChatRoomManager getSystemChatRoomManager();

    /**
     * Get the multi-user chat room manager interface.
     */
    public abstract IM800MultiUserChatRoomManager getMultiUserChatRoomManager();

    /**
     * Get the single user chat room manager interface.
     */
    public abstract IM800SingleUserChatRoomManager getSingleUserChatRoomManager();
    /**
     * Get the Rate Manager interface.
     */
    public abstract IM800RateManager getRateManager();

    /**
     * Get the Credit Manager interface.
     */
    public abstract IM800CreditManager getCreditManager();

    /**
     * Get the management interface.
     */
    public abstract IM800Management getManagement();

    /**
     * Get the LifeCycle manager interface. The interface provides APIs to handle application lifecycle events.
     */
    public abstract IM800LifeCycle getLifeCycleManager();

    /**
     * Get the UserPreference manager interface.
     */
    public abstract IM800UserPreference getUserPreference();

    /**
     * Get the custom request manager interface.
     */
    public abstract IM800CustomRequestManager getCustomRequestManager();

    /**
     * Get the custom chat room manager interface.
     */
    public abstract IM800CustomChatRoomManager getCustomChatRoomManager();

    /**
     * Checks if the user have signed up successfully
     * @return True if success, False if fail
     */
    public abstract boolean hasUserSignedUp();

    /**
     * Set the allocations to debug. Application implements the M800Allocation interface
     * for each allocation set it wants to debug.
     *
     * @param m800Allocations A collection of M800Allocation to debug
     */
    public abstract void setDebugAllocations(Collection<M800Allocation> m800Allocations);

    /**
     * Enable or disable output of debug allocations
     */
    public abstract void setEnableDebugAllocations(boolean enable);

    /**
     * Enable or disable output of debug hosts
     */
    public abstract void setEnableDebugHosts(boolean enable);

    /**
     * Set the hosts to debug.
     *
     * @param hosts Hosts to be debugged
     */
    public abstract void setDebugHosts(String hosts[]);

    /**
     * Set the log level. Bits above the lowest 8 enable the default Android loggers
     * (bit 8: SDK logger, bit 10: smack logger).
     * @param level The log level
     */
    public static void setLogLevel(int level) {
        // Values above 255 carry logger flags in bits 8 to 15. For example, 0x503 sets bit 8 (SDK
        // logger on) and bit 10 (smack logger on) and leaves level 3. Both flags are rewritten
        // each time, so 0x103 turns the smack logger off. Values of 255 or less leave both flags
        // as they were.
        if (level > 255) {
            boolean SDKLogEnabled = ((level >> 8) & 0x01) == 0x01;
            boolean smackLogEnabled = ((level >> 8) & 0x04) == 0x04;
            level &= 0x00FF;

            com.elvavo.Log.sEnabledDefaultAndroidLogger = SDKLogEnabled;
            de.measite.smack.Log.sEnabledDefaultAndroidLogger = smackLogEnabled;
        }

        // Logs the level after the flag bits are masked off.
        android.util.Log.v(DEBUG_TAG, "<setLogLevel> level = " + level);
        try {
            com.elvavo.Log.setLogLevel(level);
        } catch (IllegalArgumentException e) {
            // An invalid level is ignored
        }
    }
}
