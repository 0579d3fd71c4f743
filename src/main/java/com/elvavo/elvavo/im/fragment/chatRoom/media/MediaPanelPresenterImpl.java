/*
 * Turns media-panel actions and returned intents into outgoing chat-room content. Images, videos,
 * arbitrary files and contacts are wrapped in M800 content builders, get the last known location
 * when location is checked, and are passed to the ElvavoChatRoom. MediaStore queries and stream
 * copies run on the RxJava io scheduler and report back on the Android main thread. Each of those
 * subscriptions joins a CompositeSubscription that detach() cancels. The camera flow spans several
 * calls: onCameraPermissionGranted records the newest MediaStore image id and picks a timestamped
 * file name, saveState/restoreState carry both across recreation, and onDestroy resolves that name
 * to a file after deleting a few newer MediaStore rows.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.media;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.m800.sdk.chat.M800MessageLocation;
import com.elvavo.Log;
import com.elvavo.chat.outgoing.M800Source;
import com.elvavo.chat.outgoing.contact.M800ContactContent;
import com.elvavo.chat.outgoing.file.M800FileContent;
import com.elvavo.chat.outgoing.file.M800FileSource;
import com.elvavo.chat.outgoing.file.M800UriSource;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.helper.CallHelper;
import com.elvavo.elvavo.camera.PictureCameraHelper;
import com.elvavo.elvavo.camera.VideoCameraHelper;
import com.elvavo.elvavo.multiplemediaselect.multimediafolder.MediaObject;
import com.elvavo.elvavo.multiplemediaselect.multimediafolder.MediaType;
import com.elvavo.elvavo.utils.ChatRoomUtil;
import com.elvavo.elvavo.utils.FileUtil;
import com.elvavo.elvavo.utils.FileUtil.FileType;
import com.elvavo.elvavo.utils.LocationUtil;
import com.elvavo.elvavo.utils.ToastUtil;
import com.elvavo.utils.ElvavoScheduler;
import com.elvavo.utils.UrlUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class MediaPanelPresenterImpl implements MediaPanelPresenter {

    private static final String TAG = "MediaPanelPresenterImpl";

    private ElvavoScheduler scheduler;

    private Context context;
    private LocationUtil locationHelper;
    private MediaPanelPresenter.View view;
    private ElvavoChatRoom chatRoom;
    /**
     * Collects every Rx subscription started here so detach() can cancel them together; once a
     * CompositeSubscription is unsubscribed, anything added later is unsubscribed at once, so
     * background work started after detach() never reaches the view.
     */
    private CompositeSubscription subscriptions;

    /**
     * Null until onCameraPermissionGranted or restoreState sets it; getCameraOutputFile joins it
     * with FileUtil.getImageDir() and returns null while it is still null.
     */
    private String cachedImagePath; // relative path only
    /**
     * Highest MediaStore image _ID found before the camera was opened; 0 means none was recorded,
     * and deleteUnusedImages then does nothing.
     */
    private int lastImageId = 0;

    public MediaPanelPresenterImpl(MediaPanelPresenter.View view, Context context,
                                   ElvavoChatRoom chatRoom, LocationUtil locationHelper,
                                   ElvavoScheduler scheduler) {
        this.view = view;
        this.context = context;
        this.chatRoom = chatRoom;
        this.locationHelper = locationHelper;
        this.scheduler = scheduler;
        subscriptions = new CompositeSubscription();
    }

    @Override
    public void sendMedia(String jid, ArrayList<MediaObject> selectedItems) {
        // Selections meant for another room, or arriving with no room, are dropped without any
        // view update.
        if (chatRoom != null && chatRoom.getRoomJid().equals(jid)) {
            sendMediaList(selectedItems);
            view.updateAttachments();
        }
    }

    @Override
    public void detach() {
        // Cancels pending io work so its main-thread callbacks no longer touch the view or the
        // cached camera fields.
        subscriptions.unsubscribe();
    }

    @Override
    public void restoreState(Bundle args) {
        // Keys must match the ones written in saveState; a null bundle leaves the current values
        // untouched.
        if (args != null) {
            cachedImagePath = args.getString("extra_cached_image");
            lastImageId = args.getInt("extra_last_id");
        }
    }

    @Override
    public void saveState(Bundle outArgs) {
        // Persists the camera file name and the last image id so the camera flow can resume after
        // the host is recreated.
        outArgs.putString("extra_cached_image", cachedImagePath);
        outArgs.putInt("extra_last_id", lastImageId);
    }

    @Override
    public void onCameraSelected() {
        // video capture is only offered while no call is active
        String[] options = !CallHelper.isCallInProgress() && !CallHelper.isPhoneCallActive(context)
                ? new String[]{context.getString(R.string.photo), context.getString(R.string.ss_sharing_video)}
                : new String[]{context.getString(R.string.photo)};
        view.showOptions(options);
    }

    @Override
    public void onAttachmentClicked(AttachmentAdapter.ATTACHMENT attachment) {
        // The location is passed only when the user has location checked, otherwise null; while an
        // app call or phone call is active the view shows progress instead.
        if (!CallHelper.isCallInProgress() && !CallHelper.isPhoneCallActive(context)) {
            Location location = locationHelper.isLocationChecked() ? locationHelper.getLastLocation() : null;
            view.showLocation(attachment, location);
        } else {
            view.showProgress();
        }
    }

    @Override
    public void onItemSelected(int position) {
        // Position 0 opens audio, 1 opens the gallery; any other position is ignored.
        switch (position) {
            case 0: view.showAudio(); break;
            case 1: view.showGallery(); break;
            default: break;
        }
    }

    @Override
    public void onLinkSelected(String link) {
        // Only the exact strings "photo" and "video" are handled; any other link does nothing.
        if (link.equals("photo")) {
            view.hideProgress();
        } else if (link.equals("video")) {
            view.showEmpty();
        }
    }

    @Override
    public void handleIntent(Intent intent) {
        String phoneNumber = intent.getStringExtra("phone");
        String contactName = intent.getStringExtra("name");
        String jidNumber = intent.getStringExtra("jid");
        // A missing contact id becomes -1; it is later sent as the contact timestamp.
        long phoneID = intent.getLongExtra("contact_id", -1L);

        // A phone number is the one required field; name and jid may be null and are passed
        // through unchanged.
        if (!TextUtils.isEmpty(phoneNumber)) {
            sendContact(phoneNumber, contactName, jidNumber, phoneID);
        } else {
            Log.error(TAG, "To share a contact, must at least provides a phone number");
            ToastUtil.showToastResource(context, R.string.CHATROOM_UNSUPPORTED_CONTACT, 0);
        }
    }

    @Override
    public void onVideoCameraPermissionGranted() {
        if (VideoCameraHelper.hasCamera(context)) {
            view.showCamera();
        } else {
            view.hideEmpty();
        }
    }

    @Override
    public void onActivityResult(int requestCode, Intent data) {
        ArrayList<MediaObject> mediaSelectedList = new ArrayList<>();
        String path = "";

        // Request code 114 resolves the URI through getRealPathFromUri, 112 takes the URI path as
        // is; any other code leaves the path empty, and the entry is still added with id -1 and
        // type VIDEO.
        if (requestCode == 114)
            path = PictureCameraHelper.getRealPathFromUri(context, data.getData());
        else if (requestCode == 112)
            path = data.getData().getPath();

        mediaSelectedList.add(new MediaObject(-1, path, MediaType.VIDEO, System.currentTimeMillis()));
        view.showMediaList(mediaSelectedList);
    }

    @Override
    public void onCameraPermissionGranted() {
        // The MediaStore query runs on the io thread so the content resolver is not hit on the
        // main thread.
        Observable<Integer> lastIndexObservable = Observable.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return loadLastImageId();
            }

            public Integer loadLastImageId() {
                return queryLastImageId();
            }
        });

        Subscription subscription = lastIndexObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                onLastImageIdLoaded(integer);
            }

            public void onLastImageIdLoaded(Integer integer) {
                // Runs on the main thread; the id recorded here is the baseline deleteUnusedImages
                // later compares against.
                lastImageId = integer;
                Log.debug(TAG, "last image id: " + lastImageId);

                String state = Environment.getExternalStorageState();
                if (state.equals(Environment.MEDIA_MOUNTED)) {

                    Log.debug(TAG, "Environment Media Mounted == true");

                    // The name is stored before the directory check, so it stays set, and is saved
                    // by saveState, even when the directory cannot be made.
                    cachedImagePath = ChatRoomUtil.formatTimestamp() + ".jpeg";

                    File imageDirectory = FileUtil.getImageDir();
                    // Since && binds tighter than ||, mkdir is tried only when the directory does
                    // not exist yet; an existing directory goes straight on.
                    if (imageDirectory == null || !imageDirectory.isDirectory() && !imageDirectory.mkdir()) {
                        Log.debug(TAG, "Can't make cache directory for CAMERA INTENT");
                        view.showError(R.string.ERROR);
                        return;
                    }

                    File imageFile = new File(imageDirectory, cachedImagePath);
                    view.showFile(imageFile);

                } else {
                    Log.debug(TAG, "Environment Media Mounted == false");
                }
            }
        });

        subscriptions.add(subscription);
    }

    @Override
    public void onMediaSelected(int position, MediaObject mediaObj) {
        // The panel is hidden and the selection cleared before sending, whatever the outcome.
        view.setMediaPanelVisible(false);
        view.clearSelection();

        MediaType mediaType = mediaObj.getMediaType();
        String text = mediaObj.getCaption();

        // A photo whose path is not recognised as an image gets a second try: the path is wrapped
        // as a file URI and resolved through getRealPathFromUri; if that fails too the view's
        // showContacts is called. Types other than PHOTO and VIDEO are ignored.
        if (mediaType == MediaType.PHOTO) {
            String path = mediaObj.getPath();
            File photoFile = new File(path);
            if (FileUtil.getFileType(photoFile) == FileType.Image) {
                sendImageFile(photoFile, text);
            } else {
                path = PictureCameraHelper.getRealPathFromUri(context, Uri.fromFile(photoFile));

                if (path != null) {
                    photoFile = new File(path);
                    if (FileUtil.getFileType(photoFile) == FileType.Image) {
                        sendImageFile(photoFile, text);
                    } else {
                        view.showContacts();
                    }
                } else {
                    view.showContacts();
                }
            }
        } else if (mediaType == MediaType.VIDEO) {
            File videoFile = new File(mediaObj.getPath());
            if (FileUtil.getFileType(videoFile) == FileType.Video) {
                // Videos are sent from the file itself, with the item's own compression flag.
                sendFile(videoFile, null, mediaObj.getIsVideoCompress(), text);
            } else {
                view.showContacts();
            }
        }
    }

    @Override
    public void onNewIntent(Intent data) {
        if (data == null) {
            Log.error(TAG, "Got null data!!!");
            return;
        }

        // A null resolved path ends the call with no view update.
        String realPath = PictureCameraHelper.getRealPathFromUri(context, data.getData());

        if (realPath != null) {
            File imageFile = new File(realPath);
            Log.debug(TAG, "SendImage file location is " + imageFile.getAbsolutePath());

            if (FileUtil.getFileType(imageFile) == FileType.Image) {
                sendImageFile(imageFile, null);
            } else {
                view.showContacts();
            }
        }
    }

    @Override
    public void onCameraIntent(Intent data) {
        view.setMediaPanelVisible(false);
        view.clearSelection();

        // getFileType yields null for null data, a missing URI or an unresolved path, so each of
        // those cases falls to showContacts; a video taken this way is always sent with
        // compression on.
        if (getFileType(data) == FileType.Video) {
            sendFile(null, data.getData(), true, null);
        } else {
            view.showContacts();
        }
    }

    @Override
    public void onDestroy() {
        // The camera file lookup also deletes MediaStore rows, so it runs on the io thread; only a
        // non-null file reaches the view.
        Observable<File> cameraObservable = Observable.fromCallable(new Callable<File>() {
            @Override
            public File call() throws Exception {
                return getCameraFile();
            }

            public File getCameraFile() {
                return getCameraOutputFile();
            }
        });
        Subscription subscription = cameraObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<File>() {
            @Override
            public void call(File file) {
                onCameraFileReady(file);
            }

            public void onCameraFileReady(File file) {
                if (file == null) {
                    return;
                }
                ArrayList<MediaObject> mediaItemList = new ArrayList<>();
                String path = file.getPath();
                // The file is handed to the view as one PHOTO entry with id -1 and the current
                // time, without checking that it exists.
                mediaItemList.add(new MediaObject(-1, path, MediaType.PHOTO, System.currentTimeMillis()));
                view.showMediaList(mediaItemList);
            }
        });

        subscriptions.add(subscription);
    }

    @Override
    public void onGalleryIntent(Intent data) {
        // Only an image starts the activity with the same intent; null or any other type calls
        // hideEmpty.
        FileType fileType = getFileType(data);

        if (fileType == FileType.Image) {
            view.startActivity(data);
        } else {
            view.hideEmpty();
        }
    }

    @Override
    public void onFileIntent(Intent data) {
        Uri uri = data.getData();
        if (uri != null) {
            sendUri(uri);
        }
    }

    /**
     * Items are sent one by one; a failing item does not stop the rest, and showContacts may run
     * once per failing item.
     */
    private void sendMediaList(ArrayList<MediaObject> mediaList) {

        view.setMediaPanelVisible(false);
        view.clearSelection();

        for (MediaObject mediaObj : mediaList) {

            MediaType mediaType = mediaObj.getMediaType();
            String text = mediaObj.getCaption();

            File mediaFile = new File(mediaObj.getPath());
            FileType fileType = FileUtil.getFileType(mediaFile);

            if (mediaType == MediaType.PHOTO) {
                if (fileType == FileType.Image) {
                    sendImageFile(mediaFile, text);
                } else {
                    view.showContacts();
                }
            } else if (mediaType == MediaType.VIDEO) {
                // The video URI is built before the type check, so it is computed even for items
                // that are then rejected.
                Uri uri = PictureCameraHelper.getVideoUriFromFile(context, mediaFile);
                if (fileType == FileType.Video) {
                    sendFile(null, uri, mediaObj.getIsVideoCompress(), text);
                } else {
                    view.showContacts();
                }
            }
        }
    }

    private void deleteUnusedImages() {
        // Looks up images newer than the recorded id, newest first, and deletes them only when
        // there are 1 to 3. Example: lastImageId 500 with rows 501 and 502 deletes both; four
        // newer rows delete none, and so does an empty result.
        if (lastImageId != 0) {
            // DATE_TAKEN and SIZE are requested but not read; only _ID and DATA are used, and DATA
            // only for logging.
            String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.SIZE, MediaStore.Images.Media._ID};
            String[] whereClauseArgs = {Integer.toString(lastImageId)};
            Log.debug(TAG, "(deleteUnusedImage)last Id in query: " + lastImageId);

            Cursor imageCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, MediaStore.Images.ImageColumns._ID + ">?", whereClauseArgs, MediaStore.Images.ImageColumns._ID + " DESC");
            if (imageCursor != null) {
                Log.debug(TAG, "(deleteUnusedImage)imageCursor.getCount(): " + imageCursor.getCount());
                if (imageCursor.moveToFirst()) {
                    if (imageCursor.getCount() >= 1 && imageCursor.getCount() <= 3) {
                        do {
                            int id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
                            Log.debug(TAG, "(deleteUnusedImage)id: " + id);
                            String path = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                            Log.debug(TAG, "(deleteUnusedImage)path: " + path);

                            context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.ImageColumns._ID + "=?", new String[]{Long.toString(id)});
                        } while (imageCursor.moveToNext());
                    }
                }
                // Closed on every path where the query returned a cursor, whether or not rows were
                // deleted.
                imageCursor.close();
            }
        }
    }

    /**
     * Resolves the intent's URI to a real file path and classifies that file; null data, a null
     * URI or an unresolved path each give null, which callers treat as no match.
     */
    private FileType getFileType(Intent data) {
        if (data == null) {
            Log.error(TAG, "Got null data!!!");
            return null;
        }

        Uri fileUri = data.getData();
        if (fileUri != null) {
            String realPath = PictureCameraHelper.getRealPathFromUri(context, fileUri);

            if (realPath == null) {
                Log.error(TAG, "Returned path is null");
                return null;
            }

            File videoFile = new File(realPath);
            return FileUtil.getFileType(videoFile);
        }

        return null;
    }

    private void sendFile(File file, Uri uri, boolean compress, String caption) {
        M800Source source = null;
        // When both a file and a URI are given, the URI source wins because it is assigned last;
        // with neither, nothing is sent and the view is not told.
        if (file != null) {
            source = new M800FileSource(file);
        }
        if (uri != null) {
            source = new M800UriSource(context, uri);
        }
        if (source != null) {
            // Sources above 209715200 bytes are not sent; the view's showFileBrowser is called
            // instead.
            if (source.getSize() > 209715200L) {
                view.showFileBrowser();
            } else {
                M800FileContent.Builder builder = new M800FileContent.Builder()
                        .setProcessing(compress)
                        .setText(caption);
                builder.setSource(source);

                Location location = null;
                if (locationHelper.isLocationChecked()) {
                    location = locationHelper.getLastLocation();
                }

                // Both branches send the same builder; the location is attached only when one is
                // available.
                if (location != null) {
                    M800MessageLocation messageLocation = new M800MessageLocation(location.getLatitude(), location.getLongitude());
                    builder.setLocation(messageLocation);
                    chatRoom.sendContent(builder.build());
                } else {
                    chatRoom.sendContent(builder.build());
                }
            }
        }
    }

    /**
     * Sends a single image with the MIME type fixed to image/jpeg whatever the file's actual
     * format, then closes the selection UI through finishSending, which sendFile does not do.
     */
    private void sendImageFile(File file, String text) {
        M800FileContent.Builder builder = new M800FileContent.Builder()
                .setSource(new M800FileSource(file))
                .setMimeType("image/jpeg")
                .setText(text);

        Location location = null;
        if (locationHelper.isLocationChecked()) {
            location = locationHelper.getLastLocation();
        }

        if (location != null) {
            M800MessageLocation messageLocation = new M800MessageLocation(location.getLatitude(), location.getLongitude());
            builder.setLocation(messageLocation);
            chatRoom.sendContent(builder.build());
        } else {
            chatRoom.sendContent(builder.build());
        }

        finishSending();
    }

    private void sendContact(String phoneNumber, String contactName, String jid, long phoneID) {

        M800ContactContent.Builder builder = new M800ContactContent.Builder();
        // The add_friend_url resource is used as a format string whose placeholder receives the
        // URL-encoded phone number; the raw number goes in the phone field.
        String urlFormat = context.getString(R.string.add_friend_url);
        String encodedPhoneNumber = UrlUtils.encode(phoneNumber, null);
        builder.setUrl(String.format(urlFormat, encodedPhoneNumber));
        // The contact id read from the intent (-1 when absent) is stored as the timestamp.
        builder.setPhone(phoneNumber).setName(contactName).setJid(jid).setTimestamp(phoneID);

        Location location = null;
        if (locationHelper.isLocationChecked()) {
            location = locationHelper.getLastLocation();
        }

        if (location != null) {
            M800MessageLocation messageLocation = new M800MessageLocation(location.getLatitude(), location.getLongitude());
            builder.setLocation(messageLocation);

            chatRoom.sendContent(builder.build());
        } else {
            chatRoom.sendContent(builder.build());
        }

        finishSending();
    }

    /**
     * Shared tail for image and contact sends: ends the selection, hides the panel and clears the
     * selection.
     */
    private void finishSending() {
        view.finishSelection();
        view.setMediaPanelVisible(false);
        view.clearSelection();
    }

    private void sendUri(Uri uri) {
        M800UriSource uriSource = new M800UriSource(context, uri);
        // Same size limit as sendFile; oversized sources are not sent or copied.
        if (uriSource.getSize() > 209715200L) {
            view.showFileBrowser();
        } else {
            File file = uriSource.getFile();
            // A URI that already maps to an existing local file is sent directly; otherwise the
            // content is copied into the FileBox directory in the background first.
            if (file.exists()) {
                sendContent(new M800FileContent.Builder().setSource(uriSource));
            } else {
                copyAndSendUri(uri);
            }
        }

        // The panel is hidden right away, even while a background copy is still running.
        view.setMediaPanelVisible(false);
        view.clearSelection();
    }

    private void copyAndSendUri(final Uri uri) {
        // Called on the main thread before the copy starts; showItunes is called once the copy
        // finishes.
        view.showYoutube();
        Observable<File> copyTask = Observable.fromCallable(new Callable<File>() {
            @Override
            public File call() throws Exception {
                return copyToFileBox();
            }

            public File copyToFileBox() {
                String fileName = FileUtil.getFileName(context, uri);
                // The destination name comes from the URI's file name, so a second copy with the
                // same name reuses the same destination file.
                final File dst = FileUtil.getFile(FileType.FileBox, fileName);
                try {
                    InputStream is = context.getContentResolver().openInputStream(uri);
                    // A null destination, a null stream or a failed copy all yield null, and the
                    // main-thread callback then calls showContacts.
                    if (dst != null && is != null) {
                        return FileUtil.copyStreamToFile(is, dst) ? dst : null;
                    }
                } catch (FileNotFoundException e) {
                    Log.error(TAG, "error for open input stream ", e);
                }
                return null;
            }
        });

        Subscription subscription = copyTask.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<File>() {
            @Override
            public void call(File file) {
                onFileCopied(file);
            }

            public void onFileCopied(File file) {
                // Called for every outcome, before the result is checked.
                view.showItunes();
                if (file != null && file.exists()) {
                    sendContent(new M800FileContent.Builder().setSource(new M800FileSource(file)));
                } else {
                    view.showContacts();
                }
            }
        });

        subscriptions.add(subscription);
    }

    /**
     * Adds the last location when location is checked and one is known, then sends; unlike
     * sendImageFile it leaves the selection UI as it is.
     */
    private void sendContent(M800FileContent.Builder builder) {
        Location location = null;

        if (locationHelper.isLocationChecked()) {
            location = locationHelper.getLastLocation();
        }

        if (location != null) {
            M800MessageLocation messageLocation = new M800MessageLocation(location.getLatitude(),
                    location.getLongitude());

            builder.setLocation(messageLocation);
            chatRoom.sendContent(builder.build());
        } else {
            chatRoom.sendContent(builder.build());
        }
    }

    private File getCameraOutputFile() {
        // Runs on the io thread from onDestroy, so stale MediaStore rows are removed before the
        // camera file is resolved.
        deleteUnusedImages();

        // Returns null when no file name was chosen, external storage is not mounted, or the image
        // directory is unavailable; the file itself is not checked for existence.
        if (cachedImagePath != null && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File imageDirectory = FileUtil.getImageDir();
            if (imageDirectory != null) {
                return new File(imageDirectory, cachedImagePath);
            }
        }
        return null;
    }

    private int queryLastImageId() {
        String[] columns = {MediaStore.Images.Media._ID};
        // Sorted by _ID descending so the first row holds the highest id.
        Cursor imageCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                columns, null, null, MediaStore.Images.ImageColumns._ID + " DESC");
        int id = 0;

        // A null, closed or empty cursor leaves the id at 0, which later turns deleteUnusedImages
        // into a no-op.
        if (imageCursor != null && !imageCursor.isClosed() && imageCursor.moveToFirst()) {
            id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
        }
        if (imageCursor != null) {
            imageCursor.close();
        }

        return id;
    }
}
