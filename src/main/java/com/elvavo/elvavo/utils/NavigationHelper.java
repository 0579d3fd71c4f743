/*
 * Static helpers that build intents for the app's own screens and for system viewers, share sheets
 * and mail. openKeypad, openUserAccount, launchChatRoom, launchDeepLink and openUri add
 * FLAG_ACTIVITY_NEW_TASK when given a non-activity context, since the platform needs it to start
 * an activity outside an activity's task. Files leave the app through getSharedUri, which maps the
 * MIME type to a FileProvider media type, builds a content uri and grants access, while the intent
 * adds FLAG_GRANT_READ_URI_PERMISSION. launchSendLog reads logcat on a worker thread, trims it,
 * and goes back to the UI thread to open the mail chooser.
 */
package com.elvavo.elvavo.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.elvavo.Log;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.fragment.chatContacts.CreateRoomFragment;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.receive.DeepLinkActivity;
import com.elvavo.elvavo.ui.call.KeypadActivity;
import com.elvavo.elvavo.ui.profile.AccountActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Opens the app's screens and the system's viewers and share sheets.
 */
public class NavigationHelper {

    private static final String TAG = "NavigationHelper";

    // Log text sent by mail is cut to its latest part so that the intent stays within binder limits.
    private static final int SEND_LOG_MAX_CHARS = 100000;

