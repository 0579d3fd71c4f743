/*
 * Runs the chat room's attachment panel, a ViewPager filled by an AttachmentAdapter. Item clicks
 * either call the presenter, open the audio recorder or contact picker, or ask MainActivity for a
 * permission tagged with a request code. Permission outcomes return as a local broadcast, and
 * picker and camera results, which land on chatRoomFragment because it starts every activity,
 * reach the presenter through handleActivityResult; both dispatch on those codes. The presenter
 * drives the View callbacks here to open pickers, dialogs, share fragments and the progress
 * dialog. Most methods dereference chatRoomFragment and presenter unchecked, so bindChatRoom has
 * to run before them, and release undoes its receiver registration.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.elvavo.Log;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.camera.PictureCameraHelper;
import com.elvavo.elvavo.camera.VideoCameraHelper;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.dialog.ElvavoProgressDialog;
import com.elvavo.elvavo.im.activity.ImagePreviewActivity;
import com.elvavo.elvavo.im.fragment.chatRoom.ChatRoomFragment;
import com.elvavo.elvavo.im.share.itunes.ITunesShareFragment;
import com.elvavo.elvavo.im.share.youku.YouKuShareFragment;
import com.elvavo.elvavo.im.share.youtube.YoutubeShareFragment;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.multiplemediaselect.multimediafolder.MainAlbumActivity;
import com.elvavo.elvavo.multiplemediaselect.multimediafolder.MediaObject;
import com.elvavo.elvavo.multiplemediaselect.singlemedia.MediaPreviewActivity;
import com.elvavo.elvavo.ui.contacts.ContactSelectionActivity;
import com.elvavo.elvavo.utils.FileUtil;
import com.elvavo.elvavo.utils.LocationUtil;
import com.elvavo.elvavo.utils.permissions.PermissionRequestAction;
import com.elvavo.utils.ElvavoSchedulerImpl;

import java.io.File;
import java.util.ArrayList;

public class MediaPanelView extends FrameLayout implements MediaPanelPresenter.View {
    private static final String logTag = "MediaPanelView";

    /**
     * One dialog instance is reused; showYoutube and showItunes test isShowing, so repeated calls
     * neither stack dialogs nor dismiss a dialog that is not shown.
     */
    private ElvavoProgressDialog progressDialog = new ElvavoProgressDialog();

    /**
     * Null until bindChatRoom runs, which is why the public entry points check it before use.
     */
    private MediaPanelPresenter presenter;

    private ChatRoomFragment chatRoomFragment;
    private ElvavoChatRoom chatRoom;
    private AttachmentAdapter attachmentAdapter;

    private ViewPager mediaPanel;

    public MediaPanelView(Context context) {
        super(context);
        initView(context);
    }

    public MediaPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MediaPanelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * inflate with this as root attaches the layout to this FrameLayout and returns it, so
     * findViewById searches the inflated panel.
     */
    private void initView(Context context) {
        mediaPanel = (ViewPager) LayoutInflater.from(context)
                .inflate(R.layout.chat_room_media_panel, this)
                .findViewById(R.id.media_panel);
    }

    /**
     * Each call builds a fresh presenter and adapter and registers the receiver again. The
     * presenter gets this view, the room, the shared LocationUtil instance and a new scheduler,
     * and the adapter gets itemClickListener.
     */
    public void bindChatRoom(ChatRoomFragment chatRoomFragment, ElvavoChatRoom chatRoom) {
        this.chatRoomFragment = chatRoomFragment;
        this.chatRoom = chatRoom;
        this.presenter = new MediaPanelPresenterImpl(this, getContext(), chatRoom,
                LocationUtil.getInstance(getContext()), new ElvavoSchedulerImpl());
        attachmentAdapter = new AttachmentAdapter(getContext(), itemClickListener, 1);

        mediaPanel.setAdapter(attachmentAdapter);
        mediaPanel.setCurrentItem(0);
        // Permission outcomes requested from MainActivity arrive on this action and are handled by
        // permissionResultReceiver; release unregisters it.
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(permissionResultReceiver, new IntentFilter("com.elvavo.elvavo.broadcast.permission_result"));
    }

    public void setAttachmentAdapterBackgroundColorId(int colorId) {
        if (attachmentAdapter != null) {
            attachmentAdapter.setBackgroundRes(colorId);
        }
    }

    /**
     * Hands MainActivity's pending room id and selected media to presenter.sendMedia;
     * updateAttachments clears both afterwards. The cast requires the hosting activity to be
     * MainActivity.
     */
    public void resumePresenter() {
        if (chatRoomFragment != null) {
            MainActivity mainActivity = (MainActivity) chatRoomFragment.getActivity();
            if (presenter != null && mainActivity != null) {
                presenter.sendMedia(mainActivity.getPendingRoomId(), mainActivity.getSelectedMedia());
            }
        }
    }

    /**
     * chatRoomFragment is only non-null after bindChatRoom, so the receiver is unregistered only
     * if it was registered; showItunes then dismisses any open progress dialog.
     */
    public void release() {
        if (presenter != null) {
            presenter.detach();
        }
        if (chatRoomFragment != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(permissionResultReceiver);
        }
        showItunes();
    }

    public void saveState(Bundle savedInstanceState) {
        if (presenter != null) {
            presenter.restoreState(savedInstanceState);
        }
    }

    public void restoreState(Bundle savedInstanceState) {
        if (presenter != null) {
            presenter.saveState(savedInstanceState);
        }
    }

    /**
     * Returns false only before bindChatRoom. Any other call returns true, even for a cancelled
     * result or an unknown code, and only RESULT_OK results are dispatched.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (presenter == null) {
            return false;
        }

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Code 160 comes from launchContactPicker.
                case 160:
                    presenter.handleIntent(data);
                    break;
                case 120:
                    // Event from the video picker
                    presenter.onCameraIntent(data);
                    break;
                case 130:
                    // Event from launchImagePicker
                    presenter.onGalleryIntent(data);
                    break;
                // Code 140 comes from the ImagePreviewActivity launched in startActivity.
                case 140:
                    presenter.onNewIntent(data);
                    break;
                // These two codes are not started from this class; the code is forwarded so the
                // presenter can tell them apart.
                case 112:
                case 114:
                    presenter.onActivityResult(requestCode, data);
                    break;
                case 150:
                    // Event from launchFilePicker
                    confirmSendFile(data);
                    break;
                // Code 200 comes from launchAlbum, which returns the chosen kind in the
                // "media_type" extra.
                case 200:
                    String mediaType = data.getStringExtra("media_type");
                    presenter.onLinkSelected(mediaType);
                    break;
                // Code 210 comes from showMediaList; resultCode is always RESULT_OK when this
                // branch runs.
                case 210:
                    MediaObject mediaObject = (MediaObject) data.getSerializableExtra("media_item");
                    presenter.onMediaSelected(resultCode, mediaObject);
                    break;
                // Code 100 is the request code showFile passes to
                // PictureCameraHelper.launchCamera.
                case 100:
                    presenter.onDestroy();
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    @Override
    public void showOptions(String[] permissions) {
        AlertDialog.Builder builder = ElvavoDialogFactory.createIconDialogBuilder(getContext(),
                R.string.SELECT_ACTION, 0, 0);
        if (builder == null) {
            return;
        }

        builder.setItems(permissions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                presenter.onItemSelected(which);
                dialog.dismiss();
            }
        }).show();
    }

    @Override
    public void showLocation(AttachmentAdapter.ATTACHMENT attachment, Location location) {
        MainActivity activity = (MainActivity) chatRoomFragment.getActivity();
        switch (attachment) {
            case YOUTUBE:
                YoutubeShareFragment youtubeFragment = (YoutubeShareFragment) activity.findOrCreateFragment(YoutubeShareFragment.class);
                if (location != null) {
                    youtubeFragment.setChatRoomWithLocation(chatRoom, location.getLatitude(), location.getLongitude());
                } else {
                    youtubeFragment.setChatRoom(chatRoom);
                }
                activity.showFragment(youtubeFragment, true);
                break;
            case YOUKU:
                YouKuShareFragment youKuShareFragment = (YouKuShareFragment) activity.findOrCreateFragment(YouKuShareFragment.class);
                if (location != null) {
                    youKuShareFragment.setChatRoomWithLocation(chatRoom, location.getLatitude(), location.getLongitude());
                } else {
                    youKuShareFragment.setChatRoom(chatRoom);
                }
                activity.showFragment(youKuShareFragment, true);
                break;
            case ITUNES:
                ITunesShareFragment iTunesShareFragment = (ITunesShareFragment) activity.findOrCreateFragment(ITunesShareFragment.class);
                if (location != null) {
                    iTunesShareFragment.setChatRoomWithLocation(chatRoom, location.getLatitude(), location.getLongitude());
                } else {
                    iTunesShareFragment.setChatRoom(chatRoom);
                }
                activity.showFragment(iTunesShareFragment, true);
                break;
        }
    }

    @Override
    public void hideProgress() {
        MainActivity activity = (MainActivity) chatRoomFragment.getActivity();
        activity.requestAppPermissions(PermissionRequestAction.WriteExternal, 1307);
    }

    @Override
    public void showEmpty() {
        IElvavoConnect connect = chatRoomFragment.getConnection();
        if (connect != null) {
            connect.setKeepAlive(true);
        }

        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("video/*");
        chatRoomFragment.startActivityForResult(galleryIntent, 120);
    }

    @Override
    public void hideEmpty() {
        AlertDialog.Builder builder = ElvavoDialogFactory.createOkDialogBuilder(getContext(), R.string.reminder, R.string.CAMERA_NONE_AVAILABLE);
        if (builder == null) {
            Log.e(logTag, "Cannot create alert dialog!");
        } else {
            builder.create().show();
        }
    }

    @Override
    public void showMediaList(ArrayList<MediaObject> selectedList) {
        Intent intent = new Intent(chatRoomFragment.getActivity(), MediaPreviewActivity.class);
        intent.putExtra("selected_items", selectedList);

        chatRoomFragment.startActivityForResult(intent, 210);
    }

    @Override
    public void startActivity(Intent data) {
        Intent intent = new Intent();
        intent.putExtra("BITMAP_IMAGE_URI", data.getData());
        intent.setClass(chatRoomFragment.getActivity(), ImagePreviewActivity.class);
        chatRoomFragment.startActivityForResult(intent, 140);
    }

    @Override
    public void showGallery() {
        MainActivity activity = (MainActivity) chatRoomFragment.getActivity();
        activity.requestAppPermissions(PermissionRequestAction.UseCamera, 1306);
    }

    @Override
    public void showCamera() {
        FragmentActivity activity = chatRoomFragment.getActivity();
        if (activity != null) {
            VideoCameraHelper.launchVideoRecorder(activity, chatRoomFragment);
        }
    }

    @Override
    public void showAudio() {
        MainActivity activity = (MainActivity) chatRoomFragment.getActivity();
        activity.requestAppPermissions(PermissionRequestAction.UseCamera, 1305);
    }

    @Override
    public void showFile(File file) {
        FragmentActivity activity = chatRoomFragment.getActivity();
        if (activity != null) {
            PictureCameraHelper.launchCamera(activity, chatRoomFragment, file,
                    100, chatRoomFragment.getConnection());
        }
    }

    @Override
    public void showError(int error) {
        Toast.makeText(getContext(), getResources().getString(error), Toast.LENGTH_LONG).show();
    }

    @Override
    public void showContacts() {
        AlertDialog.Builder builder = ElvavoDialogFactory.createOkDialogBuilder(getContext(), R.string.ERROR,
                R.string.CHATROOM_UNSUPPORTED_FILE);
        if (builder == null) {
            Log.e(logTag, "Cannot make dialog!");
        } else {
            builder.create().show();
        }
    }

    @Override
    public void showFileBrowser() {
        AlertDialog.Builder builder = ElvavoDialogFactory.createTextDialogBuilder(getContext(),
                getResources().getString(R.string.ERROR), getResources()
                        .getString(R.string.video_exceed_max_msg, 200));
        if (builder == null) {
            Log.e(logTag, "Cannot make dialog!");
        } else {
            builder.create().show();
        }
    }

    @Override
    public void showYoutube() {
        if (!progressDialog.isShowing()) {
            progressDialog.setFragmentManager(chatRoomFragment.getFragmentManager());
            progressDialog.setMessageRes(R.string.PLEASE_WAIT);
            progressDialog.showProgress();
        }
    }

    @Override
    public void showItunes() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void setMediaPanelVisible(boolean visible) {
        chatRoomFragment.inputPanel.setMediaPanelVisible(visible);
    }

    @Override
    public void clearSelection() {
        chatRoomFragment.inputPanel.setEditTextText("");
    }

    public void setProgressBarVisible(boolean visible) {
        chatRoomFragment.setProgressBarVisible(visible);
    }

    @Override
    public void updateAttachments() {
        MainActivity activity = (MainActivity) chatRoomFragment.getActivity();
        activity.setSelectedMedia((ArrayList<MediaObject>) null);
        activity.setPendingRoomId(null);
    }

    @Override
    public void finishSelection() {
        chatRoomFragment.messageListView.setListViewScrollToPosition(chatRoomFragment.messageListView.getMessageAdapterCount() + 1);
    }

    @Override
    public void showProgress() {
        chatRoomFragment.showCallRestrictionDialog();
    }

    /**
     * Only the panel whose fragment is MainActivity's current content fragment reacts. A missing
     * request code defaults to -1, which matches no case, and a denied permission does nothing.
     */
    private final BroadcastReceiver permissionResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainActivity activity = (MainActivity) chatRoomFragment.getActivity();
            if (activity == null || activity.getContentFragment() != chatRoomFragment) {
                return;
            }

            int requestCode = intent.getIntExtra("com.elvavo.elvavo.broadcast.extra.request_code", -1);
            boolean granted = intent.getBooleanExtra("com.elvavo.elvavo.broadcast.extra.permissions_result", false);

            if (granted) {
                switch (requestCode) {
                    case 1305:
                        presenter.onCameraPermissionGranted();
                        break;
                    case 1306:
                        presenter.onVideoCameraPermissionGranted();
                        break;
                    case 1307:
                        // Codes 1307, 1308 and 1309 open pickers here instead of calling the
                        // presenter; 1308 and 1309 come from the GALLERY and FILE items in
                        // itemClickListener.
                        launchImagePicker();
                        break;
                    case 1308:
                        launchAlbum();
                        break;
                    case 1309:
                        launchFilePicker();
                        break;
                }
            }
        }
    };

    /**
     * Results without a Uri are dropped. Otherwise the user confirms with the file's name shown,
     * OK passes the whole intent to presenter.onFileIntent, and Cancel sends nothing.
     */
    private void confirmSendFile(final Intent intent) {
        final Uri uri = intent.getData();
        if (uri == null) {
            return;
        }

        AlertDialog.Builder dialogBuilder = ElvavoDialogFactory.createIconTextDialogBuilder(getContext(), "",
                getContext().getString(R.string.send_file_confirm, FileUtil.getFileName(getContext(), uri)), 0);
        if (dialogBuilder == null) {
            return;
        }
        dialogBuilder.setPositiveButton(R.string.ALERT_POPUP_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                presenter.onFileIntent(intent);
            }
        });

        dialogBuilder.setNegativeButton(R.string.CANCEL, null);
        dialogBuilder.show();
    }

    /**
     * Same keep-alive step as showEmpty, restricted to images; the result returns as code 130.
     */
    private void launchImagePicker() {
        IElvavoConnect conn = chatRoomFragment.getConnection();
        if (conn != null) {
            conn.setKeepAlive(true);
        }
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("image/*");
        chatRoomFragment.startActivityForResult(galleryIntent, 130);
    }

    /**
     * Opens MainAlbumActivity with the draft text under "room_name" and the room JID under
     * "room_id"; its result returns as code 200.
     */
    private void launchAlbum() {
        Intent i = new Intent();
        i.setClass(chatRoomFragment.getActivity(), MainAlbumActivity.class);
        i.putExtra("room_name", chatRoomFragment.getDraftText());
        i.putExtra("room_id", chatRoom.getRoomJid());
        chatRoomFragment.startActivityForResult(i, 200);
    }

    private void launchFilePicker() {
        IElvavoConnect conn = chatRoomFragment.getConnection();
        if (conn != null) {
            conn.setKeepAlive(true);
        }
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        galleryIntent.setType("*/*");
        chatRoomFragment.startActivityForResult(galleryIntent, 150);
    }

    /**
     * Opens contact selection with extra_action 4; the picked result returns as code 160 and goes
     * to presenter.handleIntent.
     */
    private void launchContactPicker() {
        Intent intent = new Intent(getContext(), ContactSelectionActivity.class);
        intent.putExtra("extra_action", 4);
        chatRoomFragment.startActivityForResult(intent, 160);
    }

    /**
     * position indexes AttachmentAdapter.getAttachments(), so that list's order decides which case
     * a tap hits. GALLERY and FILE both ask for read-external permission, with codes 1308 and
     * 1309, and only open their pickers once the receiver sees the grant.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            AttachmentAdapter.ATTACHMENT option = (AttachmentAdapter.ATTACHMENT) AttachmentAdapter.getAttachments().get(position);
            switch (option) {
                case CAMERA:
                    presenter.onCameraSelected();
                    break;
                case GALLERY:
                    MainActivity activity = (MainActivity) chatRoomFragment.getActivity();
                    activity.requestAppPermissions(PermissionRequestAction.ReadExternal, 1308);
                    break;
                case AUDIO:
                    chatRoomFragment.inputPanel.showAudioRecorder();
                    break;
                case FILE:
                    activity = (MainActivity) chatRoomFragment.getActivity();
                    activity.requestAppPermissions(PermissionRequestAction.ReadExternal, 1309);
                    break;
                case YOUTUBE:
                case YOUKU:
                case ITUNES:
                    presenter.onAttachmentClicked(option);
                    break;
                case SHARED_CONTACT:
                    launchContactPicker();
                    break;
            }
        }
    };
}
