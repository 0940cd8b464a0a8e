/*
 * Holds the settings used to start a call engine: login and identity strings, a packet loss
 * threshold, an ICE switch and settings, an audio processing features string, a list of server
 * allocations and a user call code. Instances come only from the nested Builder, which fills one
 * private instance, checks the required fields in build(), hands that instance over, and then
 * refuses to build again. A Builder can also start from an existing configuration and copy its
 * fields, so a changed copy can be made. Allocation uses the same single-use builder pattern for
 * one server entry. equals and hashCode cover every field, so two configurations built with the
 * same values are equal.
 */
package com.m800.sdk.call;

import android.support.annotation.NonNull;

import com.m800.sdk.call.internal.util.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Configuration for an M800 call engine initialization
 */
public class M800CallEngineConfiguration {

    /**
     * Default audio processing features:
     *   EC level 4,
     *   AGC level 1,
     *   SPKFIR
     *   OPUS_DTX
     */
    private static final boolean ECHO_CANCELLATION_ENABLED = true;
    /**
     * The boolean switches below are written into the features string as 1 or 0, not as true or
     * false.
     */
    private static final boolean AUTO_GAIN_CONTROL_ENABLED = true;
    private static final boolean SPEAKER_FIR_ENABLED = true;
    private static final boolean OPUS_DTX_ENABLED = true;
    private static final int NOISE_SUPPRESSION_LEVEL = 4;

    /**
     * These Opus values are copied into the features string unchanged. The default bitrate lies
     * between the minimum and maximum given below it.
     */
    private static final int OPUS_FRAME_SIZE = 40;
    private static final int OPUS_BITRATE = 10000;
    private static final int OPUS_BITRATE_MIN = 8000;
    private static final int OPUS_BITRATE_MAX = 32000;

    private static final int CALL_REPORT_BEGIN_TALKING_UPON_RTP = 0;

    /**
     * Built once, when the class loads, as a colon-separated list of KEY=value pairs. With the
     * values above it begins "EC=4:AGC=1:SPKFIR=1:OPUS_DTX=1:NS=4" and ends with the call report
     * entry set to 0.
     */
    private static final String DEFAULT_AUDIO_PROCESSING_FEATURES =
            "EC=" + NOISE_SUPPRESSION_LEVEL + ":" +
            "AGC=" + (AUTO_GAIN_CONTROL_ENABLED ? 1 : 0) + ":" +
            "SPKFIR=" + (SPEAKER_FIR_ENABLED ? 1 : 0) + ":" +
            "OPUS_DTX=" + (OPUS_DTX_ENABLED ? 1 : 0) + ":" +
            "NS=" + NOISE_SUPPRESSION_LEVEL + ":" +
            "OPUS_FRAMESIZE=" + OPUS_FRAME_SIZE + ":" +
            "OPUS_BITRATE=" + OPUS_BITRATE + ":" +
            "OPUS_BITRATE_MIN=" + OPUS_BITRATE_MIN + ":" +
            "OPUS_BITRATE_MAX=" + OPUS_BITRATE_MAX + ":" +
            "OPUS_COMPLEXITY=9" + ":" +
            "CALL_REPORT_BEGIN_TALKING_UPON_RTP=" + CALL_REPORT_BEGIN_TALKING_UPON_RTP;

    // Default packet loss threshold.
    private static final int DEFAULT_PACKET_LOSS_THRESHOLD = 30;

    private String userName;

    private String carrier;

    private String password;

    private String ssoToken;

    private String applicationId;

    private String deviceId;

    /**
     * Defaults to 30 and is stored without any range check, so zero or negative values pass
     * through unchanged.
     */
    private int packetLossThreshold = DEFAULT_PACKET_LOSS_THRESHOLD;

    private boolean iceEnabled = false;

    /**
     * Has no default and stays null unless iceSettings() is called; build() does not require it.
     */
    private String iceSettings;

    /**
     * Starts as the built-in features string, and the builder replaces it only with a non-empty
     * value.
     */
    private String audioProcessingFeatures = DEFAULT_AUDIO_PROCESSING_FEATURES;

