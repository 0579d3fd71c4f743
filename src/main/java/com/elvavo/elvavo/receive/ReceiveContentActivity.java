/*
 * Takes text or a single stream shared into the app through ACTION_SEND, sends it to a chat room
 * chosen on the inherited forward screen, and opens that room. onCreate stores the shared text or
 * URI, and shouldConfirmForward decides how to send it. Text and readable non-content files are
 * sent at once. Other URIs trigger a storage permission request; its result arrives as a local
 * broadcast and starts copyAndSendFile. That method copies the stream into the file box on an IO
 * thread before sending. The copy's subscription lives in a composite that onDestroy unsubscribes.
 * Size, app-data and copy failures show an error dialog that finishes the activity when dismissed.
 */
package com.elvavo.elvavo.receive;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.google.common.base.Strings;
import com.elvavo.Log;
import com.elvavo.chat.outgoing.M800MessageContent;
import com.elvavo.chat.outgoing.file.M800FileContent;
import com.elvavo.chat.outgoing.file.M800FileSource;
import com.elvavo.chat.outgoing.file.M800UriSource;
import com.elvavo.chat.outgoing.util.MimeTypeRetriver;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.dialog.ElvavoProgressDialog;
import com.elvavo.elvavo.im.activity.ForwardMessageActivity;
import com.elvavo.elvavo.im.fragment.chatContacts.ContactUtil;
import com.elvavo.elvavo.utils.FileUtil;
import com.elvavo.elvavo.utils.NavigationHelper;
import com.elvavo.elvavo.utils.permissions.PermissionRequestAction;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Activity for receiving shared content
 */
public class ReceiveContentActivity extends ForwardMessageActivity {

    private static final String TAG = "ReceiveContentActivity";

