/*
 * Chat group element that writes a ChannelsExtension as its child XML. setChannels must be called
 * before serialization, since appendChildXmlElements calls toXML on that field directly.
 */
package com.m800.sdk.conference.internal.service.extension;

import com.elvavo.chat.packet.element.ChatGroup;

import org.jivesoftware.smack.util.XmlStringBuilder;

public class ConferenceChatGroup extends ChatGroup {

    private ChannelsExtension channels;

    @Override
    protected void appendChildXmlElements(XmlStringBuilder xml) {
        xml.append(channels.toXML());
    }

    public void setChannels(ChannelsExtension channels) {
        this.channels = channels;
    }
}