    /**
     * Starts as an immutable empty list. The builder swaps in its own ArrayList copy whenever
     * allocations are set or copied from a source.
     */
    private List<Allocation> allocations = Collections.emptyList();

    private String userCallCode;

    /**
     * Sets userCallCode to an empty string, so a configuration built without calling
     * userCallCode() still has a non-null code. The other strings start as null.
     */
    private M800CallEngineConfiguration() {
        this.userCallCode = "";
    }

    /**
     * Used by the builder's audioProcessingFeatures setter to ignore null and empty input.
     */
    private static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Returns this user's name.
     *
     * @return Desired username
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Returns the user call code.
     *
     * @return User call code
     */
    public String getUserCallCode() {
        return userCallCode;
    }

    /**
     * Returns the carrier name.
     *
     * @return Carrier name
     */
    public String getCarrier() {
        return carrier;
    }

    /**
     * Returns this user's password.
     *
     * @return Password
     */
    public String getPassword() {
        return password;
    }

    /**
     * Returns the packet loss threshold.
     *
     * @return Packet loss threshold
     */
    public int getPacketLossThreshold() {
        return packetLossThreshold;
    }

    /**
     * Returns whether ICE (Interactive Connectivity Establishment) should be enabled or not.
     *
     * @return True for enabling ICE. False otherwise
     */
    public boolean isIceEnabled() {
        return iceEnabled;
    }

    /**
     * Returns ICE (Interactive Connectivity Establishment) settings.
     *
     * @return ICE settings.
     */
    public String getIceSettings() {
        return iceSettings;
    }

    /**
     * Returns audio processing features configuration.
     *
     * @return audio processing features configuration
     */
    public String getAudioProcessingFeatures() {
        return audioProcessingFeatures;
    }

    /**
     * Returns the SSO token.
     *
     * @return SSO token
     */
    public String getSSOToken() {
        return ssoToken;
    }

    /**
     * Returns the application Id.
     *
     * @return application Id
     */
    public String getApplicationId() {
        return applicationId;
    }

    /**
     * Returns device Id.
     *
     * @return device Id
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Wraps the internal list in an unmodifiable view, so callers can read allocations but cannot
     * add or remove them. Allocation has no setters of its own.
     */
    public List<Allocation> getAllocations() {
        return Collections.unmodifiableList(allocations);
    }

    /**
     * Dereferences userName, carrier, password, ssoToken, allocations, applicationId and deviceId
     * directly, relying on build() having checked them. Only iceSettings, audioProcessingFeatures
     * and userCallCode are compared in a null-tolerant way.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        M800CallEngineConfiguration that = (M800CallEngineConfiguration) o;

        if (packetLossThreshold != that.packetLossThreshold) return false;
        if (iceEnabled != that.iceEnabled) return false;
        if (!userName.equals(that.userName)) return false;
        if (!carrier.equals(that.carrier)) return false;
        if (!password.equals(that.password)) return false;
        if (!ssoToken.equals(that.ssoToken)) return false;
        // List equality depends on order and uses Allocation.equals, so the same allocations in a
        // different order make two configurations unequal.
        if (!allocations.equals(that.allocations)) return false;
        if (!applicationId.equals(that.applicationId)) return false;
        if (!deviceId.equals(that.deviceId)) return false;
        if (iceSettings != null ? !iceSettings.equals(that.iceSettings) : that.iceSettings != null) return false;
        if (audioProcessingFeatures != null ? !audioProcessingFeatures.equals(that.audioProcessingFeatures) : that.audioProcessingFeatures != null)
            return false;
        return userCallCode != null ? userCallCode.equals(that.userCallCode) : that.userCallCode == null;
    }

    /**
     * Mixes the same fields as equals with the usual multiplier of 31, so equal configurations
     * give equal hash codes. The boolean counts as 1 or 0, and a null optional field counts as 0.
     */
    @Override
    public int hashCode() {
        int result = userName.hashCode();
        result = 31 * result + carrier.hashCode();
        result = 31 * result + password.hashCode();
        result = 31 * result + ssoToken.hashCode();
        result = 31 * result + allocations.hashCode();
        result = 31 * result + applicationId.hashCode();
        result = 31 * result + deviceId.hashCode();
        result = 31 * result + packetLossThreshold;
        result = 31 * result + (iceEnabled ? 1 : 0);
        result = 31 * result + (iceSettings != null ? iceSettings.hashCode() : 0);
        result = 31 * result + (audioProcessingFeatures != null ? audioProcessingFeatures.hashCode() : 0);
        result = 31 * result + (userCallCode != null ? userCallCode.hashCode() : 0);
        return result;
    }

