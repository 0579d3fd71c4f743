/*
 * Service locator for outgoing messaging: hands out the connection, the database context and
 * delivery helpers, file, image and MIME utilities, configs, executors and a JSON object mapper,
 * and creates per-room senders. MessageSenderWrapper uses the sender factories, and
 * ChatMessageDeliveryService takes its storage and task executors from here.
 */
package com.elvavo.chat.outgoing;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.chat.message.CommonMessageContentTypeMatcher;
import com.elvavo.chat.message.ElvavoMessageBuilder;
import com.elvavo.chat.outgoing.ephemeral.EphemeralMessageSender;
import com.elvavo.chat.outgoing.file.FileConfigs;
import com.elvavo.chat.outgoing.file.FileFactory;
import com.elvavo.chat.outgoing.file.FileMessageSender;
import com.elvavo.chat.outgoing.simple.SimpleMessageSender;
import com.elvavo.chat.outgoing.util.MediaDataRetriverFactory;
import com.elvavo.chat.outgoing.util.MimeTypeRetriver;
import com.elvavo.chat.outgoing.util.PreviewImageGeneratorProvider;
import com.elvavo.chat.outgoing.util.SendMessageDbManager;
import com.elvavo.chat.outgoing.util.deliver.OutgoingMessageDeliverHelper;
import com.elvavo.chat.outgoing.util.deliver.task.UploadFileStatusCenter;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.database.DbObjectProvider;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.filetransfer.M800ImageCacheManager;
import com.elvavo.filetransfer.M800MessageFileManager;
import com.elvavo.utils.Logger;
import com.elvavo.utils.M800BitmapHelper;
import com.elvavo.utils.ElvavoScheduler;

import java.util.concurrent.Executor;

public interface OutgoingMessageModule {

    IElvavoConnect getConnect();

    /**
     * The connection can be replaced through this setter after creation.
     */
    void setConnect(IElvavoConnect connect);

    ElvavoMessageBuilder getMessageBuilder();

    ManagedObjectContext getContext();

    OutgoingMessageDeliverHelper getDeliverHelper();

    SendMessageDbManager getDbManager();

    /**
     * Per-room sender factories; MessageSenderWrapper calls createFileSender,
     * createEphemeralSender and createSimpleSender in that order to build its lookup list.
     */
    EphemeralMessageSender createEphemeralSender(MessageSenderChatRoom room);

    FileMessageSender createFileSender(MessageSenderChatRoom room);

    SimpleMessageSender createSimpleSender(MessageSenderChatRoom room);

    MessageSenderWrapper createSenderWrapper(MessageSenderChatRoom room);

    ElvavoScheduler getScheduler();

    OutgoingMessageDeliverHelper.ServerReceiptHandler getServerReceiptHandler();

    Logger getLogger();

    MediaDataRetriverFactory getMediaDataRetriverFactory();

    MimeTypeRetriver getMimeTypeRetriver();

    PreviewImageGeneratorProvider getPreviewImageGeneratorProvider();

    M800BitmapHelper getBitmapHelper();

    MessageConfigs getMessageConfigs();

    FileConfigs getFileConfigs();

    M800MessageFileManager getMessageFileManager();

    M800ImageCacheManager getImageCacheManager();

    /**
     * ChatMessageDeliveryService builds its file task storage on this executor.
     */
    Executor getFileStorageExecutor();

    Executor getBackgroundExecutor();

    /**
     * ChatMessageDeliveryService builds its plain message task storage on this executor.
     */
    Executor getMessageStorageExecutor();

    CommonMessageContentTypeMatcher getContentTypeMatcher();

    FileFactory getFileFactory();

    DbObjectProvider getDbObjectProvider();

    ObjectMapper getObjectMapper();

    UploadFileStatusCenter getUploadStatusCenter();

    /**
     * ChatMessageDeliveryService runs each AutoResendTask on this executor.
     */
    Executor getTaskExecutor();
}
