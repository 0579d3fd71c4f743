/*
 * Sends through whichever of three room-bound senders first claims support, trying the file,
 * ephemeral and simple senders in that order.
 */
package com.elvavo.chat.outgoing;

import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.outgoing.exception.M800ForwardMessageException;
import com.elvavo.chat.outgoing.exception.M800ResendMessageException;
import com.elvavo.chat.outgoing.exception.M800SendUnsupportedMessageException;
import com.elvavo.chat.outgoing.file.FileMessageSender;

import java.util.ArrayList;
import java.util.List;

public class MessageSenderWrapper implements MessageSender {
    private List<MessageSender> senders = new ArrayList<>();
    private MessageSenderChatRoom room;

    private FileMessageSender fileSender;

    /**
     * The order of adds sets precedence, because both lookups stop at the first match: file, then
     * ephemeral, then simple. fileSender is the same instance as the first list entry.
     */
    public MessageSenderWrapper(MessageSenderChatRoom messageSenderChatRoom, OutgoingMessageModule module) {
        fileSender = module.createFileSender(messageSenderChatRoom);
        senders.add(fileSender);
        senders.add(module.createEphemeralSender(messageSenderChatRoom));
        senders.add(module.createSimpleSender(messageSenderChatRoom));
        room = messageSenderChatRoom;
    }

    @Override
    public void send(MessageAdapter adapter) {
        // The room's adapter check runs before any sender is looked up and throws
        // M800SendUnsupportedMessageException when it fails.
        if (!room.supportsAdapter(adapter)) {
            throw new M800SendUnsupportedMessageException("Message content not supported in this room.");
        }

        MessageSender messageSender = findAdapterSender(adapter);
        messageSender.send(adapter);
    }

    @Override
    public void resend(ElvavoMessage elvavoMessage) throws M800ResendMessageException {
        MessageSender messageSender = findMessageSender(elvavoMessage);
        messageSender.resend(elvavoMessage);
    }

    @Override
    public void forward(ElvavoMessage elvavoMessage) throws M800ForwardMessageException {
        MessageSender messageSender = findMessageSender(elvavoMessage);
        messageSender.forward(elvavoMessage);
    }

    /**
     * Returns the first sender whose supportsAdapter is true, or null if none is.
     */
    private MessageSender findAdapterSender(MessageAdapter adapter) {
        MessageSender messageSender = null;

        for (MessageSender sender : senders) {
            if (sender.supportsAdapter(adapter)) {
                messageSender = sender;
                break;
            }
        }

        return messageSender;
    }

    /**
     * Same first-match lookup, by supportsMessage, used for resend and forward.
     */
    private MessageSender findMessageSender(ElvavoMessage message) {
        MessageSender messageSender = null;

        for (MessageSender sender : senders) {
            if (sender.supportsMessage(message)) {
                messageSender = sender;
                break;
            }
        }

        return messageSender;
    }

    /**
     * The wrapper itself claims every message and adapter; the real choice happens in the two find
     * methods.
     */
    @Override
    public boolean supportsMessage(ElvavoMessage elvavoMessage) {
        return true;
    }

    @Override
    public boolean supportsAdapter(MessageAdapter messageAdapter) {
        return true;
    }
}
