/*
 * Outgoing message content of optional text and location, built once through a builder and then
 * copied onto an ElvavoMessage by applyTo.
 */
package com.elvavo.chat.outgoing;

import com.m800.sdk.chat.M800MessageLocation;
import com.elvavo.chat.message.ElvavoMessage;

public class M800MessageContent implements MessageSender.MessageAdapter {
    protected String text;
    protected M800MessageLocation location;

    protected M800MessageContent() {
    }

    /**
     * Copies only non-null fields, so a missing text leaves the message body as it was.
     */
    @Override
    public void applyTo(ElvavoMessage message, OutgoingMessageModule module) {
        if (text != null) {
            message.setBody(text);
        }
        if (location != null) {
            message.setLocation(location.getLatitude(), location.getLongitude());
        }
    }

    @Override
    public boolean isTextOnly() {
        return location == null;
    }

    /**
     * The Builder type parameter lets setters return the concrete builder type for chaining.
     */
    public static abstract class BaseBuilder<Content extends M800MessageContent, Builder extends BaseBuilder> {
        protected Content content;

        public BaseBuilder(Content content) {
            this.content = content;
        }

        public Builder setText(String text) {
            content.text = text;
            return (Builder) this;
        }

        public Builder setLocation(M800MessageLocation location) {
            content.location = location;
            return (Builder) this;
        }

        /**
         * Single use: content is cleared after the first build, so a second build throws
         * IllegalStateException.
         */
        public Content build() {
            if (content == null) {
                throw new IllegalStateException();
            }
            validate();

            Content built = content;
            content = null;
            return built;
        }

        protected void validate() {
        }
    }

    public static class Builder extends BaseBuilder<M800MessageContent, Builder> {
        public Builder() {
            super(new M800MessageContent());
        }

        /**
         * Text is required unless a location is given: setLocation(loc).build() yields text
         * "Shared a location", and with neither set a NullPointerException is thrown.
         */
        @Override
        protected void validate() {
            super.validate();
            if (content.text == null) {
                if (content.location != null) {
                    content.text = "Shared a location";
                } else {
                    throw new NullPointerException("Either text or location must be defined.");
                }
            }
        }
    }
}
