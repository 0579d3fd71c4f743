/*
 * Base fragment for a contact profile screen that shows a contact's phone numbers, calls and chats
 * from them, reports the contact, and displays a last-seen line. Subclasses fill userJid,
 * listView, handler and the phone-number data in initComponents, and supply updateBlockedState and
 * postRunnable. Database listeners, call broadcasts and call-session listeners feed changes back
 * as handler messages or adapter refreshes. Button taps in the number list reach startCall,
 * startVideoCall and openChatOrSms through a weakly held callback object, so a released fragment
 * ignores them. Listeners and receivers are registered in onCreate or onViewCreated and removed in
 * the matching onDestroy or onDestroyView.
 */
package com.elvavo.elvavo.ui.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.m800.sdk.call.IM800CallControl;
import com.m800.sdk.call.IM800CallSession;
import com.elvavo.Log;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.ElvavoPresenceManager;
import com.elvavo.database.DBBlockedUser;
import com.elvavo.database.DBElvavoUser;
import com.elvavo.database.DBNativeContact;
import com.elvavo.database.DBSocialContact;
import com.elvavo.database.DBUserProfile;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObject;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.helper.CallHelper;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.im.activity.ImageAlbumActivity;
import com.elvavo.elvavo.im.emoticon.EmojiImageGetter;
import com.elvavo.elvavo.im.fragment.chatRoom.ChatRoomFragment;
import com.elvavo.elvavo.im.fragment.chatRoom.LastSeenListener;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.ui.fragmentbase.ElvavoFragmentBase;
import com.elvavo.elvavo.utils.CharacterByCharacterDisplayTextAnimation;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.ContactUtils;
import com.elvavo.elvavo.utils.DateUtil;
import com.elvavo.elvavo.utils.UiUtils;
import com.elvavo.elvavo.utils.call.PhoneUtil;
import com.elvavo.elvavo.utils.media.MediaUrl;
import com.elvavo.elvavo.utils.media.image.ImageHolder;
import com.elvavo.type.UserProfile;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public abstract class UnitedUserFragment extends ElvavoFragmentBase {
    private static final String TAG = "UnitedUserFragment";

    protected String userJid;
    protected ContactType contactType;
    protected MenuItem removeUserMenuItem;
    protected MenuItem reportUserMenuItem;
    protected ListView listView;
    protected DBSocialContact socialContact;
    protected String contactName = null;
    /**
     * Rebuilt on each setupPhoneNumberList call, so holders of an older adapter stop receiving
     * refreshes.
     */
    protected UserPhoneNumberAdapter phoneNumberAdapter;
    /**
     * Mirrors the callEnabled flag that toggleExpandedAll last wrote into every entry of
     * phoneNumberInfos.
     */
    protected boolean phoneNumbersExpanded = false;
    protected UserInfoCallHistory callHistory = null;

    /**
     * Decides which overflow items onPrepareOptionsMenu adds; null or actionsEnabled false adds
     * none.
     */
    protected ExtraUserControlHelper.Action[] actions;
    protected boolean actionsEnabled = true;
    protected View videoView;
    // block feature
    protected boolean blocked;
    protected EmojiImageGetter largeEmojiImageGetter;
    protected EmojiImageGetter smallEmojiImageGetter;
    protected Handler handler;
    protected ProfileListener profileListener = null;
    /**
     * The same list goes to every adapter built in setupPhoneNumberList and to the block and
     * report helpers, so edits to its entries show up after the next rebuild.
     */
    protected List<UserPhoneNumberAdapter.Info> phoneNumberInfos = Lists.newArrayList();
    /**
     * Keyed by jid; every key except the current user's becomes a watched jid for the last-seen
     * line in onViewCreated.
     */
    protected Hashtable<String, DBElvavoUser> elvavoUsers = new Hashtable<String, DBElvavoUser>();
    protected DBNativeContact nativeContact = null;
    private LastSeenListener lastSeenListener = null;
    private CharacterByCharacterDisplayTextAnimation lastSeenAnimation = null;
    private TextView lastSeenField;
    /**
     * Public and built at construction, so taps can be routed before onCreate runs; onCreate
     * recreates it only if it has been set to null.
     */
    public PhoneNumberButtonOnClickCallbacks phoneNumberCallbacks = new PhoneNumberButtonOnClickCallbacks(
            this);
    private BroadcastReceiver startCallReceiver;
    private BroadcastReceiver endCallReceiver;

    /**
     * Monitors call session broadcasts to refresh the phone number list.
     */
    private CallSessionReceiver callSessionReceiver = new CallSessionReceiver();

    /**
     * Registered for the start-call action alone, so it refreshes the rows when a call starts but
     * not when one ends.
     */
    private class CallSessionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.debug(TAG, "Received broadcast to update call-session-related UI");

            if (phoneNumberAdapter != null) {
                phoneNumberAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Static with a weak reference so the list adapter holding this listener does not keep a
     * destroyed fragment alive.
     */
    private static class PhoneNumberButtonOnClickCallbacks implements
            UserPhoneNumberAdapter.PhoneNumberButtonOnClickListener {
        private WeakReference<UnitedUserFragment> fragmentRef;

        public PhoneNumberButtonOnClickCallbacks(UnitedUserFragment fragment) {
            fragmentRef = new WeakReference<UnitedUserFragment>(fragment);
        }

        @Override
        public void onCallClicked(boolean onnet, String jid, String number) {
            final UnitedUserFragment frag = getFragment();
            if (frag != null) {
                frag.startCall(onnet, jid, number);
            }
        }

        /** This is onnet video call only */
        @Override
        public void onVideoCallClicked(String jid) {
            final UnitedUserFragment frag = getFragment();
            if (frag != null) {
                frag.startVideoCall(jid);
            }
        }

        @Override
        public void onChatClicked(boolean freeChat, String jid, String number) {
            final UnitedUserFragment frag = getFragment();
            if (frag != null) {
                frag.openChatOrSms(freeChat, jid, number);
            }
        }

        /**
         * Flips phoneNumbersExpanded and copies the new value into every entry's callEnabled, then
         * rebuilds the adapter; starting from false, each entry ends up with callEnabled true.
         */
        public void toggleExpandedAll() {
            final UnitedUserFragment frag = getFragment();
            if (frag != null) {
                frag.phoneNumbersExpanded = !frag.phoneNumbersExpanded;
                for (int i = 0; i < frag.phoneNumberInfos.size(); i++) {
                    frag.phoneNumberInfos.get(i).callEnabled = frag.phoneNumbersExpanded;
                }
                frag.setupPhoneNumberList();
            }
        }

        /**
         * A fragment whose activity is gone counts as released, so taps that arrive after detach
         * are dropped instead of calling into a dead screen.
         */
        private UnitedUserFragment getFragment() {
            UnitedUserFragment frag = fragmentRef.get();
            if (frag == null) {
                Log.warn("The fragment has been released already.");
            } else if ((MainActivity) frag.getActivity() == null) {
                Log.warn("The fragment has been released already.");
                frag = null;
            }

            return frag;
        }
    }

    /**
     * Held weakly by the call session, so a long call does not pin the fragment in memory.
     */
    private static class CallStatusListener implements IM800CallSession.Listener {
        private WeakReference<UnitedUserFragment> fragmentRef;

        private CallStatusListener(UnitedUserFragment fragment) {
            fragmentRef = new WeakReference<UnitedUserFragment>(fragment);
        }

        @Override
        public void onStateChanged(IM800CallSession session, IM800CallSession.State state) {
            UnitedUserFragment fragment = fragmentRef.get();
            if (fragment == null) {
                Log.warn(TAG, "The fragment has been released.");
                return;
            }

            // Only the Talking and Terminated states notify the handler; any other state change is
            // ignored.
            if (state == IM800CallSession.State.Talking || state == IM800CallSession.State.Terminated){
                fragment.handler.sendEmptyMessage(1250);
            }
        }

        @Override
        public void onSpeakerChanged(boolean speakerOn) {
            // do nothing
        }
    }

    /**
     * Sends what 130 with an empty bundle; handler must already be set, and ProfileListener calls
     * this on every blocked-user change.
     */
    protected void sendRefreshMessage() {
        final Message aMessage = new Message();
        aMessage.what = 130;
        final Bundle aBundle = new Bundle();
        aMessage.setData(aBundle);
        handler.sendMessage(aMessage);
    }

    protected abstract void initComponents();

    /**
     * A null holder only logs, and a detached fragment does nothing beyond setting keep-alive.
     */
    protected void openImageAlbum(final ImageHolder imageHolder) {
        if (imageHolder == null) {
            Log.e(TAG, "imageHolder is null");
            return;
        }

        // Marks the connection keep-alive before the activity switch, and only when a connection
        // exists.
        IElvavoConnect connect = getConnection();
        if (connect != null) {
            connect.setKeepAlive(true);
        }
        if (getActivity() != null) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), ImageAlbumActivity.class);
            Bundle extras = new Bundle();
            extras.putString("extra_title", contactName);
            extras.putString("extra_uri", imageHolder.getUri());
            extras.putInt("extra_default_image", imageHolder.getDefaultImage());
            // The title, URI and default image travel inside one nested bundle under
            // "extra_bundle" rather than as top-level extras.
            intent.putExtra("extra_bundle", extras);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the lookup below, which reads userJid and fills elvavoUsers.
        initComponents();

        largeEmojiImageGetter = new EmojiImageGetter(
                20, ApplicationClass.getInstance());
        smallEmojiImageGetter = new EmojiImageGetter(
                13, ApplicationClass.getInstance());

        // The field initializer normally sets this already; the check covers the case where the
        // public field was set to null.
        if (phoneNumberCallbacks == null) {
            phoneNumberCallbacks = new PhoneNumberButtonOnClickCallbacks(this);
        }

        // Both call receivers mark the whole adapter busy or idle and redraw it; they are
        // registered here and removed only in onDestroy.
        startCallReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.debug(TAG, "Received start call event.");

                if (phoneNumberAdapter != null) {
                    phoneNumberAdapter.setBusy(true);
                    notifyAdapterChanged();
                }
            }
        };

        endCallReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.debug(TAG, "Received end call event.");

                if (phoneNumberAdapter != null) {
                    phoneNumberAdapter.setBusy(false);
                    notifyAdapterChanged();
                }
            }
        };

        // Without an activity at this point no receiver is registered, and onDestroy's unregister
        // is skipped under the same condition.
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(startCallReceiver, new IntentFilter(
                            "action_start_call_event"));

            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(endCallReceiver, new IntentFilter(
                            "action_end_call_event"));
        }

        // Skipped when userJid is empty or initComponents already stored an entry; a null lookup
        // result is not stored, because Hashtable rejects null values.
        if (!TextUtils.isEmpty(userJid) && !this.elvavoUsers.containsKey(userJid)) {
            DBElvavoUser elvavoUser = ManagedObjectFactory.ElvavoUser.findElvavoUserFromTable(userJid);
            if (elvavoUser != null){
                this.elvavoUsers.put(userJid, elvavoUser);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restores the bottom menu visibility saved by onSaveInstanceState under "menu_visible".
        if (savedInstanceState != null){
            final boolean isMenuVisible = savedInstanceState.getBoolean("menu_visible");
            if (getActivity() != null) {
                ((MainActivity) getActivity()).setBottomMenuVisibility(isMenuVisible ? View.VISIBLE : View.GONE);
            }
        }

        // With the config flag off lastSeenField stays null, and updateLastSeenDisplay then
        // returns early, although the listener is still built.
        if (ConfigUtils.isOnlineShownInProfileEnabled()) {
            lastSeenField = (TextView) view.findViewById(R.id.last_seen_field);
        }

        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            this.lastSeenListener = new LastSeenListener(activity, getConnection());
            this.lastSeenListener.setCallback(new LastSeenListener.Callback() {
                @Override
                public void onLastSeen(LastSeenListener.LastSeenInfo lastSeenInfo) {
                    // Redraws only when getPendingCount returns 0, so a batch of replies produces
                    // one redraw instead of one per jid.
                    if (lastSeenListener.getPendingCount() == 0) {
                        updateLastSeenDisplay();
                    }
                }
            });
            String myUserId = ElvavoDatabase.User.getCurrentUser();
            Iterator<String> jids = this.elvavoUsers.keySet().iterator();
            while (jids.hasNext()) {
                String jid = jids.next();
                // The signed-in user is never watched, so viewing one's own profile leaves the
                // watch list empty and the field hidden.
                if (!jid.equals(myUserId)) {
                    this.lastSeenListener.addWatchedJid(jid);
                }
            }
        }

        // The field becomes visible only if at least one jid is watched; otherwise it keeps its
        // layout visibility.
        if (this.lastSeenField != null && this.lastSeenListener != null
                && this.lastSeenListener.getWatchedCount() > 0) {
            this.lastSeenField.setVisibility(View.VISIBLE);
        }

        // consume all touches on the header section
        View headerSection = view.findViewById(R.id.header_section);
        if (headerSection != null) {
            // Returning true consumes each touch, so gestures on the header never reach views
            // underneath it.
            headerSection.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });
        }

        if (profileListener == null) {
            profileListener = new ProfileListener(this);
        }

        // These three registrations are undone one-for-one in onDestroyView; ProfileListener turns
        // matching changes into handler messages.
        ManagedObjectContext.addListener(ElvavoTable.UserProfile, profileListener);
        ManagedObjectContext.addListener(ElvavoTable.ElvavoUser, profileListener);
        ManagedObjectContext.addListener(ElvavoTable.BlockedUser, profileListener);

        // Uses the application context and is unregistered in onDestroyView, so it is active only
        // while the view exists.
        LocalBroadcastManager.getInstance(ApplicationClass.getInstance())
                .registerReceiver(callSessionReceiver, new IntentFilter(
                        "action_start_call_event"));
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Log.debug(TAG, "onPrepareOptionsMenu");
        // Menus are rebuilt only when this fragment is the active one; otherwise the menu is left
        // as it is.
        if (isActiveFragment()) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);

            actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_back);
            actionBar.setTitle(R.string.PROFILE);
            // Clearing first prevents items from earlier prepares from piling up.
            menu.clear();

            if (ConfigUtils.isProfileBlockButtonEnabled() && actions != null && actionsEnabled) {
                for (ExtraUserControlHelper.Action action : actions) {
                    switch (action) {
                        case Remove_User:
                            // Item id 2 and the id 1 below are the keys matched in
                            // onOptionsItemSelected.
                            removeUserMenuItem = menu.add(0, 2,
                                    0, R.string.REMOVE)
                                    .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                            break;
                        case Report_User:
                            reportUserMenuItem = menu
                                    .add(0, 1, 0,
                                            R.string.ss_report)
                                    .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                            break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids 2 and 1 are the remove and report items added in onPrepareOptionsMenu.
        switch (item.getItemId()) {
            case 2:
                // The dialog is shown through the subclass's postRunnable rather than inline from
                // the menu callback.
                postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = ElvavoDialogFactory.createOkDialogBuilder(
                                getActivity(), R.string.reminder, R.string.error_generic);

                        if (builder == null){
                            Log.e("Cannot create a dialog!");
                        } else {
                            builder.show();
                        }
                    }
                });

                break;

            case 1:
                reportUser();
                break;

            default:
                break;
        }
        // Returns false for every item, so normal menu processing continues after this handler.
        return false;
    }

    @Override
    public void onResume() {
        Log.debug(TAG, "onResume");
        super.onResume();

        // Refreshes the text before re-enabling the listener, so the field shows cached data at
        // once.
        if (lastSeenListener != null) {
            updateLastSeenDisplay();
            lastSeenListener.setEnabled(true);
        }
    }

    @Override
    public void onPause() {
        Log.debug(TAG, "onPause");
        super.onPause();

        if (lastSeenListener != null) {
            lastSeenListener.setEnabled(false);
        }
        if (this.lastSeenField != null) {
            this.lastSeenField.clearAnimation();
        }
        // Dropping the animation reference lets the next updateLastSeenDisplay with no data start
        // a fresh dots animation.
        this.lastSeenAnimation = null;
    }

    @Override
    public void onDestroyView() {
        Log.debug(TAG, "onDestroyView");

        ManagedObjectContext.removeListener(ElvavoTable.UserProfile, profileListener);
        ManagedObjectContext.removeListener(ElvavoTable.ElvavoUser, profileListener);
        ManagedObjectContext.removeListener(ElvavoTable.BlockedUser, profileListener);
        // Clearing the click listener drops the view's reference to it before the view is
        // released.
        if (videoView != null) {
            videoView.setOnClickListener(null);
            videoView = null;
        }

        super.onDestroyView();
        LocalBroadcastManager.getInstance(ApplicationClass.getInstance())
                .unregisterReceiver(callSessionReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Failures while unregistering are logged and swallowed so that destroy always finishes.
        try {
            if (getActivity() != null) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(startCallReceiver);
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(endCallReceiver);
            }
        } catch (Exception ex) {
            Log.error(TAG, "Error message: ", ex);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.debug(TAG, "onsSaveInstanceState");

        // Saves the bottom menu visibility so onViewCreated can restore it after recreation.
        if (getActivity() != null){
            outState.putBoolean("menu_visible", ((MainActivity) getActivity()).isBottomMenuVisible());
        }
        super.onSaveInstanceState(outState);
    }

    public void setContactType(ContactType contactType) {
        this.contactType = contactType;
    }

    protected void updateVideoViewVisibility() {
        if (videoView != null) {
            // The video view is shown only for ELVAVO or SOCIAL contacts that have a non-empty
            // video image URL.
            boolean hasVideo = (contactType == ContactType.ELVAVO || contactType == ContactType.SOCIAL)
                    && !TextUtils.isEmpty(userJid)
                    && !TextUtils.isEmpty(new MediaUrl(userJid).getImageUrl(UserProfile.ProfileImageType.maaiime_video));
            videoView.setVisibility(hasVideo ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A null number or activity does nothing. A value containing "@" is first turned into a user
     * identifier; if that yields null, only an error is logged.
     */
    protected void openSmsChat(String number, MainActivity mainActivity) {
        if (number != null && mainActivity != null) {
            if (number.contains("@")) {
                number = ContactUtils.getElvavoUserIdentifier(number);
            }

            if (number != null) {
                // Normalized against the signed-in user's ISO country code before the SMS room
                // opens.
                number = PhoneUtil.normalizePhoneNumber(number,
                        ElvavoDatabase.User.getIsoCountryCode());
                mainActivity.openSmsChatRoom(null, number);
            } else {
                Log.e("Failed to openSMSChatroom, number is null!");
            }
        }
    }

    /**
     * startOffnetCall passes the phone number as contactAccountJid and the jid as
     * contactCanonical; the self-call check compares the jid with the current user.
     */
    protected static void makeOffnetCall(MainActivity mainActivity, String contactAccountJid,
            String contactCanonical) {
        Log.debug("elvavoOut number:" + contactAccountJid + " jid:" + contactCanonical);

        if (mainActivity != null && !mainActivity.isFinishing()) {
            if (TextUtils.equals(ElvavoDatabase.User.getCurrentUser(), contactCanonical)) {
                AlertDialog.Builder builder = ElvavoDialogFactory.createOkDialogBuilder(mainActivity,
                        R.string.ERROR, R.string.CALL_TO_SELF_ERROR);

                if (builder != null) {
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }

                return;
            }

            String number = PhoneUtil.normalizePhoneNumber(contactAccountJid,
                    ElvavoDatabase.User.getIsoCountryCode());

            Log.debug("elvavoOut normalizePhone:" + number);
            // The offnet call always starts as voice, since false is passed as the video flag.
            CallHelper.startOutgoingCallScreen(mainActivity, IM800CallControl.CallType.Offnet,
                    false, number);

        } else {
            Log.debug("elvavoOut activity is null or Finishing, cannot use it to launch dialog");
        }
    }

    /**
     * Returns true while either an in-app call or a phone call is active, and shows an untitled
     * text dialog only when showDialog is set.
     */
    protected boolean checkCallRestricted(boolean showDialog) {
        if (CallHelper.isCallInProgress() || CallHelper.isPhoneCallActive(getContext())) {
            Log.debug(TAG, "isInCallRestricted = true");

            if (showDialog) {
                AlertDialog.Builder builder = ElvavoDialogFactory.createTextDialogBuilder(
                        getActivity(), "", getActivity().getString(
                                R.string.CALL_ACTIVE_RESTRICTION));

                if (builder == null){
                    Log.e("Cannot initial a dialog!");
                } else {
                    builder.show();
                }
            }
            return true;
        }

        Log.debug(TAG, "isInCallRestricted = false");
        return false;
    }

    /**
     * Builds a new ManagedObjectContext for each check; an empty userJid gives false without a
     * lookup.
     */
    protected boolean hasElvavoAccount() {
        return !TextUtils.isEmpty(userJid)
                && ManagedObjectFactory.ElvavoUser.findElvavoUser(userJid,
                new ManagedObjectContext()) != null;
    }

    protected abstract void updateBlockedState(boolean blocked);

    protected abstract void postRunnable(Runnable runnable);

    protected void blockUser() {
        BlockUserHelper helper = new BlockUserHelper(this, getConnection());
        helper.blockSelectedUsers(phoneNumberInfos, contactName);
    }

    protected void reportUser() {
        ReportUserHelper helper = new ReportUserHelper(this, getConnection());
        helper.reportUsers(phoneNumberInfos, contactName);
    }

    /**
     * Rebuilds the list only when at least one entry's blocked flag differs from the database;
     * entries with no userId are never checked.
     */
    protected void refreshBlockedNumbers() {
        boolean changed = false;
        for (int i = 0; i < phoneNumberInfos.size(); i++) {
            UserPhoneNumberAdapter.Info info = phoneNumberInfos.get(i);
            if (!Strings.isNullOrEmpty(info.userId)) {
                // This local shadows the blocked field, which the assignment after the loop
                // updates.
                boolean blocked = ManagedObjectFactory.UserProfile.isBlockedUser(info.userId);
                if (blocked != info.blocked) {
                    changed = true;
                    info.blocked = blocked;
                }
            }
        }
        if (changed) {
            setupPhoneNumberList();

            // Contact-level state comes from userJid, separate from the per-number flags above,
            // and goes to the subclass hook.
            blocked = ManagedObjectFactory.BlockedUser.isBlocked(userJid);

            updateBlockedState(blocked);
        }
    }

    /**
     * Both routes need a live activity; with none the tap is dropped.
     */
    protected void openChatOrSms(boolean freeChat, String jid, String number) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            if (freeChat) {
                openFreeChat(jid);
            } else {
                openSmsChat(number, mainActivity);
            }
        }
    }

    protected void startCall(boolean onnet, String jid, String number) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            if (onnet) {
                startOnnetCall(jid, mainActivity, false);
            } else {
                startOffnetCall(mainActivity, number, jid);
            }
        }
    }

    protected void startVideoCall(String jid) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            startOnnetCall(jid, mainActivity, true);
        }
    }

    /**
     * Needs a non-empty jid and a signed-in user; otherwise the values are only logged.
     */
    private void openFreeChat(String jid) {
        if (!TextUtils.isEmpty(jid)
                && !TextUtils.isEmpty(ElvavoDatabase.User.getCurrentUser())) {
            ChatRoomFragment chatFrag = new ChatRoomFragment();
            ManagedObjectContext moc = new ManagedObjectContext();
            ElvavoChatRoom chatRoom = ElvavoChatRoomFactory.getOneToOneChatRoom(jid,
                    ElvavoChatType.NATIVE, moc, getConnection());
            // Saves the context that created or loaded the one-to-one room before the chat
            // fragment is shown.
            moc.save();
            chatFrag.setChatRoom2(chatRoom);
            showFragment(chatFrag);
        } else {
            Log.debug(TAG, "openFreeChat jid: " + jid + ", ElvavoDatabase.User.getUserJid(): "
                    + ElvavoDatabase.User.getCurrentUser());
        }
    }

    private void startOffnetCall(MainActivity mainActivity, String number, String jid) {
        if (Strings.isNullOrEmpty(number)) {
            Log.e("Offnet to empty number!!");
        } else {
            makeOffnetCall(mainActivity, number, jid);
        }
    }

    /**
     * listView must already be set, by initComponents, since it is read without a null check.
     */
    protected void setupPhoneNumberList() {
        if (getActivity() == null) {
            return;
        }

        // the list view tag may name a custom adapter class
        Object tag = listView.getTag();
        UserPhoneNumberAdapter adapter = null;
        // A non-empty String tag is used as a class name and built through its five-argument
        // constructor with false as the last value. Any failure, such as a missing class, missing
        // constructor or wrong type, falls back to the four-argument default adapter.
        if (tag instanceof String && !TextUtils.isEmpty((String) tag)) {
            try {
                adapter = (UserPhoneNumberAdapter) Class.forName((String) tag)
                        .getDeclaredConstructor(List.class, Context.class,
                                UserPhoneNumberAdapter.PhoneNumberButtonOnClickListener.class,
                                UserInfoCallHistory.class, boolean.class)
                        .newInstance(phoneNumberInfos, getActivity(), phoneNumberCallbacks,
                                callHistory, false);
            } catch (Exception ignored) {
                // fall back to the default adapter
            }
        }
        phoneNumberAdapter = adapter == null
                ? new UserPhoneNumberAdapter(phoneNumberInfos, getActivity(), phoneNumberCallbacks,
                        callHistory)
                : adapter;
        // A fresh adapter starts busy when a call is already in progress, so rows rebuilt during a
        // call match the receiver-driven busy state.
        phoneNumberAdapter.setBusy(CallHelper.isCallInProgress());
        listView.setItemsCanFocus(true);
        listView.setAdapter(phoneNumberAdapter);
        // The height is adjusted after setAdapter because it depends on the rows the adapter
        // produces.
        UiUtils.adjustListViewHeight(listView);
    }

    private void updateLastSeenDisplay() {
        Log.debug(TAG, "updateLastSeenDisplay");

        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Returns early when the field is absent, there is no listener, or no jid is watched.
        if (this.lastSeenField == null || this.lastSeenListener == null
                || this.lastSeenListener.getWatchedCount() <= 0) {
            return;
        }

        String[] jids = this.lastSeenListener.getWatchedJids();
        LastSeenListener.LastSeenInfo selectedLastSeenInfo = null;
        for (String jid : jids) {
            LastSeenListener.LastSeenInfo lastSeenInfo = LastSeenListener.getLastSeenInfo(jid);
            if (lastSeenInfo == null) {
                continue;
            }
            // Keeps the first known info, then replaces it with any ONLINE one or any with a later
            // date. For example, A offline at 100 then B at 200 selects B, while an ONLINE C is
            // chosen and ends the loop at once.
            if (selectedLastSeenInfo == null
                    || (lastSeenInfo.getState() == ElvavoPresenceManager.LastSeenCallback.LastSeenState.ONLINE)
                    || (lastSeenInfo.getDate().getTime() > selectedLastSeenInfo.getDate()
                            .getTime())) {
                selectedLastSeenInfo = lastSeenInfo;
                if (lastSeenInfo.getState() == ElvavoPresenceManager.LastSeenCallback.LastSeenState.ONLINE) {
                    break;
                }
            }
        }

        if (selectedLastSeenInfo != null) {
            Log.debug(TAG, "selectedLastSeenInfo, jid:" + selectedLastSeenInfo.getJid() + " date:"
                    + selectedLastSeenInfo.getDate().getTime() + " state:"
                    + selectedLastSeenInfo.getState().name());
            // Any running dots animation is stopped before real text is written.
            this.lastSeenField.clearAnimation();
            this.lastSeenAnimation = null;
            switch (selectedLastSeenInfo.getState()) {
                case ONLINE:
                    this.lastSeenField.setText(R.string.ss_online);
                    break;
                case NEVER_SEEN:
                    this.lastSeenField.setText(getResources().getString(
                            R.string.ss_last_seen_title,
                            getResources().getString(R.string.last_seen_hidden)));
                    break;
                default:
                    this.lastSeenField.setText(DateUtil.formatLastSeen(selectedLastSeenInfo.getDate(),
                            activity));
                    break;
            }
        } else {
            Log.debug(TAG, "selectedLastSeenInfo:x");
            // With no info for any watched jid, an animation repeats forever until data arrives or
            // onPause clears it; the null check keeps repeated calls from restarting it.
            if (this.lastSeenAnimation == null) {
                this.lastSeenAnimation = new CharacterByCharacterDisplayTextAnimation(
                        this.lastSeenField, ".....");
                this.lastSeenAnimation.setFormat(getString(R.string.ss_last_seen_title));
                this.lastSeenAnimation.setDuration(2000);
                this.lastSeenAnimation.setRepeatCount(-1);
                this.lastSeenAnimation.setRepeatMode(Animation.RESTART);
                this.lastSeenField.startAnimation(this.lastSeenAnimation);
            }
        }
    }

    private void startOnnetCall(String jid, Activity activity, boolean isVideoCall) {
        // Self-calls are refused only when an activity is given; the comparison is with the
        // signed-in user's id.
        if (TextUtils.equals(ElvavoDatabase.User.getCurrentUser(), jid) && activity != null) {
            AlertDialog.Builder builder = ElvavoDialogFactory.createOkDialogBuilder(activity,
                    R.string.ERROR, R.string.CALL_TO_SELF_ERROR);

            if (builder != null) {
                AlertDialog dialog = builder.create();
                dialog.show();
            }
            return;
        }
        // A call in progress with an attached activity shows the one-call dialog instead of
        // dialing; otherwise the call screen opens.
        if (CallHelper.isCallInProgress() && getActivity() != null) {
            ElvavoDialogFactory.createOnlyOneCallDialog(getActivity()).show();
        } else {
            Log.debug(TAG, "do onnet call");
            CallHelper.startOutgoingCallScreen(activity, IM800CallControl.CallType.Onnet,
                    isVideoCall, jid);
        }
    }

    private void showFragment(Fragment fragment) {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            // Only a MainActivity can host the new fragment; any other host just logs.
            if (activity instanceof MainActivity) {
                ((MainActivity) activity)
                        .showFragment(fragment, true, true, false);
            } else {
                Log.e("This fragment is dismissed.");
            }
        }
    }

    protected void togglePhoneNumbers() {
        phoneNumberCallbacks.toggleExpandedAll();
    }

    private void notifyAdapterChanged() {
        // Posts the redraw to the activity's UI thread; an activity must be attached when a
        // receiver fires.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                phoneNumberAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Adds a status listener only when the session's remote number equals some entry's userId; the
     * break keeps it to one listener per call of this method.
     */
    void attachCallStatusListener(IM800CallSession session) {
        if (session == null) {
            return;
        }

        for (UserPhoneNumberAdapter.Info info : phoneNumberInfos) {
            if (TextUtils.equals(session.getRemoteNumber(), info.userId)) {
                session.addListener(new CallStatusListener(this));
                break;
            }
        }
    }

    /**
     * Turns database changes into work for the fragment: profile and user changes for userJid
     * become handler messages, and any blocked-user change requests a refresh.
     */
    private static class ProfileListener implements ManagedObjectContext.ManagedObjectListener {
        private final WeakReference<UnitedUserFragment> fragmentRef;

        public ProfileListener(UnitedUserFragment fragment) {
            fragmentRef = new WeakReference<UnitedUserFragment>(fragment);
        }

        @Override
        public void onChanged(ManagedObject mo) {
            UnitedUserFragment fragment = fragmentRef.get();
            // Changes that arrive after the fragment is collected or detached are dropped.
            if (fragment == null || fragment.isDetached()) {
                Log.verbose("UnitedUserFragment is released.");
                return;
            }

            if (mo instanceof DBUserProfile) {
                DBUserProfile dbUserProfile = (DBUserProfile) mo;
                String jid = dbUserProfile.getJid();
                if (!Strings.isNullOrEmpty(jid) && jid.equals(fragment.userJid)) {

                    // The changed profile travels with message 1230, to be read on the handler's
                    // thread.
                    final Message aMessage = fragment.handler.obtainMessage(
                            1230, dbUserProfile);
                    fragment.handler.sendMessage(aMessage);
                }
            } else if (mo instanceof DBElvavoUser) {
                DBElvavoUser dbUser = (DBElvavoUser) mo;
                String jid = dbUser.getJid();
                if (!Strings.isNullOrEmpty(jid) && jid.equals(fragment.userJid)) {
                    // Message 1240 carries only the user's status, not the user object.
                    final Message aMessage = fragment.handler.obtainMessage(
                            1240,
                            dbUser.getStatus());
                    fragment.handler.sendMessage(aMessage);
                }
            } else if (mo instanceof DBBlockedUser) {
                // the block list changed, refresh the UI
                fragment.sendRefreshMessage();
            }
        }
    }

}
