/*
 * Drives a chat room screen: it keeps the room and the view, and turns lifecycle calls, user
 * actions and room events into view updates. Database and contact lookups run in Rx Callables on
 * the io scheduler, deliver results on the Android main thread, and are collected in one
 * CompositeSubscription. For group rooms the presenter registers itself as room listener in
 * onStart and unregisters in onStop; each listener callback is posted through the injected
 * scheduler before touching the view. A ChatRoomSituationManager created in onStart and dropped in
 * onStop supplies status lines and the participant count, and the chatStarted, paused,
 * tutorialShown and leftRoom flags carry state between these calls.
 */
package com.elvavo.elvavo.im.fragment.chatRoom;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.m800.sdk.M800SDK;
import com.m800.sdk.call.IM800CallControl;
import com.m800.sdk.conference.IM800ConferenceSession;
import com.m800.sdk.conference.M800ConferenceManager;
import com.elvavo.Log;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.muc.ElvavoMUC;
import com.elvavo.chat.room.DBChatRoomListener;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.chat.room.ElvavoChatRoomProperty;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.connect.object.IChatRoomListener;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.helper.CallHelper;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.ui.contacts.BlockUserHelper;
import com.elvavo.elvavo.ui.contacts.ReportUserHelper;
import com.elvavo.elvavo.ui.contacts.UserPhoneNumberAdapter;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.ContactUtils;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.elvavo.utils.TempFixUtils;
import com.elvavo.utils.ElvavoScheduler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ChatRoomPresenterImpl implements IChatRoomListener, ChatRoomPresenter {

    private static final String TAG = ChatRoomPresenterImpl.class.getSimpleName();

    /**
     * Obtained once in the constructor and used only by updateConferenceState.
     */
    private M800ConferenceManager conferenceManager;
    private Context context;
    private ChatRoomPresenter.View view;
    private ElvavoConnectMassMarket massMarket;
    private ElvavoChatRoom chatRoom;
    private String chatName;
    /**
     * Once true, checkUnknownUser skips its lookup; it is written to and read back from the
     * saved-state Bundle, so a recreated screen does not show the unknown-user banner again.
     */
    private boolean chatStarted;
    /**
     * Set by suspendUpdates and cleared by resumeUpdates; in onResume a native room shows call
     * controls while this is true, even with no call in progress.
     */
    private boolean paused;
    /**
     * True only after showFirstTimeTutorial has actually shown the audio tutorial; hideTutorial
     * and the ephemeral tutorial check it before changing the tutorial views.
     */
    private boolean tutorialShown = false;
    /**
     * Set through the scheduler by onRoomDeleted; while true, onStop leaves the situation manager
     * enabled and in place instead of discarding it.
     */
    private boolean leftRoom;

    /**
     * Null for SMS rooms and between onStop and the next onStart, which is why most callers
     * null-check it.
     */
    private ChatRoomSituationManager situationManager;
    /**
     * Filled by checkUnknownUser on the io thread with at most one entry, the other participant,
     * and handed to the report and block helpers.
     */
    private List<UserPhoneNumberAdapter.Info> unknownUsers;
    private ElvavoScheduler scheduler;
    private CompositeSubscription subscriptions;
    private DBChatRoomListener chatRoomListener;

    public ChatRoomPresenterImpl(Context context, ChatRoomPresenter.View view, ElvavoChatRoom chatRoom, ElvavoConnectMassMarket massMarket, ElvavoScheduler scheduler, DBChatRoomListener chatRoomListener) {
        this.context = context;
        this.view = view;
        this.chatRoom = chatRoom;
        this.massMarket = massMarket;
        this.scheduler = scheduler;
        this.chatRoomListener = chatRoomListener;
        subscriptions = new CompositeSubscription();
        conferenceManager = M800ConferenceManager.getInstance(context);
    }

    @Override
    public void initialize() {
        // The view gets the room before the tutorial, unknown-user and conference checks, which
        // all render into it.
        view.setChatRoom(chatRoom);

        showFirstTimeTutorial();
        checkUnknownUser();
        updateConferenceState();
    }

    @Override
    public void onResume() {
        // Sets the title and header for each chat type; any other type gets no title work here,
        // only the situation refresh at the end.
        switch (chatRoom.getChatType()) {
            case SYSTEM_TEAM:
                view.setTitleResource(R.string.ADMINBOX_TITLE);
                break;

            case GROUP:
                // Group rooms are cast to ElvavoMUC to read their name, so a GROUP room of another
                // class would throw a ClassCastException here.
                chatName = ((ElvavoMUC) chatRoom).getRoomName();
                view.setTitle(chatName);
                view.showGroupHeader();
                // Group rooms that are not read-only offer Add Member only when conference calling
                // is enabled. Otherwise the new-user tutorial is hidden.
                if (!chatRoom.isReadonly()) {
                    if (ConfigUtils.isConferenceCallEnabled()) {
                        view.showAddMemberButton();
                    } else {
                        view.hideNewUserTutorial();
                    }
                }
                break;

            case NATIVE: {
                loadChatName();

                // With on-net calling disabled in config, the call controls are left untouched for
                // native rooms.
                if (!ConfigUtils.isOnnetCallButtonInChatRoomEnabled()) {
                    break;
                }

                // Regarding call control
                if (paused || CallHelper.isCallInProgress()) {
                    view.showCallControls();
                } else {
                    view.showCallUnavailable();
                }
                break;
            }

            case SMS: {
                loadChatName();

                // SMS rooms always have input disabled here; the SMS banner appears only when
                // off-net calling is enabled.
                view.setInputEnabled(false);
                if (ConfigUtils.isOffnetCallButtonInChatRoomEnabled()) {
                    view.showSmsBanner();
                }
                break;
            }
        }

        // Null when onStart created no manager, as for SMS rooms, so those rooms skip this
        // refresh.
        if (situationManager != null) {
            situationManager.clearLastText();
            situationManager.scheduleUpdate();
        }
    }

    @Override
    public void onStart() {
        loadChatTheme();
        showEphemeralTutorialIfNeeded();
        setupSituationManager();

        // Registration uses the same GROUP condition and room jid as the removal in onStop; the
        // two must stay paired or the listener would outlive the screen.
        if(chatRoom.getChatType() == ElvavoChatType.GROUP) {
            chatRoomListener.addListener(chatRoom.getRoomJid(), this);
        }
        view.setSmsMode(chatRoom.getChatType() == ElvavoChatType.SMS);
        //Update the send button
        view.setSendButtonEnabled(!chatRoom.getDbRoom().isReadonly());

        updateConferenceState();
    }

    @Override
    public void onStop() {
        if (situationManager != null) {
            // When the room was deleted, the manager is kept as it is; otherwise it reports the
            // ACTIVE state, is disabled and is dropped, so the next onStart builds a new one.
            if (!leftRoom) {
                situationManager.onMessageState(ElvavoMessage.MessageState.ACTIVE);
                situationManager.setEnabled(false);
                situationManager = null;
            }
        }

        if(chatRoom != null && chatRoom.getChatType() == ElvavoChatType.GROUP) {
            chatRoomListener.removeListener(chatRoom.getRoomJid(), this);
        }
    }

    @Override
    public void suspendUpdates() {
        paused = true;
    }

    @Override
    public void resumeUpdates() {
        paused = false;
    }

    @Override
    public void restoreState(final Bundle savedInstanceState) {
        Log.debug(TAG, "onViewCreatedWithState");

        // Bundle.getBoolean returns false when the key is absent, so a Bundle without it leaves
        // the chat unstarted.
        chatStarted = savedInstanceState.getBoolean("extra_chat_started");

        final String chatRoomId = savedInstanceState.getString("extra_chatroom_id");
        Log.debug(TAG, "chatRoomId: " + chatRoomId);
        // With no stored id, the room from the constructor stays in place and the tutorial,
        // unknown-user and conference checks are not repeated here.
        if (TextUtils.isEmpty(chatRoomId)) return;

        // Looks up the room on the io thread, then on the main thread swaps in the found room and
        // runs the same checks as initialize, so those checks see the restored room.
        Subscription subscription = Observable.fromCallable(new Callable<ElvavoChatRoom>() {
            @Override
            public ElvavoChatRoom call() throws Exception {
                return ElvavoChatRoomFactory.findChatRoom(chatRoomId, new ManagedObjectContext(), massMarket);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ElvavoChatRoom>() {
                    @Override
                    public void call(ElvavoChatRoom room) {
                        chatRoom = room;
                        view.restoreChatRoom(chatRoom, savedInstanceState);

                        // Regarding the first time tutorial
                        showFirstTimeTutorial();
                        // Check unknown user
                        checkUnknownUser();
                        //Update the conference state
                        updateConferenceState();
                    }
                });
        subscriptions.add(subscription);
    }

    @Override
    public void saveState(final Bundle outState) {
        // The room jid is stored under the key restoreState reads, so a room that was saved is
        // looked up again by that jid after recreation.
        if (chatRoom != null) {
            outState.putString("extra_chatroom_id", chatRoom.getRoomJid());
        }

        outState.putBoolean("extra_chat_started", chatStarted);
    }

    @Override
    public void setChatName(String name) {
        chatName = name;
        view.setTitle(chatName);
    }

    @Override
    public String getChatName() {
        return this.chatName;
    }

    @Override
    public void hideTutorial() {
        // Acts only if the audio tutorial was shown by this presenter; it then switches to a
        // non-dismissable ephemeral tutorial without options and disables the menu.
        if (tutorialShown) {
            view.hideEphemeralTutorial();
            view.setTutorialDismissable(false);
            view.setOptionsVisible(false);
            view.showEphemeralTutorial();
            view.setMenuEnabled(false);
        }
    }

    @Override
    public void setMessageState(ElvavoMessage.MessageState state) {
        if (situationManager != null) {
            situationManager.onMessageState(state);
        }
    }

    @Override
    public void refreshHeader() {
        // A writable group gets the join banner, other non-system rooms get the owner's avatar,
        // and system team rooms get neither.
        if(chatRoom.getDbRoom().getType() == ElvavoChatType.GROUP) {
            if(!chatRoom.getDbRoom().isReadonly()) {
                view.showJoinBanner();
            }
        } else if (chatRoom.getDbRoom().getType() != ElvavoChatType.SYSTEM_TEAM) {
            view.setAvatar(chatRoom.getOwnerJid(), chatRoom.getChatType());
        }
    }

    @Override
    public void onReportUser(ReportUserHelper reportUserHelper) {
        // Also marks the chat started, so the unknown-user banner stays hidden for the rest of
        // this screen and after a state restore.
        reportUserHelper.reportUsers(unknownUsers, chatName);
        chatStarted = true;
        view.setUnknownUserBanner(false);
    }

    @Override
    public void onBlockUser(BlockUserHelper blockUserHelper) {
        blockUserHelper.blockSelectedUsers(unknownUsers, chatName);
        chatStarted = true;
        view.setUnknownUserBanner(false);
    }

    @Override
    public void markChatStarted() {
        chatStarted = true;
        view.setUnknownUserBanner(false);
    }

    @Override
    public void refreshGroupState() {
        if(chatRoom.getDbRoom().getType() == ElvavoChatType.GROUP) {
            if(!chatRoom.getDbRoom().isReadonly()) {
                view.showJoinBanner();
            }
        }
    }

    @Override
    public void startCall(IM800CallControl.CallType callType) {
        // An existing call takes priority: its screen is brought back and callType is ignored.
        if (CallHelper.isCallInProgress()) {
            CallHelper.startExistedCallScreen(context);
        } else {
            view.showCallUi(callType);
        }
    }

    @Override
    public void showMembers() {
        // Reads the count from the situation manager built in onStart; for example 20 participants
        // request off-net permission from the hosting MainActivity, while 21 open the member list,
        // and the cast needs the context to be a MainActivity.
        if (situationManager.getParticipantCount() <= 20) {
            ((MainActivity) context).requestOffnetPermission(chatRoom.getRoomJid());
        } else {
            view.showMemberList();
        }
    }

    @Override
    public void onRoomDeleted(String s, ElvavoChatType elvavoChatType) {
        // Only records that the room was deleted; the flag changes what onStop does with the
        // situation manager.
        scheduler.execute(new Runnable() {
            @Override
            public void run() {
                leftRoom = true;
            }
        });
    }

    @Override
    public void onRoomLeft(String s) {

    }

    @Override
    public void onRoomSubjectChanged(String chatRoomJid, final String chatRoomSubject) {
        // Updates only the displayed title; chatName keeps its old value, so getChatName and the
        // report and block helpers still see the previous name.
        scheduler.execute(new Runnable() {
            @Override
            public void run() {
                view.setTitle(chatRoomSubject);
            }
        });
    }

    @Override
    public void onRoomRenamed(final String chatRoomJid, final String chatRoomName) {
        scheduler.execute(new Runnable() {
            @Override
            public void run() {
                // The new name is passed on as the theme argument only when it is non-empty, but
                // the content is refreshed in either case.
                if (!TextUtils.isEmpty(chatRoomName)) {
                    view.setChatTheme(chatRoomName, chatRoomJid);
                }
                view.refreshContent();
            }
        });
    }

    @Override
    public void onRoomAdded(String roomJid, ElvavoChatType chatType) {

    }

    @Override
    public void onRoomUpdated(String roomJid, ElvavoChatType chatType, Date messageDate) {

    }

    @Override
    public void onRoomUnreadChanged(String roomJid, ElvavoChatType chatType, int unreadCount) {

    }

    @Override
    public void onCurrentUserLeft(final String roomJid) {
        scheduler.execute(new Runnable() {
            @Override
            public void run() {
                // Turns off calling, sending, the info bar and the banner, then marks the database
                // room read-only so later refreshHeader, refreshGroupState and onStart calls treat
                // the room as read-only.
                view.setCallButtonEnabled(false);
                view.setSendButtonEnabled(false);
                view.setInfoBarVisible(false);
                view.setBannerVisible(false);
                if (situationManager != null) {
                    situationManager.scheduleUpdate();
                }
                chatRoom.getDbRoom().setReadonly(true);
                view.refreshContent();
            }
        });
    }

    @Override
    public void onParticipantAdded(String chatRoomJid, ElvavoChatType chatType, DBChatParticipant participant) {
        scheduler.execute(new Runnable() {
            @Override
            public void run() {
                // Mirrors onCurrentUserLeft: being added back clears the removed flag and turns
                // sending on again.
                chatRoom.getDbRoom().setReadonly(false);
                view.setSendButtonEnabled(true);
                view.refreshContent();
                if (situationManager != null) {
                    situationManager.scheduleUpdate();
                }
            }
        });
    }

    @Override
    public void onParticipantRoleChanged(String chatRoomJid, DBChatParticipant participant) {

    }

    @Override
    public void onRoomPropertyChanged(String chatRoomJid, String property, String value) {

    }

    @Override
    public void onParticipantLeft(String chatRoomJid, ElvavoChatType chatType, final DBChatParticipant participant) {
        // A departing participant changes only the situation line, so it just schedules a
        // situation update.
        scheduler.execute(new Runnable() {
            @Override
            public void run() {
                if (situationManager != null) {
                    situationManager.scheduleUpdate();
                }
            }
        });
    }

    private void setupSituationManager() {
        // SMS rooms never get a situation manager, so setMessageState and the refresh in onResume
        // do nothing for them.
        if (chatRoom.getChatType() != ElvavoChatType.SMS) {
            // An existing manager, such as one kept by onStop after the room was deleted, is
            // reused, and it is enabled again in either case.
            if (situationManager == null) {
                situationManager = new ChatRoomSituationManager(context, chatRoom, massMarket);
                situationManager.setEventListener(new ChatRoomSituationManager.EventListener() {
                    @Override
                    public void onClear() {
                        Log.debug(TAG, "onConnectionProblemOccur");
                    }

                    @Override
                    public void onStatusChanged(CharSequence status) {
                        Log.debug(TAG, "onChatRoomSituationUpdate message:" + status);
                        view.showSituationMessage(status.toString());
                    }

                    @Override
                    public void onLastSeenChanged(String userId, Date date, CharSequence lastSeen) {
                        Log.debug(TAG, "onLastSeenUpdate jid:" + userId + " lastSeen:" + lastSeen);
                    }
                });
            }

            situationManager.setEnabled(true);
        }
    }

    private void loadChatTheme() {
        // Only group rooms load a theme; a null or empty theme leaves the view's current theme in
        // place.
        if (chatRoom.getDbRoom().getType().equals(ElvavoChatType.GROUP)) {
            Subscription subscription = Observable.fromCallable(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    return chatRoom.getRoomProperty(ElvavoChatRoomProperty.theme.getPropertyName());
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<String>() {
                        @Override
                        public void call(String theme) {
                            if (!TextUtils.isEmpty(theme)) {
                                view.setChatTheme(theme, chatRoom.getRoomJid());
                            }
                        }
                    });
            subscriptions.add(subscription);
        }
    }

    private void showFirstTimeTutorial() {
        // Regarding the first time tutorial
        if (PrefStore.getBoolean("firstTimeUser", true)) {
            // Display hold to audio tutorial if first time
            if (!chatRoom.getDbRoom().isReadonly()) {
                if (chatRoom.getChatType() != ElvavoChatType.SMS) {
                    view.showTutorialLayout(R.layout.audio_message_tutorial, true);
                    PrefStore.putBoolean("firstTimeUser", false); //this will not be true from now
                    tutorialShown = true;
                }
            }
        }
    }

    private void showEphemeralTutorialIfNeeded() {
        // Regarding the first time tutorial for ephemeral message
        if (PrefStore.getBoolean("firstTimeEphemeral", true)) {
            Subscription subscription = Observable.fromCallable(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return TempFixUtils.hasIncomingMessageOfType(chatRoom.getRoomJid(), IM800Message.MessageContentType.ephemeral);
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean hasEphemeral) {
                            if (hasEphemeral) {
                                // If the audio tutorial is showing, it switches the ephemeral
                                // tutorial to non-dismissable before the receive-timeout tutorial
                                // is laid out without options.
                                if (tutorialShown) {
                                    view.hideEphemeralTutorial();
                                    view.setTutorialDismissable(false);
                                }
                                view.showTutorialLayout(R.layout.receive_timeout_message_tutorial, false);
                            }
                        }
                    });

            subscriptions.add(subscription);
        }
    }

    private void checkUnknownUser() {
        // The lookup runs only for native rooms not yet marked started and only when the
        // unknown-user reminder is enabled in config.
        if (!chatStarted && ConfigUtils.isUnknownUserReminderEnabled() && chatRoom.getChatType() == ElvavoChatType.NATIVE) {
            Subscription subscription = Observable.fromCallable(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    // The other participant is found by the owner jid within this room, and its
                    // jid is used for both the block check and the user lookup.
                    String otherUserId = ManagedObjectFactory.ChatParticipant.findChatParticipant(chatRoom.getOwnerJid(), chatRoom.getRoomJid(), false, new ManagedObjectContext()).getJid();
                    boolean blocked = ManagedObjectFactory.UserProfile.isBlockedUser(otherUserId);

                    // A participant counts as unknown when they are not blocked and have no Elvavo
                    // user record, so info.blocked is always false here.
                    if (!blocked && ManagedObjectFactory.ElvavoUser.findElvavoUser(otherUserId, new ManagedObjectContext()) == null) {
                        unknownUsers = new ArrayList<>();
                        UserPhoneNumberAdapter.Info info = new UserPhoneNumberAdapter.Info();
                        info.userId = otherUserId;
                        // The user id also fills the phone number field, so the helpers receive
                        // the jid in both places.
                        info.phoneNumber = otherUserId;
                        info.blocked = blocked;
                        unknownUsers.add(info);

                        return true;
                    }
                    return false;
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean unknownUser) {
                            // Shows the banner when an unknown user was found and hides it
                            // otherwise.
                            view.setUnknownUserBanner(unknownUser);
                        }
                    });
            subscriptions.add(subscription);
        }
    }

    private void loadChatName() {
        Subscription subscription = Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                // SMS rooms resolve the display name by address, other rooms by jid; both fall
                // back to the ANONYMOUS string.
                if (chatRoom.getChatType() == ElvavoChatType.SMS) {
                    return ContactUtils.getDisplayNameByAddress(chatRoom.getOwnerJid(), context.getString(R.string.ANONYMOUS));
                } else {
                    return ContactUtils.getDisplayNameByJid(chatRoom.getOwnerJid(), context.getString(R.string.ANONYMOUS));
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String name) {
                        // Stored as well as shown, because getChatName and the report and block
                        // helpers read chatName.
                        chatName = name;
                        view.setTitle(chatName);
                    }
                });
        subscriptions.add(subscription);
    }

    /**
     * Restores the conference state
     */
    @Override
    public void updateConferenceState() {
        // Does nothing until the SDK is initialized. An IllegalStateException from getSession
        // means the conference SDK is not ready yet, and the view keeps its current state.
        if (M800SDK.isInitialized()) {
            IM800ConferenceSession session = null;
            try {
                // A session that already exists for this room jid keeps the conference control
                // disabled.
                session = conferenceManager.getSession(chatRoom.getRoomJid());
            } catch (IllegalStateException exception) {
                Log.debug(TAG, "The conference SDK is not ready" + exception);
                return;
            }
            // Conference is enabled only when no session was returned and a conference is ongoing
            // in the room.
            if (null == session && conferenceManager.isConferenceOngoing(chatRoom.getRoomJid())) {
                this.view.setConferenceEnabled(true);
            } else {
                this.view.setConferenceEnabled(false);
            }
        }
    }
}
