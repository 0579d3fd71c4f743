/*
 * Singleton that creates one instance of each chat service in its field initializers and returns
 * those same objects from every getter, so all callers share them. The nested holder class delays
 * building the instance until getInstance is first called. JVM class initialization guarantees
 * that it is built once, with no explicit locking.
 */
package com.elvavo.chat;

import com.elvavo.chat.outgoing.MessageConfigs;
import com.elvavo.chat.outgoing.file.FileConfigs;
import com.elvavo.chat.outgoing.util.deliver.task.UploadFileStatusCenter;
import com.elvavo.utils.Logger;
import com.elvavo.utils.ElvavoLogger;
import com.elvavo.utils.ElvavoScheduler;
import com.elvavo.utils.ElvavoSchedulerImpl;

public class ChatModuleImpl implements ChatModule {
    private FileConfigs fileConfigs = new FileConfigs();
    private MessageConfigs messageConfigs = new MessageConfigs();
    private Logger logger = new ElvavoLogger();
    private ElvavoScheduler scheduler = new ElvavoSchedulerImpl();
    private UploadFileStatusCenter uploadStatusCenter = new UploadFileStatusCenter();


    public static ChatModuleImpl getInstance() {
        return LazyHolder.instance;
    }

    /**
     * Private so that getInstance is the only way to obtain the module.
     */
    private ChatModuleImpl() {
    }

    @Override
    public FileConfigs getFileConfigs() {
        return fileConfigs;
    }

    @Override
    public MessageConfigs getMessageConfigs() {
        return messageConfigs;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public ElvavoScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public UploadFileStatusCenter getUploadFileStatusCenter() {
        return uploadStatusCenter;
    }

    /**
     * Loaded only when getInstance first touches it, which is what makes creation lazy.
     */
    private static class LazyHolder {
        private final static ChatModuleImpl instance = new ChatModuleImpl();
    }
}
