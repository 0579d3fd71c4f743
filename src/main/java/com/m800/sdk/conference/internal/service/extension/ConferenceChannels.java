/*
 * Shared parser for conference extensions whose payload is a nested <conference> element holding
 * JSON. On that tag it delegates to ConferenceExtension, then copies the group id and version. It
 * turns the top-level Channels into media channels without filling, and each member's Channels
 * into a list filled with NONE entries for missing types, keyed by jid. Subclasses only supply the
 * element name, and toXML returns null, so these extensions are receive-only.
 */
package com.m800.sdk.conference.internal.service.extension;

import com.m800.sdk.conference.internal.model.DomainConferenceMediaChannel;
import com.m800.sdk.conference.internal.service.data.Channels;
import com.m800.sdk.conference.internal.service.data.Member;
import com.m800.sdk.conference.internal.service.data.Members;
import com.m800.sdk.conference.internal.service.message.ConferenceChannelsMessage;
import com.elvavo.channel.packet.extension.BaseElvavoExtension;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class ConferenceChannels extends BaseElvavoExtension {

    private String groupId;
    /**
     * Stays 0 unless a <conference> element with a bound message is parsed.
     */
    private int version;
    /**
     * Stays null when the message has no channels object; getMediaChannels(false) leaves out
     * unknown entries and adds no NONE entries.
     */
    private List<DomainConferenceMediaChannel> mediaChannels;
    /**
     * Null when the message has no member list; a member whose channels object or inner list is
     * absent is stored with a null value rather than left out.
     */
    private Map<String, List<DomainConferenceMediaChannel>> memberChannels;


    public ConferenceChannels(XmlPullParser parser) throws XmlPullParserException, IOException {
        super(parser);
    }

    @Override
    protected void parseElement(String tagName, XmlPullParser parser) throws XmlPullParserException, IOException {
        if ("conference".equals(tagName)) {
            // Parses the child element and its JSON body; a null message means the JSON was absent
            // or failed to bind, and that becomes a parse exception below.
            ConferenceChannelsMessage message = new ConferenceExtension(parser).getMessage();
            if (message != null) {
                this.groupId = message.getGroupId();
                this.version = message.getVersion();
                Channels channels = message.getChannels();
                if (channels != null) {
                    mediaChannels = channels.getMediaChannels(false);
                }
                Members members = message.getMembers();
                if (members != null && members.getMembers() != null) {
                    memberChannels = new HashMap<>();
                    // A repeated jid overwrites the earlier entry, so the last member with that
                    // jid wins.
                    for (Member member : members.getMembers()) {
                        String jid = member.getJid();
                        if (jid == null) {
                            // Members without a jid cannot be keyed and are dropped.
                            continue;
                        }
                        if (member.getChannels() != null && member.getChannels().getChannels() != null) {
                            // Passing true means every media type appears in the member's list,
                            // with missing types set to direction NONE.
                            memberChannels.put(jid, member.getChannels().getMediaChannels(true));
                        }
                        else {
                            memberChannels.put(jid, null);
                        }
                    }
                }
            }
            else {
                throw new XmlPullParserException("failed to parse conference joined message");
            }
        }
    }

    public String getGroupId() {
        return groupId;
    }

    public int getVersion() {
        return version;
    }

    public List<DomainConferenceMediaChannel> getMediaChannels() {
        return mediaChannels;
    }

    public Map<String, List<DomainConferenceMediaChannel>> getMemberChannels() {
        return memberChannels;
    }

    @Override
    public String getNamespace() {
        return "urn:elvavo:conference";
    }

    @Override
    public CharSequence toXML() {
        return null;
    }
}
