/*
 * Collects every collaborator that outgoing-message senders need and hands them out through
 * getters, so each sender built here shares one set of helpers. Most objects come from the
 * ChatRoomModule or ChatModule passed to the constructor; the rest (media and MIME helpers, the
 * bitmap helper, preview generators, file factory) are created here once. The connection is not
 * set by the constructor and stays null until setConnect is called, which also passes it to the
 * database object provider. Four single-thread executors let file storage, message storage,
 * background work and tasks run apart, each handling its own jobs one at a time in the order they
 * were submitted.
 */
package com.elvavo.chat.outgoing;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.chat.ChatModule;
import com.elvavo.chat.message.CommonMessageContentTypeMatcher;
import com.elvavo.chat.message.ElvavoMessageBuilder;
import com.elvavo.chat.outgoing.ephemeral.EphemeralMessageSender;
import com.elvavo.chat.outgoing.file.AudioPreviewImageGenerator;
import com.elvavo.chat.outgoing.file.FileConfigs;
import com.elvavo.chat.outgoing.file.FileFactory;
import com.elvavo.chat.outgoing.file.FileMessageSender;
import com.elvavo.chat.outgoing.file.ImagePreviewImageGenerator;
import com.elvavo.chat.outgoing.file.UnknownPreviewImageGenerator;
import com.elvavo.chat.outgoing.file.VideoPreviewImageGenerator;
import com.elvavo.chat.outgoing.simple.SimpleMessageSender;
import com.elvavo.chat.outgoing.util.MediaDataRetriverFactory;
import com.elvavo.chat.outgoing.util.MimeTypeRetriver;
import com.elvavo.chat.outgoing.util.PreviewImageGeneratorProvider;
import com.elvavo.chat.outgoing.util.SendMessageDbManager;
import com.elvavo.chat.outgoing.util.deliver.OutgoingMessageDeliverHelper;
import com.elvavo.chat.outgoing.util.deliver.task.UploadFileStatusCenter;
import com.elvavo.chat.room.ChatRoomModule;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.database.DbObjectProvider;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.filetransfer.FileMimeTypeMatcher;
import com.elvavo.filetransfer.M800ImageCacheManager;
import com.elvavo.filetransfer.M800MessageFileManager;
import com.elvavo.utils.Logger;
import com.elvavo.utils.M800BitmapHelper;
import com.elvavo.utils.ElvavoScheduler;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class OutgoingMessageModuleImpl implements OutgoingMessageModule {
    private IElvavoConnect connection;
    private ManagedObjectContext managedObjectContext;
    private MediaDataRetriverFactory mediaDataRetriverFactory;
    private MimeTypeRetriver mimeTypeRetriver;
    private CommonMessageContentTypeMatcher contentTypeMatcher;
    private PreviewImageGeneratorProvider previewImageGeneratorProvider;
    private FileFactory fileFactory;
    private ObjectMapper objectMapper;
    private UploadFileStatusCenter uploadStatusCenter;
    private DbObjectProvider dbObjectProvider;
    private M800BitmapHelper bitmapHelper;
    private M800ImageCacheManager imageCacheManager;
    private Logger logger;
    private FileConfigs fileConfigs;
    private MessageConfigs messageConfigs;
    private M800MessageFileManager messageFileManager;
    private SendMessageDbManager sendMessageDbManager;
    private ElvavoMessageBuilder messageBuilder;
    private OutgoingMessageDeliverHelper deliverHelper;
    private ElvavoScheduler scheduler;
    private ChatRoomModule chatRoomModule;
    private ChatModule chatModule;
    private OutgoingMessageDeliverHelper.ServerReceiptHandler serverReceiptHandler;
    private Executor uploadExecutor;
    private Executor sendExecutor;
    private Executor receiptExecutor;
    private Executor messageExecutor;

    /**
     * Order matters: logger must be read before the bitmap helper is built, and fileConfigs, the
     * media retriever factory, the image cache and the bitmap helper must all exist before the
     * preview generators below are constructed with them.
     */
    public OutgoingMessageModuleImpl(ChatRoomModule chatRoomModule, ChatModule chatModule) {
        this.chatRoomModule = chatRoomModule;
        this.chatModule = chatModule;
        this.scheduler = chatRoomModule.getScheduler();
        this.messageBuilder = chatRoomModule.getMessageBuilder();
        this.sendMessageDbManager = chatRoomModule.getSendMessageDbManager();
        this.deliverHelper = chatRoomModule.getOutgoingMessageDeliverHelper();
        this.serverReceiptHandler = chatRoomModule.getServerReceiptHandler();
        this.managedObjectContext = chatRoomModule.getManagedObjectContext();
        this.dbObjectProvider = chatRoomModule.getDbObjectProvider();
        this.logger = chatRoomModule.getLogger();

        mediaDataRetriverFactory = new MediaDataRetriverFactory();
        mimeTypeRetriver = new MimeTypeRetriver();
        bitmapHelper = new M800BitmapHelper(logger);
        imageCacheManager = M800ImageCacheManager.getInstance();
        fileConfigs = chatModule.getFileConfigs();
        contentTypeMatcher = CommonMessageContentTypeMatcher.getInstance();

        //Preview image generators
        ImagePreviewImageGenerator imagePreviewImageGenerator = new ImagePreviewImageGenerator(mediaDataRetriverFactory, imageCacheManager, bitmapHelper, fileConfigs);
        AudioPreviewImageGenerator audioPreviewImageGenerator = new AudioPreviewImageGenerator(mediaDataRetriverFactory, imageCacheManager, bitmapHelper, fileConfigs);
        VideoPreviewImageGenerator videoPreviewImageGenerator = new VideoPreviewImageGenerator(mediaDataRetriverFactory, imageCacheManager, bitmapHelper, fileConfigs);
        UnknownPreviewImageGenerator unknownPreviewImageGenerator = new UnknownPreviewImageGenerator(mediaDataRetriverFactory, imageCacheManager, bitmapHelper, fileConfigs);
        // The provider takes the generators in image, video, audio, unknown order, not the order
        // they are built in above, so a change to its parameters must keep these arguments
        // matched. It uses the FileMimeTypeMatcher to pick among them.
        previewImageGeneratorProvider = new PreviewImageGeneratorProvider(imagePreviewImageGenerator, videoPreviewImageGenerator, audioPreviewImageGenerator,
                unknownPreviewImageGenerator, new FileMimeTypeMatcher());

        messageConfigs = chatModule.getMessageConfigs();
        messageFileManager = M800MessageFileManager.getInstance();

        // Each executor is its own single thread, so a slow job on one, such as a large upload,
        // does not hold up work queued on the other three.
        uploadExecutor = Executors.newSingleThreadExecutor();
        sendExecutor = Executors.newSingleThreadExecutor();
        receiptExecutor = Executors.newSingleThreadExecutor();
        messageExecutor = Executors.newSingleThreadExecutor();
        fileFactory = new FileFactory();
        objectMapper = chatRoomModule.getObjectMapper();
        uploadStatusCenter = chatModule.getUploadFileStatusCenter();
    }

    @Override
    public void setConnect(IElvavoConnect connection) {
        this.connection = connection;
        // The provider came from chatRoomModule, so changing the connection here also changes it
        // for that module's users of the same provider.
        dbObjectProvider.setConnection(connection);
    }

    @Override
    public IElvavoConnect getConnect() {
        // Returns null if setConnect has not been called yet.
        return connection;
    }

    @Override
    public ManagedObjectContext getContext() {
        return managedObjectContext;
    }

    @Override
    public ElvavoMessageBuilder getMessageBuilder() {
        return messageBuilder;
    }

    @Override
    public SendMessageDbManager getDbManager() {
        return sendMessageDbManager;
    }

    @Override
    public OutgoingMessageDeliverHelper getDeliverHelper() {
        return deliverHelper;
    }

    @Override
    public ElvavoScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public SimpleMessageSender createSimpleSender(MessageSenderChatRoom roomProxy) {
        // Each call builds a fresh sender bound to the given room proxy; the sender reads its
        // collaborators back from this module through the getters below.
        return new SimpleMessageSender(roomProxy, this);
    }

    @Override
    public FileMessageSender createFileSender(MessageSenderChatRoom roomProxy) {
        return new FileMessageSender(roomProxy, this);
    }

    @Override
    public EphemeralMessageSender createEphemeralSender(MessageSenderChatRoom roomProxy) {
        return new EphemeralMessageSender(roomProxy, this);
    }

    @Override
    public MessageSenderWrapper createSenderWrapper(MessageSenderChatRoom roomProxy) {
        return new MessageSenderWrapper(roomProxy, this);
    }

    @Override
    public OutgoingMessageDeliverHelper.ServerReceiptHandler getServerReceiptHandler() {
        return serverReceiptHandler;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public MediaDataRetriverFactory getMediaDataRetriverFactory() {
        return mediaDataRetriverFactory;
    }

    @Override
    public MimeTypeRetriver getMimeTypeRetriver() {
        return mimeTypeRetriver;
    }

    @Override
    public PreviewImageGeneratorProvider getPreviewImageGeneratorProvider() {
        return previewImageGeneratorProvider;
    }

    @Override
    public M800BitmapHelper getBitmapHelper() {
        return bitmapHelper;
    }

    @Override
    public MessageConfigs getMessageConfigs() {
        return messageConfigs;
    }

    @Override
    public FileConfigs getFileConfigs() {
        return fileConfigs;
    }

    @Override
    public M800MessageFileManager getMessageFileManager() {
        return messageFileManager;
    }

    @Override
    public M800ImageCacheManager getImageCacheManager() {
        return imageCacheManager;
    }

    @Override
    public Executor getFileStorageExecutor() {
        // Backed by uploadExecutor.
        return uploadExecutor;
    }

    @Override
    public Executor getBackgroundExecutor() {
        // Backed by receiptExecutor.
        return receiptExecutor;
    }

    @Override
    public Executor getMessageStorageExecutor() {
        // Backed by sendExecutor.
        return sendExecutor;
    }

    @Override
    public CommonMessageContentTypeMatcher getContentTypeMatcher() {
        return contentTypeMatcher;
    }

    @Override
    public FileFactory getFileFactory() {
        return fileFactory;
    }

    @Override
    public DbObjectProvider getDbObjectProvider() {
        return dbObjectProvider;
    }

    @Override
    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    @Override
    public UploadFileStatusCenter getUploadStatusCenter() {
        return uploadStatusCenter;
    }

    @Override
    public Executor getTaskExecutor() {
        // Backed by messageExecutor.
        return messageExecutor;
    }
}
