/*
 * Holds the outgoing-message settings, an enabled flag and a timeout, fixed at construction
 * through the Builder, with a lazily built shared default instance.
 */
package com.elvavo.chat.outgoing;

public class SendMessageConfiguration {
    /**
     * 72 * 60 * 60 = 259200 seconds, times 1000L gives 259,200,000 ms; the long factor makes the
     * product a long.
     */
    private static final long DEFAULT_MESSAGE_TIMEOUT = 72 * 60 * 60 * 1000L; // 72 hours

    //Singleton
    private static SendMessageConfiguration instance;

    private final boolean enabled;
    private final long timeoutMillis;

    public static SendMessageConfiguration getInstance() {
        // Built on first call from a default Builder, so the shared instance always has enabled
        // false and the 72-hour timeout.
        if (instance == null) {
            instance = (new Builder()).build();
        }
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    private SendMessageConfiguration(Builder builder) {
        this.enabled = builder.enabled;
        this.timeoutMillis = builder.timeoutMillis;
    }

    public final static class Builder {
        private boolean enabled = false;
        /**
         * No setter exists for this, so every built configuration keeps the default timeout.
         */
        private long timeoutMillis = DEFAULT_MESSAGE_TIMEOUT;

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public SendMessageConfiguration build() {
            return new SendMessageConfiguration(this);
        }
    }
}
