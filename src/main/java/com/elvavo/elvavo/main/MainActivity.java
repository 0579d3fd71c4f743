package com.elvavo.elvavo.main;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.m800.sdk.call.IM800CallControl;
import com.m800.sdk.conference.IM800ConferenceSession;
import com.m800.sdk.conference.M800ConferenceManager;
import com.elvavo.Log;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.CallManager;
import com.elvavo.elvavo.call.helper.CallHelper;
import com.elvavo.elvavo.dialog.ElvavoSurveyDialog;
import com.elvavo.elvavo.dialog.ElvavoSurveyUtil;
import com.elvavo.elvavo.im.fragment.chatContacts.InviteMemberFragment;
import com.elvavo.elvavo.im.fragment.chatRoom.ChatRoomFragment;
import com.elvavo.elvavo.multiplemediaselect.multimediafolder.MediaObject;
import com.elvavo.elvavo.ui.call.EndCallDialogFragment;
import com.elvavo.elvavo.ui.conference.ConferenceIncomingActivity;
import com.elvavo.elvavo.ui.conference.ConferenceOngoingActivity;
import com.elvavo.elvavo.ui.contacts.ContactType;
import com.elvavo.elvavo.ui.contacts.UnknownUserInfoFragment;
import com.elvavo.elvavo.ui.contacts.UserInfoFragment;
import com.elvavo.elvavo.utils.ContactUtils;
import com.elvavo.elvavo.utils.NavigationHelper;
import com.elvavo.elvavo.utils.permissions.PermissionRequestAction;
import com.elvavo.elvavo.widget.MaaiiDrawerLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The main screen. The content frame shows one section (chats, calls, contacts, ...) or a screen
 * opened from it, and the left drawer holds MenuListFragment. Other components open a section or
 * screen here through the "com.elvavo.elvavo.open_slide_menu" extra, which carries a
 * SwitchContentOptions ordinal.
 */
public class MainActivity extends BaseActivity {

    private static final String TAG = "MainActivity";

    private static final int REQUEST_CODE_OFFNET_PERMISSION = 1140;
    private static final int REQUEST_CODE_OUTGOING_CALL_PERMISSION = 1141;

    private static WeakReference<MainActivity> instance = new WeakReference<MainActivity>(null);

    private MaaiiDrawerLayout drawerLayout;
    private final ElvavoFragmentHelper fragmentHelper = new ElvavoFragmentHelperImp();

    // Kept until the chat room's media panel hands them to its presenter.
    private String pendingRoomId;
    private ArrayList<MediaObject> selectedMedia;

    // The room whose conference starts once the microphone permission is granted.
    private String pendingConferenceRoomId;

    // The call of the legacy CallManager that is dialled once the microphone permission is granted.
    private CallManager.CallRequest pendingCallRequest;