    /**
     * Stays null unless the launch intent is ACTION_SEND with a MIME type; shouldConfirmForward
     * then only logs.
     */
    private ReceiveType receiveType;
    private String sharedText;
    private Uri sharedUri;
    private CompositeSubscription subscriptions;
    private ElvavoProgressDialog dialog;
    /**
     * Registered in onCreate for the local permission-result broadcast; only a grant carrying
     * request code 1800, the code passed in shouldConfirmForward, starts the copy of the stored
     * sharedUri into the inherited chatRoom.
     */
    private BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int requestCode = intent.getIntExtra("com.elvavo.elvavo.broadcast.extra.request_code", -1);
            boolean granted = intent.getBooleanExtra("com.elvavo.elvavo.broadcast.extra.permissions_result", false);
            if (granted && requestCode == 1800) {
                copyAndSendFile(chatRoom, sharedUri);
            }
        }
    };

    /**
     * onCreate sets only TEXT or FILE, and the switch in shouldConfirmForward sends every value
     * other than TEXT as a file.
     */
    public enum ReceiveType {
        TEXT,
        FILE,
        IMAGE,
        VIDEO
    }

    /**
     * The wait dialog the share tasks show while they send; null until createNewDialog.
     */
    public ElvavoProgressDialog getDialog() {
        return dialog;
    }

    /**
     * Each call replaces the previous wait dialog and hands the new one this activity's support
     * fragment manager.
     */
    public void createNewDialog() {
        dialog = new ElvavoProgressDialog();
        dialog.setFragmentManager(getSupportFragmentManager());
    }

    /**
     * The contacts picked to share to; the share tasks clear it when sending fails.
     */
    public List<ContactUtil> getListSelectedJID() {
        return selectedContacts;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        subscriptions = new CompositeSubscription();
        // Unregistered in onDestroy, so permission results are received until the activity is
        // destroyed.
        LocalBroadcastManager.getInstance(this).registerReceiver(permissionReceiver, new IntentFilter("com.elvavo.elvavo.broadcast.permission_result"));

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        Log.info(TAG, "parseSharedContent(), action: " + action + ", type: " + type);
        // Only ACTION_SEND with a type is parsed: "text/plain" reads EXTRA_TEXT, and any other
        // type, e.g. "image/png", becomes FILE with EXTRA_STREAM read as a URI.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                receiveType = ReceiveType.TEXT;
                sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
            } else {
                receiveType = ReceiveType.FILE;
                sharedUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops a pending copy result from reaching its callback after the activity
        // is gone.
        subscriptions.unsubscribe();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(permissionReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.info(TAG, "onOptionsItemSelected");
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean shouldConfirmForward(final ElvavoChatRoom room) {
        if (receiveType == null) {
            Log.e(TAG, "onHandleForwardMessage(), receiveType == null");
            return true;
        }

        switch (receiveType) {
            case TEXT:
                if (!Strings.isNullOrEmpty(sharedText)) {
                    room.sendContent(new M800MessageContent.Builder()
                            .setText(sharedText)
                            .build());

                    NavigationHelper.launchChatRoom(this, room.getRoomJid());
                }
                break;
            default:
                Log.info(TAG, "mUri: " + sharedUri);

                if (sharedUri != null) {
                    M800UriSource uriSource = new M800UriSource(this, sharedUri);
                    long size = uriSource.getSize();
                    // 200 * 1024 * 1024 = 209,715,200 bytes; a larger source shows the size error,
                    // which finishes on dismiss, and nothing is sent.
                    if (size > 200 * 1024 * 1024) {
                        refreshList();
                        return true;
                    }
                    //Files from the app's own data directory are not shared.
                    if (!"content".equalsIgnoreCase(sharedUri.getScheme()) && isAppDataFile(uriSource.getFile())) {
                        // For content URIs the && short-circuits, so getFile is not consulted and
                        // such URIs never reach this rejection.
                        cancelSearch();
                        return true;
                    }
                    //The URI is not a content URI and its file exists.
                    if (!"content".equalsIgnoreCase(sharedUri.getScheme()) && uriSource.getFile().exists()) {
                        // The URI source is sent as is; no copy is made.
                        M800FileContent msgContent = new M800FileContent.Builder()
                                .setSource(uriSource)
                                .build();
                        room.sendContent(msgContent);
                        NavigationHelper.launchChatRoom(this, room.getRoomJid());
                    } else {
                        // Content URIs and non-content URIs whose file is missing end here;
                        // nothing is sent until permissionReceiver gets a granted result for code
                        // 1800.
                        requestAppPermissions(PermissionRequestAction.WriteExternal, 1800);
                    }
                }
                break;
        }


        return true;
    }

    /**
     * copySharedFile runs on an IO thread, and its result is handled on the main thread, where the
     * copied file is sent and the room opened. A null or missing file, or any thrown error,
     * dismisses the wait dialog and shows the unsupported-file error instead.
     */
    private void copyAndSendFile(final ElvavoChatRoom room, final Uri uri) {
        final ElvavoProgressDialog progressDialog = new ElvavoProgressDialog();
        progressDialog.setFragmentManager(getSupportFragmentManager());
        progressDialog.setMessage(getString(R.string.PLEASE_WAIT));
        progressDialog.showProgress();

        Subscription subscription = Observable.fromCallable(new Callable<File>() {
                    @Override
                    public File call() throws Exception {
                        return copySharedFile(uri);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<File>() {
                    @Override
                    public void call(File file) {
                        progressDialog.dismiss();
                        if (file != null && file.exists()) {
                            M800FileSource uriSource = new M800FileSource(file);
                            M800FileContent msgContent = new M800FileContent.Builder()
                                    .setSource(uriSource)
                                    .build();
                            room.sendContent(msgContent);

                            NavigationHelper.launchChatRoom(ReceiveContentActivity.this, room.getRoomJid());
                        } else {
                            cancelSearch();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        progressDialog.dismiss();
                        Log.e(TAG, "error for copying shared file: " + throwable);
                        cancelSearch();
                    }
                });
        // Held in the composite so onDestroy can cancel a copy still in progress.
        subscriptions.add(subscription);
    }

    /**
     * Canonical paths resolve ".." and links before the prefix test, and appending the separator
     * stops a sibling from matching: with dataDir "/data/user/0/pkg", "/data/user/0/pkg/files/a"
     * is true and "/data/user/0/pkg2/a" is false. Null is false. A path that cannot be resolved
     * counts as app data, so that file is refused.
     */
    private boolean isAppDataFile(File file) {
        if (file == null) {
            return false;
        }
        try {
            String path = file.getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            Log.d(TAG, "error for resolving file path ", e);
            return true;
        }
    }

    /**
     * Keeps the shared file name in the file box unless that name is taken, in which case it uses
     * the current millis plus the original extension, e.g. "report.pdf" becomes "<millis>.pdf".
     * Returns the file only when copyStreamToFile reports success. A null target or stream, or a
     * FileNotFoundException, gives null.
     */
    private File copySharedFile(Uri uri) {
        String fileName = FileUtil.getFileName(this, uri);
        File fileBoxFile = FileUtil.getFile(FileUtil.FileType.FileBox, fileName);
        //file already exists
        if (fileBoxFile != null && fileBoxFile.exists()) {
            MimeTypeRetriver mimeRetriver = new MimeTypeRetriver();
            String fileExt = mimeRetriver.getExtensionFromUrl(fileName);
            //change fileName
            fileName = System.currentTimeMillis() + "." + fileExt;
            fileBoxFile = FileUtil.getFile(FileUtil.FileType.FileBox, fileName);
        }

        boolean result = false;
        InputStream is = null;
        try {
            is = getContentResolver().openInputStream(uri);
            if (fileBoxFile != null && is != null) {
                result = FileUtil.copyStreamToFile(is, fileBoxFile);
            }
        } catch (FileNotFoundException fe) {
            Log.d(TAG, "error for open input stream ", fe);
        } finally {
            // Closed in finally whether or not the copy succeeded; a close failure is only logged
            // and does not change the result.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.d(TAG, "error for closing input stream ", e);
                }
            }
        }
        return result ? fileBoxFile : null;
    }

    /**
     * The dismiss listener finishes, so any way of closing the error ends the share; if the
     * factory returns no builder, it only logs and the activity stays open.
     */
    private void cancelSearch() {
        AlertDialog.Builder builder = ElvavoDialogFactory.createTextDialogBuilder(this, this.getString(R.string.ERROR), this.getString(R.string.CHATROOM_UNSUPPORTED_FILE));
        if (builder != null) {
            AlertDialog dialog = builder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            dialog.show();
        } else {
            Log.e(TAG, "Cannot make dialog!");
        }
    }

    /**
     * Same dialog flow as cancelSearch, but the message states the 200 limit used by the size
     * check in shouldConfirmForward.
     */
    private void refreshList() {
        AlertDialog.Builder builder = ElvavoDialogFactory.createTextDialogBuilder(this, this.getString(R.string.ERROR), this.getString(R.string.video_exceed_max_msg, 200));
        if (builder != null) {
            AlertDialog dialog = builder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            dialog.show();
        } else {
            Log.e(TAG, "Cannot make dialog!");
        }
    }
}
