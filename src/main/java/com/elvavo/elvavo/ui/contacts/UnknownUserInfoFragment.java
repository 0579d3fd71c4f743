/*
 * Shows the profile screen for a user given by a jid, phone number or call history entry: a header
 * with name, status, thumbnail and cover image, above a one-row list that holds the number list,
 * age, gender and the add, block or more buttons. onCreate restores the saved values, onCreateView
 * inflates three layouts, and onViewCreated binds the views, registers a call listener and runs
 * bindProfile. bindProfile either reads the local database or, for users without an Elvavo
 * account, queries the server. Server replies, the add-contact result and call endings all come
 * back as numbered messages on the MHandler, and handleMessage2 applies them to the views. Values
 * passed to the setters take effect when bindProfile runs from onViewCreated.
 */
package com.elvavo.elvavo.ui.contacts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.m800.sdk.call.IM800CallControl;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.M800CallListener;
import com.m800.sdk.call.M800CallSessionManager;
import com.m800.sdk.call.M800PendingCallInfo;
import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoResponse;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.DBElvavoUser;
import com.elvavo.database.DBUserProfile;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.helper.CallHelper;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.im.emoticon.ElvavoEmoticonUtils;
import com.elvavo.elvavo.im.fragment.chatRoom.ChatRoomFragment;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.mediagallery.ViewElvavoMeVideoActivity;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.ContactUtils;
import com.elvavo.elvavo.utils.DateUtil;
import com.elvavo.elvavo.utils.media.MediaUrl;
import com.elvavo.elvavo.utils.media.image.ContactThumbnail;
import com.elvavo.elvavo.utils.media.image.Gender;
import com.elvavo.elvavo.utils.media.image.ImageDownloader;
import com.elvavo.elvavo.utils.media.image.ImageHolder;
import com.elvavo.elvavo.utils.media.image.ImageRadius;
import com.elvavo.elvavo.utils.media.image.ElvavoRoundedBitmapDisplayer;
import com.elvavo.elvavo.utils.media.image.MemberType;
import com.elvavo.elvavo.widget.OverScrollListView;
import com.elvavo.management.messages.MUMSGetUserProfileResponse;
import com.elvavo.management.messages.dto.MUMSProfileQueryResponse;
import com.elvavo.type.ElvavoError;
import com.elvavo.type.UserProfile;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Set;

/**
 * For unknown user
 */
public class UnknownUserInfoFragment extends UnitedUserFragment implements View.OnClickListener {
    /**
     * Shared with the static nested classes MHandler and CallClientListener, which log under the
     * same tag.
     */
    private static final String TAG = "UnknownUserInfoFragment";

    private TextView statusView;
    /**
     * Inflated in onCreateView without a parent; onViewCreated attaches it as the list's header
     * foreground.
     */
    private View headerView;
    /**
     * The single row of the list; ContentAdapter returns this same view for every position.
     */
    private View contentView;
    private TextView userNameView;
    private View addButton;
    /**
     * Stays null when the profile block button is disabled in config, so updateBlockedState checks
     * it before use.
     */
    private Button blockButton;
    private TextView secondaryNameView;
    private ImageView headerBackground;
    private ContactThumbnail thumbnail;
    /**
     * Only assigned when Maaiime is enabled; bindProfile and onDestroyView skip it while it is
     * null.
     */
    private ImageView elvavoMeImageView;
    private View coverPicture;
    private ImageDownloader imageDownloader;

    private TextView ageView;
    private View birthdayContainer;
    private View genderContainer;
    private ImageView genderView;
    /**
     * Holds the same listener from onViewCreated until onDestroyView removes it.
     */
    private M800CallSessionManager callSessionManager;

    /**
     * One instance for the fragment's life, so removeCallListener in onDestroyView can drop the
     * exact object that was added.
     */
    private final CallClientListener callListener = new CallClientListener(this);

    //Contact info
    private String phoneNumber;
    /**
     * Starts as an empty object and is never reassigned; the server reply merges attributes into
     * it, and message 130 then reads it on the handler.
     */
    private UserProfile userProfile = new UserProfile();
    private ListView numberListView;
    /**
     * Set at the end of each bindProfile to the database row for userJid, which may be null, and
     * handed to the phone number info.
     */
    private DBUserProfile dbUserProfile;
    /**
     * Rebuilt by bindProfile and again by message 1100, where the user is treated as having an
     * Elvavo account.
     */
    private ExtraUserControlHelper.UserControlOptions controlOptions;

    /**
     * Holds the fragment through a weak reference so queued messages do not keep it in memory.
     * Messages that arrive after the fragment is released or detached are dropped with a warning.
     */
    private static class MHandler extends Handler {
        private final WeakReference<UnknownUserInfoFragment> fragmentRef;

