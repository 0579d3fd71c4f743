/*
 * Creates conference-related packet extensions from incoming XML. register attaches this one
 * provider to four element and namespace pairs. parseExtension picks the class from the parser's
 * current tag and namespace: joined or media under urn:elvavo:conference, member or session under
 * jabber:client. Any other pair yields null.
 */
package com.m800.sdk.conference.internal.service.extension;

import com.m800.sdk.conference.internal.service.ConferencePacketService;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class ConferenceExtensionProvider implements PacketExtensionProvider {

    public void register(ConferencePacketService packetService) {
        packetService.registerProvider("joined", "urn:elvavo:conference", this);
        packetService.registerProvider("media", "urn:elvavo:conference", this);
        packetService.registerProvider("member", "jabber:client", this);
        packetService.registerProvider("session", "jabber:client", this);
    }

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        PacketExtension extension = null;
        // The parser is expected to sit on the element's start tag, so getName and getNamespace
        // describe that element.
        String tagName = parser.getName();
        String namespace = parser.getNamespace();

        if ("urn:elvavo:conference".equals(namespace)) {
            if ("joined".equals(tagName)) {
                extension = new ConferenceJoined(parser);
            } else if ("media".equals(tagName)) {
                extension = new ConferenceMedia(parser);
            }
        } else if ("jabber:client".equals(namespace)) {
            if ("member".equals(tagName)) {
                extension = new MemberExtension(parser);
                // A member with no jid attribute is dropped by returning null, so this provider
                // hands out no MemberExtension without a jid.
                if (((MemberExtension)extension).getJid() == null) {
                    extension = null;
                }
            } else if ("session".equals(tagName)) {
                extension = new SessionExtension(parser);
                // Likewise, a session with no id attribute is dropped by returning null.
                if (((SessionExtension)extension).getSessionId() == null) {
                    extension = null;
                }
            }
        }

        return extension;
    }
}
