/*
 * Read-only holder for provisioning values, filled only through the nested Builder because the
 * constructor is package-private. The Builder writes straight into a single instance and hands
 * that same object over on build, after which the Builder is spent.
 */
package com.m800.sdk.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class M800ProvisionInformation {

    private int packetLossThreshold;
    private boolean iceEnabled;
    private String iceSettings;
    private String audioProcessingFeatures;
    private List<M800Allocation> allocations;

    M800ProvisionInformation() {}

    public int getPacketLossThreshold() {
        return packetLossThreshold;
    }

    public boolean isIceEnabled() {
        return iceEnabled;
    }

    public String getIceSettings() {
        return iceSettings;
    }

    public String getAudioProcessingFeatures() {
        return audioProcessingFeatures;
    }

    public List<M800Allocation> getAllocations() {
        // Returns a read-only view of the Builder's copied list, or an empty list if allocations
        // were never set, so callers can iterate without a null check.
        return allocations != null ? Collections.unmodifiableList(allocations) : Collections.<M800Allocation>emptyList();
    }

    public static class Builder {

        /**
         * The instance under construction; build hands it out and then sets this to null, so one
         * Builder produces at most one object.
         */
        private M800ProvisionInformation information = new M800ProvisionInformation();

        public Builder packetLossThreshold(int packetLossThreshold) {
            information.packetLossThreshold = packetLossThreshold;
            return this;
        }

        public Builder iceEnabled(boolean iceEnabled) {
            information.iceEnabled = iceEnabled;
            return this;
        }

        public Builder iceSettings(String iceSettings) {
            information.iceSettings = iceSettings;
            return this;
        }

        public Builder audioProcessingFeatures(String audioProcessingFeatures) {
            information.audioProcessingFeatures = audioProcessingFeatures;
            return this;
        }

        public Builder allocations(List<M800Allocation> allocations) {
            // Copies the argument so later changes to the caller's list don't reach the built
            // object; a null list throws NullPointerException from the ArrayList constructor.
            information.allocations = new ArrayList<>(allocations);
            return this;
        }

        public M800ProvisionInformation build() {
            // A second build throws here, and any setter called after build throws
            // NullPointerException because information is then null.
            if (information == null) {
                throw new IllegalArgumentException();
            }

            M800ProvisionInformation built = information;
            information = null;

            return built;
        }
    }
}
