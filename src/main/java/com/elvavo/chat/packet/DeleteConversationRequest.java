/*
 * Builds the IQ payload that asks the server to delete the conversation with one peer, either
 * locally or globally; the payload is a single empty element carrying the peer id and the scope.
 */
package com.elvavo.chat.packet;

import org.jivesoftware.smack.util.XmlStringBuilder;

public class DeleteConversationRequest extends CentralizedStorageRequest {
    public enum Scope {
        local,

        global
    }

    private String withId;
    private Scope scope;

    @Override
    public String getChildElementXML() {
        final XmlStringBuilder builder = new XmlStringBuilder()
                .halfOpenElement(ElvavoChatIQType.DELETE_CHAT_ROOM.getName())
                .xmlnsAttribute(ElvavoChatIQType.DELETE_CHAT_ROOM.getNamespace())
                .attribute("with", withId)
                .attribute("scope", scope);

        // The element has no children, so it is closed as an empty element right after its
        // attributes.
        builder.closeEmptyElement();

        return builder.toString();
    }
}
