/*
 * Holds the files and flags a call setup reads: a certificate, three tone files and two feature
 * flags that default to true. The Builder writes straight into one private instance and hands that
 * same instance out from build(), which demands a certificate and then detaches it, so each
 * Builder yields at most one configuration.
 */
package com.m800.sdk.call;

import java.io.File;

public class M800CallConfiguration {

    private File certificate;
    private File holdTone;
    private File ringbackTone;
    private File ringTone;
    private boolean videoCallSupportEnabled = true;
    private boolean audioControlsEnabled    = true;

    private M800CallConfiguration() {

    }

    public File getCertificate() {
        return certificate;
    }

    public File getHoldTone() {
        return holdTone;
    }

    public File getRingbackTone() {
        return ringbackTone;
    }

    public File getRingTone() {
        return ringTone;
    }
    
    public boolean isVideoCallSupportEnabled() {
        return videoCallSupportEnabled;
    }
    
    public boolean isAudioControlsEnabled() {
        return audioControlsEnabled;
    }

    public static class Builder {
        /**
         * The instance being filled; build() sets it to null, so later setter calls throw
         * NullPointerException and a second build() throws IllegalStateException.
         */
        private M800CallConfiguration configuration = new M800CallConfiguration();

        public Builder certificate(File file) {
            configuration.certificate = file;
            return this;
        }

        public Builder holdTone(File file) {
            configuration.holdTone = file;
            return this;
        }

        public Builder ringbackTone(File file) {
            configuration.ringbackTone = file;
            return this;
        }

        public Builder ringTone(File file) {
            configuration.ringTone = file;
            return this;
        }
        
        public Builder setVideoCallSupportEnabled(boolean videoCallSupportEnabled) {
            configuration.videoCallSupportEnabled = videoCallSupportEnabled;
            return this;
        }
        
        public Builder setAudioControlsEnabled(boolean audioControlsEnabled) {
            configuration.audioControlsEnabled = audioControlsEnabled;
            return this;
        }
        
        public M800CallConfiguration build() {
            if (configuration == null) {
                throw new IllegalStateException();
            }

            // Only the certificate is required; the tones may stay null. Failing here leaves the
            // builder usable, since configuration is cleared only after this check.
            if (configuration.certificate == null) {
                throw new IllegalArgumentException();
            }

            M800CallConfiguration newConfiguration = configuration;
            configuration = null;
            return newConfiguration;
        }
    }
}
