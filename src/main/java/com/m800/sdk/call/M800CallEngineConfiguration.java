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

    public static class Allocation {
        private String host;
        /**
         * The port is 5222 unless setPort is called. The other fields start null.
         */
        private int port = 5222;
        private String protocol;
        private String type;
        private String priority;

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
         * Compares every field with null checks. Allocation lists in the outer configuration are
         * compared element by element through this method.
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
         * Hashes the same fields equals compares, so equal allocations get equal hash codes.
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
             * Single use: a second build throws IllegalStateException, and a setter called after
             * build throws NullPointerException.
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

    private String serverHost;
    private String proxyHost;
    private String username;
    private String password;
    private String turnServer;
    private String stunServer;
    private String relayServer;
    /**
     * Defaults are 30 frames per second and RTCP off. The constructor also starts allocations as
     * an empty list and the user agent as an empty string, not null.
     */
    private int frameRate = 30;
    private boolean rtcpEnabled = false;
    private List<Allocation> allocations;
    private AudioParamSet codecConfig;
    /**
     * The constructor parses this default into codecConfig. SRTP mode and RTP fallback are read
     * from codecConfig, not from this string.
     */
    private String codecSettings = "EC=4:AGC=1:SPKFIR=1:OPUS_DTX=1:NS=4:OPUS_FRAMESIZE=40:OPUS_BITRATE=10000:OPUS_BITRATE_MIN=8000:OPUS_BITRATE_MAX=32000:OPUS_COMPLEXITY=9:CALL_REPORT_BEGIN_TALKING_UPON_RTP=0:OPUS_FEC=0:SRTP=0:RTP_FALLBACK=0";
    private String userAgent;

    private M800CallEngineConfiguration() {
        allocations = Collections.emptyList();
        codecConfig = AudioParamSet.fromString(codecSettings);
        userAgent = "";
    }

    public String getServerHost() {
        return serverHost;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public String getUsername() {
        return username;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public boolean isRtcpEnabled() {
        return rtcpEnabled;
    }

    public String getPassword() {
        return password;
    }

    public String getCodecSettings() {
        return codecSettings;
    }

    /**
     * Returns the SRTP value held in codecConfig, whether it came from the default or from later
     * merges.
     */
    public int getSrtpMode() {
        return codecConfig.getParam(AudioParam.SRTP);
    }

    /**
     * Any non-zero RTP_FALLBACK value counts as enabled.
     */
    public boolean isRtpFallbackEnabled() {
        return codecConfig.getParam(AudioParam.RTP_FALLBACK) != 0;
    }

    public String getTurnServer() {
        return turnServer;
    }

    public String getStunServer() {
        return stunServer;
    }

    public String getRelayServer() {
        return relayServer;
    }

    /**
     * Returns a read-only view, so callers cannot add or remove allocations through it.
     */
    public List<Allocation> getAllocations() {
        return Collections.unmodifiableList(allocations);
    }

    /**
     * The server, proxy, username, turn, stun and relay strings and the allocations are
     * dereferenced without null checks; build() has required them to be non-empty. Password, codec
     * settings and user agent may be null. codecConfig is not compared, so equality follows the
     * last codec string rather than the merged parameters.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        M800CallEngineConfiguration that = (M800CallEngineConfiguration) o;

        return frameRate == that.frameRate &&
                rtcpEnabled == that.rtcpEnabled &&
                serverHost.equals(that.serverHost) &&
                proxyHost.equals(that.proxyHost) &&
                username.equals(that.username) &&
                turnServer.equals(that.turnServer) &&
                allocations.equals(that.allocations) &&
                stunServer.equals(that.stunServer) &&
                relayServer.equals(that.relayServer) &&
                (password != null ? password.equals(that.password) : that.password == null) &&
                (codecSettings != null ? codecSettings.equals(that.codecSettings) : that.codecSettings == null) &&
                (userAgent != null ? userAgent.equals(that.userAgent) : that.userAgent == null);

    }

    /**
     * Hashes the same fields equals compares, so equal configurations get equal hash codes.
     */
    @Override
    public int hashCode() {
        int result = serverHost.hashCode();
        result = 31 * result + proxyHost.hashCode();
        result = 31 * result + username.hashCode();
        result = 31 * result + turnServer.hashCode();
        result = 31 * result + allocations.hashCode();
        result = 31 * result + stunServer.hashCode();
        result = 31 * result + relayServer.hashCode();
        result = 31 * result + frameRate;
        result = 31 * result + (rtcpEnabled ? 1 : 0);
        result = 31 * result + (password != null ? password.hashCode() : 0);
        result = 31 * result + (codecSettings != null ? codecSettings.hashCode() : 0);
        result = 31 * result + (userAgent != null ? userAgent.hashCode() : 0);
        return result;
    }

    private static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static class Builder {
        private M800CallEngineConfiguration configuration;

        public Builder() {
            this.configuration = new M800CallEngineConfiguration();
        }

        /**
         * A null default gives the same starting point as the no-argument builder. Allocations go
         * into a new list, so this builder never shares the default's list.
         */
        public Builder(M800CallEngineConfiguration defaultConfiguration) {
            this.configuration = new M800CallEngineConfiguration();
            if (defaultConfiguration != null) {
                this.configuration.userAgent = defaultConfiguration.userAgent;
                this.configuration.serverHost = defaultConfiguration.serverHost;
                this.configuration.proxyHost = defaultConfiguration.proxyHost;
                this.configuration.username = defaultConfiguration.username;
                this.configuration.turnServer = defaultConfiguration.turnServer;
                this.configuration.stunServer = defaultConfiguration.stunServer;
                this.configuration.relayServer = defaultConfiguration.relayServer;
                this.configuration.frameRate = defaultConfiguration.frameRate;
                this.configuration.rtcpEnabled = defaultConfiguration.rtcpEnabled;
                this.configuration.password = defaultConfiguration.password;
                this.configuration.codecSettings = defaultConfiguration.codecSettings;
                this.configuration.codecConfig = AudioParamSet.copyOf(defaultConfiguration.codecConfig);
                this.configuration.allocations = new ArrayList<>(defaultConfiguration.getAllocations());
            }
        }

        public Builder setServerHost(String val) {
            this.configuration.serverHost = val;
            return this;
        }

         public Builder setProxyHost(String val) {
            this.configuration.proxyHost = val;
            return this;
        }

        public Builder setUsername(String val) {
            this.configuration.username = val;
            return this;
        }

        public Builder setTurnServer(String val) {
            this.configuration.turnServer = val;
            return this;
        }

        public Builder setStunServer(String val) {
            this.configuration.stunServer = val;
            return this;
        }

        public Builder setRelayServer(String val) {
            this.configuration.relayServer = val;
            return this;
        }

        /**
         * Frame rate. Default is 30.
         */
        public Builder setFrameRate(int val) {
            this.configuration.frameRate = val;
            return this;
        }

        /**
         * Enable or disable RTCP. Default is disabled.
         */
        public Builder setRtcpEnabled(boolean val) {
            this.configuration.rtcpEnabled = val;
            return this;
        }

        public Builder setPassword(String val) {
            this.configuration.password = val;
            return this;
        }

        /**
         * Null or empty keeps the current settings; otherwise the given settings are merged into them.
         */
        public Builder setCodecSettings(String val) {
            // codecSettings keeps only the newest string, while codecConfig accumulates. After two
            // calls, getCodecSettings returns only the second string, but codecConfig holds the
            // default values merged with both.
            if (!isNullOrEmpty(val)) {
                this.configuration.codecSettings = val;
                AudioParamSet audioParamSet = AudioParamSet.fromString(val);
                this.configuration.codecConfig.merge(audioParamSet);
            }
            return this;
        }

        public Builder setAllocations(List<Allocation> val) {
            // Copies the list, so later changes to the caller's list do not reach the
            // configuration. A null list throws NullPointerException here.
            this.configuration.allocations = new ArrayList<>(val);
            return this;
        }

        /**
         * User agent identifier
         */
        public Builder setUserAgent(String val) {
            this.configuration.userAgent = val;
            return this;
        }

        /**
         * Single use: after build, setters throw NullPointerException and a second build throws
         * IllegalStateException.
         */
        public M800CallEngineConfiguration build() {
            if (configuration == null) {
                throw new IllegalStateException("cannot build again");
            }

            // These seven values are required. Password and user agent are not checked, and the
            // frame rate is accepted as given, including zero or negative values.
            Preconditions.requireNonEmptyString(configuration.serverHost);
            Preconditions.requireNonEmptyString(configuration.proxyHost);
            Preconditions.requireNonEmptyString(configuration.username);
            Preconditions.requireNonEmptyCollection(configuration.allocations);
            Preconditions.requireNonEmptyString(configuration.turnServer);
            Preconditions.requireNonEmptyString(configuration.stunServer);
            Preconditions.requireNonEmptyString(configuration.relayServer);

            // Clearing the field stops this builder from changing the returned configuration.
            M800CallEngineConfiguration builderConfig = this.configuration;
            this.configuration = null;
            return builderConfig;
        }
    }
}