    private boolean saveInstanceStateCalled;
    private int bottomMenuVisibility = View.GONE;

    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int requestCode = intent.getIntExtra("com.elvavo.elvavo.broadcast.extra.request_code", -1);
            boolean granted = intent.getBooleanExtra("com.elvavo.elvavo.broadcast.extra.permissions_result", false);
            if (requestCode == REQUEST_CODE_OFFNET_PERMISSION) {
                String roomId = pendingConferenceRoomId;
                pendingConferenceRoomId = null;
                if (granted && roomId != null) {
                    M800ConferenceManager.getInstance(MainActivity.this).createSession(roomId);
                    CallHelper.startConferenceCallScreen(MainActivity.this, roomId);
                }
            } else if (requestCode == REQUEST_CODE_OUTGOING_CALL_PERMISSION) {
                CallManager.CallRequest callRequest = pendingCallRequest;
                pendingCallRequest = null;
                if (granted && callRequest != null) {
                    Log.info(TAG, "Outgoing call result: " + callRequest.call());
                }
            }
        }
    };

    public enum ElvavoMenuItem {
        chats,
        calls,
        contacts,
        find_friends,
        dial_pad,
        store,
        setting,
        browser,
        Social
    }

    public enum SwitchContentOptions {
        OPEN_SLIDE_MENU_CHATS,
        OPEN_SLIDE_MENU_CALL_HISTORY,
        OPEN_SLIDE_MENU_ACCOUNT,
        OPEN_SLIDE_MENU_CALL_SCREEN,
        OPEN_SLIDE_MENU_CONFERENCE_CALL_SCREEN,
        OPEN_SLIDE_MENU_CONFERENCE_INCOMING_CALL_SCREEN,
        OPEN_INVITE_MEMBER,
        OPEN_USER_INFO,
        OPEN_UNKNOWN_USER_INFO,
        OPEN_END_CALL_DIALOG,
        OPEN_SURVEY_DIALOG
    }

    /**
     * Maps the sections of the slide menu to the fragments that show them.
     */
    public interface ElvavoFragmentHelper {
        ElvavoMenuItem getMenuItemFor(Class<?> fragmentClass);

        Class<? extends Fragment> getFragmentClassFor(ElvavoMenuItem menuItem);
    }

    /**
     * A content fragment that handles Back itself returns true from handleBackPress.
     */
    public interface IOnBackPressedInterceptor {
        boolean handleBackPress();
    }

    public static MainActivity getInstance() {
        return instance.get();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.info(TAG, "onCreate");
        // BaseActivity has sent the user to the splash screen: nothing is shown here.
        if (isFinishing()) {
            return;
        }
        instance = new WeakReference<MainActivity>(this);

        drawerLayout = new MaaiiDrawerLayout(this);
        View content = getLayoutInflater().inflate(R.layout.main_activity_view, drawerLayout, false);
        drawerLayout.addView(content, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout menuFrame = new FrameLayout(this);
        menuFrame.setId(R.id.left);
        DrawerLayout.LayoutParams menuParams = new DrawerLayout.LayoutParams(
                (int) (280 * getResources().getDisplayMetrics().density), ViewGroup.LayoutParams.MATCH_PARENT);
        menuParams.gravity = Gravity.START;
        drawerLayout.addView(menuFrame, menuParams);
        setContentView(drawerLayout);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(permissionReceiver,
                new IntentFilter("com.elvavo.elvavo.broadcast.permission_result"));

        // Restored fragments come back by themselves; only a fresh start adds the menu and the
        // first section.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.left, new MenuListFragment())
                    .commit();
            openMenuItem(ElvavoMenuItem.chats);
            // The first section is in place before the intent may open a screen over it.
            getSupportFragmentManager().executePendingTransactions();
            handleIntent(getIntent());
        } else {
            pendingRoomId = savedInstanceState.getString("pending_room_id");
            bottomMenuVisibility = savedInstanceState.getInt("bottom_menu_visibility", View.GONE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        saveInstanceStateCalled = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        saveInstanceStateCalled = true;
        outState.putString("pending_room_id", pendingRoomId);
        outState.putInt("bottom_menu_visibility", bottomMenuVisibility);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(permissionReceiver);
        if (instance.get() == this) {
            instance.clear();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home opens the slide menu on a section root and goes back on any screen above it.
        if (item.getItemId() == android.R.id.home) {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                onBackPressed();
            } else {
                showDrawer(drawerLayout.isDrawerOpen(Gravity.START) ? 1 : 0);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            showDrawer(1);
            return;
        }

        Fragment content = getContentFragment();
        if (content instanceof IOnBackPressedInterceptor && ((IOnBackPressedInterceptor) content).handleBackPress()) {
            return;
        }

        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else if (content != null && !fragmentHelper.getFragmentClassFor(ElvavoMenuItem.chats).isInstance(content)) {
            openMenuItem(ElvavoMenuItem.chats);
        } else {
            super.onBackPressed();
        }
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        int option = intent.getIntExtra("com.elvavo.elvavo.open_slide_menu", -1);
        if (option < 0 || option >= SwitchContentOptions.values().length) {
            return;
        }
        // Removed so that the same request is not handled again when the intent is read later.
        intent.removeExtra("com.elvavo.elvavo.open_slide_menu");
        SwitchContentOptions switchContentOption = SwitchContentOptions.values()[option];
        Log.info(TAG, "handleIntent " + switchContentOption);

        switch (switchContentOption) {
            case OPEN_SLIDE_MENU_CHATS: {
                openMenuItem(ElvavoMenuItem.chats);
                String roomId = intent.getStringExtra("com.elvavo.elvavo.open_chatroom");
                String missedCallJid = intent.getStringExtra("com.elvavo.elvavo.missed_call.jid");
                if (!TextUtils.isEmpty(roomId)) {
                    @SuppressWarnings("unchecked")
                    ArrayList<MediaObject> media = (ArrayList<MediaObject>) intent.getSerializableExtra("multiple_media");
                    if (media != null) {
                        setPendingRoomId(roomId);
                        setSelectedMedia(media);
                    }
                    openChatRoom(ElvavoChatRoomFactory.getOrCreateChatRoom(roomId, ElvavoChatType.NATIVE,
                            new ManagedObjectContext(), getConnectMassMarket()));
                } else if (!TextUtils.isEmpty(missedCallJid)) {
                    ManagedObjectContext moc = new ManagedObjectContext();
                    ElvavoChatRoom chatRoom = ElvavoChatRoomFactory.getOneToOneChatRoom(missedCallJid,
                            ElvavoChatType.NATIVE, moc, getConnectMassMarket());
                    moc.save();
                    openChatRoom(chatRoom);
                }
                break;
            }
            case OPEN_SLIDE_MENU_CALL_HISTORY: {
                openMenuItem(ElvavoMenuItem.calls);
                // The free call action of the missed-call notification calls the caller back.
                String missedCallJid = intent.getStringExtra("com.elvavo.elvavo.missed_call.jid");
                if (!TextUtils.isEmpty(missedCallJid)) {
                    CallHelper.startOutgoingCallScreen(this, IM800CallControl.CallType.Onnet, false, missedCallJid);
                }
                break;
            }
            case OPEN_SLIDE_MENU_ACCOUNT:
                NavigationHelper.openUserAccount(this);
                break;
            case OPEN_SLIDE_MENU_CALL_SCREEN:
                CallHelper.startExistedCallScreen(this);
                break;
            case OPEN_SLIDE_MENU_CONFERENCE_CALL_SCREEN:
            case OPEN_SLIDE_MENU_CONFERENCE_INCOMING_CALL_SCREEN: {
                Intent conferenceIntent = new Intent(this,
                        switchContentOption == SwitchContentOptions.OPEN_SLIDE_MENU_CONFERENCE_CALL_SCREEN
                                ? ConferenceOngoingActivity.class : ConferenceIncomingActivity.class);
                conferenceIntent.putExtra("IM800ChatRoom.RoomId", intent.getStringExtra("IM800ChatRoom.RoomId"));
                startActivity(conferenceIntent);
                break;
            }
            case OPEN_INVITE_MEMBER: {
                String roomId = getActiveConferenceId();
                if (roomId == null) {
                    Log.warn(TAG, "No conference to invite members to");
                    break;
                }
                // back_activity is set by the ongoing conference screen and clear from the
                // participant list; Back returns to the screen that asked.
                InviteMemberFragment inviteMemberFragment = findOrCreateFragment(InviteMemberFragment.class);
                inviteMemberFragment.configure(intent.getBooleanExtra("com.elvavo.elvavo.back_activity", false)
                                ? InviteMemberFragment.Action.INVITE_MEMBER_FROM_CONFERENCE_CALL
                                : InviteMemberFragment.Action.INVITE_MEMBER_FROM_PARTICIPANTS,
                        roomId, null, null);
                showFragment(inviteMemberFragment, true);
                break;
            }
            case OPEN_USER_INFO: {
                long contactId = intent.getLongExtra("key_contact_id", -1);
                String jid = intent.getStringExtra("key_jid");
                UserInfoFragment userInfoFragment = findOrCreateFragment(UserInfoFragment.class);
                if (jid != null) {
                    userInfoFragment.setNativeContact(contactId, ContactUtils.getElvavoUserIdentifier(jid));
                    userInfoFragment.setContactType(ContactType.ELVAVO);
                } else {
                    userInfoFragment.setNativeContact(contactId, intent.getStringExtra("key_phone"));
                    userInfoFragment.setContactType(ContactType.NATIVE);
                }
                showFragment(userInfoFragment, true);
                break;
            }
            case OPEN_UNKNOWN_USER_INFO: {
                UnknownUserInfoFragment unknownUserInfoFragment = findOrCreateFragment(UnknownUserInfoFragment.class);
                unknownUserInfoFragment.setDisplayName(intent.getStringExtra("key_user_name"));
                unknownUserInfoFragment.setJid(intent.getStringExtra("key_jid"));
                unknownUserInfoFragment.setContactType(ContactType.ELVAVO);
                showFragment(unknownUserInfoFragment, true);
                break;
            }
            case OPEN_END_CALL_DIALOG:
                EndCallDialogFragment.newInstance(intent.getStringExtra("com.elvavo.elvavo.end_call.jid"),
                        intent.getStringExtra("com.elvavo.elvavo.end_call.number"),
                        intent.getStringExtra("com.elvavo.elvavo.end_call.social_id"),
                        intent.getIntExtra("com.elvavo.elvavo.end_call.terminate_code", 0),
                        intent.getLongExtra("com.elvavo.elvavo.end_call.duration", 0L),
                        intent.getDoubleExtra("com.elvavo.elvavo.end_call.credit_used", 0D),
                        intent.getStringExtra("com.elvavo.elvavo.call.id"))
                        .show(getSupportFragmentManager(), "EndCallDialogFragment");
                break;
            case OPEN_SURVEY_DIALOG: {
                int type = intent.getIntExtra("com.elvavo.elvavo.open_survey_dialog.type",
                        ElvavoSurveyUtil.SurveyType.CallOnnet.ordinal());
                new ElvavoSurveyDialog(this, ElvavoSurveyUtil.SurveyType.values()[type]).show();
                break;
            }
            default:
                Log.warn(TAG, "Unhandled option " + switchContentOption);
                break;
        }
    }

    private String getActiveConferenceId() {
        for (IM800ConferenceSession session : M800ConferenceManager.getInstance(this).getConferenceSessions()) {
            if (session != null) {
                return session.getConferenceId();
            }
        }
        return null;
    }

    public void openChatRoom(ElvavoChatRoom chatRoom) {
        if (chatRoom == null) {
            Log.error(TAG, "No chat room to open");
            return;
        }
        ChatRoomFragment chatRoomFragment = findOrCreateFragment(ChatRoomFragment.class);
        chatRoomFragment.setChatRoom2(chatRoom);
        showFragment(chatRoomFragment, true);
    }

    /* Sections */

    public void openMenuItem(ElvavoMenuItem menuItem) {
        openMenuItemWithOptions(menuItem, false, true);
    }

    /**
     * @param retainBackStack keeps the screens opened so far, so Back returns to them
     * @param showContent closes the slide menu to show the section
     */
    public void openMenuItemWithOptions(ElvavoMenuItem menuItem, boolean retainBackStack, boolean showContent) {
        Log.info(TAG, "openMenuItem " + menuItem);
        if (menuItem == ElvavoMenuItem.dial_pad) {
            NavigationHelper.openKeypad(this);
            return;
        }
        Class<? extends Fragment> fragmentClass = fragmentHelper.getFragmentClassFor(menuItem);
        if (fragmentClass == null) {
            Log.error(TAG, "No fragment for menu item " + menuItem);
            return;
        }
        Fragment fragment = findOrCreateFragment(fragmentClass, true);
        if (fragment == getContentFragment()) {
            if (showContent) {
                showDrawer(1);
            }
            return;
        }
        if (!retainBackStack) {
            clearBackStack();
        }
        switchContent(fragment, retainBackStack, showContent, false);
    }

    public void showFragmentForMenuItem(ElvavoMenuItem menuItem, Fragment fragment) {
        clearBackStack();
        switchContent(fragment, false, true, false);
        sendContentSwitched(menuItem);
    }

    /* Content */

    public Fragment getContentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    public Fragment getLeftDrawerFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.left);
    }

    public Fragment getBottomMenuFragment() {
        return getSupportFragmentManager().findFragmentByTag("bottom_menu");
    }

    public boolean isBottomMenuVisible() {
        return bottomMenuVisibility == View.VISIBLE;
    }

    public void setBottomMenuVisibility(int visibility) {
        bottomMenuVisibility = visibility;
        Fragment bottomMenu = getBottomMenuFragment();
        if (bottomMenu != null && bottomMenu.getView() != null) {
            bottomMenu.getView().setVisibility(visibility);
        }
    }

    public void showFragment(Fragment fragment, boolean addToBackStack) {
        switchContent(fragment, addToBackStack, true, false);
    }

    public void showFragment(Fragment fragment, boolean addToBackStack, boolean showContent, boolean keepContent) {
        switchContent(fragment, addToBackStack, showContent, keepContent);
    }

    public void switchContent(Fragment fragment, boolean addToBackStack) {
        switchContent(fragment, addToBackStack, true, false);
    }

    public void switchContent(ElvavoMenuItem menuItem) {
        openMenuItem(menuItem);
    }

    public void switchContent(ElvavoMenuItem menuItem, Fragment fragment) {
        showFragmentForMenuItem(menuItem, fragment);
    }

    /**
     * Shows the fragment on top of a back stack made of the given fragment classes, bottom first.
     */
    public void switchContent(Fragment fragment, Class<?>[] backStackFragments) {
        clearBackStack();
        for (int i = 0; i < backStackFragments.length; i++) {
            switchContent(findOrCreateFragment(backStackFragments[i], true), i > 0, true, false);
        }
        switchContent(fragment, backStackFragments.length > 0, true, false);
    }

    /**
     * @param addToBackStack Back returns to the current content
     * @param showContent closes the slide menu
     * @param keepContent the current content is hidden instead of replaced, so it keeps its view
     */
    public void switchContent(Fragment fragment, boolean addToBackStack, boolean showContent, boolean keepContent) {
        if (fragment == null) {
            Log.error(TAG, "switchContent: fragment is null");
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment current = getContentFragment();
        if (fragment != current) {
            if (fragment.isAdded()) {
                // Already further down the stack: go back to it.
                popBackToFragment(fragment.getClass());
            } else {
                String tag = fragment.getClass().getName();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                if (keepContent && current != null) {
                    transaction.hide(current);
                    transaction.add(R.id.content_frame, fragment, tag);
                } else {
                    transaction.replace(R.id.content_frame, fragment, tag);
                }
                if (addToBackStack) {
                    transaction.addToBackStack(tag);
                }
                transaction.commitAllowingStateLoss();
            }
        }
        if (showContent) {
            showDrawer(1);
        }
        sendContentSwitched(fragmentHelper.getMenuItemFor(fragment.getClass()));
    }

    private void sendContentSwitched(ElvavoMenuItem menuItem) {
        if (menuItem != null) {
            Intent intent = new Intent("com.elvavo.elvavo.event.content_switched");
            intent.putExtra("menu_item", menuItem);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    public <T extends Fragment> T findOrCreateFragment(Class<?> fragmentClass) {
        return findOrCreateFragment(fragmentClass, false);
    }

    /**
     * @param reuse returns the instance already in this activity when there is one; otherwise, or
     *              when false, a new instance is created
     */
    @SuppressWarnings("unchecked")
    public <T extends Fragment> T findOrCreateFragment(Class<?> fragmentClass, boolean reuse) {
        if (reuse) {
            Fragment existing = getSupportFragmentManager().findFragmentByTag(fragmentClass.getName());
            if (existing != null) {
                return (T) existing;
            }
        }
        return (T) Fragment.instantiate(this, fragmentClass.getName());
    }

    public Fragment getFragment(Class<?> fragmentClass) {
        return getFragment(fragmentClass, true);
    }

    /**
     * @param create creates the fragment when this activity holds none of the class
     */
    public Fragment getFragment(Class<?> fragmentClass, boolean create) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentClass.getName());
        if (fragment == null && create) {
            fragment = Fragment.instantiate(this, fragmentClass.getName());
        }
        return fragment;
    }

    public boolean backStackHasFragment(Fragment fragment) {
        return fragment != null && fragment.getTag() != null
                && getSupportFragmentManager().findFragmentByTag(fragment.getTag()) == fragment;
    }

    /**
     * Pops the screens above the latest one of the class; when the class is not on the back stack
     * the stack is cleared down to the section.
     */
    public void popBackToFragment(Class<?> fragmentClass) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        for (int i = fragmentManager.getBackStackEntryCount() - 1; i >= 0; i--) {
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(i);
            if (fragmentClass.getName().equals(entry.getName())) {
                fragmentManager.popBackStack(entry.getId(), 0);
                return;
            }
        }
        clearBackStack();
    }

    public void popBackStack() {
        getSupportFragmentManager().popBackStack();
    }

    public void clearBackStack() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /* Drawer */

    public MaaiiDrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    /**
     * True while the screen shows over the lock screen, where the user may not leave for other
     * screens.
     */
    public boolean isRestrictedMode() {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager != null && keyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * @param which 0 opens the slide menu, any other value closes it to show the content
     */
    public void showDrawer(int which) {
        if (which == 0) {
            drawerLayout.openDrawer(Gravity.START);
        } else {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    public boolean hasSavedInstanceStateCalled() {
        return saveInstanceStateCalled;
    }

    /* Chats and calls */

    public String getPendingRoomId() {
        return pendingRoomId;
    }

    public void setPendingRoomId(String pendingRoomId) {
        this.pendingRoomId = pendingRoomId;
    }

    public ArrayList<MediaObject> getSelectedMedia() {
        return selectedMedia;
    }

    public void setSelectedMedia(ArrayList<MediaObject> selectedMedia) {
        this.selectedMedia = selectedMedia;
    }

    /**
     * Opens the SMS chat with the number; a country calling code, when given, is put in front.
     */
    public void openSmsChatRoom(String callCode, String number) {
        if (TextUtils.isEmpty(number)) {
            Log.error(TAG, "openSmsChatRoom: no number");
            return;
        }
        String smsNumber = TextUtils.isEmpty(callCode) ? number : callCode + number;
        ManagedObjectContext moc = new ManagedObjectContext();
        ElvavoChatRoom chatRoom = ElvavoChatRoomFactory.getOneToOneChatRoom(smsNumber, ElvavoChatType.SMS, moc,
                getConnectMassMarket());
        moc.save();
        openChatRoom(chatRoom);
    }

    /**
     * Asks for the microphone, then dials the call of the legacy CallManager.
     */
    public void requestOutgoingCallPermission(CallManager.CallRequest callRequest) {
        pendingCallRequest = callRequest;
        requestAppPermissions(PermissionRequestAction.UseMicrophone, REQUEST_CODE_OUTGOING_CALL_PERMISSION);
    }

    /**
     * Asks for the microphone, then starts the conference call of the room.
     */
    public void requestOffnetPermission(String roomId) {
        pendingConferenceRoomId = roomId;
        requestAppPermissions(PermissionRequestAction.UseMicrophone, REQUEST_CODE_OFFNET_PERMISSION);
    }
}
