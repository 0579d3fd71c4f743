/*
 * Contract for a sender that reports whether it supports a stored message or a content adapter,
 * sends new content, and resends or forwards a stored message, the last two with checked
 * exceptions.
 */
package com.elvavo.chat.outgoing;

import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.outgoing.exception.M800ForwardMessageException;
import com.elvavo.chat.outgoing.exception.M800ResendMessageException;

public interface MessageSender {
    boolean supportsMessage(ElvavoMessage elvavoMessage);

    boolean supportsAdapter(MessageAdapter messageAdapter);

    void send(MessageAdapter messageAdapter);

    void resend(ElvavoMessage elvavoMessage) throws M800ResendMessageException;

    void forward(ElvavoMessage elvavoMessage) throws M800ForwardMessageException;

    /**
     * Writes its content onto a message being built and reports whether it is text only.
     */
    public static interface MessageAdapter {
        void applyTo(ElvavoMessage elvavoMessage, OutgoingMessageModule outgoingMessageModule);

        boolean isTextOnly();
    }
}