        private MHandler(UnknownUserInfoFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            UnknownUserInfoFragment fragment = fragmentRef.get();
            if (fragment == null || !fragment.isAdded()) {
                Log.warn(TAG, "Fragment has been released.");
                return;
            }

            // Every message code is handled in handleMessage2, only after the fragment is known to
            // still be attached.
            fragment.handleMessage2(msg);
        }
    }

    /**
     * Sets both the history and the number. A null history later lets bindProfile show the add
     * button, while a non-null one must report isContact for that.
     */
    public void setCallHistory(UserInfoCallHistory userInfoCallHistory) {
        callHistory = userInfoCallHistory;
        phoneNumber = callHistory.getDisplayNumber();
    }

    /**
     * Can be overwritten by bindProfile when userJid contains "@".
     */
    public void setPhoneNumber(String number) {
        phoneNumber = number;
    }

    public void setDisplayName(String name) {
        contactName = name;
    }

    public void setJid(String uJid) {
        userJid = uJid;
    }

    /**
     * The layouts are inflated with a null root, which the lint check would otherwise flag.
     */
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.debug(TAG, "onCreateView");

        // Inflated without a parent; the view returned here becomes the fragment's root view.
        View v = inflater.inflate(R.layout.enhached_profile, null);
        // The header and content are created here but not attached; onViewCreated puts them into
        // the list, so both exist before any findViewById on them.
        headerView = inflater.inflate(R.layout.enhanced_profile_listview_header, null);
        contentView = inflater.inflate(R.layout.contact_profile_content, null);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.debug(TAG, "onCreate");

