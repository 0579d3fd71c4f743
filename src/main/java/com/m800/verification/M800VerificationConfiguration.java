/*
 * Holds the keys, secrets, host list and timeouts a verification manager needs. Instances can only
 * come from the nested Builder, which starts with default timeouts, takes chained setters and
 * checks the four credentials in build. A Builder is single-use: build hands over its object and
 * drops its own reference.
 */
package com.m800.verification;

import com.m800.verification.internal.util.Preconditions;

import java.util.ArrayList;
import java.util.List;

public class M800VerificationConfiguration {
    private String applicationKey;
    private String developerKey;
    private String appSecret;
    private String devSecret;

    /**
     * Stays null unless hosts() is called; the builder stores a copy of the caller's list, but
     * getHosts returns this stored list itself.
     */
    private List<String> hosts;
    /**
     * connectionTimeout and socketTimeout get no builder default, so they remain 0 unless set.
     */
    private int connectionTimeout;
    private int socketTimeout;
    private int mtIncomingCallTimeout;
    private int moOutGoingTimeout;
    private int smsIvrCodeInputTimeout;
    private int multiDevicePollingValidateStatusInterval;
    private int multiDeviceCodeValidTime;

    private M800VerificationConfiguration() {

    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getApplicationKey() {
        return applicationKey;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public String getDevSecret() {
        return devSecret;
    }

    public String getDeveloperKey() {
        return developerKey;
    }

    public List<String> getHosts() {
        return hosts;
    }

    public int getMoOutGoingTimeout() {
        return moOutGoingTimeout;
    }

    public int getMtIncomingCallTimeout() {
        return mtIncomingCallTimeout;
    }

    public int getMultiDeviceCodeValidTime() {
        return multiDeviceCodeValidTime;
    }

    public int getMultiDevicePollingValidateStatusInterval() {
        return multiDevicePollingValidateStatusInterval;
    }

    public int getSmsIvrCodeInputTimeout() {
        return smsIvrCodeInputTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public static class Builder {
        private M800VerificationConfiguration configuration;

        /**
         * Defaults in milliseconds: MT incoming call 30,000 (30 s), MO outgoing 5,000 (5 s),
         * SMS/IVR code input 1,200,000 (20 min), code validity 300,000 (5 min) and status polling
         * every 5,000 (5 s).
         */
        public Builder() {
            configuration = new M800VerificationConfiguration();
            configuration.mtIncomingCallTimeout = 30 * 1000;
            configuration.moOutGoingTimeout = 5 * 1000;
            configuration.smsIvrCodeInputTimeout = 20 * 60 * 1000;
            configuration.multiDeviceCodeValidTime = 5 * 60 * 1000;
            configuration.multiDevicePollingValidateStatusInterval = 5 * 1000;
        }

        public Builder appSecret(String appSecret) {
            configuration.appSecret = appSecret;
            return this;
        }

        public Builder applicationKey(String applicationKey) {
            configuration.applicationKey = applicationKey;
            return this;
        }

        public M800VerificationConfiguration build() {
            // A null configuration means build already ran; any setter called after that
            // dereferences null and throws NullPointerException instead.
            if (configuration == null) {
                throw new IllegalStateException("can only build once!");
            }

            // Checks run before the reference is cleared, so if one throws, the builder keeps its
            // state and can be completed and built again.
            Preconditions.requireNonEmpty(configuration.applicationKey);
            Preconditions.requireNonEmpty(configuration.developerKey);
            Preconditions.requireNonEmpty(configuration.appSecret);
            Preconditions.requireNonEmpty(configuration.devSecret);

            final M800VerificationConfiguration c = configuration;
            configuration = null;
            return c;
        }

        public Builder connectionTimeout(int milliseconds) {
            configuration.connectionTimeout = milliseconds;
            return this;
        }

        public Builder devSecret(String devSecret) {
            configuration.devSecret = devSecret;
            return this;
        }

        public Builder developerKey(String developerKey) {
            configuration.developerKey = developerKey;
            return this;
        }

        public Builder hosts(List<String> hosts) {
            // Copying detaches the stored list from later changes by the caller; a null argument
            // throws NullPointerException from the ArrayList constructor.
            configuration.hosts = new ArrayList<>(hosts);
            return this;
        }

        /**
         * The setter is named moOutgoingCallTimeout while the field and getter use
         * moOutGoingTimeout.
         */
        public Builder moOutgoingCallTimeout(int milliseconds) {
            configuration.moOutGoingTimeout = milliseconds;
            return this;
        }

        public Builder mtIncomingCallTimeout(int milliseconds) {
            configuration.mtIncomingCallTimeout = milliseconds;
            return this;
        }

        /**
         * Value is in milliseconds; zero or negative values are stored without checks.
         */
        public Builder multiDeviceCodeValidTime(int milliseconds) {
            configuration.multiDeviceCodeValidTime = milliseconds;
            return this;
        }

        public Builder multiDevicePollingValidateStatusInterval(int milliseconds) {
            configuration.multiDevicePollingValidateStatusInterval = milliseconds;
            return this;
        }

        public Builder smsIvrCodeInputTimeout(int milliseconds) {
            configuration.smsIvrCodeInputTimeout = milliseconds;
            return this;
        }

        public Builder socketTimeout(int milliseconds) {
            configuration.socketTimeout = milliseconds;
            return this;
        }
    }
}
