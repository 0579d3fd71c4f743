/*
 * Builds the content of a contact-card message. The Builder collects a url, phone, optional name
 * and jid, and a timestamp, and validation requires url and phone. When applied to a message, it
 * writes a body made of the url followed by encoded query parameters, marks the message as contact
 * content, attaches a contact object with the raw values and adds the contact extension tag.
 */
package com.elvavo.chat.outgoing.contact;

import android.text.TextUtils;

import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.outgoing.M800MessageContent;
import com.elvavo.chat.outgoing.OutgoingMessageModule;
import com.elvavo.chat.packet.element.Tags;
import com.elvavo.utils.UrlUtils;

public class M800ContactContent extends M800MessageContent {

    private String url;
    private String phone;
    private String name;
    private String jid;
    private long timestamp;

    /**
     * Private so instances are only created through the Builder.
     */
    private M800ContactContent() {
    }

    @Override
    public void applyTo(ElvavoMessage message, OutgoingMessageModule outModule) {
        // Base content is applied first; the body, content type and contact set below come after
        // it.
        super.applyTo(message, outModule);

        //Construct url query string
        StringBuilder queryParams = new StringBuilder(url);
        // The url is used as a prefix and gets "&" appended directly. For url U with phone, name
        // and jid all set, the body is "U&phone=P&name=N&jid=J" with each value encoded; an empty
        // name or jid drops that pair.
        queryParams.append("&").append("phone").append("=").append(UrlUtils.encode(phone, null));
        if (!TextUtils.isEmpty(name)) {
            queryParams.append("&").append("name").append("=").append(UrlUtils.encode(name, null));
        }
        if (!TextUtils.isEmpty(jid)) {
            queryParams.append("&").append("jid").append("=").append(UrlUtils.encode(jid, null));
        }

        message.setBody(queryParams.toString());

        // The contact keeps the unencoded values, while the body holds encoded ones.
        M800ContactImpl m800Contact = new M800ContactImpl(phone, name, jid, timestamp);
        message.setContentType(IM800Message.MessageContentType.contact);
        message.setContact(m800Contact);
        message.addExtension(Tags.newContactMessageTag());
    }

    @Override
    public boolean isTextOnly() {
        // Contact content is never treated as text only.
        return false;
    }

    public static class Builder extends M800MessageContent.BaseBuilder<M800ContactContent, Builder> {

        public Builder() {
            super(new M800ContactContent());
        }

        public Builder setUrl(String url) {
            content.url = url;
            return this;
        }

        public Builder setPhone(String phone) {
            content.phone = phone;
            return this;
        }

        public Builder setName(String name) {
            content.name = name;
            return this;
        }

        public Builder setJid(String jid) {
            content.jid = jid;
            return this;
        }

        public Builder setTimestamp(long timestamp) {
            content.timestamp = timestamp;
            return this;
        }

        @Override
        protected void validate() {
            super.validate();

            // An empty url is rejected the same as null, still as a NullPointerException.
            if (TextUtils.isEmpty(content.url)) {
                throw new NullPointerException("Url must be defined.");
            }
            if (TextUtils.isEmpty(content.phone)) {
                throw new NullPointerException("Phone must be defined.");
            }
        }
    }
}
