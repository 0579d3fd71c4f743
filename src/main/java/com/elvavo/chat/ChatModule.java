/*
 * Declares the shared services a chat component uses: file and message configs, a logger, a
 * scheduler and the upload-status center.
 */
package com.elvavo.chat;

import com.elvavo.chat.outgoing.MessageConfigs;
import com.elvavo.chat.outgoing.file.FileConfigs;
import com.elvavo.chat.outgoing.util.deliver.task.UploadFileStatusCenter;
import com.elvavo.utils.Logger;
import com.elvavo.utils.ElvavoScheduler;

public interface ChatModule {
    public FileConfigs getFileConfigs();

    public MessageConfigs getMessageConfigs();

    public Logger getLogger();

    public ElvavoScheduler getScheduler();

    public UploadFileStatusCenter getUploadFileStatusCenter();
}
