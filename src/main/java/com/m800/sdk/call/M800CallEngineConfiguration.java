/*
 * Holds the settings the call engine starts with: account credentials and ids, the server
 * allocations to connect to, ICE and packet-loss options, the user agent, and codec parameters
 * kept both as the last raw string and as a parsed AudioParamSet. Instances come only from the
 * Builder, which fills one private object and hands it out once from build() after checking the
 * required fields. Allocation is a nested value type with its own one-shot builder; it describes
 * one server entry and defines value equality, so allocation lists can be compared. SRTP mode and
 * RTP fallback are read from the parsed codec parameters rather than from separate fields.
 */
package com.m800.sdk.call;

import com.m800.sdk.call.internal.audio.AudioParam;
import com.m800.sdk.call.internal.audio.AudioParamSet;
import com.m800.sdk.call.internal.util.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class M800CallEngineConfiguration {

    /**
     * Values are bit flags: ALL is 7 = OFFNET 1 | ONNET 2 | ELVAVO_IN 4, and NONE is 0.
     */
    public enum SecureCallType {
        NONE(0),
        OFFNET(1),
        ONNET(2),
        ELVAVO_IN(4),
        ALL(7),
        ;
        private final int mBitMask;

        SecureCallType(int bitMask) {
            mBitMask = bitMask;
        }
    }

    /**
     * One server entry with host, port, protocol, type and priority, all set through
     * Allocation.Builder. The port starts at 5222 unless setPort changes it, and the string fields
     * start null.
     */
    public static class Allocation {
        private String host;
        private int port = 5222;
        private String protocol;
        private String type;
        private String priority;

        /**
         * Private, so entries are only made by Allocation.Builder.
         */
        private Allocation() {};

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
         * Compares all five fields and treats two nulls as equal. Classes must match exactly, so a
         * subclass instance never equals a base instance.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Allocation that = (Allocation) o;

            return port == that.port &&
                    (host != null ? host.equals(that.host) : that.host == null) &&
                    (protocol != null ? protocol.equals(that.protocol) : that.protocol == null) &&
                    (type != null ? type.equals(that.type) : that.type == null) &&
                    (priority != null ? priority.equals(that.priority) : that.priority == null);

        }

        /**
         * Folds the fields in the same order as equals with the usual 31 multiplier, using 0 for a
         * null string. Example: an allocation with only the default port gives 5222, then 161882,
         * 5018342 and 155568602 after the three null fields.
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

        public static class Builder {
            private Allocation allocation = new Allocation();

            public Builder() {
            }

            public Builder setHost(String val) {
                allocation.host = val;
                return this;
            }

            public Builder setPort(int val) {
                allocation.port = val;
                return this;
            }

            public Builder setProtocol(String val) {
                allocation.protocol = val;
                return this;
            }

            public Builder setType(String val) {
                allocation.type = val;
                return this;
            }

            public Builder setPriority(String val) {
                allocation.priority = val;
                return this;
            }

            /**
             * The built object is handed out and the builder forgets it, so calling build() again
             * throws and any setter afterwards fails with NullPointerException. No field is
             * checked, so an allocation with a null host can be built.
             */
            public Allocation build() {
                if (allocation == null) {
                    throw new IllegalStateException("cannot build again");
                }
                Allocation result = allocation;
                allocation = null;
                return result;
            }
        }
    }

    private String username;
    private String carrier;
    private String password;
    private String iceSettings;
    private String ssoToken;
    private String applicationId;
    private String deviceId;
    /**
     * Defaults are a packet loss threshold of 30 and ICE off. The constructor also starts
     * allocations as an empty list and the user agent as an empty string, not null.
     */
    private int packetLossThreshold = 30;
    private boolean iceEnabled = false;
    private List<Allocation> allocations;
    private AudioParamSet codecConfig;
    /**
     * Default codec string. The constructor parses it, and setCodecSettings replaces it with the
     * last non-empty string passed.
     */
    private String codecSettings = "EC=4:AGC=1:SPKFIR=1:OPUS_DTX=1:NS=4:OPUS_FRAMESIZE=40:OPUS_BITRATE=10000:OPUS_BITRATE_MIN=8000:OPUS_BITRATE_MAX=32000:OPUS_COMPLEXITY=9:CALL_REPORT_BEGIN_TALKING_UPON_RTP=0:OPUS_FEC=0:SRTP=0:RTP_FALLBACK=0";
    private String userAgent;

    /**
     * Parses the default codec string into codecConfig, so getSrtpMode and isRtpFallbackEnabled
     * have parameters to read even when setCodecSettings is never called.
     */
    private M800CallEngineConfiguration() {
        allocations = Collections.emptyList();
        codecConfig = AudioParamSet.fromString(codecSettings);
        userAgent = "";
    }

    public String getUsername() {
        return username;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getCarrier() {
        return carrier;
    }

    public String getPassword() {
        return password;
    }

    public int getPacketLossThreshold() {
        return packetLossThreshold;
    }

    public boolean isIceEnabled() {
        return iceEnabled;
    }

    public String getIceSettings() {
        return iceSettings;
    }

    public String getCodecSettings() {
        return codecSettings;
    }

    /**
     * Reads the SRTP entry from the parsed codecConfig, which setCodecSettings updates by merging,
     * rather than re-parsing the codecSettings string.
     */
    public int getSrtpMode() {
        return codecConfig.getParam(AudioParam.SRTP);
    }

    /**
     * Any non-zero RTP_FALLBACK value counts as enabled, so 2 behaves like 1.
     */
    public boolean isRtpFallbackEnabled() {
        return codecConfig.getParam(AudioParam.RTP_FALLBACK) != 0;
    }

    public String getSsoToken() {
        return ssoToken;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Returns a read-only view, so callers cannot add or remove entries; changes must go through
     * Builder.setAllocations.
     */
    public List<Allocation> getAllocations() {
        return Collections.unmodifiableList(allocations);
    }

    /**
     * The username, carrier, password, SSO token, application id and device id strings and the
     * allocations are dereferenced without null checks; build() has required them to be non-empty.
     * ICE settings, codec settings and user agent may be null. codecConfig is not compared, so
     * equality follows the last codec string rather than the merged parameters.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        M800CallEngineConfiguration that = (M800CallEngineConfiguration) o;

        return packetLossThreshold == that.packetLossThreshold &&
                iceEnabled == that.iceEnabled &&
                username.equals(that.username) &&
                carrier.equals(that.carrier) &&
                password.equals(that.password) &&
                ssoToken.equals(that.ssoToken) &&
                allocations.equals(that.allocations) &&
                applicationId.equals(that.applicationId) &&
                deviceId.equals(that.deviceId) &&
                (iceSettings != null ? iceSettings.equals(that.iceSettings) : that.iceSettings == null) &&
                (codecSettings != null ? codecSettings.equals(that.codecSettings) : that.codecSettings == null) &&
                (userAgent != null ? userAgent.equals(that.userAgent) : that.userAgent == null);

    }

    /**
     * Uses the same fields as equals in a fixed order, so equal configurations hash alike, and
     * like equals it leaves codecConfig out.
     */
    @Override
    public int hashCode() {
        int result = username.hashCode();
        result = 31 * result + carrier.hashCode();
        result = 31 * result + password.hashCode();
        result = 31 * result + ssoToken.hashCode();
        result = 31 * result + allocations.hashCode();
        result = 31 * result + applicationId.hashCode();
        result = 31 * result + deviceId.hashCode();
        result = 31 * result + packetLossThreshold;
        result = 31 * result + (iceEnabled ? 1 : 0);
        result = 31 * result + (iceSettings != null ? iceSettings.hashCode() : 0);
        result = 31 * result + (codecSettings != null ? codecSettings.hashCode() : 0);
        result = 31 * result + (userAgent != null ? userAgent.hashCode() : 0);
        return result;
    }

    /**
     * Treats null and the zero-length string alike; whitespace-only text counts as non-empty.
     */
    private static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Builds an engine configuration in place on one private instance. Setters only store values,
     * and all the required-field checks happen in build().
     */
    public static class Builder {
        private M800CallEngineConfiguration configuration;

        public Builder() {
            this.configuration = new M800CallEngineConfiguration();
        }

        /**
         * Starts from the defaults and, when a configuration is given, copies every field from it.
         * Allocations go into a new ArrayList, and codecConfig comes from AudioParamSet.copyOf
         * instead of being shared by reference. A null argument leaves the defaults, as if the
         * no-argument constructor had run.
         */
        public Builder(M800CallEngineConfiguration defaultConfiguration) {
            this.configuration = new M800CallEngineConfiguration();
            if (defaultConfiguration != null) {
                this.configuration.userAgent = defaultConfiguration.userAgent;
                this.configuration.username = defaultConfiguration.username;
                this.configuration.carrier = defaultConfiguration.carrier;
                this.configuration.password = defaultConfiguration.password;
                this.configuration.ssoToken = defaultConfiguration.ssoToken;
                this.configuration.applicationId = defaultConfiguration.applicationId;
                this.configuration.deviceId = defaultConfiguration.deviceId;
                this.configuration.packetLossThreshold = defaultConfiguration.packetLossThreshold;
                this.configuration.iceEnabled = defaultConfiguration.iceEnabled;
                this.configuration.iceSettings = defaultConfiguration.iceSettings;
                this.configuration.codecSettings = defaultConfiguration.codecSettings;
                this.configuration.codecConfig = AudioParamSet.copyOf(defaultConfiguration.codecConfig);
                this.configuration.allocations = new ArrayList<>(defaultConfiguration.getAllocations());
            }
        }

        public Builder setUsername(String val) {
            this.configuration.username = val;
            return this;
        }

         public Builder setCarrier(String val) {
            this.configuration.carrier = val;
            return this;
        }

        public Builder setPassword(String val) {
            this.configuration.password = val;
            return this;
        }

        public Builder setSsoToken(String val) {
            this.configuration.ssoToken = val;
            return this;
        }

        public Builder setApplicationId(String val) {
            this.configuration.applicationId = val;
            return this;
        }

        public Builder setDeviceId(String val) {
            this.configuration.deviceId = val;
            return this;
        }

        /**
         * Packet loss threshold. Default is 30.
         */
        public Builder setPacketLossThreshold(int val) {
            this.configuration.packetLossThreshold = val;
            return this;
        }

        /**
         * Enable or disable ICE. Default is disabled.
         */
        public Builder setIceEnabled(boolean val) {
            this.configuration.iceEnabled = val;
            return this;
        }

        public Builder setIceSettings(String val) {
            this.configuration.iceSettings = val;
            return this;
        }

        /**
         * Null or empty keeps the current settings; otherwise the given settings are merged into them.
         */
        public Builder setCodecSettings(String val) {
            // The raw string replaces codecSettings outright, while its parsed parameters are
            // merged into codecConfig. So after two calls, codecSettings holds only the second
            // string but codecConfig has received both.
            if (!isNullOrEmpty(val)) {
                this.configuration.codecSettings = val;
                AudioParamSet audioParamSet = AudioParamSet.fromString(val);
                this.configuration.codecConfig.merge(audioParamSet);
            }
            return this;
        }

        public Builder setAllocations(List<Allocation> val) {
            // Copies the caller's list, so later changes to that list do not reach the
            // configuration. A null list throws NullPointerException here, and an empty one is
            // accepted until build() rejects it.
            this.configuration.allocations = new ArrayList<>(val);
            return this;
        }

        /**
         * User agent identifier
         */
        public Builder setUserAgent(String val) {
            // Null is accepted and replaces the empty-string default; equals and hashCode handle a
            // null user agent.
            this.configuration.userAgent = val;
            return this;
        }

        public M800CallEngineConfiguration build() {
            // A second build() lands here because the first one cleared configuration.
            if (configuration == null) {
                throw new IllegalStateException("cannot build again");
            }

            // These seven values are required. ICE settings and user agent are not checked, and the
            // packet loss threshold is accepted as given, including zero or negative values.
            Preconditions.requireNonEmptyString(configuration.username);
            Preconditions.requireNonEmptyString(configuration.carrier);
            Preconditions.requireNonEmptyString(configuration.password);
            Preconditions.requireNonEmptyCollection(configuration.allocations);
            Preconditions.requireNonEmptyString(configuration.ssoToken);
            Preconditions.requireNonEmptyString(configuration.applicationId);
            Preconditions.requireNonEmptyString(configuration.deviceId);

            // The reference is dropped only after every check passes. If a check throws, the
            // builder still holds its values and can be corrected and built again.
            M800CallEngineConfiguration builderConfig = this.configuration;
            this.configuration = null;
            return builderConfig;
        }
    }
}
