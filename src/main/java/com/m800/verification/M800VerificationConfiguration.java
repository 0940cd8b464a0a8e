package com.m800.verification;

import com.m800.verification.internal.VerificationConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keys and verification server hosts (tried in order), with the timeouts of each step (ms).
 */
public class M800VerificationConfiguration {
    private String applicationKey;
    private String appSecret;
    private String developerKey;
    private String devSecret;
    private List<String> hosts = Collections.emptyList();
    private int connectionTimeout = VerificationConstants.REQUEST_TIMEOUT_MS;
    private int socketTimeout = VerificationConstants.INVOKE_TIMEOUT_MS;
    private int moOutGoingTimeout = VerificationConstants.MEDIUM_TIMEOUT_MS;
    private int mtIncomingCallTimeout = VerificationConstants.MEDIUM_TIMEOUT_MS;
    private int smsIvrCodeInputTimeout = VerificationConstants.LONG_TIMEOUT_MS;
    private int multiDevicePollingValidateStatusInterval = VerificationConstants.RETRY_DELAY_MS;
    private int multiDeviceCodeValidTime = VerificationConstants.MEDIUM_TIMEOUT_MS;

    private M800VerificationConfiguration() {
    }

    public String getApplicationKey() {
        return applicationKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getDeveloperKey() {
        return developerKey;
    }

    public String getDevSecret() {
        return devSecret;
    }

    public List<String> getHosts() {
        return hosts;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public int getMoOutGoingTimeout() {
        return moOutGoingTimeout;
    }

    public int getMtIncomingCallTimeout() {
        return mtIncomingCallTimeout;
    }

    public int getSmsIvrCodeInputTimeout() {
        return smsIvrCodeInputTimeout;
    }

    public int getMultiDevicePollingValidateStatusInterval() {
        return multiDevicePollingValidateStatusInterval;
    }

    public int getMultiDeviceCodeValidTime() {
        return multiDeviceCodeValidTime;
    }

    public static class Builder {
        private final M800VerificationConfiguration configuration = new M800VerificationConfiguration();

        public Builder applicationKey(String applicationKey) {
            configuration.applicationKey = applicationKey;
            return this;
        }

        public Builder appSecret(String appSecret) {
            configuration.appSecret = appSecret;
            return this;
        }

        public Builder developerKey(String developerKey) {
            configuration.developerKey = developerKey;
            return this;
        }

        public Builder devSecret(String devSecret) {
            configuration.devSecret = devSecret;
            return this;
        }

        public Builder hosts(List<String> hosts) {
            configuration.hosts = hosts == null ? Collections.<String>emptyList()
                    : Collections.unmodifiableList(new ArrayList<String>(hosts));
            return this;
        }

        /**
         * Application key and secret are required.
         */
        public M800VerificationConfiguration build() {
            if (configuration.applicationKey == null || configuration.appSecret == null) {
                throw new IllegalStateException("applicationKey and appSecret are required");
            }
            return configuration;
        }
    }
}