    public static void openKeypad(Context context) {
        Intent intent = new Intent(context, KeypadActivity.class);
        // An activity started from a non-activity context needs a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the keypad to pick a phone number; the number comes back in onActivityResult.
     */
    public static void startKeypadForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, KeypadActivity.class);
        intent.putExtra("extra_request_phone_number", true);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void openUserAccount(Context context) {
        Intent intent = new Intent(context, AccountActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the chat room in the main screen.
     */
    public static void launchChatRoom(Context context, String roomId) {
        Intent intent = new Intent(context, MainActivity.class);
        // If MainActivity is already in the task, the activities above it finish and the running
        // instance gets this intent through onNewIntent instead of a new instance starting.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The enum's ordinal is sent as an int, so reordering SwitchContentOptions changes the
        // value MainActivity receives.
        intent.putExtra("com.elvavo.elvavo.open_slide_menu", MainActivity.SwitchContentOptions.OPEN_SLIDE_MENU_CHATS.ordinal());
        intent.putExtra("com.elvavo.elvavo.open_chatroom", roomId);
        context.startActivity(intent);
    }

    public static void launchCreateChatRoom(Activity activity) {
        // Only MainActivity can show the fragment; from any other activity the call just logs and
        // returns.
        if (!(activity instanceof MainActivity)) {
            Log.error(TAG, "launchCreateChatRoom needs MainActivity");
            return;
        }
        MainActivity mainActivity = (MainActivity) activity;
        CreateRoomFragment createRoomFragment = mainActivity.findOrCreateFragment(CreateRoomFragment.class);
        createRoomFragment.setAction(CreateRoomFragment.Action.CREATE_ROOM, null, null, null);
        mainActivity.showFragment(createRoomFragment, true);
    }

    /**
     * The new-message button of the chat list: starts a chat, or, where the keypad is enabled,
     * first offers the choice between a chat and a call.
     */
    public static void showNewMessageFragmentOrFreePhoneDialog(final Activity activity) {
        // Without the dial pad menu item there is no choice to offer, so the chat creation opens
        // directly.
        if (!ConfigUtils.isMenuItemAvailable(MainActivity.ElvavoMenuItem.dial_pad)) {
            launchCreateChatRoom(activity);
            return;
        }
        String[] items = {activity.getString(R.string.Message), activity.getString(R.string.ss_free_call)};
        new AlertDialog.Builder(activity)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index into items: 0 is Message, 1 is the free call.
                        if (which == 0) {
                            launchCreateChatRoom(activity);
                        } else {
                            openKeypad(activity);
                        }
                    }
                })
                .show();
    }

    /**
     * Hands an add-friend link (from a QR code or a contact card) to the deep link screen.
     */
    public static void launchDeepLink(Context context, Intent intent) {
        // The given intent is changed in place: its component and action are replaced while its
        // data and extras stay.
        intent.setClass(context, DeepLinkActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void openUri(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Nothing on the device handles the uri; the failure is only logged.
            Log.error(TAG, "No activity to open " + uri, e);
        }
    }

    public static void openFile(Context context, File file, String mimeType) {
        // The given MIME type picks the media type in getSharedUri and is also the type the viewer
        // is matched on.
        Uri contentUri = getSharedUri(file, mimeType);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(contentUri, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.error(TAG, "No activity to open " + file, e);
        }
    }

    public static void openWithChooser(Context context, File file) {
        // Example: a file named report.pdf gives extension pdf and type application/pdf; an
        // extension the map does not know gives null, so the wildcard type is used and
        // getSharedUri files it as an asset.
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType == null) {
            mimeType = "*/*";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getSharedUri(file, mimeType), mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // The chooser is titled with the file name.
            context.startActivity(Intent.createChooser(intent, file.getName()));
        } catch (ActivityNotFoundException e) {
            Log.error(TAG, "No activity to open " + file, e);
        }
    }

    public static void shareImage(Context context, File file) {
        // The type is fixed to JPEG whatever the file holds, and maps to the image media type.
        Uri contentUri = getSharedUri(file, "image/jpeg");
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("image/jpeg");
        sharingIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.SHARE_IMAGE_INTENT)));
    }

    public static void shareVideo(Context context, File file) {
        Uri contentUri = getSharedUri(file, "video/mp4");
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("video/mp4");
        sharingIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.SHARE_VIDEO_INTENT)));
    }

    /**
     * The app's content uri for the file, readable by the receiving app.
     */
    private static Uri getSharedUri(File file, String mimeType) {
        FileProvider.MediaType mediaType;
        if (mimeType != null && mimeType.startsWith("video")) {
            mediaType = FileProvider.MediaType.video;
        } else if (mimeType != null && mimeType.startsWith("image")) {
            mediaType = FileProvider.MediaType.image;
        } else {
            mediaType = FileProvider.MediaType.asset;
        }
        Uri contentUri = FileProvider.getContentUriForFile(Uri.fromFile(file), mediaType);
        // Access is granted for the file once its uri is known, before the intent carries it out.
        FileProvider.grantAccessPermission(file);
        return contentUri;
    }

    /**
     * Mails the recent logcat output. The log is read off the main thread.
     */
    public static void launchSendLog(final Activity activity) {
        // Running logcat and reading its whole output blocks, so it stays off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder log = new StringBuilder();
                Process process = null;
                BufferedReader reader = null;
                try {
                    // -d dumps the current log and exits, so the read loop ends at end of stream;
                    // -v time prefixes each line with its time.
                    process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time"});
                    reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        log.append(line).append('\n');
                    }
                } catch (Exception e) {
                    // On failure the lines read so far are still sent, possibly none.
                    Log.error(TAG, "Cannot read logcat", e);
                } finally {
                    // Runs on success and failure alike, so the stream is closed and the child
                    // process ended.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (process != null) {
                        process.destroy();
                    }
                }
                // Example: a 150000-character log keeps characters 50000 to the end, the newest
                // 100000; shorter logs are sent whole.
                final String text = log.length() > SEND_LOG_MAX_CHARS
                        ? log.substring(log.length() - SEND_LOG_MAX_CHARS) : log.toString();
                // The chooser is started from the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        // The mail MIME type limits the chooser to apps that send mail.
                        intent.setType("message/rfc822");
                        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " log");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                        try {
                            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.app_name)));
                        } catch (ActivityNotFoundException e) {
                            Log.error(TAG, "No mail app", e);
                        }
                    }
                });
            }
        }).start();
    }
}
