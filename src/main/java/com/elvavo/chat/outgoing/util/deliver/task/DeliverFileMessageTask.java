/*
 * Sends a message that carries a file. It checks the stored media file, optionally runs it through
 * the first matching file processor, and uploads the result to the file server. It then copies the
 * returned URL and attributes into the message's embedded file and hands the message to the
 * connection's delivery service. The upload reports back through a listener that meets
 * deliverMessage via a latch and two atomic references. Upload bookkeeping and progress go through
 * the upload status center, with notifications posted on the scheduler.
 */
package com.elvavo.chat.outgoing.util.deliver.task;

import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.outgoing.M800Source;
import com.elvavo.chat.outgoing.OutgoingMessageModule;
import com.elvavo.chat.outgoing.exception.M800DeliverMessageException;
import com.elvavo.chat.outgoing.exception.M800ProcessFileException;
import com.elvavo.chat.outgoing.file.FileConfigs;
import com.elvavo.chat.outgoing.file.FileFactory;
import com.elvavo.chat.outgoing.file.M800FileSource;
import com.elvavo.chat.outgoing.file.M800OutgoingFileProcessor;
import com.elvavo.chat.outgoing.util.SendMessageDbManager;
import com.elvavo.chat.packet.element.EmbeddedData;
import com.elvavo.chat.packet.element.EmbeddedFile;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.database.DbObjectProvider;
import com.elvavo.filetransfer.FileServer;
import com.elvavo.filetransfer.FileUpload;
import com.elvavo.filetransfer.InternalProgressListener;
import com.elvavo.filetransfer.M800MessageFileManager;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoScheduler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class DeliverFileMessageTask extends ChatMessageTask {
    private SendMessageDbManager dbManager;
    private DbObjectProvider dbObjectProvider;
    private FileConfigs fileConfigs;
    private M800MessageFileManager fileManager;
    private FileFactory fileFactory;
    /**
     * Read from the same getMessageFileManager call as fileManager; this reference is used for
     * cancelling uploads.
     */
    private M800MessageFileManager uploadFileManager;
    private UploadFileStatusCenter uploadStatusCenter;
    private ElvavoScheduler scheduler;
    private OutgoingMessageModule module;

    public DeliverFileMessageTask(OutgoingMessageModule module) {
        super(module);
        fileConfigs = module.getFileConfigs();
        fileManager = module.getMessageFileManager();
        fileFactory = module.getFileFactory();
        dbManager = module.getDbManager();
        scheduler = module.getScheduler();
        dbObjectProvider = module.getDbObjectProvider();
        uploadStatusCenter = module.getUploadStatusCenter();
        this.module = module;
        uploadFileManager = module.getMessageFileManager();
    }

    @Override
    protected void onCancel(MessageTaskItem taskItem) {
        super.onCancel(taskItem);
        uploadFileManager.cancelFileUpload(taskItem.getMessageId());
    }

    @Override
    protected void deliverMessage(IElvavoConnect connect, ElvavoMessage message) throws M800DeliverMessageException {

        // The message text serves as the request id for status notifications, the chat room lookup
        // and the delivery queue.
        final String requestId = message.getText();
        File mediaFile = null;
        File processedFile = null;
        boolean processedFileNeedToBeDeleted = false;
        Date requestDate;
        CountDownLatch countDownLatch;

        /* Create File from stored path */
        String filePath = message.getMediaPath();
        File file = fileFactory.createFile(filePath);

        // A missing path or a directory gives FILE_NOT_FOUND with INVALID status before any
        // processing or upload work starts.
        if (!file.exists() || !file.isFile()) {
            throw new M800DeliverMessageException(ElvavoError.FILE_NOT_FOUND, IM800Message.MessageStatus.INVALID);
        }
        String mimeType = message.getEmbeddedFile().getMimeType();

        M800OutgoingFileProcessor messageProcess = null;
        // Takes the first processor whose isValidFor accepts this id, file and mime type, so the
        // order of getFileProcessors decides which one wins. When none matches, the original file
        // is uploaded unchanged.
        for (M800OutgoingFileProcessor processor : fileManager.getFileProcessors()) {
            if (!processor.isValidFor(message.getRoomId(), file, mimeType)) {
                continue;
            }

            messageProcess = processor;
            break;
        }

        // Processing runs only when the message's media flag is set and a processor matched.
        if (message.isMediaFlag() && messageProcess != null) {
            uploadStatusCenter.notifyStart(requestId, message.getRoomId());

            try {
                mediaFile = messageProcess.processFile(message.getRoomId(), file);
            } catch (M800ProcessFileException e) {
                // A processing failure is reported to the status center before it becomes
                // FILE_UPLOAD_PROCESS_FILE_FAILED.
                uploadStatusCenter.notifyComplete(requestId, message.getRoomId());

                throw new M800DeliverMessageException(ElvavoError.FILE_UPLOAD_PROCESS_FILE_FAILED);
            }

            uploadStatusCenter.notifyError(requestId, message.getRoomId());

            // Keeps the processor output even when it is unusable, so that it can still be deleted
            // after the upload.
            processedFile = mediaFile;

            // If the processor returns nothing, a missing file or a directory, the original file
            // is uploaded instead.
            if (mediaFile == null || !mediaFile.exists() || !mediaFile.isFile()) {
                mediaFile = file;
            } else {
                // When the processor is available, its output becomes the message's media URL and
                // the media flag is cleared. Otherwise the output is still uploaded but marked for
                // deletion afterwards.
                if (messageProcess.isAvailable()) {
                    message.setMediaUrl(mediaFile.getPath());
                    message.setMediaFlag(false);
                } else {
                    processedFileNeedToBeDeleted = true;
                }
            }
        } else {
            mediaFile = file;
        }

        // Sets the delivering status on the chat row, then registers and saves that row in a fresh
        // context through deleteMessage.
        message.getChatMessage().setStatus(IM800Message.MessageStatus.OUTGOING_DELIVERING);

        dbManager.deleteMessage(message);

        final M800FileSource fileSource;

        /* Upload File */

        if (mediaFile.length() > fileConfigs.getMaxFileBytes()) {
            throw new M800DeliverMessageException(ElvavoError.FILE_UPLOAD_FILE_TOO_LARGE, IM800Message.MessageStatus.INVALID);
        }
        fileSource = new M800FileSource(mediaFile);
        // Captured before the upload starts, so this time, not the completion time, becomes the
        // embedded file's date.
        requestDate = new Date();
        countDownLatch = new CountDownLatch(1);

        String downloadUrl;
        Map<String, String> fileAttributes;

        try {
            UploadResult uploadResult = uploadFile(connect.getFileUpload(), requestId, message.getRoomId(), fileSource, message.getContentType(), countDownLatch);
            downloadUrl = uploadResult.url;
            fileAttributes = uploadResult.fileAttributes;
        } catch (M800DeliverMessageException e) {
            countDownLatch.countDown();
            throw e;
        }

        /* Update chat message content from uploaded file information */

        applyUploadResult(requestDate, fileSource, downloadUrl, fileAttributes, message);

        /* Delete generated file if exists and it's not original file selected by user */

        if (processedFileNeedToBeDeleted) {
            // Deletes the processed copy only when it is not the user's original file, compared by
            // absolute path.
            if (!processedFile.getAbsolutePath().equals(file.getAbsolutePath())) {
                processedFile.delete();
            }
        }

        // Once the embedded file holds the upload result, registers the message's media item in a
        // fresh context and saves it.
        dbManager.deleteEmbeddedMessage(message);

        // Delivery of the chat message itself is left to the connection's delivery service. It is
        // queued with the content type, the request id and the getRoomId value.
        connect.getMessageDeliveryService().enqueueMessage(message.getContentType(), requestId, message.getRoomId());
    }

    /**
     * Reads fileId and expires from the upload attributes; a missing key leaves the matching field
     * null. The same fileId becomes the thumbnail cid of the embedded file and the cid of any
     * embedded data, so both refer to one uploaded file. A message without an embedded file gets a
     * new one. Its name is set from the source's content type and its date from the request time.
     */
    private void applyUploadResult(Date requestDate, M800Source fileSource, String downloadUrl, Map<String, String> fileAttributes, ElvavoMessage message) {
        String fileId = fileAttributes.get("fileId");
        String expires = fileAttributes.get("expires");

        EmbeddedFile embeddedFile = message.getEmbeddedFile();
        if (embeddedFile == null) {
            embeddedFile = new EmbeddedFile();
        }
        embeddedFile.setName(fileSource.getContentType());
        embeddedFile.setThumbnailCid(fileId);
        embeddedFile.setSize(fileSource.getSize());
        embeddedFile.setDate(formatDate(requestDate));
        embeddedFile.setExpiration(expires);
        embeddedFile.setUrl(downloadUrl);

        log("image url:" + downloadUrl);
        log("embeddedFile:" + embeddedFile.toXML());
        message.setEmbeddedFile(embeddedFile);

        EmbeddedData embeddedData = message.getEmbeddedData();
        if (embeddedData != null) {
            embeddedData.setCid(fileId);
        }
        message.setEmbeddedData(embeddedData);
    }

    @Override
    protected void log(String message) {
        logger.logMessage("DeliverFileMessageTask", message);
    }

    /**
     * Formats in GMT with day, short month, year, 24-hour time and zone name. Month names follow
     * the default locale, because the formatter is built without one.
     */
    private String formatDate(Date date) {

        String pattern = "dd MMM yyyy HH:mm:ss z";

        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));
        sdf.applyPattern(pattern);

        return sdf.format(date);

    }

    /**
     * Only video content goes to the video store; every other content type, including images and
     * audio, goes to the files store.
     */
    private FileServer.Store getStore(IM800Message.MessageContentType messageContentType) {
        if (IM800Message.MessageContentType.video == messageContentType) {
            return FileServer.Store.video;
        }
        return FileServer.Store.files;
    }

    /* Upload file through File Server Manager */

    private UploadResult uploadFile(final FileUpload fileUpload, final String requestId, final String roomId, final M800Source source, IM800Message.MessageContentType messageType, final CountDownLatch countDownLatch) throws M800DeliverMessageException {

        // Starts the upload and blocks on the latch until the listener reports an error or
        // completion. An error recorded by the listener is rethrown here; otherwise the stored
        // result is returned.
        final AtomicReference<M800DeliverMessageException> exceptionAtomicReference = new AtomicReference<>();
        final AtomicReference<UploadResult> uploadResultAtomicReference = new AtomicReference<>();

        InternalProgressListener progressListener = new InternalProgressListener() {

            @Override
            public void onStart(M800Source source, long existingSize) {
                updateProgress(requestId, roomId, source, existingSize);
            }

            @Override
            public void onProgress(long existingSize) {
                // Each progress event takes its size and path from the source captured by
                // uploadFile, not from a callback argument.
                reportProgress(fileUpload, requestId, roomId, existingSize, source.getSize(), source.getPath());
            }

            @Override
            public void onError(int errorCode, M800Source source) {
                exceptionAtomicReference.set(new M800DeliverMessageException("Error code:" + errorCode));
                updateUploadError(requestId, roomId, errorCode, source);
                countDownLatch.countDown();
            }

            @Override
            public void onComplete(int completeCode, String downloadUrl, M800Source source, Map<String, String> fileAttributes) {
                log("download url:" + downloadUrl);
                // A completed upload only counts if the status center still tracks this room. If
                // the entry was removed in the meantime, the finished upload is reported as
                // FILE_UPLOAD_CANCELLED.
                if (uploadStatusCenter.containsUpload(roomId)) {
                    uploadResultAtomicReference.set(new UploadResult(downloadUrl, fileAttributes));
                    updateUploadDone(requestId, roomId, completeCode, downloadUrl, source);
                } else {
                    exceptionAtomicReference.set(new M800DeliverMessageException(ElvavoError.FILE_UPLOAD_CANCELLED));
                    updateUploadError(requestId, roomId, ElvavoError.FILE_UPLOAD_CANCELLED.getCode(), source);
                }
                // Both outcomes release the latch, as onError does, so the await below returns
                // once any terminal callback fires.
                countDownLatch.countDown();
            }
        };

        /* callback if file upload is null, consider as error */
        if (fileUpload == null) {
            // Without a FileUpload, the listener's error path runs first so that the status center
            // records the failure and the latch is released. The same error is then thrown.
            progressListener.onError(ElvavoError.NOT_CONNECTED_SERVER.getCode(), source);
            throw new M800DeliverMessageException(ElvavoError.NOT_CONNECTED_SERVER);
        }

        FileUpload.FileUploadInfo fileUploadInfo;
        ElvavoChatRoom chatRoom = dbObjectProvider.getChatRoom(requestId);
        // Group rooms upload by file name with the request id. Custom rooms identify the sender by
        // the user's own JID, and every other type by the room's chat id.
        switch (chatRoom.getChatType()) {
            case GROUP:
                fileUploadInfo = FileUpload.FileUploadInfo.createWithFileName(source, requestId, messageType);
                break;
            case CUSTOM:
                String senderId = dbObjectProvider.getUserJid();
                fileUploadInfo = FileUpload.FileUploadInfo.createWithIdAndToken(source, senderId, requestId, messageType);
                break;
            default:
                fileUploadInfo = FileUpload.FileUploadInfo.createWithIdAndToken(source, chatRoom.getChatId(), requestId, messageType);
                break;
        }

        FileServer.Store store = getStore(messageType);

        fileUpload.upload(fileUploadInfo, true, store, progressListener);

        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            // An interrupt while waiting is reported as a cancelled upload.
            throw new M800DeliverMessageException(ElvavoError.FILE_UPLOAD_CANCELLED);
        }

        // An error set by either callback takes precedence over any stored result.
        if (exceptionAtomicReference.get() != null) {
            throw exceptionAtomicReference.get();
        }

        return (uploadResultAtomicReference.get());
    }

    /**
     * The status center call runs directly in the callback, while the start notification is posted
     * to the scheduler. Later checks such as isUploadDone therefore see the new state at once.
     */
    private void updateProgress(final String requestId, final String roomId, final M800Source source, final long existingSize) {
        uploadStatusCenter.startUpload(roomId);
        scheduler.execute(new Runnable() {
            @Override
            public void run() {
                uploadStatusCenter.notifyTransferStarted(requestId, roomId, source.getPath(), existingSize);
            }
        });
    }

    private void reportProgress(final FileUpload fileUpload, final String requestId, final String roomId, final long existingSize, final long totalSize, final String path) {
        // Once the status center reports the room's upload as done, further progress events ask
        // the uploader to cancel this request instead of posting progress.
        if (uploadStatusCenter.isUploadDone(roomId)) {
            fileUpload.cancelUpload(requestId, path);
        } else {
            scheduler.execute(new Runnable() {
                @Override
                public void run() {
                    uploadStatusCenter.notifyTransferProgress(requestId, roomId, existingSize, totalSize);
                }
            });
        }
    }

    /**
     * Clears the room's entry synchronously, then posts the finished notification with the
     * completion code and download URL.
     */
    private void updateUploadDone(final String requestId, final String roomId, final int errorCode, final String downloadUrl, final M800Source source) {
        uploadStatusCenter.removeUpload(roomId);
        scheduler.execute(new Runnable() {
            @Override
            public void run() {
                uploadStatusCenter.notifyTransferFinished(requestId, roomId, errorCode, downloadUrl, source.getPath());
            }
        });
    }

    /**
     * Performs the same removal as updateUploadDone but posts a failure with the given code. It
     * serves both real errors and the case where completion found the upload already cancelled.
     */
    private void updateUploadError(final String requestId, final String roomId, final int errorCode, final M800Source source) {
        uploadStatusCenter.removeUpload(roomId);
        scheduler.execute(new Runnable() {
            @Override
            public void run() {
                uploadStatusCenter.notifyTransferFailed(requestId, roomId, errorCode, source.getPath());
            }
        });
    }

    /**
     * Carries the download URL and the server's file attributes from the listener back to
     * deliverMessage.
     */
    private static class UploadResult {
        String url;
        Map<String, String> fileAttributes;

        public UploadResult(String url, Map<String, String> fileAttributes) {
            this.url = url;
            this.fileAttributes = fileAttributes;
        }
    }
}
