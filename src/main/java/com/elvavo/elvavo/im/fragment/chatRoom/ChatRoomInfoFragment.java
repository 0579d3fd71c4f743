/*
 * Shows and edits the settings of one group chat room: its subject, owner, group image, theme,
 * notification switches and member list. Group data comes from LoadGroupInfoTask as a GroupInfo,
 * and member rows come from LoadGroupMemberInfoTask as MemberInfo lists keyed by loadTaskKey. Room
 * events, profile table changes and server IQ callbacks are turned into codes on a UiHandler and
 * handled in dispatchMessage. Image changes run permission broadcast, then gallery or camera, then
 * crop, then changeGroupImage. setChatRoom must be called before a fresh fragment is created; a
 * restored one rebuilds its room from the saved id.
 */
package com.elvavo.elvavo.im.fragment.chatRoom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.m800.sdk.call.IM800CallControl;
import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.chat.muc.ElvavoMUC;
import com.elvavo.chat.room.DBChatRoomListener;
import com.elvavo.chat.room.ElvavoChatMemberRole;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.chat.room.ElvavoChatRoomProperty;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.object.IChatRoomListener;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.DBBlockedUser;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.DBChatParticipantView;
import com.elvavo.database.DBElvavoUser;
import com.elvavo.database.DBUserProfile;
import com.elvavo.database.ElvavoCursorFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObject;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.helper.CallHelper;
import com.elvavo.elvavo.camera.PictureCameraHelper;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.im.activity.ImageAlbumActivity;
import com.elvavo.elvavo.im.activity.ThemePickerActivity;
import com.elvavo.elvavo.im.emoticon.EmojiImageGetter;
import com.elvavo.elvavo.im.emoticon.EmojiInputFilter;
import com.elvavo.elvavo.im.emoticon.LengthInputFilter;
import com.elvavo.elvavo.im.emoticon.ElvavoEmoticonUtils;
import com.elvavo.elvavo.im.fragment.chatContacts.ContactUtil;
import com.elvavo.elvavo.im.fragment.chatContacts.InviteMemberFragment;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.ui.conference.ConferenceParticipant;
import com.elvavo.elvavo.ui.conference.MucParticipant;
import com.elvavo.elvavo.ui.conference.presenter.ConferenceCallPresenterImpl;
import com.elvavo.elvavo.ui.conference.view.ChatRoomInfoConferenceView;
import com.elvavo.elvavo.ui.contacts.ContactType;
import com.elvavo.elvavo.ui.contacts.UnknownUserInfoFragment;
import com.elvavo.elvavo.ui.contacts.UserInfoFragment;
import com.elvavo.elvavo.ui.fragmentbase.ElvavoFragmentBase;
import com.elvavo.elvavo.utils.ChatRoomThemeManager;
import com.elvavo.elvavo.utils.ChatRoomUtil;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.ContactUtils;
import com.elvavo.elvavo.utils.FileUtil;
import com.elvavo.elvavo.utils.ImageUtils;
import com.elvavo.elvavo.utils.TempFixUtils;
import com.elvavo.elvavo.utils.media.image.Gender;
import com.elvavo.elvavo.utils.media.image.ImageDownloader;
import com.elvavo.elvavo.utils.media.image.ImageHolder;
import com.elvavo.elvavo.utils.media.image.ImageRadius;
import com.elvavo.elvavo.utils.media.image.MemberType;
import com.elvavo.elvavo.utils.permissions.PermissionRequestAction;
import com.elvavo.elvavo.widget.MarqueeTextView;
import com.elvavo.elvavo.widget.extended.InterceptRelativeLayout;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ImageHelper;
import com.elvavo.utils.M800BitmapHelper;
import com.elvavo.utils.ElvavoLogger;
import com.elvavo.utils.ElvavoServiceExecutor;
import com.elvavo.utils.UserProfileManager;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.packet.XMPPError;

/**
 * Data reaches the screen in two ways. The background tasks call onGroupInfoPrepared and
 * onMembersChanged, and room and profile listeners post message codes to handler. Member actions
 * from ChatRoomInfoDialog come back through the Callback methods (onChat, onRemove, onMakeAdmin
 * and others). Most server changes go through ElvavoMUC with an ElvavoIQCallback and return a
 * synchronous status code first.
 */