    /**
     * Construct {@link M800CallEngineConfiguration} instance
     */
    public static class Builder {

        /**
         * The instance under construction. build() hands it out and sets this field to null, so
         * one Builder yields one configuration. Calling a setter after build() dereferences null
         * and throws NullPointerException.
         */
        private M800CallEngineConfiguration configuration = new M800CallEngineConfiguration();

        public Builder() {
        }

        /**
         * Copies every field from source, including a fresh ArrayList of its allocations, so edits
         * made through this builder cannot reach the source's list. A null source gives the same
         * starting point as the no-argument constructor.
         */
        public Builder(M800CallEngineConfiguration source) {
            if (source != null) {
                configuration.userCallCode = source.userCallCode;
                configuration.userName = source.userName;
                configuration.carrier = source.carrier;
                configuration.password = source.password;
                configuration.ssoToken = source.ssoToken;
                configuration.applicationId = source.applicationId;
                configuration.deviceId = source.deviceId;
                configuration.packetLossThreshold = source.packetLossThreshold;
                configuration.iceEnabled = source.iceEnabled;
                configuration.iceSettings = source.iceSettings;
                configuration.audioProcessingFeatures = source.audioProcessingFeatures;
                configuration.allocations = new ArrayList<>(source.getAllocations());
            }
        }

        /**
         * Sets the username
         *
         * @param userName User name
         * @return {@link Builder} instance
         */
        public Builder userName(@NonNull String userName) {
            configuration.userName = userName;
            return this;
        }

        /**
         * Sets the carrier name
         *
         * @param carrier Carrier name
         * @return {@link Builder} instance
         */
        public Builder carrier(@NonNull String carrier) {
            configuration.carrier = carrier;
            return this;
        }

        /**
         * Sets the password
         *
         * @param password Password
         * @return {@link Builder} instance
         */
        public Builder password(@NonNull String password) {
            configuration.password = password;
            return this;
        }

        /**
         * Sets the SSO token
         *
         * @param ssoToken SSO token
         * @return {@link Builder} instance
         */
        public Builder ssoToken(@NonNull String ssoToken) {
            configuration.ssoToken = ssoToken;
            return this;
        }

        /**
         * Sets the application Id
         *
         * @param applicationId application Id
         * @return {@link Builder} instance
         */
        public Builder applicationId(@NonNull String applicationId) {
            configuration.applicationId = applicationId;
            return this;
        }

        /**
         * Sets device Id
         *
         * @param deviceId device Id
         * @return {@link Builder} instance
         */
        public Builder deviceId(@NonNull String deviceId) {
            configuration.deviceId = deviceId;
            return this;
        }

        /**
         * Accepts any int; no bounds are enforced here or in build().
         */
        public Builder packetLossThreshold(int threshold) {
            configuration.packetLossThreshold = threshold;
            return this;
        }

        public Builder iceEnabled(boolean enabled) {
            configuration.iceEnabled = enabled;
            return this;
        }

        public Builder iceSettings(@NonNull String iceSettings) {
            configuration.iceSettings = iceSettings;
            return this;
        }

        /**
         * Null or empty input is ignored and the current value is kept. For example,
         * audioProcessingFeatures("") on a new Builder leaves the default features string in
         * place.
         */
        public Builder audioProcessingFeatures(@NonNull String audioProcessingFeatures) {
            if (!M800CallEngineConfiguration.isNullOrEmpty(audioProcessingFeatures)) {
                configuration.audioProcessingFeatures = audioProcessingFeatures;
            }
            return this;
        }

