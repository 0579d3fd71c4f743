/*
 * Turns custom IQ child elements into response objects for Smack. registerProviders has to run
 * before such IQs arrive. It registers one shared provider under every ElvavoChatIQType name and
 * namespace pair, and Smack then hands parseIQ the parser positioned on that child element.
 * parseIQ maps the element back to its type and lets the chosen response class read the rest of
 * the element.
 */
package com.elvavo.chat.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

public class ElvavoChatIQProvider implements IQProvider {
    /**
     * One provider instance is handed over for every ElvavoChatIQType name and namespace pair, so
     * parseIQ has to dispatch on the element the parser is currently on.
     */
    public static void registerProviders() {
        ElvavoChatIQProvider elvavoIQProvider = new ElvavoChatIQProvider();
        for (ElvavoChatIQType iqType : ElvavoChatIQType.values()) {
            ProviderManager.addIQProvider(iqType.getName(), iqType.getNamespace(), elvavoIQProvider);
        }
    }

    @Override
    public IQ parseIQ(XmlPullParser xmlPullParser) throws Exception {
        IQ elvavoIQ = null;

        String name = xmlPullParser.getName();
        String namespace = xmlPullParser.getNamespace();

        // Matches case-insensitively; an element with no known pair gives null, which is returned
        // as no IQ.
        ElvavoChatIQType iqType = ElvavoChatIQType.fromNameAndNamespace(name, namespace);

        if (iqType == null) {
            return null;
        }

        switch (iqType) {
            case MEMBERSHIP:
                elvavoIQ = new GroupMembershipResponse(xmlPullParser);
                break;
            case GROUP:
                elvavoIQ = new GroupResponse(xmlPullParser);
                break;
            case GROUP_QUERY:
                elvavoIQ = new GroupInfoResponse(xmlPullParser);
                break;
            case CHAT_ROOM_SUMMARY:
            // Both archive queries share one response class.
            case CHAT_ROOM_RECORD:
                elvavoIQ = new FetchChatRoomIMResponse(xmlPullParser);
                break;
            case DELETE_CHAT_ROOM:
                elvavoIQ = new DeleteConversationResponse(xmlPullParser);
                break;
            // Registered types with no case here, such as GROUP_CREATE and MEMBERSHIP_V2_PAGING,
            // also yield null.
            default:
                elvavoIQ = null;
        }

        return elvavoIQ;
    }
}