public class ChatRoomInfoFragment extends ElvavoFragmentBase implements View.OnClickListener, AdapterView.OnItemClickListener, IChatRoomListener,
    ChatRoomInfoDialog.Callback, LoadGroupInfoTask.GroupInfoPreparedListener, LoadGroupMemberInfoTask.Callback, LoadGroupMemberInfoTask.InformationProvider {

    /**
     * TAG is also the prefix of loadTaskKey, so the key depends on the class's simple name.
     */
    private static final String TAG = ChatRoomInfoFragment.class.getSimpleName();
    private static final FileUtil.FileType profileImageType = FileUtil.FileType.ProfileImage;

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate; CHATROOM_ID_KEY is what
     * lets a recreated fragment find its room again.
     */
    private static final String CAMERA_FILE_NAME_KEY = "com.elvavo.elvavo.im.fragment.ChatRoomInfoFragment.CAMERA_FILE_NAME_KEY";
    private static final String CROP_FILE_NAME_KEY = "com.elvavo.elvavo.im.fragment.ChatRoomInfoFragment.CROP_FILE_NAME_KEY";
    private static final String CHATROOM_ID_KEY = "CHATROOM_ID_KEY";
    /**
     * STARTING_POSITION is sent to ThemePickerActivity as the current theme index, and
     * SELECTED_POSITION is read from its result to pick the new theme.
     */
    private static final String STARTING_POSITION = "com.elvavo.elvavo.im.fragment.ChatRoomInfo.STARTING_POSITION";
    private static final String SELECTED_POSITION = "com.elvavo.elvavo.im.fragment.ChatRoomInfo.SELECTED_POSITION";

    /**
     * Menu item id added in onPrepareOptionsMenu and matched in onOptionsItemSelected to open the
     * theme picker.
     */
    private static final int ITEM_THEME = 1022;

    // Activity request codes
    private static final int REQUEST_CAMERA_CAMERAHELPER = 234;
    private static final int REQUEST_CROP_CAMERAHELPER = 235;
    /**
     * Gallery and camera results are passed to handleCameraResult, which launches the crop step.
     * The crop result is decoded and sent as the group image, and the theme result sets the room
     * theme.
     */
    private static final int REQUEST_GALLERY_CAMERAHELPER = 10100;
    private static final int REQUEST_THEME_THEMEPICKER = 10200;

    // Permission request codes
    private static final int PERMISSION_REQUEST_GALLERY = 305;
    /**
     * Sent to MainActivity.requestAppPermissions and matched again in permissionReceiver, which
     * reads the request code from the permission-result broadcast.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 306;

    // Handler message codes
    private static final int GROUP_IMAGE_CHANGED = 101;
    private static final int GROUP_NAME_CHANGED = 102;
    private static final int GROUP_THEME_CHANGED = 103;
    /**
     * Payloads by code: USER_JOINED_ROOM carries a MemberInfo, and USER_LEFT_ROOM carries the jid
     * String. ROLE_CHANGED carries the jid plus the role code in arg1, and GROUP_THEME_CHANGED
     * carries the theme String.
     */
    private static final int USER_JOINED_ROOM = 104;
    private static final int USER_LEFT_ROOM = 105;
    private static final int ROLE_CHANGED = 106;
    private static final int CURRENT_USER_LEFT = 107;
    private static final int LEAVE_FAILED = 108;
    /**
     * ERROR_MEMBER carries the affected MemberInfo, a resync flag in arg1 and an optional message
     * Bundle. The three *_SWITCHER error codes revert their checkbox.
     */
    private static final int ERROR_MEMBER = 109;
    private static final int ERROR_SOUND_SWITCHER = 110;
    private static final int ERROR_SMART_NOTIFICATION_SWITCHER = 111;
    /**
     * The PROFILE_* codes carry the changed jid as obj, except PROFILE_UNBLOCKED, which is sent
     * empty.
     */
    private static final int PROFILE_NAME_CHANGED = 112;
    private static final int PROFILE_IMAGE_CHANGED = 113;
    private static final int PROFILE_STATUS_CHANGED = 114;
    private static final int PROFILE_BLOCKED = 115;
    private static final int PROFILE_UNBLOCKED = 116;
    private static final int ERROR_MUTE_NOTIFICATION_SWITCHER = 117;
    /**
     * ADD_NEW_MEMBER is expected with a Set<String> of jids as obj; handler is handed to
     * InviteMemberFragment in onClick for that purpose.
     */
    private static final int ADD_NEW_MEMBER = 1111;

    /**
     * Cached in onCreate and refreshed in onPrepareOptionsMenu and onResume; dialogs and adapters
     * are built against it.
     */
    private AppCompatActivity activity;

    /**
     * Produced by LoadGroupInfoTask and stored in onGroupInfoPrepared. The notification listeners
     * also write notificationStatus and smartNotification after the server accepts a change.
     */
    public static class GroupInfo {
        String groupImage;
        String theme;
        String subject;

        String ownerName;
        boolean isOwner;

        /**
         * One status drives two checkboxes in refreshOptions: OFF checks mute, and SILENT unchecks
         * sound.
         */
        ElvavoMUC.NotificationStatus notificationStatus;
        boolean smartNotification;

        /**
         * Copied into the fragment's maxParticipants only in onCreate, when groupInfo is already
         * set.
         */
        int maxParticipants;
    }

    /**
     * One row of the member list; which fields are filled depends on the constructor used.
     */
    public static class MemberInfo {
        public String jid;
        /**
         * Set by ConferenceView from conference presenter data and read by onMute to choose
         * between enabling and disabling the member's media.
         */
        public boolean muted = false;
        MemberType memberType;
        boolean hasContact;
        public ElvavoChatMemberRole role;
        boolean flagged;
        String statusText;
        String displayName;
        ImageHolder avatar;
        boolean selectable;

        /**
         * Fills only jid, role and flagged (from isActive). memberType, displayName, avatar and
         * statusText stay null, so rows built here rely on LoadGroupMemberInfoTask for display
         * data.
         */
        public MemberInfo(DBChatParticipant chatParticipant) {
            jid = chatParticipant.getJid();
            role = chatParticipant.getRole();
            flagged = chatParticipant.isActive();
        }

        /**
         * Display name falls back to the ANONYMOUS string when ContactUtils finds none, and the
         * avatar holder is built from the row's gender index.
         */
        MemberInfo(DBChatParticipantView row) {
            jid = row.getChatParticipantId();
            role = row.getRole();
            memberType = MemberType.NULL;
            statusText = row.getElvavoStatus();
            displayName = ContactUtils.getDisplayNameByJid(jid, ApplicationClass.getInstance().getString(R.string.ANONYMOUS));
            avatar = ChatRoomUtil.buildUserImageHolder(jid, Gender.fromIndex(row.getElvavoGender()));
            hasContact = row.isBlocked();
        }
        
        /**
         * Used by ADD_NEW_MEMBER to make placeholder rows holding only a jid before the member
         * load task runs.
         */
        private MemberInfo(String jid){
        	this.jid = jid;
        }
    }

    /**
     * UiHandler() with no looper argument binds to the looper of the thread that constructs the
     * fragment; callbacks from other threads reach dispatchMessage through it.
     */
    private Handler handler = new UiHandler(this);
    /**
     * Saved under "FDSF" and "CROP_CACHE_KEY" in onSaveInstanceState and restored in onCreate only
     * when the room id had to be read from the Bundle.
     */
    private Uri pendingUri;
    private Uri cropCacheUri;
    private String chatRoomId;
    /**
     * Groups every LoadGroupMemberInfoTask of this room under one key, set up by init in onCreate
     * and released by shutdown in onDestroy. For room id "r1" the key is "ChatRoomInfoFragmentr1".
     */
    private String loadTaskKey;
    /**
     * Absolute path of the photo file chosen in launchCamera; it is saved in the Bundle so the
     * camera result can still be found after the fragment is recreated.
     */
    private String cameraFileName;
    /**
     * A new name is made per instance, such as "muc_crop123.jpg", and it is overwritten by the
     * saved value on restore so the crop result points at the same file.
     */
    private String cropFileName = "muc_crop" + System.currentTimeMillis() + ".jpg";
    /**
     * volatile because themeId is written from handler messages and activity results and read when
     * the theme picker opens.
     */
    private volatile String themeId;
    /**
     * Snapshot of the loaded members; volatile because onMembersChanged replaces it from the
     * task's calling thread. It stays null until the first MemberChanged or ProfileChanged result.
     */
    private volatile List<MemberInfo> members;
    /**
     * The current user's row in this room; its role decides whether the add-members button shows,
     * and ROLE_CHANGED keeps it in step.
     */
    private MemberInfo selfMemberInfo;
    /**
     * null until LoadGroupInfoTask first reports; most header code and the subject dialog check
     * for it first.
     */
    private GroupInfo groupInfo;

    // UI References
    private View progressBar;
    private TextView ownerText;
    private MarqueeTextView subjectText;
    private TextView participantsText;
    private Button leaveButton;
    private ListView membersList;
    /**
     * Replaced by a new adapter on every refreshData call, so pending-action marks held by the
     * previous adapter are dropped.
     */
    private ChatRoomInfoAdapter memberAdapter;
    private View addParticipantsView;
    private View optionsDivider;
    private View optionsDivider2;

    private ImageDownloader imageDownloader;
    private ProfileListener profileListener;
    private ImageView groupHeadIcon;
    /**
     * Rounds the group icon with the radius from ImageRadius.ChatGroupHeaderIcon.
     */
    private RoundedBitmapDisplayer headIconDisplayer;

    /**
     * Each checkbox has a matching progress bar that shows while its server change is in flight.
     */
    private CheckBox muteCheckBox, soundCheckBox, smartCheckBox;
    private ProgressBar muteProgress, soundProgress, smartProgress;
    private ViewGroup alertLayout, smartLayout;
    /**
     * Fade-in plays when a switch's progress bar appears, and fade-out plays when it hides on
     * success or error.
     */
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;

    /**
     * Group operations cast this to ElvavoMUC; the listeners check instanceof first, but the
     * member actions and the crop and theme results cast directly.
     */
    private ElvavoChatRoom chatRoom;
    /**
     * Recreated in every refreshData when conference calls are enabled, and destroyed in
     * onDestroy.
     */
    private ConferenceCallPresenterImpl conferencePresenter;
    /**
     * Upper bound shown beside the member count and checked before opening the invite screen.
     */
    private int maxParticipants = 200;

    /**
     * Replaced in onCreate by ChatRoomUtil.getChatRoomNameMaxLength.
     */
    private int maxSubjectLength = 20;
    /**
     * Emoji renderers for the subject line and the owner line; ownerEmojiGetter also feeds the
     * subject edit dialog's EmojiInputFilter.
     */
    private EmojiImageGetter subjectEmojiGetter;
    private EmojiImageGetter ownerEmojiGetter;

    /**
     * Must run before the fragment's onCreate on first use; it fixes chatRoomId, loadTaskKey and
     * selfMemberInfo from the room's database row.
     */
    public void setChatRoom(final ElvavoChatRoom chatRoom) {
        this.chatRoom = chatRoom;
        this.chatRoomId = chatRoom.getDbRoom().getRoomId();
        this.loadTaskKey = TAG + chatRoomId;
        this.selfMemberInfo = new MemberInfo(TempFixUtils.getChatParticipant(chatRoomId));
        // A null jid means TempFixUtils found no participant row for the current user; the state
        // is logged and the fragment carries on.
        if (selfMemberInfo.jid == null) {
            Log.error(TAG, "ERROR Invalid State: User does not belong in chatroom");
        }
    }

    /**
     * Reads limits and animations, restores state, requests missing member profiles and registers
     * the permission receiver. The receiver and the task key set up here are released in
     * onDestroy.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Log.debug(TAG, "onCreate: " + chatRoomId);
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        activity = (AppCompatActivity) getActivity();

        maxSubjectLength = ChatRoomUtil.getChatRoomNameMaxLength(activity);

        fadeInAnimation = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
        headIconDisplayer = new RoundedBitmapDisplayer(ImageRadius.ChatGroupHeaderIcon.getRadius(getActivity()));

        // The camera and crop file names are restored on every recreation, whether or not
        // setChatRoom ran.
        if (savedInstanceState != null) {
            cameraFileName = savedInstanceState.getString(CAMERA_FILE_NAME_KEY);
            cropFileName = savedInstanceState.getString(CROP_FILE_NAME_KEY);

            // chatRoomId is null only when setChatRoom was not called on this instance, as after a
            // system restore. The room is then looked up again and the key and self row are
            // rebuilt.
            if (chatRoomId == null) {
                chatRoomId = savedInstanceState.getString(CHATROOM_ID_KEY);
                chatRoom = ElvavoChatRoomFactory.findChatRoom(chatRoomId, new ManagedObjectContext(), null);
                loadTaskKey = TAG + chatRoomId;
                if (chatRoom != null) {
                    selfMemberInfo = new MemberInfo(TempFixUtils.getChatParticipant(chatRoomId));
                }

                // A saved value is turned back into pendingUri only when it is non-null and not
                // empty.
                final String fdsf = savedInstanceState.getString("FDSF");
                if (fdsf != null && !fdsf.equals("")) {
                    pendingUri = Uri.parse(fdsf);
                }

                final String cropCache = savedInstanceState.getString("CROP_CACHE_KEY");
                if (cropCache != null) {
                    cropCacheUri = Uri.parse(cropCache);
                }
            }
        }

        // Asks for profiles of room members missing locally, at HIGH priority, so names and
        // avatars can be filled in once they arrive.
        if (chatRoom != null) {
            TempFixUtils.fetchMissingUserProfiles(chatRoom.getRoomJid(), true, UserProfileManager.Priority.HIGH, null, getConnection());
        }

        // groupInfo is set here only if this instance already received one earlier; otherwise the
        // stored group limit is used, with 200 when none is stored.
        if (groupInfo != null) {
            maxParticipants = groupInfo.maxParticipants;
        } else {
            maxParticipants = ElvavoDatabase.Chat.maxGroupParticipants.getIntOrDefault(200);
        }

        // Prepares the task group that every later LoadGroupMemberInfoTask.start(loadTaskKey)
        // uses.
        LoadGroupMemberInfoTask.init(loadTaskKey);
        profileListener = new ProfileListener();
        imageDownloader = ImageDownloader.getInstance();
        subjectEmojiGetter = new EmojiImageGetter(20, activity);
        ownerEmojiGetter = new EmojiImageGetter(13, activity);
        headIconDisplayer = new RoundedBitmapDisplayer(ImageRadius.ChatGroupHeaderIcon.getRadius(activity));
        // Receives runtime permission results sent as local broadcasts; permissionReceiver then
        // opens the gallery or camera.
        LocalBroadcastManager.getInstance(activity).registerReceiver(permissionReceiver,
                new IntentFilter("com.elvavo.elvavo.broadcast.permission_result"));
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Log.debug(TAG, "onPrepareOptionsMenu");
        if (isActiveFragment()) {
            activity = (AppCompatActivity) getActivity();
            final ActionBar actionBar = activity.getSupportActionBar();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_back);
            actionBar.setTitle(getString(R.string.ss_info));

            // Clearing first keeps menu items from other fragments from showing next to the theme
            // icon.
            menu.clear();
            MenuItem change_theme_item = menu.add(1000, ITEM_THEME, 1, "");
            change_theme_item.setIcon(R.drawable.bar_change_theme).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ITEM_THEME) {
            Intent intent = new Intent(activity, ThemePickerActivity.class);
            int startingPosition = ChatRoomThemeManager.indexOfRoomStyle(activity, themeId);
            intent.putExtra(ChatRoomInfoFragment.STARTING_POSITION, startingPosition);
            startActivityForResult(intent, REQUEST_THEME_THEMEPICKER);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_group_info_layout, container, false);
        final InterceptRelativeLayout interceptRelativeLayout = (InterceptRelativeLayout) view
                .findViewById(R.id.intercept_layout);
        interceptRelativeLayout.setBackgroundColor(getResources().getColor(R.color.app_bg_color));


        progressBar = view.findViewById(R.id.progress_bar);
        leaveButton = (Button) view.findViewById(R.id.btn_leave_delete);
        membersList = (ListView) view.findViewById(R.id.lv_members);

        // The header is inflated against membersList without being attached, then added with
        // addHeaderView so it scrolls with the rows. Member positions therefore start at 1, which
        // onItemClick undoes.
        View headerView = inflater.inflate(R.layout.chat_group_info_header, membersList, false);
        ownerText = (TextView) headerView.findViewById(R.id.tv_creator);
        subjectText = (MarqueeTextView) headerView.findViewById(R.id.chat_room_subject);
        participantsText = (TextView) headerView.findViewById(R.id.participants_number);
        addParticipantsView = headerView.findViewById(R.id.add_participants);
        groupHeadIcon = (ImageView) headerView.findViewById(R.id.group_head_icon);

        soundCheckBox = (CheckBox) headerView.findViewById(R.id.cb_notification_sound);
        smartCheckBox = (CheckBox) headerView.findViewById(R.id.cb_smart_notification);
        soundProgress = (ProgressBar) headerView.findViewById(R.id.alert_progress);
        smartProgress = (ProgressBar) headerView.findViewById(R.id.update_config_smart_notification_progress);

        muteCheckBox = (CheckBox) headerView.findViewById(R.id.cb_mute_notification);
        muteProgress = (ProgressBar) headerView.findViewById(R.id.mute_progress);

        alertLayout = (ViewGroup) headerView.findViewById(R.id.ll_alert);
        optionsDivider = headerView.findViewById(R.id.options_divider);
        smartLayout = (ViewGroup) headerView.findViewById(R.id.ll_smart);
        optionsDivider2 = headerView.findViewById(R.id.options_divider_2);

        membersList.addHeaderView(headerView);
        membersList.setOnItemClickListener(this);

        // Register Listeners
        DBChatRoomListener.getInstance().addListener(chatRoomId, this);
        // Each profile table registration here is undone in onDestroyView, so the listeners live
        // exactly as long as the view.
        ManagedObjectContext.addListener(DBUserProfile.userProfileTable, profileListener);
        ManagedObjectContext.addListener(DBElvavoUser.table, profileListener);
        ManagedObjectContext.addListener(DBBlockedUser.TABLE, profileListener);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.debug(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        refreshOptions();
    }

    @Override
    public void onStart() {
        Log.debug(TAG, "onStart: " + chatRoomId);
        super.onStart();
        // Hides the soft keyboard using the subject view's window token so it does not stay up
        // when the screen appears.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(subjectText.getWindowToken(), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the gallery, camera, crop and theme results; nothing is done when the fragment
        // is no longer attached.
        super.onActivityResult(requestCode, resultCode, data);
        Log.debug(TAG, "onActivityResult");
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        PictureCameraHelper.CameraHelperResult cameraHelperResult = null;
        final IElvavoConnect connect = getConnection();
        // Keep-alive set in openGallery is turned off for every result, including cancelled ones.
        if (connect != null) {
            connect.setKeepAlive(false);
        }

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Gallery and camera results both go to handleCameraResult, each with its own
                // fixed code passed on to launchCrop.
                case REQUEST_GALLERY_CAMERAHELPER:
                    cameraHelperResult = PictureCameraHelper.processGalleryResult(activity, resultCode, data, null);
                    handleCameraResult(activity, connect, cameraHelperResult, 300);

                    break;
                case REQUEST_CAMERA_CAMERAHELPER:
                    cameraHelperResult = PictureCameraHelper.processCameraResult(activity, requestCode, resultCode, data, cameraFileName);
                    handleCameraResult(activity, connect, cameraHelperResult, 400);

                    break;
                case REQUEST_CROP_CAMERAHELPER:
                    // The crop output is read from the crop cache file named by cropFileName. It
                    // is decoded, made circular, encoded to a String with M800BitmapHelper and
                    // sent with changeGroupImage.
                    File cropCacheFile = FileUtil.getFile(profileImageType, cropFileName);
                    if (cropCacheFile != null) {
                        PictureCameraHelper.CameraHelperResult s = PictureCameraHelper.resolveImagePath(activity, data, cropCacheFile.getPath());
                        if (s != null) {
                            final Bitmap bm = ImageUtils.decodeBitmap(cropCacheFile.getAbsolutePath(), null, true);
                            if (bm != null) {
                                final Bitmap circleBitmap = ImageUtils.toCircleBitmap(bm);
                                final String encoded = new M800BitmapHelper(
                                        new ElvavoLogger()).encodeBitmapToString(
                                        circleBitmap, 40960, 30);

                                if (chatRoom != null) {
                                    ((ElvavoMUC) chatRoom).changeGroupImage(encoded);
                                }

                                // Only the circular copy is recycled here; bm is left for the
                                // garbage collector.
                                circleBitmap.recycle();
                            }
                        }
                    }
                    break;
                case REQUEST_THEME_THEMEPICKER:
                    // A missing SELECTED_POSITION extra falls back to index 0. An empty theme id
                    // is not sent to the server, though it is still stored in themeId.
                    this.themeId = ChatRoomThemeManager.getRoomStyle(activity,
                            data.getIntExtra(ChatRoomInfoFragment.SELECTED_POSITION, 0));
                    if (!TextUtils.isEmpty(themeId) && chatRoom != null) {
                        ((ElvavoMUC) chatRoom).changeTheme(themeId);
                    }
                    break;
            }
        }
    }

    /**
     * Starts the crop step for a picked or captured photo. It needs a non-empty path, a temp file
     * made beside it and the crop cache file; if any is missing, nothing happens.
     */
    private void handleCameraResult(final Activity activity, final IElvavoConnect connect,
                            final PictureCameraHelper.CameraHelperResult cameraHelperResult, final int requestCode) {
        if (cameraHelperResult != null) {
            final String realPath = cameraHelperResult.getPath();
            if (!TextUtils.isEmpty(realPath)) {
                final File realFile = new File(realPath);
                final File tempCrop = PictureCameraHelper.createTempFile(FileUtil.FileType.ProfileImage, realPath);

                File cropCacheFile = FileUtil.getFile(profileImageType, cropFileName);
                if (cropCacheFile != null && tempCrop != null) {
                    PictureCameraHelper.launchCrop(activity, this,
                            realFile, tempCrop, cropCacheFile, requestCode, requestCode, connect);
                }
            }
        }
    }

    @Override
    public void onResume() {
        Log.debug(TAG, "onResume: " + chatRoomId + this);
        super.onResume();
        if (activity == null) activity = (AppCompatActivity) getActivity();
        refreshData();
        new LoadGroupInfoTask(getContext(), this, chatRoom).execute();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.debug(TAG, "onSaveInstanceState");
        outState.putString(CHATROOM_ID_KEY, chatRoomId);

        if (pendingUri != null) {
            outState.putString("FDSF", pendingUri.toString());
        }

        if (cropCacheUri != null) {
            outState.putString("CROP_CACHE_KEY", cropCacheUri.getPath());
        }

        outState.putString(CAMERA_FILE_NAME_KEY, cameraFileName);
        outState.putString(CROP_FILE_NAME_KEY, cropFileName);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.debug(TAG, "onDestroyView: " + chatRoomId);
        DBChatRoomListener.getInstance().removeListener(chatRoomId, this);
        ManagedObjectContext.removeListener(DBUserProfile.userProfileTable, profileListener);
        ManagedObjectContext.removeListener(DBElvavoUser.table, profileListener);
        ManagedObjectContext.removeListener(DBBlockedUser.TABLE, profileListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.debug(TAG, "onDestroy: " + chatRoomId);
        LoadGroupMemberInfoTask.shutdown(loadTaskKey);
        final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(activity);
        lbm.unregisterReceiver(permissionReceiver);

        if (ConfigUtils.isConferenceCallEnabled() && conferencePresenter != null) {
            conferencePresenter.destroy();
        }
    }

    /**
     * Maps groupInfo onto the three checkboxes. OFF checks mute and hides the other options,
     * SILENT leaves mute and sound unchecked, and ON checks sound only. The listeners are
     * reattached on every call.
     */
    private void refreshOptions() {
        if (groupInfo != null) {
            themeId = groupInfo.theme;
            muteCheckBox.setChecked(groupInfo.notificationStatus == ElvavoMUC.NotificationStatus.OFF);
            soundCheckBox.setChecked(groupInfo.notificationStatus != ElvavoMUC.NotificationStatus.SILENT);
            smartCheckBox.setChecked(groupInfo.smartNotification);

            if (muteCheckBox.isChecked()) {
                alertLayout.setVisibility(View.GONE);
                optionsDivider.setVisibility(View.GONE);
                smartLayout.setVisibility(View.GONE);
                optionsDivider2.setVisibility(View.GONE);
            } else {
                alertLayout.setVisibility(View.VISIBLE);
                optionsDivider.setVisibility(View.VISIBLE);
                smartLayout.setVisibility(View.VISIBLE);
                optionsDivider2.setVisibility(View.VISIBLE);
            }
        } else {
            // With no group info yet the switches show defaults: not muted, sound on, smart on,
            // all options visible, with theme "default".
            themeId = "default";
            muteCheckBox.setChecked(false);
            soundCheckBox.setChecked(true);
            smartCheckBox.setChecked(true);

            alertLayout.setVisibility(View.VISIBLE);
            optionsDivider.setVisibility(View.VISIBLE);
            smartLayout.setVisibility(View.VISIBLE);
            optionsDivider2.setVisibility(View.VISIBLE);
        }

        leaveButton.setOnClickListener(this);
        groupHeadIcon.setOnClickListener(this);
        addParticipantsView.setOnClickListener(this);

        muteCheckBox.setOnClickListener(muteClickListener);

        soundCheckBox.setOnClickListener(soundClickListener);

        smartCheckBox.setOnClickListener(smartClickListener);
    }

    private void loadGroupImage() {
        // Loads the micro-sized group image into the header icon.
        // ChatRoomUtil.getGroupThemeDrawable supplies a drawable for the room's theme property,
        // and nothing is done while the activity is finishing.
        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            imageDownloader.display(buildGroupImageUri(ImageHelper.ImageCacheType.MICRO), groupHeadIcon, true,
                headIconDisplayer, ChatRoomUtil.getGroupThemeDrawable(activity, chatRoom
                .getRoomProperty(ElvavoChatRoomProperty.theme.getPropertyName())), -1.0);
        }
    }

    private String buildGroupImageUri(final ImageHelper.ImageCacheType imageCacheType) {
        final File cachedImage = ImageHelper.getCachedImageFile(groupInfo.groupImage, imageCacheType);
        if (cachedImage != null) {
            return "file://" + cachedImage.getAbsolutePath();
        } else {
            if (chatRoom != null) {
                TempFixUtils.loadGroupIcon(chatRoom);
            }
            return null;
        }
    }

    /**
     * Fills the header from groupInfo when present and rebinds a fresh adapter. It uses the cached
     * members if loaded, or starts a member load with a spinner, then rebuilds the conference
     * presenter.
     */
    private void refreshData() {
        if (chatRoom == null) {
            Log.warn(TAG, "initDataOrEvent chat room is null!");
            return;
        }

        if (groupInfo != null) {
            loadGroupImage();

            // The owner line reads as "You" for the owner, as the owner's name with emoji spans
            // when known, or with an empty name otherwise.
            if (groupInfo.isOwner) {
                ownerText.setText(getString(R.string.CHAT_OWNER, getString(R.string.YOU)));
            } else if (groupInfo.ownerName != null) {
                ownerText.setText(ElvavoEmoticonUtils.toSpannable(getString(R.string.CHAT_OWNER,
                    groupInfo.ownerName), ownerEmojiGetter));
            } else {
                ownerText.setText(getString(R.string.CHAT_OWNER, ""));
            }

            if (groupInfo.subject != null) {
                subjectText.setText(ElvavoEmoticonUtils.toSpannable(groupInfo.subject,
                        subjectEmojiGetter));
            }
        }
        // Re-enabled here too, so a subject click is possible again after any refresh.
        subjectText.setEnabled(true);

        memberAdapter = new ChatRoomInfoAdapter(activity);
        membersList.setAdapter(memberAdapter);

        // With 12 members loaded and a limit of 200, the count text is built from
        // room_info_num_friends with 12 and 200. Without members, the count is hidden until
        // updateMemberList sets it.
        if (members != null) {
            progressBar.setVisibility(View.GONE);
            memberAdapter.setMembers(members);
            memberAdapter.notifyDataSetChanged();
            participantsText.setVisibility(View.VISIBLE);
            participantsText.setText(getString(R.string.room_info_num_friends, members.size(), maxParticipants));
        } else {
            progressBar.setVisibility(View.VISIBLE);
            new LoadGroupMemberInfoTask(this, chatRoomId, selfMemberInfo).start(loadTaskKey);
            participantsText.setVisibility(View.INVISIBLE);
        }

        subjectText.setOnClickListener(this);
        updateAddButton();

        // Any previous presenter is destroyed before a new one is attached, because refreshData
        // runs more than once per resume.
        if(ConfigUtils.isConferenceCallEnabled()) {
            if (conferencePresenter != null) {
                conferencePresenter.destroy();
            }
            final ConferenceView conferenceView = new ConferenceView();
            conferencePresenter = new ConferenceCallPresenterImpl(getActivity(), chatRoomId, conferenceView, getConnection());
            conferencePresenter.attach();
        }
    }

    /**
     * The add-members view shows only when members are loaded, selfMemberInfo exists and its role
     * is Admin; any other role, or no data yet, hides it.
     */
    private void updateAddButton() {
        // Update 'Add New Members' button
        if (members != null && selfMemberInfo != null && selfMemberInfo.role == ElvavoChatMemberRole.Admin) {
            addParticipantsView.setVisibility(View.VISIBLE);
        } else {
            addParticipantsView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(final View v) {
        final int id = v.getId();
        // The subject dialog needs groupInfo, because it is pre-filled with groupInfo.subject.
        if (id == R.id.chat_room_subject && groupInfo != null) {

            // Disabled until the subject dialog is dismissed, so only one dialog opens
            subjectText.setEnabled(false);

            View customView = View.inflate(activity, R.layout.choose_chat_member_group_settings, null);
            final EditText editText = (EditText) customView.findViewById(R.id.groupSettings_edit_text);
            final TextView characterCount = (TextView) customView.findViewById(R.id.character_count);

            AlertDialog.Builder builder = ElvavoDialogFactory.createAlertDialogBuilder(activity);
            if (builder == null) {
                return;
            }
            builder.setTitle(R.string.ROOM_SUBJECT);
            builder.setView(customView);

            builder.setPositiveButton(R.string.ALERT_POPUP_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Emoji spans typed in the editor are turned back into their text form before
                    // the subject is sent to the room.
                    SpannableStringBuilder spannable = new SpannableStringBuilder(editText.getText());
                    final String subject = ElvavoEmoticonUtils.replaceSpansWithText(spannable);

                    if (chatRoom instanceof ElvavoMUC) {
                        ((ElvavoMUC) chatRoom).changeSubject(subject);
                    }
                }
            });

            builder.setNeutralButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    return;
                }
            });
            builder.setCancelable(true);

            // The positive button can only be fetched after show(), because AlertDialog creates
            // its buttons when it is shown.
            final AlertDialog dialog = builder.show();
            final Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                    if (editText.getText().length() == 0) {
                        positiveButton.setEnabled(false);
                    }
                    editText.requestFocus();
                }
            });

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                //When dialog dismissed, resume letting us choose the subject dialog
                @Override
                public void onDismiss(DialogInterface dialog) {
                    subjectText.setEnabled(true);
                }
            });

            // Length and emoji filters apply to all text set later, including the pre-filled
            // subject.
            editText.setFilters(new InputFilter[]{new LengthInputFilter(
                    maxSubjectLength), new EmojiInputFilter(ownerEmojiGetter)});
            editText.addTextChangedListener(new ElvavoEmoticonUtils.TextHandler(editText,
                    maxSubjectLength, new ElvavoEmoticonUtils.TextHandlerCallback() {
                @Override
                public void onTextChecked(Editable content, int count, int limit) {
                    if (isAdded()) {
                        characterCount.setText(getString(R.string.char_counter, count, limit));

                        // The OK button is enabled only for text with something besides
                        // whitespace; "   " keeps it disabled, while " a " enables it.
                        if (content.length() > 0 && !TextUtils.isEmpty(content.toString().trim())) {
                            positiveButton.setEnabled(true);
                        } else {
                            positiveButton.setEnabled(false);
                        }
                    }
                }
            }));

            // Setting the text after the watcher is attached runs the counter and button logic
            // once for the current subject, and the cursor then goes to the end.
            editText.setText(groupInfo.subject);
            editText.setSelection(editText.getText().length());
        } else if (id == R.id.btn_leave_delete) {
            // Leave flow: confirm, call leaveGroup, then on success remove the local room and post
            // CURRENT_USER_LEFT to move to the chats screen.
            AlertDialog.Builder builder = ElvavoDialogFactory.createAlertDialogBuilder(activity);
            if (builder == null) {
                return;
            }
            builder.setTitle(R.string.LEAVE_GROUP);
            builder.setMessage(R.string.LEAVE_GROUP_MESSAGE);
            builder.setPositiveButton(R.string.ALERT_POPUP_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (chatRoom instanceof ElvavoMUC) {
                        // leaveGroup first returns a synchronous status code. The server answer
                        // arrives later through this callback and is passed to the UI through
                        // handler.
                        int iResult = ((ElvavoMUC) chatRoom).leaveGroup(new ElvavoIQCallback() {

                            @Override
                            public void onIQResultForId(String packetID, ElvavoIQ receivedResult) {
                                ElvavoChatRoomFactory.removeChatRoom(chatRoom.getRoomJid(), chatRoom.getChatType());
                                handler.obtainMessage(CURRENT_USER_LEFT).sendToTarget();
                            }

                            @Override
                            public void onIQError(ElvavoIQ receivedResult) {
                                String errorMsg = receivedResult.getPacketError().getMessage();
                                Log.error(TAG, "delete chatroom failed, room name " + ((ElvavoMUC) chatRoom).getRoomName()
                                        + " error message : " + errorMsg);
                                // This exact server text is treated as being out of the group
                                // already, so the local room is removed just as on success. Any
                                // other error posts LEAVE_FAILED with the message.
                                if (TextUtils.equals(errorMsg, "You're not the member of this group.")) {
                                    ElvavoChatRoomFactory.removeChatRoom(chatRoom.getRoomJid(), chatRoom.getChatType());
                                    handler.obtainMessage(CURRENT_USER_LEFT).sendToTarget();
                                } else {
                                    handler.obtainMessage(LEAVE_FAILED, errorMsg).sendToTarget();
                                }
                            }
                        });
                        // On a successful send all message notifications are cleared, and the
                        // spinner stays up until LEAVE_FAILED hides it or the screen changes.
                        if (iResult == ElvavoError.NO_ERROR.getCode()) {
                            // Cancel all notification if user leaves the chat room
                            ApplicationClass.getInstance().clearMessageNotifications();
                            progressBar.setVisibility(View.VISIBLE);
                        } else {
                            Log.error(TAG, "leave room failed!");
                            if (activity != null) {
                                Dialog errorDialog = ElvavoDialogFactory.createErrorDialog(activity, iResult);
                                if (errorDialog == null) {
                                    Log.error("Cannot create errorDialog!");
                                } else if (activity != null && isAdded()) {
                                    errorDialog.show();
                                }
                            }
                        }
                    }
                }
            });
            builder.setNeutralButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    return;
                }
            });
            builder.setCancelable(true);

            if (isAdded()) {
                builder.show();
            }
        } else if (id == R.id.group_head_icon) {
            // The menu has three entries without an image (gallery, camera, cancel) and four with
            // one (gallery, camera, view, cancel). Index 2 is therefore "view" only when hasIcon
            // is true.
            final boolean hasIcon = groupInfo != null && !TextUtils.isEmpty(groupInfo.groupImage);
            final String[] items = !hasIcon ? new String[] { getString(R.string.ss_photo_library), getString(R.string.ss_camera), getString(R.string.CANCEL) }
                    : new String[] { getString(R.string.ss_photo_library), getString(R.string.ss_camera), getString(R.string.Launch), getString(R.string.CANCEL) };

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    final FragmentActivity activity = getActivity();
                    // Gallery and camera ask MainActivity for the needed permission; the matching
                    // action then runs from permissionReceiver once the grant broadcast arrives.
                    switch (item) {
                        case 0:
                            if (activity instanceof MainActivity) {
                                final MainActivity mainActivity = (MainActivity) activity;
                                mainActivity.requestAppPermissions(PermissionRequestAction.WriteExternal,
                                        PERMISSION_REQUEST_GALLERY);
                            }
                            break;
                        case 1:
                            if (activity instanceof MainActivity) {
                                final MainActivity mainActivity = (MainActivity) activity;
                                mainActivity.requestAppPermissions(PermissionRequestAction.UseCamera,
                                        PERMISSION_REQUEST_CAMERA);
                            }
                            break;
                        case 2:
                            if (hasIcon)
                                openImageAlbum();
                            break;
                        default:
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = ElvavoDialogFactory.createAlertDialogBuilder(getActivity());
            if (builder == null) {
                return;
            }
            AlertDialog dialog = builder.setTitle(getString(R.string.SELECT_ACTION)).setIcon(
                    android.R.drawable.btn_star).setItems(items, listener).create();
            if (isAdded()) {
                dialog.show();
            }
        } else if (id == R.id.add_participants) {
            // With maxParticipants 200 and 200 adapter rows the limit dialog shows; with 199 rows
            // the invite screen opens.
            if (maxParticipants <= memberAdapter.getCount()) {
                AlertDialog.Builder builder = ElvavoDialogFactory.createOkDialogBuilder(getActivity(),
                        R.string.ss_invite_friends, R.string.CHAT_MUC_MAX_PARTICIPANTS);
                if (builder != null) {
                    builder.create().show();
                }
            } else {
                final List<ContactUtil> selectedMembers = new ArrayList<ContactUtil>();
                // Each current member becomes a ContactUtil for the invite screen. A member found
                // in the user table keeps its contact id, and others get -1L, with one query per
                // member.
                for (final MemberInfo info : memberAdapter.getMembers()) {
                    // Members known as Elvavo users keep their contact id, others get -1
                    String[] projection = { "contactId", "jid" };
                    final String selection = "jid=?";
                    String[] selectionArgs = { info.jid };
                    Cursor c = ElvavoCursorFactory.queryTable(ElvavoTable.ElvavoUser, projection, selection, selectionArgs, null, null, null, null);
                    if (c.getCount() > 0 && c.moveToFirst()) {
                        DBElvavoUser friend = ManagedObjectFactory.newElvavoUser();
                        friend.loadFromCursor(c);
                        List<String> elvavoUserIds = new ArrayList<String>();
                        elvavoUserIds.add(info.jid);
                        ContactUtil contactUtil = new ContactUtil(friend.getContactId(), elvavoUserIds, ContactType.ELVAVO, null);
                        selectedMembers.add(contactUtil);
                    } else {
                        List<String> elvavoUserIds = new ArrayList<String>();
                        elvavoUserIds.add(info.jid);
                        ContactUtil contactUtil = new ContactUtil(-1L, elvavoUserIds, ContactType.ELVAVO, null);
                        selectedMembers.add(contactUtil);
                    }
                    c.close();
                }

                Log.debug(TAG, "starting InviteMemberFragment INVITE_MEMBER action, current member size =" + selectedMembers.size());
                InviteMemberFragment inviteMemberFragment = (InviteMemberFragment) ((MainActivity) getActivity())
                                .findOrCreateFragment(InviteMemberFragment.class);
                // The invite screen gets this handler so it can report new members back as
                // ADD_NEW_MEMBER.
                inviteMemberFragment.configure(InviteMemberFragment.Action.INVITE_MEMBER, chatRoomId, selectedMembers, handler);
                ((MainActivity) getActivity()).showFragment(inviteMemberFragment, true);
            }
        }
    }

    private void launchCamera() {
        // Creates a uniquely named photo file and remembers its absolute path in cameraFileName,
        // which the camera result reads back. Without a file the camera is not launched.
        String fileName = "portraitmuc" + System.currentTimeMillis() + ".jpg";
        File cameraFile = FileUtil.getFile(profileImageType, fileName);
        if (cameraFile == null) {
            Log.error("Cannot create a file for camera to take picture!");
            return;
        }
        cameraFileName = cameraFile.getAbsolutePath();
        PictureCameraHelper.launchCamera(activity, this, cameraFile, REQUEST_CAMERA_CAMERAHELPER, getConnection());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list has a header view, so positions are shifted by one
        final int pos = position - 1;
        Log.debug(TAG, "onItemClick pos=" + pos);

        final Object obj = memberAdapter.getItem(pos);
        if (obj != null) {
            final MemberInfo entry = (MemberInfo) obj;
            if (!entry.selectable) {
                showMemberOptions(entry);
            }
        }
    }

    /***************************
     * <IChatRoomListener>start
     ***************************/

    @Override
    public void onRoomSubjectChanged(String roomId, String subject) {

        // The room name is updated on the in-memory room first, then GROUP_NAME_CHANGED reloads
        // group info from it.
        Log.debug(TAG, "<IChatRoomListener> groupNameChanged, newName=" + subject);
        if (chatRoom != null) {
            chatRoom.getDbRoom().setRoomName(subject);
        }
        handler.sendEmptyMessage(GROUP_NAME_CHANGED);
    }

    @Override
    public void onRoomLeft(String roomID) {
        // Reloads group info through GROUP_IMAGE_CHANGED.
        Log.debug(TAG, "<IChatRoomListener> groupImageChanged");
        handler.sendEmptyMessage(GROUP_IMAGE_CHANGED);
    }

    @Override
    public void onRoomRenamed(String roomID, String theme) {
        // The new theme string travels as obj and is stored by GROUP_THEME_CHANGED without a
        // redraw.
        Log.debug(TAG, "<IChatRoomListener> groupThemeChanged, newTheme=" + theme);
        handler.sendMessage(handler.obtainMessage(GROUP_THEME_CHANGED, theme));
    }

    @Override
    public void onRoomAdded(String roomID, ElvavoChatType chatType) {
    }

    @Override
    public void onRoomUnreadChanged(String roomID, ElvavoChatType chatType, int count) {
    }

    @Override
    public void onRoomUpdated(String roomID, ElvavoChatType chatType, Date modifiedTime) {
    }

    // Member changes
    @Override
    public void onParticipantAdded(String roomId, ElvavoChatType chatType, DBChatParticipant chatParticipant) {
        // Only jid, role and the active flag come from the participant. USER_JOINED_ROOM then
        // starts a member task to fill in the rest.
        Log.debug(TAG, "<IChatRoomListener> onMemberJoined");
        MemberInfo info = new MemberInfo(chatParticipant);
        handler.obtainMessage(USER_JOINED_ROOM, info).sendToTarget();
    }

    @Override
    public void onParticipantLeft(String roomId, ElvavoChatType chatType, DBChatParticipant chatParticipant) {
        // Only the jid is forwarded.
        Log.debug(TAG, "<IChatRoomListener> onMemberLeft");
        // Only the jid is forwarded, because USER_LEFT_ROOM just needs it to drop the row.
        handler.obtainMessage(USER_LEFT_ROOM, chatParticipant.getJid()).sendToTarget();
    }

    @Override
    public void onParticipantRoleChanged(String roomID, DBChatParticipant chatParticipant) {
        // The role travels as its code in arg1 and is turned back with ElvavoChatMemberRole.fromCode
        // in dispatchMessage, so getCode and fromCode must stay in step.
        Log.debug(TAG, "<IChatRoomListener> onRoleChanged");
        handler.obtainMessage(ROLE_CHANGED, chatParticipant.getRole().getCode(), 0, chatParticipant.getJid()).sendToTarget();
    }

    @Override
    public void onRoomPropertyChanged(String roomID, String property, String value) {
    }

    @Override
    public void onRoomDeleted(String roomID, ElvavoChatType chatType) {
    }

    @Override
    public void onCurrentUserLeft(String roomID) {
        // Switches to the chats screen.
        Log.debug(TAG, "<IChatRoomListener> onCurrentUserLeft");
        // Sends the user to the chats screen through CURRENT_USER_LEFT.
        handler.sendEmptyMessage(CURRENT_USER_LEFT);
    }

    /*************************
     * <IChatRoomListener> end
     *************************/

    private void openGallery() {
        // Keep-alive stays on while the picker is open and is turned off in onActivityResult.
        final IElvavoConnect connect = getConnection();
        if (connect != null) {
            connect.setKeepAlive(true);
        }
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_GALLERY_CAMERAHELPER);
    }

    private void openImageAlbum() {
        // The album viewer gets the subject as title, the full-size cached image URI and a default
        // group image resource; the URI may be null if the image is not cached.
        Intent intent = new Intent(activity, ImageAlbumActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("extra_title", groupInfo.subject);
        bundle.putString("extra_uri", buildGroupImageUri(ImageHelper.ImageCacheType.FULL));
        bundle.putInt("extra_default_image", R.drawable.default_theme_ico_elvavo_user_group);
        intent.putExtra("extra_bundle", bundle);
        startActivity(intent);
    }

    private void showMemberOptions(MemberInfo entry) {
        // The dialog gets the current action of the entry from the adapter, so a member with a
        // pending change can be shown as such.
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            Log.wtf("MainActivity is null!");
            return;
        }

        ChatRoomInfoDialog dialog = new ChatRoomInfoDialog(mainActivity,
                selfMemberInfo, entry, memberAdapter.getAction(entry), this);
        dialog.show();
    }

    @Override
    public void onFreeCall(MemberInfo entry) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            CallHelper.startOutgoingCallScreen(activity, IM800CallControl.CallType.Onnet, false, entry.jid);
        }
    }

    @Override
    public void onChat(MemberInfo entry) {
        // Opens, or creates, the one-to-one NATIVE room with the member, saves the context, then
        // shows ChatRoomFragment; a failure while switching is only logged.
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            Log.wtf("MainActivity is null!");
            return;
        }

        ChatRoomFragment frag = (ChatRoomFragment) mainActivity.findOrCreateFragment(ChatRoomFragment.class);
        ManagedObjectContext moc = new ManagedObjectContext();
        ElvavoChatRoom chatRoom = ElvavoChatRoomFactory.getOneToOneChatRoom(entry.jid, ElvavoChatType.NATIVE, moc, getConnection());
        // Saving before the fragment is shown means the new room is stored before the chat screen
        // reads it.
        moc.save();

        try {
            frag.setChatRoom2(chatRoom);
            mainActivity.showFragment(frag, true, true, true);
        } catch (Exception e) {
            Log.error(TAG, "ERROR Creating ChatRoom");
        }
    }

    @Override
    public void onInfo(MemberInfo entry) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            Log.wtf("MainActivity is null!");
            return;
        }

        DBElvavoUser elvavoUser = ManagedObjectFactory.ElvavoUser.findElvavoUserByJid(entry.jid);

        if (elvavoUser != null) {
            if (elvavoUser.getContactId() > 0) {
                UserInfoFragment frag = (UserInfoFragment) mainActivity.findOrCreateFragment(UserInfoFragment.class);
                frag.setNativeContact(ManagedObjectFactory.NativeContact.getNativeContact(elvavoUser.getContactId()),
                        ContactUtils.getElvavoUserIdentifier(entry.jid));
                frag.setContactType(ContactType.ELVAVO);
                mainActivity.showFragment(frag, true);
            } else {
                UnknownUserInfoFragment frag = (UnknownUserInfoFragment) mainActivity.findOrCreateFragment(UnknownUserInfoFragment.class);
                frag.setDisplayName(entry.displayName);
                frag.setJid(entry.jid);
                frag.setContactType(ContactType.ELVAVO);
                mainActivity.showFragment(frag, true);
            }
        } else {
            UnknownUserInfoFragment frag = (UnknownUserInfoFragment) mainActivity.findOrCreateFragment(UnknownUserInfoFragment.class);
            frag.setDisplayName(entry.displayName);
            frag.setJid(entry.jid);
            frag.setContactType(ContactType.ELVAVO);
            mainActivity.showFragment(frag, true);
        }
    }

    @Override
    public void onRemove(final MemberInfo entry) {
        // Kicks one member. A NO_ERROR return marks the row PendingRemoveMember, and a server
        // error later reaches ERROR_MEMBER, which clears that mark.
        int iResult = ((ElvavoMUC) chatRoom).kickMembers(new String[]{entry.jid}, new ElvavoIQCallback() {
            @Override
            public void onIQError(ElvavoIQ receivedResult) {
                notifyMemberError(entry, receivedResult);
            }

            @Override
            public void onIQResultForId(String packetID, ElvavoIQ receivedResult) {
            }
        });
        if (iResult == ElvavoError.NO_ERROR.getCode()) {
            memberAdapter.putAction(entry, LoadGroupMemberInfoTask.Action.PendingRemoveMember);
            memberAdapter.notifyDataSetChanged();
        } else {
            // A failed send shows an error dialog for the fixed code 999 rather than the returned
            // code.
            ElvavoDialogFactory.createErrorDialog(activity, 999).show();
        }
    }

    @Override
    public void onMute(final MemberInfo entry) {
        if (entry.muted) {
            conferencePresenter.enableParticipantMedia(entry.jid);
        } else {
            conferencePresenter.disableParticipantMedia(entry.jid);
        }
    }

    @Override
    public void onMakeAdmin(final MemberInfo entry) {
        // Promotes the member; on server success the row's role becomes Admin. Until then the row
        // carries PendingPromoteMember.
        int iResult = ((ElvavoMUC) chatRoom).promoteMember(entry.jid, new ElvavoIQCallback() {
            @Override
            public void onIQError(ElvavoIQ receivedResult) {
                notifyMemberError(entry, receivedResult);
            }

            @Override
            public void onIQResultForId(String packetID, ElvavoIQ receivedResult) {
                setMemberRole(entry, ElvavoChatMemberRole.Admin);
            }
        });
        if (iResult == ElvavoError.NO_ERROR.getCode()) {
            memberAdapter.putAction(entry, LoadGroupMemberInfoTask.Action.PendingPromoteMember);
            memberAdapter.notifyDataSetChanged();
        } else {
            ElvavoDialogFactory.createErrorDialog(activity, 999).show();
        }
    }

    @Override
    public void onRemoveAdmin(final MemberInfo entry) {
        // Demotes the member; on server success the row's role becomes Member. Until then the row
        // carries PendingDemoteMember.
        int iResult = ((ElvavoMUC) chatRoom).demoteMember(entry.jid, new ElvavoIQCallback() {
            @Override
            public void onIQError(ElvavoIQ receivedResult) {
                notifyMemberError(entry, receivedResult);
            }

            @Override
            public void onIQResultForId(String packetID, ElvavoIQ receivedResult) {
                setMemberRole(entry, ElvavoChatMemberRole.Member);
            }
        });
        if (iResult == ElvavoError.NO_ERROR.getCode()) {
            memberAdapter.putAction(entry, LoadGroupMemberInfoTask.Action.PendingDemoteMember);
            memberAdapter.notifyDataSetChanged();
        } else {
            ElvavoDialogFactory.createErrorDialog(activity, 999).show();
        }
    }

    /**
     * For a group room only the in-memory row is changed. For any other room the participant is
     * looked up and saved in the database, and the row is updated only if it was found.
     */
    private void setMemberRole(MemberInfo entry, ElvavoChatMemberRole role) {
        boolean updated = false;

        if(null != chatRoom && chatRoom instanceof ElvavoMUC) {
            entry.role = role;
            updated = true;
        }

        if(! updated) {
            // Modify role in database.
            ManagedObjectContext moc = new ManagedObjectContext();
            DBChatParticipant chatParticipant = ManagedObjectFactory.ChatParticipant.findChatParticipant(
                    entry.jid, chatRoomId, false, moc);
            if (chatParticipant != null) {
                chatParticipant.setRole(role);
                entry.role = role;
                moc.save();
            }
        }
    }

    /**
     * Sends ERROR_MEMBER for the given entry. arg1 tells the handler whether to resync the group:
     * -1 for SDK_TIMEOUT or PACKET_ID_NOT_EQUAL, and 1 for every other case. That includes a null
     * result, or an error that is not a ElvavoPacketError, where errorCode stays -1. The server
     * error text, when present, goes in the Bundle under ERROR_MSG.
     */
    private void notifyMemberError(final MemberInfo entry, ElvavoIQ receivedResult) {
        Message msg = handler.obtainMessage(ERROR_MEMBER, entry);
        int errorCode = -1;
        String errMsg = null;
        if (receivedResult != null) {
            XMPPError xmppError = receivedResult.getError();
            if (xmppError != null) {
                if (xmppError instanceof ElvavoPacketError) {
                    errorCode = ((ElvavoPacketError) xmppError).getErrorCode();
                }
                errMsg = xmppError.getMessage();
            }
        }

        if (errMsg != null) {
            Bundle data = new Bundle();
            data.putString(ERROR_MSG, errMsg);
            msg.setData(data);
        }

        // Ask for refresh in case of error other than timeout
        if (errorCode == ElvavoError.SDK_TIMEOUT.getCode() || errorCode == ElvavoError.PACKET_ID_NOT_EQUAL.getCode()) {
            msg.arg1 = -1;
        } else {
            msg.arg1 = 1;
        }

        msg.sendToTarget();
    }

    /**
     * Bundle key written by notifyMemberError and read by the ERROR_MEMBER case; both must use
     * this same constant.
     */
    final String ERROR_MSG = "error_msg";
    /**
     * Runs only through UiHandler while the fragment is added, so view access here is never done
     * for a detached fragment.
     */
    private void dispatchMessage(Message msg) {
        switch (msg.what) {
            case GROUP_NAME_CHANGED:
                // Both change codes reload group info and hand over the current groupInfo with the
                // code, so LoadGroupInfoTask knows what changed.
                new LoadGroupInfoTask(getContext(), this, chatRoom, groupInfo, GROUP_NAME_CHANGED).execute();
                break;

            case GROUP_IMAGE_CHANGED:
                new LoadGroupInfoTask(getContext(), this, chatRoom, groupInfo, GROUP_IMAGE_CHANGED).execute();
                break;

            case GROUP_THEME_CHANGED:
                // Only the stored theme changes; the header is not redrawn here.
                themeId = (String) msg.obj;
                if (groupInfo != null) {
                    groupInfo.theme = themeId;
                }
                break;

            case ADD_NEW_MEMBER:
                // Unchecked cast: the sender must put a Set<String> of jids in obj. The new rows
                // are marked PendingAddMember before the task loads them.
                Set<String> userList = (Set<String>) msg.obj;
                List<MemberInfo> memberList = new ArrayList<MemberInfo>();
                for (String jid : userList) {
                    memberList.add(new MemberInfo(jid));
                }
                memberAdapter.putActions(memberList, LoadGroupMemberInfoTask.Action.PendingAddMember);
                new LoadGroupMemberInfoTask(this, memberList, this, chatRoomId, selfMemberInfo).start(loadTaskKey);
                break;

            case USER_JOINED_ROOM: {
                MemberInfo entry = (MemberInfo) msg.obj;
                new LoadGroupMemberInfoTask(this, entry, this, chatRoomId, selfMemberInfo).start(loadTaskKey);
            }
            break;

            case USER_LEFT_ROOM: {
                String jid = (String) msg.obj;
                new LoadGroupMemberInfoTask(this, jid, chatRoomId, this).start(loadTaskKey);
            }
            break;

            case ROLE_CHANGED: {
                String jid = (String) msg.obj;
                // The role is rebuilt from arg1. A change to the current user also updates
                // selfMemberInfo, which the add-members button depends on.
                ElvavoChatMemberRole role = ElvavoChatMemberRole.fromCode(msg.arg1);
                if (selfMemberInfo != null && TextUtils.equals(jid, selfMemberInfo.jid)) {
                    selfMemberInfo.role = role;
                }
                new LoadGroupMemberInfoTask(this, jid, role, chatRoomId, this).start(loadTaskKey);
            }
            break;

            case CURRENT_USER_LEFT: {
                Log.debug(TAG, "You've been kicked");
                // The switch only happens while the host is a MainActivity that is still attached.
                final MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity != null) {
                    mainActivity.openMenuItem(MainActivity.ElvavoMenuItem.chats);
                }
            }
            break;

            case LEAVE_FAILED: {
                // Hides the spinner shown when the leave request was sent, then shows the server
                // message in a dialog that cannot be dismissed by back or outside touch.
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                AlertDialog.Builder builder = ElvavoDialogFactory.createTextDialogBuilder(getActivity(),
                        getResources().getText(R.string.error_leaving_chatroom).toString(), 
                        (String) msg.obj);
                if (builder == null) {
                    Log.error("Cannot create AlertDialog.Builder!");
                    break;
                }

                builder.setCancelable(false);
                builder.show();
                break;
            }
            case ERROR_MEMBER: {
                String errMsg = null;
                if (msg.getData() != null) {
                    errMsg = msg.getData().getString(ERROR_MSG);
                }

                // With no server text the dialog shows the generic error string joined to the name
                // of code 999.
                if (TextUtils.isEmpty(errMsg)) {
                    errMsg = activity.getString(R.string.error_generic) + " - " + ElvavoError.fromCode(999);
                }

                // Clearing the action removes the pending mark on the row, since the change did
                // not happen.
                if (msg.obj instanceof MemberInfo) {
                    memberAdapter.removeAction((MemberInfo) msg.obj);
                    memberAdapter.notifyDataSetChanged();
                }

                AlertDialog.Builder builder = ElvavoDialogFactory.createTextDialogBuilder(activity, "Reminder", errMsg);
                if (builder != null) {
                    builder.create().show();
                }

                // arg1 is 1 for every error except timeout or packet id mismatch, and then the
                // group info is resynced from the server.
                if (msg.arg1 > 0) {
                    ((ElvavoMUC) chatRoom).syncGroupInfo();
                }
            }
            break;

            case ERROR_SOUND_SWITCHER: {
                // Re-enables the switch and toggles it back, undoing the user's click since the
                // server did not take the change.
                soundCheckBox.setEnabled(true);
                soundProgress.startAnimation(fadeOutAnimation);
                soundProgress.setVisibility(View.GONE);

                soundCheckBox.toggle();
            }
            break;

            case ERROR_SMART_NOTIFICATION_SWITCHER: {
                smartCheckBox.setEnabled(true);
                smartProgress.startAnimation(fadeOutAnimation);
                smartProgress.setVisibility(View.GONE);

                smartCheckBox.toggle();
            }
            break;

            case PROFILE_NAME_CHANGED: {
                String jid = (String) msg.obj;
                // Profile changes reload only the affected member by jid; the ProfileChange value
                // tells the task which field to refresh.
                new LoadGroupMemberInfoTask(this, jid, LoadGroupMemberInfoTask.ProfileChange.Name, chatRoomId,
                        null, this)
                        .start(loadTaskKey);
            }
            break;

            case PROFILE_IMAGE_CHANGED: {
                String jid = (String) msg.obj;
                new LoadGroupMemberInfoTask(this, jid, LoadGroupMemberInfoTask.ProfileChange.Image, chatRoomId,
                        null, this)
                        .start(loadTaskKey);
            }
            break;

            case PROFILE_STATUS_CHANGED: {
                String jid = (String) msg.obj;
                new LoadGroupMemberInfoTask(this, jid, LoadGroupMemberInfoTask.ProfileChange.Status, chatRoomId,
                        null, this)
                        .start(loadTaskKey);
            }
            break;

            case PROFILE_BLOCKED: {
                String jid = (String) msg.obj;
                new LoadGroupMemberInfoTask(this, jid, LoadGroupMemberInfoTask.ProfileChange.Block, chatRoomId,
                        null, this)
                        .start(loadTaskKey);
            }
            break;

            case PROFILE_UNBLOCKED: {
                // An unblock has no jid, so the task gets null and the self row and works out the
                // change itself.
                new LoadGroupMemberInfoTask(this, null, LoadGroupMemberInfoTask.ProfileChange.Unblock, chatRoomId,
                        selfMemberInfo, this).start(loadTaskKey);
            }
            break;

            case ERROR_MUTE_NOTIFICATION_SWITCHER: {
                // Same undo as the other switches: re-enable, hide the progress bar, then toggle
                // back to the previous state.
                muteCheckBox.setEnabled(true);
                muteProgress.startAnimation(fadeOutAnimation);
                muteProgress.setVisibility(View.GONE);

                muteCheckBox.toggle();
            }
            break;
        }
    }

    /**
     * Called by LoadGroupMemberInfoTask. Only MemberChanged and ProfileChanged results replace the
     * members snapshot; pending-action results change only the adapter. The adapter update is
     * posted through ElvavoServiceExecutor rather than done on the calling thread.
     */
    @Override
    public void onMembersChanged(final List<MemberInfo> infoList, final LoadGroupMemberInfoTask.Action action) {
        if (action == LoadGroupMemberInfoTask.Action.MemberChanged
                || action == LoadGroupMemberInfoTask.Action.ProfileChanged) {
            // Replacing the reference rather than editing the old list keeps earlier snapshots
            // held by ConferenceView or getMembers unchanged.
            members = infoList;
        }
        ElvavoServiceExecutor.post(new Runnable() {
            @Override
            public void run() {
                updateMemberList(infoList, action);

                if(ConfigUtils.isConferenceCallEnabled()) {
                    // Refreshes conference participants after each member change, using the
                    // presenter made in refreshData.
                    conferencePresenter.loadMucParticipants();
                }
            }
        });

    }

    private void updateMemberList(final List<MemberInfo> infoList, final LoadGroupMemberInfoTask.Action action) {
        // Skipped while the activity is gone or finishing. The participant count and add button
        // change only for MemberChanged, because other actions do not change membership.
        if (getActivity() != null && !getActivity().isFinishing()) {
            progressBar.setVisibility(View.GONE);
            memberAdapter.setMembersWithAction(infoList, action);

            if (action == LoadGroupMemberInfoTask.Action.MemberChanged) {
                participantsText.setText(getResources().getString(R.string.room_info_num_friends, infoList.size(), maxParticipants));
                participantsText.setVisibility(View.VISIBLE);
                participantsText.invalidate();
                updateAddButton();
            }
        }
    }

    @Override
    public void onGroupInfoPrepared(final GroupInfo groupInfo) {
        ElvavoServiceExecutor.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || getActivity().isFinishing()) return;
                Log.debug(TAG, "onGroupInfoPrepared");
                progressBar.setVisibility(View.GONE);
                ChatRoomInfoFragment.this.groupInfo = groupInfo;

                refreshOptions();
                refreshData();
            }
        });
    }

    @Override
    public List<MemberInfo> getMembers(final LoadGroupMemberInfoTask.Action action) {
        if (action == LoadGroupMemberInfoTask.Action.PendingAddMember) {
            return memberAdapter.getMembers();
        } else {
            return new ArrayList<MemberInfo>(members);
        }
    }

    /**
     * Holds the fragment weakly, so queued messages do not keep a destroyed fragment in memory,
     * and drops messages once it is no longer added.
     */
    private static class UiHandler extends Handler {

        private final WeakReference<ChatRoomInfoFragment> fragmentRef;

        private UiHandler(final ChatRoomInfoFragment fragment) {
            super();
            this.fragmentRef = new WeakReference<ChatRoomInfoFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final ChatRoomInfoFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.isAdded()) {
                fragment.dispatchMessage(msg);
            } else {
                Log.debug("ChatRoomInfoFragment has been released.");
            }
        }
    }

    /**
     * The checkbox is already toggled when onClick runs, so checked is the new state. The switch
     * stays disabled until the server answers or the send fails.
     */
    private View.OnClickListener muteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final boolean checked = ((CheckBox) v).isChecked();
            Log.info(TAG, "mMuteNotificationCheckBox checked changed to " + checked);

            // Disable the switch until the change is done
            muteCheckBox.setEnabled(false);
            muteProgress.setVisibility(View.VISIBLE);
            muteProgress.startAnimation(fadeInAnimation);

            if (chatRoom instanceof ElvavoMUC) {
                // Change properties on MUC
                final Map<String, String> properties = new HashMap<String, String>();
                // Checked sends OFF and unchecked sends ON, using the same notification property
                // as the sound switch.
                final ElvavoMUC.NotificationStatus notificationStatus = checked ? ElvavoMUC.NotificationStatus.OFF : ElvavoMUC.NotificationStatus.ON;
                properties.put(ElvavoChatRoomProperty.notification.getPropertyName(), notificationStatus.getValue());
                int iResult = ((ElvavoMUC) chatRoom).changeProperties(properties, new ElvavoIQCallback() {

                    @Override
                    public void onIQResultForId(String packetID, ElvavoIQ receivedResult) {
                        // groupInfo is updated before the UI change, so a later refreshOptions
                        // shows the new state. The other options hide when mute is on.
                        groupInfo.notificationStatus = notificationStatus;
                        final Activity hostActivity = getActivity();
                        if (hostActivity == null) {
                            return;
                        }
                        hostActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                muteCheckBox.setEnabled(true);
                                muteProgress.startAnimation(fadeOutAnimation);
                                muteProgress.setVisibility(View.GONE);

                                if (checked) {
                                    alertLayout.setVisibility(View.GONE);
                                    optionsDivider.setVisibility(View.GONE);
                                    smartLayout.setVisibility(View.GONE);
                                    optionsDivider2.setVisibility(View.GONE);
                                } else {
                                    alertLayout.setVisibility(View.VISIBLE);
                                    optionsDivider.setVisibility(View.VISIBLE);
                                    smartLayout.setVisibility(View.VISIBLE);
                                    optionsDivider2.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }

                    @Override
                    public void onIQError(ElvavoIQ receivedResult) {
                        handler.sendEmptyMessage(ERROR_MUTE_NOTIFICATION_SWITCHER);
                    }
                });

                // A send that fails at once shows the returned error and undoes the switch through
                // the same message as a server error.
                if (iResult != ElvavoError.NO_ERROR.getCode()) {
                    ElvavoDialogFactory.createErrorDialog(activity, iResult).show();
                    handler.sendEmptyMessage(ERROR_MUTE_NOTIFICATION_SWITCHER);
                }
            }
        }
    };

    /**
     * Sound shares the notification property with mute: checked sends ON, and unchecked sends
     * SILENT.
     */
    private View.OnClickListener soundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final boolean checked = ((CheckBox) v).isChecked();
            Log.info(TAG, "mNotificationSoundCheckBox checked changed to " + checked);

            // Disable the switch until the change is done
            soundCheckBox.setEnabled(false);
            soundProgress.setVisibility(View.VISIBLE);
            soundProgress.startAnimation(fadeInAnimation);

            if (chatRoom instanceof ElvavoMUC) {
                final Map<String, String> properties = new HashMap<String, String>();
                final ElvavoMUC.NotificationStatus notificationStatus = checked ? ElvavoMUC.NotificationStatus.ON : ElvavoMUC.NotificationStatus.SILENT;
                properties.put(ElvavoChatRoomProperty.notification.getPropertyName(), notificationStatus.getValue());
                int iResult = ((ElvavoMUC) chatRoom).changeProperties(properties, new ElvavoIQCallback() {
                    @Override
                    public void onIQResultForId(String packetID,
                                                ElvavoIQ receivedResult) {
                        groupInfo.notificationStatus = notificationStatus;

                        final Activity hostActivity = getActivity();
                        if (hostActivity == null) {
                            return;
                        }
                        hostActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                soundCheckBox.setEnabled(true);
                                soundProgress.startAnimation(fadeOutAnimation);
                                soundProgress.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void onIQError(ElvavoIQ receivedResult) {
                        handler.sendEmptyMessage(ERROR_SOUND_SWITCHER);
                    }
                });

                if (iResult != ElvavoError.NO_ERROR.getCode()) {
                    ElvavoDialogFactory.createErrorDialog(activity, iResult).show();
                    handler.sendEmptyMessage(ERROR_SOUND_SWITCHER);
                }
            }
        }
    };

    // Smart Notification
    private View.OnClickListener smartClickListener = new View.OnClickListener() {
        // Smart notification uses its own property: checked sends ON, and unchecked sends OFF. On
        // success groupInfo.smartNotification takes the boolean.
        @Override
        public void onClick(View v) {
            final boolean checked = ((CheckBox) v).isChecked();
            Log.info(TAG, "mSmartNotificationCheckBox checked changed to " + checked);

            // Disable the switch until the change is done
            smartCheckBox.setEnabled(false);
            smartProgress.setVisibility(View.VISIBLE);
            smartProgress.startAnimation(fadeInAnimation);

            if (chatRoom instanceof ElvavoMUC) {
                final Map<String, String> properties = new HashMap<String, String>();
                final ElvavoMUC.NotificationStatus notificationStatus = checked ? ElvavoMUC.NotificationStatus.ON : ElvavoMUC.NotificationStatus.OFF;
                properties.put(ElvavoChatRoomProperty.smartNotification.getPropertyName(), notificationStatus.getValue());
                int iResult = ((ElvavoMUC) chatRoom).changeProperties(properties, new ElvavoIQCallback() {
                    @Override
                    public void onIQResultForId(String packetID,
                                                ElvavoIQ receivedResult) {
                        groupInfo.smartNotification = checked;

                        final Activity hostActivity = getActivity();
                        if (hostActivity == null) {
                            return;
                        }
                        hostActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                smartCheckBox.setEnabled(true);
                                smartProgress.startAnimation(fadeOutAnimation);
                                smartProgress.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void onIQError(ElvavoIQ receivedResult) {
                        handler.sendEmptyMessage(ERROR_SMART_NOTIFICATION_SWITCHER);
                    }
                });

                if (iResult != ElvavoError.NO_ERROR.getCode()) {
                    ElvavoDialogFactory.createErrorDialog(activity, iResult).show();
                    handler.sendEmptyMessage(ERROR_SMART_NOTIFICATION_SWITCHER);
                }
            }
        }
    };

    /*****************************
     * Receive the runtime permission result
     */
    private BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final int request = intent.getIntExtra("com.elvavo.elvavo.broadcast.extra.request_code", -1);
            final boolean granted = intent.getBooleanExtra("com.elvavo.elvavo.broadcast.extra.permissions_result", false);
            if (!granted) {
                return;
            }

            switch (request) {
                case PERMISSION_REQUEST_GALLERY:
                    openGallery();
                    break;
                case PERMISSION_REQUEST_CAMERA:
                    launchCamera();
                    break;
            }
        }
    };

    /**
     * Receives conference updates and writes each member's muted flag into the members snapshot,
     * then redraws the list.
     */
    class ConferenceView extends ChatRoomInfoConferenceView {

        @Override
        public void addParticipants(List<ConferenceParticipant> participants, int count) {
            Log.debug(ChatRoomInfoConferenceView.class.getSimpleName(), "onParticipantsLoaded");
        }

        @Override
        public void setParticipantMuted(boolean isMuted, ConferenceParticipant conferenceParticipant) {
            Log.debug(ChatRoomInfoConferenceView.class.getSimpleName(), "onParticipantMuteStatusChanged");
            updateMuteStatus(conferenceParticipant.getUserId(), isMuted);
        }

        @Override
        public void updateMembers(HashMap<String, MucParticipant> participants) {
            if (members != null){
                for (int i = 0; i < members.size(); i++) {
                    MucParticipant participant = participants.get(members.get(i).jid);
                    if(participant != null){
                        members.get(i).muted = participant.isMuted();
                    }
                }
                // update list
                memberAdapter.notifyDataSetChanged();
            }
        }

        private void updateMuteStatus(String userId, boolean isMuted) {
            // Stops at the first row whose jid matches userId; with no match the list is just
            // redrawn.
            for (int i = 0; i < members.size(); i++) {
                if (members.get(i).jid.equals(userId)) {
                    members.get(i).muted = isMuted;
                    break;
                }
            }
            // update list
            memberAdapter.notifyDataSetChanged();
        }
    }

    /*****************************
     * Profile changes notifying
     */
    private class ProfileListener implements ManagedObjectContext.ManagedObjectListener {
        /**
         * Turns database changes into handler messages. Profile rows map to image or name changes,
         * blocked-user rows map to block or unblock, and user rows map to status changes.
         */
        @Override
        public void onChanged(ManagedObject managedObject) {
            if (managedObject instanceof DBUserProfile) {
                final DBUserProfile userProfile = (DBUserProfile) managedObject;
                final String jid = userProfile.getJid();

                // Gender counts as an image change because avatars are built from gender; one
                // profile update can send both the image and the name message.
                if (userProfile.hasChange("image") || userProfile.hasChange("gender")) {
                    Log.debug(TAG, "<ProfileListener> Profile image changed, jid=" + jid);
                    handler.obtainMessage(PROFILE_IMAGE_CHANGED, jid).sendToTarget();
                }

                if (userProfile.hasChange("name") || userProfile.hasChange("pinYinName")) {
                    Log.debug(TAG, "<ProfileListener> Profile name changed, jid=" + jid);
                    handler.obtainMessage(PROFILE_NAME_CHANGED, jid).sendToTarget();
                }

            } else if (managedObject instanceof DBBlockedUser) {
                // A non-empty value from hasListeners is sent as the jid of a block; an empty or
                // null value is treated as an unblock.
                final String jid = ((DBBlockedUser) managedObject).hasListeners();

                if (!TextUtils.isEmpty(jid)) {
                    Log.debug(TAG, "<ProfileListener> Profile blocked, jid=" + jid);
                    handler.obtainMessage(PROFILE_BLOCKED, jid).sendToTarget();
                } else {
                    Log.debug(TAG, "<ProfileListener> Profile unblocked");
                    handler.sendEmptyMessage(PROFILE_UNBLOCKED);
                }

            } else if (managedObject instanceof DBElvavoUser) {
                final DBElvavoUser elvavoUser = (DBElvavoUser) managedObject;

                // Only a change to the status field is reported; other user row changes are
                // ignored.
                if (elvavoUser.hasChange("status")) {
                    final String jid = elvavoUser.getJid();
                    Log.debug(TAG, "<ProfileListener> Profile status changed, jid=" + jid);
                    handler.obtainMessage(PROFILE_STATUS_CHANGED, jid).sendToTarget();
                }
            }
        }
    }
}
