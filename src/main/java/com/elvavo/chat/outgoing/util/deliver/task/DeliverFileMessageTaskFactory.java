/*
 * Task factory whose tasks are DeliverFileMessageTask instances built from the module held by the
 * base factory; the configuration is only passed up to that base.
 */
package com.elvavo.chat.outgoing.util.deliver.task;

import com.elvavo.chat.outgoing.OutgoingMessageModule;
import com.elvavo.chat.outgoing.SendMessageConfiguration;

public class DeliverFileMessageTaskFactory extends MessageTaskFactory {

	public DeliverFileMessageTaskFactory(OutgoingMessageModule module,
                                         SendMessageConfiguration config) {
		super(module, config);
	}

    /**
     * Delegates to createFileTask, so generic callers also get a new file-sending task on each
     * call.
     */
    @Override
    public ChatMessageTask createTask() {
        return createFileTask();
    }

    public DeliverFileMessageTask createFileTask() {
		return new DeliverFileMessageTask(module);
	}
}
