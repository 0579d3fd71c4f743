/*
 * Builds a record fetch request. The element names the optional peer and the record type, and it
 * contains either one Record for a specific record id or a paging set built by the inherited
 * createSetExtension.
 */
package com.elvavo.chat.packet;

import com.elvavo.chat.packet.element.Record;

import org.jivesoftware.smack.util.XmlStringBuilder;

public class FetchChatRoomRecordRequest extends FetchChatRoomSummaryRequest {
    public enum Type {
        call,
        chat,
        all
    }

    private Type type;
    /**
     * These private fields are separate from the superclass fields of the same name;
     * createSetExtension reads the superclass's withId, not this one.
     */
    private String withId;
    private String recordId;

    @Override
    public String getChildElementXML() {
        XmlStringBuilder builder = new XmlStringBuilder()
                .halfOpenElement(ElvavoChatIQType.CHAT_ROOM_RECORD.getName())
                .xmlnsAttribute(ElvavoChatIQType.CHAT_ROOM_RECORD.getNamespace())
                .optAttribute("with", withId)
                .attribute("type", type)
                .rightAngelBracket();

        // with conversation RSM (paging) or only for specific record
        if (recordId != null) {
            // When a record id is given, no paging set is written at all.
            builder.append(new Record(recordId, null).toXML());
        } else {
            builder.append(createSetExtension().toXML());
        }

        builder.closeElement(ElvavoChatIQType.CHAT_ROOM_RECORD.getName());

        return builder.toString();
    }
}
