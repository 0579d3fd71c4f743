/*
 * Factory that gives a fresh DeliverMessageTask bound to the module each time a task is requested;
 * the base class keeps the configuration.
 */
package com.elvavo.chat.outgoing.util.deliver.task;

import com.elvavo.chat.outgoing.OutgoingMessageModule;
import com.elvavo.chat.outgoing.SendMessageConfiguration;

public class DeliverMessageTaskFactory extends MessageTaskFactory {

    public DeliverMessageTaskFactory(OutgoingMessageModule module, SendMessageConfiguration configuration) {
        super(module, configuration);
    }

    @Override
    public ChatMessageTask createTask() {
        return createDeliverMessageTask();
    }

    /**
     * Each call builds a new task, so no task instance is shared between submitted items.
     */
    public DeliverMessageTask createDeliverMessageTask() {
        return new DeliverMessageTask(module);
    }
}
