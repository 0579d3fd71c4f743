/*
 * Maps a <channels> element to and from a list of MediaChannelExtension children. During parsing
 * the "channels" tag starts a fresh list and each "channel" tag is read by a
 * MediaChannelExtension. When sending, setMediaChannels supplies the list and toXML writes
 * <channels> with each child's XML. getMediaChannels converts the children to domain channels and
 * can add NONE entries for absent types.
 */
package com.m800.sdk.conference.internal.service.extension;

import com.m800.sdk.conference.internal.model.DomainConferenceMediaChannel;
import com.m800.sdk.conference.internal.model.DomainConferenceMediaDirection;
import com.m800.sdk.conference.internal.model.DomainConferenceMediaType;
import com.elvavo.channel.packet.extension.BaseElvavoExtension;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The <channels> element in urn:elvavo:conference, holding <channel> children. It is both parsed
 * and serialized.
 */
public class ChannelsExtension extends BaseElvavoExtension {

    /**
     * Null until a <channels> tag is parsed or setMediaChannels is called; toXML and
     * getMediaChannels both iterate it, so one of those must happen first.
     */
    private List<MediaChannelExtension> mediaChannels;

    public  ChannelsExtension() {
    }

    public ChannelsExtension(XmlPullParser parser) throws XmlPullParserException, IOException {
        super(parser);
    }

    @Override
    protected void parseElement(String tagName, XmlPullParser parser) throws XmlPullParserException, IOException {
        if (tagName.equals("channels")) {
            mediaChannels = new ArrayList<>();
        }
        else if (tagName.equals("channel")) {
            // Relies on the <channels> start tag having created the list first;
            // MediaChannelExtension throws on an invalid type or direction, which ends the whole
            // parse.
            mediaChannels.add(new MediaChannelExtension(parser));
        }
    }

    public void setMediaChannels(List<MediaChannelExtension> mediaChannels) {
        // Copies the argument, so later changes to the caller's list do not alter what gets
        // serialized.
        this.mediaChannels = new ArrayList<>(mediaChannels);
    }

    @Override
    public CharSequence toXML() {
        // The open tag gets no attributes, including no xmlns, before the children are appended.
        XmlStringBuilder str = new XmlStringBuilder().halfOpenElement(getElementName());
        str.rightAngelBracket();

        for (MediaChannelExtension channel : mediaChannels) {
            str.append(channel.toXML());
        }
        str.closeElement(getElementName());
        return str;
    }

    public List<DomainConferenceMediaChannel> getMediaChannels(boolean fillMissingChannel) {
        List<DomainConferenceMediaChannel> channels = new ArrayList<>();
        for (MediaChannelExtension mediaChannel : mediaChannels) {
            channels.add(mediaChannel.getChannel());
        }

        // Parsed children need no null filtering here because MediaChannelExtension rejects
        // invalid attributes while parsing; filling then works as in Channels.getMediaChannels.
        if (fillMissingChannel) {
            for (DomainConferenceMediaType type : DomainConferenceMediaType.values()) {
                boolean hasChannel = false;
                for (DomainConferenceMediaChannel channel : channels) {
                    if (channel.getType() == type) {
                        hasChannel = true;
                    }
                }

                // If the media channel doesn't exist, add a media channel with direction NONE
                if (!hasChannel) {
                    channels.add(new DomainConferenceMediaChannel(type, DomainConferenceMediaDirection.NONE));
                }
            }
        }

        return channels;
    }

    @Override
    public String getElementName() {
        return "channels";
    }

    @Override
    public String getNamespace() {
        return "urn:elvavo:conference";
    }
}
