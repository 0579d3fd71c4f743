/*
 * Holds the call tone files and the audio, video and auto-reconfiguration switches, and creates
 * them through a one-shot builder. The builder writes straight into one private instance. build()
 * hands that instance out and drops its reference, so a second build() throws
 * IllegalStateException and any setter called afterwards fails with NullPointerException. The copy
 * constructor starts from a new instance and copies all six values through the setters.
 */
package com.m800.sdk.call;

import java.io.File;

public class M800CallConfiguration {

    private File holdToneFile;
    private File ringbackToneFile;
    private File ringtoneFile;
    /**
     * Audio and video start enabled and auto reconfiguration starts disabled. All three files
     * start null.
     */
    private boolean videoEnabled = true;
    private boolean audioEnabled = true;
    private boolean autoReconfigurationEnabled = false;

    /**
     * Private, so instances come only from Builder.
     */
    private M800CallConfiguration() {
    }

    public File getHoldToneFile() {
        return holdToneFile;
    }

    public File getRingbackToneFile() {
        return ringbackToneFile;
    }

    public File getRingtoneFile() {
        return ringtoneFile;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public boolean isAutoReconfigurationEnabled() {
        return autoReconfigurationEnabled;
    }

    public static class Builder {
        /**
         * Created along with the builder, before either constructor body runs, so the copy
         * constructor's setters have a target.
         */
        private M800CallConfiguration configuration = new M800CallConfiguration();

        public Builder() {
        }

        /**
         * A null argument throws NullPointerException on the first getter. The File references are
         * assigned, not duplicated, so both configurations point at the same File objects.
         */
        public Builder(M800CallConfiguration configuration) {
            setVideoEnabled(configuration.isVideoEnabled());
            setAudioEnabled(configuration.isAudioEnabled());
            setAutoReconfigurationEnabled(configuration.isAutoReconfigurationEnabled());
            setHoldToneFile(configuration.getHoldToneFile());
            setRingbackToneFile(configuration.getRingbackToneFile());
            setRingtoneFile(configuration.getRingtoneFile());
        }

        /**
         * The hold tone file.
         */
        public Builder setHoldToneFile(File val) {
            configuration.holdToneFile = val;
            return this;
        }

        /**
         * The ringback tone file.
         */
        public Builder setRingbackToneFile(File val) {
            configuration.ringbackToneFile = val;
            return this;
        }

        /**
         * The ringtone file.
         */
        public Builder setRingtoneFile(File val) {
            configuration.ringtoneFile = val;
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
         * True if this client engine should have audio capability
         */
        public Builder setAudioEnabled(boolean val) {
            configuration.audioEnabled = val;
            return this;
        }


        /**
         * Set auto reconfiguration support
         */
        public Builder setAutoReconfigurationEnabled(boolean val) {
            configuration.autoReconfigurationEnabled = val;
            return this;
        }

        /**
         * Example: new Builder().setVideoEnabled(false).build() returns a configuration with video
         * off, audio on and auto reconfiguration off, and calling build() again on that builder
         * throws.
         */
        public M800CallConfiguration build() {
            if (configuration == null) {
                throw new IllegalStateException();
            }

            M800CallConfiguration c = configuration;
            configuration = null;
            return c;
        }
    }
}
