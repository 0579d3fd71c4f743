/*
 * Tracks chat message tasks that are still running. Each submitted item gets a new task from the
 * factory, is recorded in a list and runs on the executor. The task's callback removes it from the
 * list when it completes, and cancelAll cancels every task still recorded.
 */
package com.elvavo.chat.outgoing.util.deliver.task;

import com.elvavo.utils.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public class MessageTaskStorage<TaskType extends ChatMessageTask> {

    private MessageTaskFactory<TaskType> taskFactory;
    private Executor executor;
    /**
     * A copy-on-write list lets cancelAll iterate over a snapshot while completion callbacks on
     * other threads remove tasks, without a ConcurrentModificationException.
     */
    private final List<TaskType> tasks = new CopyOnWriteArrayList<TaskType>();
    private Logger logger;

    public MessageTaskStorage(Executor executor, MessageTaskFactory<TaskType> taskFactory, Logger logger) {
        this.taskFactory = taskFactory;
        this.executor = executor;
        this.logger = logger;
    }

    public void submit(MessageTaskItem item) {
        logger.logMessage("MessageTaskStorage",  "submit message:" + item.getMessageId()
                + ", type:" + item.getType()
                + ", in room:" + item.getRoomId());

        TaskType task = taskFactory.createTask();
        task.setTaskItem(item, new TaskCallback(task));
        // The task is recorded before it is executed, so an executor that runs it at once cannot
        // fire onComplete before the add and leave a finished task in the list.
        tasks.add(task);
        executor.execute(task);
    }

    public void cancelAll() {
        for (TaskType task : tasks) {
            task.cancel();
        }
        tasks.clear();
    }

    private class TaskCallback implements ChatMessageTask.Callback {

        private TaskType task;

        public TaskCallback(TaskType task) {
            this.task = task;
        }

        @Override
        public void onComplete() {
            tasks.remove(task);
        }
    }

}
