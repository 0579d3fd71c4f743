/*
 * Base for factories that build one chat message task per call; it holds the module, the send
 * configuration and a timeout that subclasses can read.
 */
package com.elvavo.chat.outgoing.util.deliver.task;

import com.elvavo.chat.outgoing.OutgoingMessageModule;
import com.elvavo.chat.outgoing.SendMessageConfiguration;

public abstract class MessageTaskFactory<TaskType extends ChatMessageTask> {

    protected SendMessageConfiguration configuration;
    protected OutgoingMessageModule module;
    protected long timeoutMillis;

    public MessageTaskFactory(OutgoingMessageModule module, SendMessageConfiguration configuration) {
        // Without an explicit timeout the factory uses 10000 ms, that is 10 seconds.
        this(module, configuration, 10000L);
    }

    public MessageTaskFactory(OutgoingMessageModule module, SendMessageConfiguration configuration, long timeoutMillis) {
        this.module = module;
        this.timeoutMillis = timeoutMillis;
        this.configuration = configuration;
    }

    public abstract TaskType createTask();

}