        // setHasOptionsMenu makes the activity ask this fragment for menu items, and message 1100
        // invalidates that menu.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            // The ordinal stored by onSaveInstanceState is turned back into the enum with
            // values(), so this only round-trips while the ContactType order is unchanged.
            contactType = ContactType.values()[savedInstanceState.getInt("CONTACT_TYPE")];
            userJid = savedInstanceState.getString("UNKNOWN_JID");
            contactName = savedInstanceState.getString("DISPLAY_NAME");
        }

        // The shared downloader used for the ElvavoMe thumbnail and the cover image.
        imageDownloader = ImageDownloader.getInstance();
    }

    /**
     * All views are looked up before refreshProfile, because bindProfile writes into them at once.
     * super runs last, after the list and buttons are ready.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        statusView = (TextView) headerView.findViewById(R.id.status);

        final OverScrollListView listView = (OverScrollListView) view.findViewById(R.id.overScrollListView1);
        // The background image sits in the list's own header view, not in headerView; onClick and
        // setCoverHolder both use it.
        headerBackground = (ImageView) listView.getHeaderView().findViewById(R.id.overScrollListView_background);
        listView.setHeaderForeground(headerView);

        // disable the scroll bar.
        listView.setVerticalScrollBarEnabled(false);

        // the content view is the single item of the list
        listView.setAdapter(new ContentAdapter());

        userNameView = (TextView) headerView.findViewById(R.id.userName);

        thumbnail = (ContactThumbnail) headerView.findViewById(R.id.contact_thumbnail_layout);

        coverPicture = headerView.findViewById(R.id.header_cover_picture);
        coverPicture.setOnClickListener(this);

        thumbnail.setSocialIcon(MemberType.NULL);
        thumbnail.setBlockedIcon(false);
        thumbnail.clearImages();

        // The inherited listView and numberListView both point to the number list inside the
        // content row.
        this.listView = numberListView = (ListView) contentView.findViewById(R.id.number_list_container);

        // init second user name
        secondaryNameView = (TextView) contentView.findViewById(R.id.userName2);

        //init age/gender view
        birthdayContainer = contentView.findViewById(R.id.birthday_container);
        ageView = (TextView) contentView.findViewById(R.id.tv_age);
        genderContainer = contentView.findViewById(R.id.gender_container);
        genderView = (ImageView) contentView.findViewById(R.id.imageViewGender);

        // When Maaiime is off, the container is hidden and videoView and elvavoMeImageView stay
        // unset.
        if (ConfigUtils.isMaaiimeEnabled()) {
            videoView = headerView.findViewById(R.id.maaiime_container);
            videoView.setOnClickListener(this);
            elvavoMeImageView = (ImageView) headerView.findViewById(R.id.elvavo_me_imageview);
        } else {
            headerView.findViewById(R.id.maaiime_container).setVisibility(View.GONE);
        }

        addButton = contentView.findViewById(R.id.btn_add);
        addButton.setOnClickListener(this);

        // Only one of the two buttons gets a click listener: the direct block button when enabled,
        // otherwise the more button that opens the control menu.
        if (ConfigUtils.isProfileBlockButtonEnabled()) {
            blockButton = (Button) contentView.findViewById(R.id.btn_block);
            blockButton.setOnClickListener(this);
        } else {
            contentView.findViewById(R.id.btn_more).setOnClickListener(this);
        }

        // The listener is added before the active call is checked, so a call that ends after this
        // point still sends message 1250.
        callSessionManager = M800CallSessionManager.getInstance();
        callSessionManager.addCallListener(callListener);
        IM800CallSession activeCall = callSessionManager.getActiveCall();
        // A call already running when the view is built also rebuilds the number list through
        // message 1250.
        if (activeCall != null) {
            handleCallSession(activeCall);
        }

        updateVideoViewVisibility();
        // Passes null, so bindProfile reads the profile row from the database itself.
        refreshProfile();

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here are the ones onCreate reads back, with contactType stored by
        // ordinal.
        super.onSaveInstanceState(outState);
        Log.debug(TAG, "onSaveInstanceState");
        outState.putInt("CONTACT_TYPE", contactType.ordinal());
        outState.putString("UNKNOWN_JID", userJid);
        outState.putString("DISPLAY_NAME", contactName);
    }

    /**
     * Image views are set to transparent so they stop showing the loaded bitmaps once the view is
     * gone.
     */
    @Override
    public void onDestroyView() {
        Log.debug(TAG, "onDestroyView");

        if (headerBackground != null) {
            headerBackground.setImageResource(android.R.color.transparent);
        }

        if (thumbnail != null) {
            // photoView is reached directly as a field of the thumbnail widget.
            thumbnail.photoView.setImageResource(android.R.color.transparent);
        }

        if (elvavoMeImageView != null) {
            elvavoMeImageView.setImageResource(android.R.color.transparent);
        }

        // Pairs with addCallListener in onViewCreated, so each created view keeps one
        // registration.
        callSessionManager.removeCallListener(callListener);

        super.onDestroyView();
    }

    private void refreshProfile() {
        // The cast only picks the DBUserProfile overload; null makes bindProfile do its own
        // database lookup.
        bindProfile((DBUserProfile) null);
    }

    private void refreshHeader() {
        // A blank status leaves the current status text as it is, instead of clearing it.
        if (!TextUtils.isEmpty(userProfile.getStatus())) {
            statusView.setText(ElvavoEmoticonUtils.toSpannable(userProfile.getStatus(), smallEmojiImageGetter));
        }
        updateVideoViewVisibility();
    }

    /**
     * Returns at once when the activity is missing or finishing. Otherwise it takes one of two
     * paths. Without an Elvavo account, it may show the add button and asks the server for the
     * profile. With an account, it shows the cached database row and the status from DBElvavoUser.
     * Both paths then set the names, apply the database row again and rebuild the number list,
     * blocked state and control options.
     */
    private void bindProfile(final DBUserProfile _dbUserProfile) {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            Log.error(TAG, "Activity is null or finishing");
            return;
        }

        // Only a jid containing "@" replaces phoneNumber and loads the ElvavoMe thumbnail; other
        // values keep the number set by the setters.
        if (!TextUtils.isEmpty(userJid) && userJid.contains("@")) {
            phoneNumber = ContactUtils.getElvavoUserIdentifier(userJid);

            // The ElvavoMe thumbnail only loads when its view exists, that is, when Maaiime is
            // enabled.
            if (elvavoMeImageView != null) {
                ElvavoRoundedBitmapDisplayer displayer = new ElvavoRoundedBitmapDisplayer(ImageRadius.ProfileIcon.getRadius(activity));
                MediaUrl mediaUrl = new MediaUrl(userJid);
                String imageUrl = mediaUrl.getImageUrl(UserProfile.ProfileImageType.maaiime_thumbnail);
                imageDownloader.display(imageUrl, elvavoMeImageView, true, displayer, R.drawable.maaiime_default, -1.0);

                updateVideoViewVisibility();
            }
        }

        // Hide add friend button by default
        addButton.setVisibility(View.GONE);

        if (!hasElvavoAccount()) {
            if (ConfigUtils.isMenuItemAvailable(MainActivity.ElvavoMenuItem.find_friends)) {
                // Example: with find_friends available, no call history makes the button visible,
                // and so does a history entry that reports isContact.
                if (callHistory == null || callHistory.isContact()) {
                    addButton.setVisibility(View.VISIBLE);
                }
            }

            // Users who are not Elvavo users are filled in from the server reply, which arrives
            // later through uiHandler as message 130 or 150.
            requestUserProfile(userJid);
        } else {
            // A row passed in through message 1230 is used as is; only a null argument causes a
            // fresh lookup here.
            DBUserProfile dbUserProfile = _dbUserProfile;

            //Show existing profile first
            if (dbUserProfile == null) {
                dbUserProfile = ManagedObjectFactory.UserProfile.getUserProfile(userJid);
            }

            if (dbUserProfile != null) {
                applyDbProfile(dbUserProfile);
            }

            // Status from DBElvavoUser
            DBElvavoUser dbElvavoUser = ManagedObjectFactory.ElvavoUser.findElvavoUser(userJid, new ManagedObjectContext());
            // A missing DBElvavoUser is only logged, and the status keeps its earlier text.
            if (dbElvavoUser == null) {
                Log.error(TAG, "isExistElvavoUser but cannot find DBElvavoUser?! - Sam");
            } else {
                statusView.setText(ElvavoEmoticonUtils.toSpannable(dbElvavoUser.getStatus(), smallEmojiImageGetter));
            }
        }

        // contactName comes from the setter or the saved state. applyProfileFields may replace it
        // with the profile's own name.
        if (contactName != null) {
            userNameView.setText(ElvavoEmoticonUtils.toSpannable(contactName, largeEmojiImageGetter));
            secondaryNameView.setText(ElvavoEmoticonUtils.toSpannable(contactName, smallEmojiImageGetter));
        }

        // The database row is read and applied again on both paths. When no row exists,
        // applyDbProfile(null) hides the gender and age views.
        dbUserProfile = ManagedObjectFactory.UserProfile.getUserProfile(userJid);
        applyDbProfile(dbUserProfile);

        // Cleared before adding, so after every bind the list holds exactly one entry, for
        // userJid.
        phoneNumberInfos.clear();

        UserPhoneNumberAdapter.Info info = new UserPhoneNumberAdapter.Info();

        // Only the free call button depends on config. Chat is always offered, and ElvavoOut and
        // ElvavoSms are turned off for this entry.
        info.freeCall = ConfigUtils.isOnnetCallButtonInProfileEnabled();
        info.freeChat = true;
        info.elvavoOut = false;
        info.elvavoSms = false;
        info.hasBadge = false;
        info.userId = userJid;
        info.userProfile = dbUserProfile;

        phoneNumberInfos.add(info);

        setupPhoneNumberList();
        // Updates the blocked state shown on screen; the blocked flag is then passed to
        // buildOptions on the next line.
        refreshBlockedNumbers();

        controlOptions = ExtraUserControlHelper.buildOptions(phoneNumberInfos, hasElvavoAccount(), blocked);
    }

    /**
     * Does nothing unless the host is MainActivity. The error dialog runnable is built for each
     * click and is only posted by the add and remove paths when no connection is available.
     */
    @Override
    public void onClick(View v) {
        final FragmentActivity activity = getActivity();
        if (!(activity instanceof MainActivity)) {
            Log.error(TAG, "Cannot get MainActivity");
            return;
        }

        final MainActivity mainActivity = (MainActivity) activity;

        final Runnable showErrorDialog = new Runnable() {
            @Override
            public void run() {
                final android.app.AlertDialog.Builder dialogBuilder = ElvavoDialogFactory.createOkDialogBuilder(getActivity(),
                        R.string.reminder, R.string.error_generic);

                if (dialogBuilder == null) {
                    Log.error(TAG, "Cannot create a dialog!");
                } else {
                    dialogBuilder.show();
                }
            }
        };

        // Dispatch is by view id, except for the cover picture, which is matched by reference
        // further down.
        int i = v.getId();

        if (i == R.id.btn_free_chat) {
            if (userJid == null) {
                Log.wtf(TAG, "Check your code mUserJid should not be null here!");
                return;
            }

            ChatRoomFragment chatRoomFragment = new ChatRoomFragment();
            ManagedObjectContext managedObjectContext = new ManagedObjectContext();
            // The one-to-one chat room is fetched or created inside a new context, which is saved
            // before the chat fragment is shown.
            ElvavoChatRoom chatRoom = ElvavoChatRoomFactory.getOneToOneChatRoom(userJid, ElvavoChatType.NATIVE, managedObjectContext, getConnection());
            managedObjectContext.save();
            chatRoomFragment.setChatRoom2(chatRoom);
            showFragment(chatRoomFragment);
        } else if (i == R.id.btn_freecall) {
            Log.debug(TAG, "free call");
            startFreeCall();
        } else if (i == R.id.btn_elvavoOut) {
            // ElvavoOut needs a number; an empty one is only logged.
            if (TextUtils.isEmpty(phoneNumber)) {
                Log.error(TAG, "Offnet to empty number!!");
                return;
            }
            startCall(false, userJid, phoneNumber);
        } else if (i == R.id.btn_elvavoSms) {
            openSmsChat(phoneNumber, mainActivity);
        } else if (i == R.id.btn_add) {
            // Disabled so repeated taps do not send more subscribe requests; message 1101
            // re-enables it on failure, and 1100 hides it on success.
            addButton.setEnabled(false);

            final ElvavoConnectMassMarket mm = getConnection();
            if (mm == null) {
                handler.post(showErrorDialog);
                return;
            }

            // subscribe returns its error code directly. The result is turned into message 1100 or
            // 1101, so the view changes run through the handler.
            int errorCode = mm.subscribe(userJid, (String) null);
            if (errorCode == ElvavoError.NO_ERROR.getCode()) {
                handler.sendEmptyMessage(1100);
            } else {
                handler.sendEmptyMessage(1101);
            }
        } else if (i == R.id.btn_more) {
            // The menu options are built from the same one-entry list, account flag and blocked
            // flag that bindProfile used.
            ExtraUserControlHelper.showUserControls(activity, phoneNumberInfos, hasElvavoAccount(), blocked, new ExtraUserControlHelper.EventListener() {
                @Override
                public void onBlockOrUnblock() {
                    blockUser();
                }

                @Override
                public void onReport() {
                    reportUser();
                }

                @Override
                public void onRemove() {
                    deleteContact(showErrorDialog);
                }
            });
        } else if (i == R.id.overScrollListView_background) {
            //custom image
            final Object tag = headerBackground.getTag(R.id.TAG_IMAGE_HOLDER);
            // getClass().equals accepts only ImageHolder itself, not a subclass, before the tag is
            // cast.
            if (tag != null && tag.getClass().equals(ImageHolder.class)) {
                openImageAlbum((ImageHolder) tag);
            }
        } else if (v == coverPicture) {
            // A tap on the cover picture opens the album for the thumbnail's holder, read from the
            // photoView tag.
            final Object tag = thumbnail.photoView.getTag(R.id.TAG_IMAGE_HOLDER);
            if (tag != null && tag.getClass().equals(ImageHolder.class)) {
                openImageAlbum((ImageHolder) tag);
            }
        } else if (i == R.id.maaiime_container) {
            // The ElvavoMe video opens only when checkCallRestricted(true) returns false.
            if (!checkCallRestricted(true)) {
                Log.debug(TAG, "View User Elvavo me " + userJid);
                Intent intent = new Intent();
                intent.setClass(getActivity(), ViewElvavoMeVideoActivity.class);
                intent.putExtra("com.elvavo.elvavo.ViewElvavoMeVideoActivity.JID", userJid);
                startActivity(intent);
            }
        } else if (i == R.id.btn_block) {
            blockUser();
        }
    }

    /**
     * unsubscribe runs directly with its result. On success, and only while the fragment is
     * attached, a contact_removed broadcast is posted and the screen goes back. A failure code
     * shows nothing.
     */
    protected void deleteContact(final Runnable errorRunnable) {
        final ElvavoConnectMassMarket elvavoConnect = getConnection();
        if (elvavoConnect == null) {
            handler.post(errorRunnable);
            return;
        }

        int errorCode = elvavoConnect.unsubscribe(userJid);
        if (ElvavoError.NO_ERROR.getCode() == errorCode && isAdded()) {
            // The broadcast and back navigation run later on the handler, where getActivity is
            // read again.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent("com.elvavo.elvavo.event.contact_removed");
                    intent.putExtra("contact_jid", userJid);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    getActivity().onBackPressed();
                }
            });
        }
    }

    /**
     * Does nothing without an activity or a jid. If another call is in progress, a dialog is shown
     * instead of a new on-net call.
     */
    private void startFreeCall() {
        FragmentActivity activity = getActivity();
        if (activity == null || TextUtils.isEmpty(userJid)) {
            return;
        }

        if (CallHelper.isCallInProgress()) {
            ElvavoDialogFactory.createOnlyOneCallDialog(activity).show();
        } else {
            Log.debug(TAG, "do onnet call");
            CallHelper.startOutgoingCallScreen(activity, IM800CallControl.CallType.Onnet, false, userJid);
        }
    }

    private void showFragment(Fragment fragment) {
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity == null) {
            return;
        }

        // Only MainActivity can host the chat fragment; any other host is just logged.
        if (fragmentActivity instanceof MainActivity) {
            ((MainActivity) fragmentActivity).showFragment(fragment, true);
        } else {
            Log.wtf(TAG, "What is this fragment holding by?");
        }
    }

    @Override
    protected void initComponents() {
        // Keeps it to one handler, so messages already queued on it are not lost if this runs
        // again.
        if (handler != null) {
            Log.verbose(TAG, "mUiHandler initialized already.");
            return;
        }

        handler = new MHandler(this);
    }

    /**
     * A call starting or ending changes whether the call buttons can be used, so the number list
     * is rebuilt through message 1250.
     */
    private void handleCallSession(IM800CallSession call) {
        // The session argument is not read; each call event only asks for the number list to be
        // rebuilt on the handler.
        handler.sendEmptyMessage(1250);
    }

    @Override
    protected void postRunnable(Runnable runnable) {
        // Posted runnables run directly on the handler and skip the attached check that MHandler
        // applies to messages.
        handler.post(runnable);
    }

    /**
     * Ignores a null view, and false means GONE, so the view also gives up its layout space.
     */
    private void setViewVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Asynchronous. Success merges the first profile reply into userProfile and sends 130; error
     * replies send 150. The parameter hides the field of the same name.
     */
    private void requestUserProfile(final String userJid) {
        final IElvavoConnect iConnect = getConnection();
        if (iConnect == null) {
            Log.error(TAG, "elvavoConnect is null, can not init user profile");
            return;
        }

        final int requestResult = iConnect.queryUser(userJid, new ElvavoIQCallback() {
            @Override
            public void onIQError(ElvavoIQ elvavoIQ) {
                Log.error(TAG, elvavoIQ.getError().toString());
                handler.sendEmptyMessage(150);
            }

            @Override
            public void onIQResultForId(final String id, final ElvavoIQ iq) {
                try {
                    // A reply that is not an ElvavoResponse throws on this cast; the catch below
                    // logs it, and no message is sent.
                    MUMSGetUserProfileResponse userProfileResponse = ((ElvavoResponse) iq).getBodyAs(MUMSGetUserProfileResponse.class);
                    if (userProfileResponse == null) {
                        Log.error(TAG, "userProfileResponse is null, can not init user profile");
                        handler.sendEmptyMessage(150);
                        return;
                    }

                    Collection<MUMSProfileQueryResponse> profileResponse = userProfileResponse.getQueryResponses();
                    if (profileResponse == null) {
                        Log.error(TAG, "profileResponse is null, can not init user profile");
                        handler.sendEmptyMessage(150);
                        return;
                    }

                    // Only the first query response is used. An empty collection throws here, and
                    // that case is also only logged.
                    MUMSProfileQueryResponse response = profileResponse.iterator().next();
                    // userProfile here is the field. It is filled on the callback's thread, and
                    // message 130 tells the handler to read it.
                    if (null != userProfile) {
                        userProfile.addAttributes(response.getAttributes());

                        Message dbMessage = new Message();
                        dbMessage.what = 130;
                        Bundle bundle = new Bundle();
                        // The verified flag goes with message 130 in its bundle.
                        bundle.putBoolean("verify", response.isVerified());
                        dbMessage.setData(bundle);
                        handler.sendMessage(dbMessage);
                    } else {
                        Log.error(TAG, "profile is null, can not init user profile");
                        handler.sendEmptyMessage(150);
                    }
                } catch (Exception e) {
                    Log.warn(TAG, "An exception occur", e);
                }
            }
        });

        // A failed request is only logged. No 150 is sent, so the age and gender views keep their
        // state.
        if (ElvavoError.NO_ERROR.getCode() != requestResult) {
            Log.debug(TAG, "No network can not request user profile.");
        }
    }

    /**
     * Maps a database row to the common fields: gender by index, coverImage as the cover and image
     * as the profile photo. A null row takes the "not available" branch.
     */
    private void applyDbProfile(final DBUserProfile dbUserProfile) {
        if (null != dbUserProfile) {
            applyProfileFields(true, Gender.fromIndex(dbUserProfile.getGender()), dbUserProfile.getCoverImage(),
                    dbUserProfile.getImage(), dbUserProfile.getBirthday(), dbUserProfile.getName());
        } else {
            applyProfileFields(false, Gender.UNDEFINED, null, null, null, null);
        }
    }

    /**
     * Same mapping for a server profile: gender by name, the full image URL as the cover and the
     * thumbnail URL as the profile photo.
     */
    private void applyUserProfile(final UserProfile userProfile) {
        if (null != userProfile) {
            applyProfileFields(true, Gender.fromName(userProfile.getSex()),
                    userProfile.getImageUrl(),
                    userProfile.getImageThumbnailUrl(),
                    userProfile.getBirthday(),
                    userProfile.getName());
        } else {
            applyProfileFields(false, Gender.UNDEFINED, null, null, null, null);
        }
    }

    /**
     * With available false, only the gender and age views are hidden. Otherwise the views are
     * filled in; the images shown are built from userJid through MediaUrl, and coverPhoto only
     * decides whether the header background becomes clickable.
     */
    private void applyProfileFields(final boolean available, final Gender gender,
                                    final String coverPhoto, final String profilePhoto,
                                    final String birthday, final String name) {

        if (available) {
            updateGender(gender);

            //Bind cover image
            if (!Strings.isNullOrEmpty(coverPhoto)) {
                headerBackground.setOnClickListener(this);
            }
            coverPicture.setOnClickListener(this);

            //Bind birthday
            if (ageView.getVisibility() != View.GONE) {
                if (!Strings.isNullOrEmpty(birthday)) {
                    int age = DateUtil.getAge(birthday);
                    // Ages from 0 to 125 inclusive are shown. Example: a birthday giving 30 shows
                    // "30", while one giving 130 or a negative value hides the birthday container.
                    if (age < 0 || age > 125) { // illegal age handling
                        setViewVisible(birthdayContainer, false);
                    } else {
                        ageView.setText(String.valueOf(DateUtil.getAge(birthday)));
                        ageView.setVisibility(View.VISIBLE);
                        setViewVisible(birthdayContainer, true);
                    }

                } else {
                    setViewVisible(birthdayContainer, false);
                }
            }

            //Bind display name
            if (!Strings.isNullOrEmpty(name)) {
                // A profile name replaces contactName, so it is also what onSaveInstanceState
                // stores next.
                this.contactName = name;
                userNameView.setText(ElvavoEmoticonUtils.toSpannable(name, largeEmojiImageGetter));
                secondaryNameView.setText(ElvavoEmoticonUtils.toSpannable(name, smallEmojiImageGetter));
            }

            //Bind profile thumbnail
            MediaUrl mediaUrl = new MediaUrl(userJid);
            // The gender icon is passed to the thumbnail holder as its last argument.
            ImageHolder holder = new ImageHolder(mediaUrl.getImageUrl(UserProfile.ProfileImageType.profile_thumbnail),
                    null,
                    true,
                    null,
                    gender.getIcon());

            // Social contacts get the Facebook default. Other contacts get the landline icon only
            // when there is no jid, and otherwise keep the holder's own default.
            if (contactType == ContactType.SOCIAL) {
                //If social contact
                holder.setDefaultImage(R.drawable.ico_facebook_user);
            } else {
                //If regular contact
                if (Strings.isNullOrEmpty(userJid)) {
                    //If no jid (regular phone number), use the landline icon.
                    holder.setDefaultImage(R.drawable.ico_landline);
                }
            }

            // The thumbnail must be set before the cover, because the local holder variable is
            // reused for the cover below.
            setThumbnailHolder(holder);

            //Bind cover image
            holder = new ImageHolder(mediaUrl.getImageUrl(UserProfile.ProfileImageType.profile_cover), null, false, null, -1);
            if (contactType == ContactType.SOCIAL) {
                //If social contact, default use facebook image.
                holder.setDefaultImage(R.drawable.cover_facebook);
            } else {
                holder.setDefaultImage(R.drawable.cover_elvavo);
            }

            // The cover holder is stored as a tag on headerBackground, where onClick reads it to
            // open the album.
            setCoverHolder(holder);
        } else {
            //Hide gender and age
            setViewVisible(genderContainer, false);
            setViewVisible(birthdayContainer, false);
        }
    }

    private void setThumbnailHolder(ImageHolder holder) {

        // Without a photoView the holder is neither tagged nor displayed.
        if (thumbnail != null && thumbnail.photoView != null) {
            holder.setImageView(thumbnail.photoView);
            thumbnail.photoView.setTag(R.id.TAG_IMAGE_HOLDER, holder);

            holder.setBitmapDisplayer(new ElvavoRoundedBitmapDisplayer(ImageRadius.ProfileIcon.getRadius(getActivity())));
            thumbnail.setProfileImage(holder);
        }
    }

    /**
     * headerBackground must already be set by onViewCreated; the downloader then loads the image
     * into it.
     */
    private void setCoverHolder(ImageHolder holder) {
        holder.setImageView(headerBackground);
        headerBackground.setTag(R.id.TAG_IMAGE_HOLDER, holder);
        imageDownloader.display(holder);
    }

    @Override
    public void updateBlockedState(boolean blocked) {
        // Updates both the icon and, when the direct block button exists, its label between block
        // and unblock.
        thumbnail.setBlockedIcon(blocked);

        if (blockButton != null) {
            blockButton.setText(blocked ? R.string.profile_unblock : R.string.profile_block);
        }
    }

    /**
     * Only onCallEnded acts; the other callbacks are empty. The weak reference lets the fragment
     * be released while the manager still holds this listener.
     */
    private static class CallClientListener implements M800CallListener {
        private WeakReference<UnknownUserInfoFragment> fragmentRef;

        public CallClientListener(UnknownUserInfoFragment fragment) {
            fragmentRef = new WeakReference<UnknownUserInfoFragment>(fragment);
        }

        @Override
        public void onCallInvited(String callId, String message, Set<IM800CallSession.Media> media, long timeStamp) {

        }

        @Override
        public void onMessageReceived(String from, String message) {

        }

        @Override
        public void onCallStarted(IM800CallSession call) {

        }

        @Override
        public void onCallEnded(IM800CallSession call) {
            // After the fragment is released, the event is logged and dropped.
            UnknownUserInfoFragment fragment = fragmentRef.get();
            if (fragment == null) {
                Log.warn(TAG, "The fragment has been released.");
                return;
            }

            fragment.handleCallSession(call);
        }

        @Override
        public void onCallFailed(int errorCode, String callId, String errorMessage, IM800CallControl.Direction direction) {

        }

        @Override
        public void onPendingCall(M800PendingCallInfo pendingCallInfo, String[] upcomingCallIds) {

        }
    }

    /**
     * The icon is shown only for a defined gender when both views exist; otherwise the container
     * is hidden if present.
     */
    private void updateGender(Gender gender) {
        Log.debug(TAG, "gender: " + gender.name());

        if (gender != Gender.UNDEFINED && genderView != null && genderContainer != null) {
            genderView.setImageResource(gender.getButton());
            genderView.setVisibility(View.VISIBLE);
            genderContainer.setVisibility(View.VISIBLE);
        } else if (genderContainer != null) {
            genderContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Runs only while the activity is alive and the fragment is attached. Message codes: 100 error
     * dialog, 1100 and 1101 add result, 1230 rebind, 150 profile failure, 130 profile loaded, 1240
     * status text, 1250 number list. Other codes are ignored.
     */
    private void handleMessage2(Message msg) {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || !isAdded()) {
            Log.error(TAG, "Activity is null!");
            return;
        }

        switch (msg.what) {
            case 100: {
                Bundle bundle = msg.getData();
                // The dialog text is read from the message bundle under "errorMessage".
                final android.app.AlertDialog.Builder dialogBuilder = ElvavoDialogFactory.createTextDialogBuilder(getActivity(), null, bundle.getString
                        ("errorMessage"));
                if (dialogBuilder == null) {
                    Log.error(TAG, "Cannot create error dialog!");
                } else {
                    dialogBuilder.create().show();
                }
            }
            break;
            case 1100: {
                Intent intent = new Intent("com.elvavo.elvavo.event.contact_added");
                intent.putExtra("contact_jid", userJid);
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                addButton.setVisibility(View.GONE);

                // After message 1100, the options are rebuilt as for a Elvavo user, and the options
                // menu is invalidated so it picks them up.
                controlOptions = ExtraUserControlHelper.buildOptions(phoneNumberInfos, true, blocked);
                activity.invalidateOptionsMenu();
            }
            break;
            case 1101:
                addButton.setEnabled(true);
                break;
            case 1230:
                // msg.obj must be a DBUserProfile or null; null makes bindProfile read the row
                // itself.
                bindProfile((DBUserProfile) msg.obj);
                break;
            case 150:
                // A failed profile query hides age and gender, the same as an unavailable profile.
                setViewVisible(birthdayContainer, false);
                setViewVisible(genderContainer, false);
                break;
            case 130:
                // Updates the status and video view first, then fills the fields from the profile
                // the server reply merged in.
                refreshHeader();
                applyUserProfile(userProfile);
                break;
            case 1240:
                // msg.obj must be the status String.
                String statusMessage = (String) msg.obj;
                statusView.setText(ElvavoEmoticonUtils.toSpannable(statusMessage, smallEmojiImageGetter));
                break;
            case 1250:
                setupPhoneNumberList();
                break;
        }
    }

    /**
     * Always reports one item and returns contentView for it whatever the position or convertView,
     * so the list scrolls the header and content as one unit.
     */
    private class ContentAdapter extends BaseAdapter {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return contentView;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }
    }
}