        /**
         * Copies the given list, so later changes to the caller's list do not alter the
         * configuration. A null list makes the ArrayList constructor throw NullPointerException.
         */
        public Builder allocations(@NonNull List<Allocation> allocations) {
            configuration.allocations = new ArrayList<>(allocations);
            return this;
        }

        /**
         * Unlike the other string setters this one is not marked non-null, and a null value is
         * stored as given. equals and hashCode both handle a null call code.
         */
        public Builder userCallCode(String userCallCode) {
            configuration.userCallCode = userCallCode;
            return this;
        }

        /**
         * Build an instance of {@link M800CallEngineConfiguration}
         *
         * @return The newly created {@link M800CallEngineConfiguration} instance
         */
        public M800CallEngineConfiguration build() {
            // Guards against a second build, since the first build cleared configuration.
            if (configuration == null) {
                throw new IllegalStateException("cannot build again");
            }

            // Seven required fields go through Preconditions.checkNotNull before the instance is
            // released. iceSettings, audioProcessingFeatures and userCallCode are not checked
            // here.
            Preconditions.checkNotNull(configuration.userName);
            Preconditions.checkNotNull(configuration.carrier);
            Preconditions.checkNotNull(configuration.password);
            Preconditions.checkNotNull(configuration.allocations);
            Preconditions.checkNotNull(configuration.ssoToken);
            Preconditions.checkNotNull(configuration.applicationId);
            Preconditions.checkNotNull(configuration.deviceId);

            // Clearing the field before returning means the returned object can no longer be
            // changed through this builder.
            M800CallEngineConfiguration instance = configuration;
            configuration = null;
            return instance;
        }
    }


    /**
     * One server allocation entry. Its fields are set only through the nested Builder and are read
     * through getters.
     */
    public static class Allocation {

        private String host;

        /**
         * Defaults to 5222 when the builder's port() is never called.
         */
        private int port = 5222;

        private String protocol;

        private String type;

        private String priority;

        private Allocation() {
        }

        /**
         * Compares all five fields and tolerates nulls, so two Allocations built with no values
         * set are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Allocation that = (Allocation) o;

            if (port != that.port) return false;
            if (host != null ? !host.equals(that.host) : that.host != null) return false;
            if (protocol != null ? !protocol.equals(that.protocol) : that.protocol != null)
                return false;
            if (type != null ? !type.equals(that.type) : that.type != null) return false;
            return priority != null ? priority.equals(that.priority) : that.priority == null;
        }

        /**
         * Combines the same five fields as equals and counts a null string as 0, so equal
         * allocations hash alike.
         */
        @Override
        public int hashCode() {
            int result = host != null ? host.hashCode() : 0;
            result = 31 * result + port;
            result = 31 * result + (protocol != null ? protocol.hashCode() : 0);
            result = 31 * result + (type != null ? type.hashCode() : 0);
            result = 31 * result + (priority != null ? priority.hashCode() : 0);
            return result;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        public String getProtocol() {
            return protocol;
        }

        public String getType() {
            return type;
        }

        public String getPriority() {
            return priority;
        }

        /**
         * Single-use like the configuration builder. No field is required, build() hands out the
         * shared instance and clears it, and a second build() throws IllegalStateException.
         */
        public static class Builder {
            private Allocation allocation = new Allocation();

            public Builder host(String host) {
                this.allocation.host = host;
                return this;
            }

            /**
             * Any int is stored; no port range check is made.
             */
            public Builder port(int port) {
                this.allocation.port = port;
                return this;
            }

            public Builder protocol(String protocol) {
                this.allocation.protocol = protocol;
                return this;
            }

            public Builder type(String type) {
                this.allocation.type = type;
                return this;
            }

            public Builder priority(String priority) {
                this.allocation.priority = priority;
                return this;
            }

            public Allocation build() {
                if (allocation == null) {
                    throw new IllegalStateException("cannot build again");
                }
                Allocation instance = allocation;
                allocation = null;
                return instance;
            }
        }
    }
}
