package com.m800.sdk.call;

import java.io.File;

public class M800CallConfiguration {

    private File logDirectory;
    private File cacheDirectory;
    private File tempDirectory;
    /**
     * Audio and video start enabled and debug logging starts disabled. All three directories start
     * null.
     */
    private boolean audioEnabled = true;
    private boolean videoEnabled = true;
    private boolean debugLogging = false;

    private M800CallConfiguration() {
    }

    public File getLogDirectory() {
        return logDirectory;
    }

    public File getCacheDirectory() {
        return cacheDirectory;
    }

    public File getTempDirectory() {
        return tempDirectory;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public boolean isDebugLogging() {
        return debugLogging;
    }

    public static class Builder {
        private M800CallConfiguration configuration = new M800CallConfiguration();

        public Builder() {
        }

        /**
         * Copies every field through the setters onto a fresh configuration, so building from this
         * builder leaves the source unchanged.
         */
        public Builder(M800CallConfiguration configuration) {
            setAudioEnabled(configuration.isAudioEnabled());
            setVideoEnabled(configuration.isVideoEnabled());
            setDebugLogging(configuration.isDebugLogging());
            setLogDirectory(configuration.getLogDirectory());
            setCacheDirectory(configuration.getCacheDirectory());
            setTempDirectory(configuration.getTempDirectory());
        }

        /**
         * The directory to store log.
         */
        public Builder setLogDirectory(File val) {
            configuration.logDirectory = val;
            return this;
        }

        /**
         * The directory for cached data.
         */
        public Builder setCacheDirectory(File val) {
            configuration.cacheDirectory = val;
            return this;
        }

        /**
         * The directory for temporary data.
         */
        public Builder setTempDirectory(File val) {
            configuration.tempDirectory = val;
            return this;
        }

        /**
         * True if this client engine should have audio capability
         */
        public Builder setAudioEnabled(boolean val) {
            configuration.audioEnabled = val;
            return this;
        }

        /**
         * True if this client engine should have video capability
         */
        public Builder setVideoEnabled(boolean val) {
            configuration.videoEnabled = val;
            return this;
        }


        /**
         * Set debug logging
         */
        public Builder setDebugLogging(boolean val) {
            configuration.debugLogging = val;
            return this;
        }

        /**
         * A builder yields exactly one configuration. A second build throws IllegalStateException,
         * and any setter called after build throws NullPointerException because the reference has
         * been cleared.
         */
        public M800CallConfiguration build() {
            if (configuration == null) {
                throw new IllegalStateException();
            }

            M800CallConfiguration c = configuration;
            // Clearing the reference stops this builder from changing the returned object later.
            configuration = null;
            return c;
        }
    }
}
