/*
 * Binds one chat room's conference call to a ConferenceView. The constructor resolves the SDK
 * managers and the chat room and starts a background HandlerThread. attach() looks up the session
 * for roomId and registers one shared ConferenceListener with the conference manager, the room
 * manager, the session and the room database. It then starts RxJava loads that fetch off the main
 * thread and deliver their results on it. The presenter-owned participants map is rebuilt by those
 * loads, patched by listener events, and redrawn as a sorted list after each change. destroy()
 * cancels the loads, removes the listener and quits the thread.
 */
package com.elvavo.elvavo.ui.conference.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.m800.sdk.M800SDK;
import com.m800.sdk.call.IM800CallControl;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoom;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant;
import com.m800.sdk.conference.IM800ConferenceManager;
import com.m800.sdk.conference.IM800ConferenceSession;
import com.m800.sdk.conference.M800ConferenceError;
import com.m800.sdk.conference.M800ConferenceManager;
import com.m800.sdk.conference.M800ConferenceMediaChannel;
import com.m800.sdk.conference.callback.EndConferenceCallCallback;
import com.m800.sdk.conference.callback.SetParticipantMediaChannelsCallback;
import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.chat.muc.ElvavoMUC;
import com.elvavo.chat.room.DBChatRoomListener;
import com.elvavo.chat.room.ElvavoChatMemberRole;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.connect.object.IChatRoomListener;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.calllog.CallResult;
import com.elvavo.elvavo.calllog.ElvavoCallLogHelper;
import com.elvavo.elvavo.conference.helper.BaseConferenceListener;
import com.elvavo.elvavo.conference.helper.JoinedConferenceSessionHelper;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.ui.conference.ConferenceParticipant;
import com.elvavo.elvavo.ui.conference.ConferenceParticipantComparator;
import com.elvavo.elvavo.ui.conference.MucParticipant;
import com.elvavo.elvavo.ui.conference.view.ChatRoomInfoConferenceView;
import com.elvavo.elvavo.ui.conference.view.ConferenceIncomingView;
import com.elvavo.elvavo.ui.conference.view.ConferenceOngoingView;
import com.elvavo.elvavo.ui.conference.view.ConferenceView;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ImageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ConferenceCallPresenterImpl {
    private static final String TAG = ConferenceCallPresenterImpl.class.getSimpleName();
    /**
     * Keys every lookup made here: the session, room manager listener and participant queries, the
     * room database listener, and the media channel calls.
     */
    private final String roomId;
    private final ConferenceView view;
    /**
     * Collects every Rx subscription started by this presenter so destroy() can cancel them in one
     * call. In RxJava 1, anything added after that call is unsubscribed at once.
     */
    private final CompositeSubscription subscriptions;
    /**
     * Its looper runs the fetch in loadMucParticipants, so repeated member refreshes execute one
     * after another on a single thread instead of in parallel on the io pool.
     */
    private HandlerThread handlerThread;
    private Context context;

    /**
     * Bound to the main looper and used only by the call-duration timer, so view updates from the
     * timer run on the UI thread.
     */
    private Handler mainHandler;
    /**
     * Captured once at construction; onRoleChanged compares it with the changed member's jid to
     * tell the user's own role change from someone else's.
     */
    private String currentUserJid;

    /**
     * Null until attach() runs, and stays null when the manager has no session for the room.
     * hangUp, hold, unhold, acceptCall and the logging methods call it directly, so they need
     * attach() to have found a session.
     */
    private IM800ConferenceSession conferenceSession;
    private JoinedConferenceSessionHelper conferenceHelper;
    /**
     * One object receives conference, session, participant-state, room-manager and room-database
     * callbacks; destroy() removes it from each of these sources.
     */
    private ConferenceListener listener;
    private IM800ConferenceManager conferenceManager;
    private IM800MultiUserChatRoomManager chatRoomManager;
    /**
     * Null until the loadMyRole result reaches the main thread. Until then, enableParticipantMedia
     * and disableParticipantMedia do nothing because the Admin check fails.
     */
    private IM800MultiUserChatRoomParticipant.Role myRole;
    /**
     * Looked up once in the constructor. The avatar, promote, demote, kick and call-log code all
     * cast it to ElvavoMUC.
     */
    private ElvavoChatRoom chatRoom;
    /**
     * Held apart from subscriptions so loadMucParticipants can cancel a still-running refresh
     * before it starts a new one.
     */
    private Subscription participantsSubscription;

    /**
     * Keyed by participant id. Display order does not come from this map's insertion order;
     * refreshParticipantList and getSortedParticipants sort a copy with participantComparator.
     */
    private Map<String, ConferenceParticipant> participants = new LinkedHashMap<>();
    private Comparator<ConferenceParticipant> participantComparator = new ConferenceParticipantComparator();
    /**
     * Set only by acceptCall. logCallResult logs an incoming call only when this is true, so an
     * incoming call that was not accepted here is not logged.
     */
    private boolean answered = false;

    /**
     * updateDuration reposts this Runnable after each run, which forms a one-second loop on the
     * main thread until stopTimer or restartTimer removes the pending post.
     */
    private Runnable durationUpdater = new Runnable() {
        @Override
        public void run() {
            updateDuration();
        }
    };

    /**
     * Only resolves dependencies and starts the thread; no listener is registered until attach().
     * The connect object is used only to look up the chat room.
     */
    public ConferenceCallPresenterImpl(Context context,
                                       String roomId,
                                       ConferenceView view,
                                       ElvavoConnectMassMarket elvavoConnect) {
        this.context = context;
        this.roomId = roomId;
        this.view = view;
        this.subscriptions = new CompositeSubscription();
        this.listener = new ConferenceListener();
        this.conferenceManager = M800ConferenceManager.getInstance(context);
        this.chatRoomManager = M800SDK.getInstance().getMultiUserChatRoomManager();
        this.conferenceHelper = JoinedConferenceSessionHelper.getInstance(context);
        this.currentUserJid = M800SDK.getInstance().getUserJID();
        this.mainHandler = new Handler(Looper.getMainLooper());

        // A fresh database context is used just for this room lookup.
        ManagedObjectContext managedObjectContext = new ManagedObjectContext();
        chatRoom = ElvavoChatRoomFactory.findChatRoom(roomId, managedObjectContext, elvavoConnect);

        //Create a new thread for later use
        handlerThread = new HandlerThread(TAG + "-handler");
        // Started here so that getLooper() is non-null when loadMucParticipants first runs.
        // Android returns null from getLooper() once the thread has ended.
        handlerThread.start();
    }

    /**
     * Must be called once before any call-control method. Both branches register the conference
     * and room listeners, but session listeners and the participant, title and avatar loads happen
     * only when a live session exists.
     */
    public void attach() {
        conferenceSession = fetchConferenceSession();

        if (conferenceSession != null) {
            // A session that already ended is reported to the view with code 6 and a null error.
            // Nothing is registered or loaded in that case.
            if (conferenceSession.getState() == IM800CallSession.State.Terminated
                    || conferenceSession.getState() == IM800CallSession.State.Destroyed) {
                //Session is terminated.
                view.onConferenceError(6, null);
                return;
            }

            // Listeners are registered before the state replay below so that a transition
            // occurring during setup still reaches the view.
            conferenceManager.addCallListener(listener);
            chatRoomManager.addRoomListener(roomId, listener);

            conferenceSession.addParticipantStateListener(listener);
            conferenceSession.addListener(listener);
            DBChatRoomListener.getInstance().addListener(roomId, listener);

            // Hands the live session to the shared joined-session helper singleton.
            conferenceHelper.setSession(conferenceSession);

            // Replays the current state through the listener as if it had just changed. Talking
            // starts the timer and shows the call buttons; other states that reach here are
            // ignored.
            listener.onStateChanged(conferenceSession, conferenceSession.getState());

            if (view instanceof ConferenceOngoingView) {
                ((ConferenceOngoingView) view).setMuteButtonActivated(conferenceSession.isSpeakerOn());
                ((ConferenceOngoingView) view).setSpeakerButtonActivated(conferenceSession.isAnswered());
            }

            // These loads are independent asynchronous jobs, so their results can reach the view
            // in any order.
            loadRoomTitle();
            loadMyRole();
            loadParticipants();
            loadMucParticipants();
            updateIncomingAvatar();
        } else {
            // With no session there is no participant list to load, so only room-level events and
            // the user's own role are set up.
            conferenceManager.addCallListener(listener);
            chatRoomManager.addRoomListener(roomId, listener);

            DBChatRoomListener.getInstance().addListener(roomId, listener);
            loadMyRole();
        }
    }

    private void updateIncomingAvatar() {
        if (view instanceof ConferenceIncomingView) {
            String token = ((ElvavoMUC) chatRoom).getGroupImageToken();
            if (!TextUtils.isEmpty(token)) {
                File file = ImageHelper.getCachedImageFile(token, ImageHelper.ImageCacheType.MICRO);
                if (file != null) {
                    ((ConferenceIncomingView)view).showCaller(
                            "file://" + file.getAbsolutePath(), R.drawable.default_theme_ico_elvavo_user_group);
                } else {
                    ((ConferenceIncomingView)view).showCaller(
                            (String)null, R.drawable.default_theme_ico_elvavo_user_group);
                }
            } else {
                ((ConferenceIncomingView)view).showCaller(
                        (String)null, R.drawable.default_theme_ico_elvavo_user_group);
            }
        }
    }

    /**
     * Queries the manager again on every call; it does not read or update the conferenceSession
     * field.
     */
    public IM800ConferenceSession fetchConferenceSession() {
        return M800ConferenceManager.getInstance(context).getSession(roomId);
    }

    /**
     * Reads the room name on an io thread and shows it on the main thread. If the room manager has
     * no such room, the view receives a null title.
     */
    private void loadRoomTitle() {
        Subscription subscription = Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return fetchRoomName();
            }

            public String fetchRoomName() {
                IM800MultiUserChatRoomManager manager = M800SDK.getInstance().getMultiUserChatRoomManager();
                IM800MultiUserChatRoom room = manager.getChatRoom(roomId);
                return room == null ? null : room.getRoomName();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
            @Override
            public void call(String roomName) {
                showRoomTitle(roomName);
            }

            public void showRoomTitle(String roomName) {
                view.showTitle(roomName);
            }
        });
        subscriptions.add(subscription);
    }

    /**
     * Shows the elapsed time in mm:ss format on an ongoing view, then schedules itself again after
     * one second. Because it always reposts, any caller that restarts it must first remove the
     * pending post, as restartTimer does; otherwise two loops would run at once.
     */
    private void updateDuration() {
        String duration = formatDuration(conferenceSession.getDuration());
        if (view instanceof ConferenceOngoingView) {
            ((ConferenceOngoingView) view).setStatusText(duration);
        }

        mainHandler.postDelayed(durationUpdater, 1000L);
    }

    /**
     * Uses integer division. For example, 125,400 ms becomes 125 s and 2 min, and 125 - 120 leaves
     * 5, giving "02:05". Minutes are not capped at 60: 3,723,000 ms gives "62:03".
     */
    private String formatDuration(long durationMillis) {
        long seconds = durationMillis / 1000L;
        long minutes = seconds / 60L;
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds - minutes * 60);
    }

    /**
     * Replaces the contents rather than the map object, so the listener keeps reading the same
     * instance.
     */
    private void updateParticipants(Map<String, ConferenceParticipant> participantMap) {
        participants.clear();
        participants.putAll(participantMap);
        refreshParticipantList();
    }

    /**
     * Copies every entry, counts the connected ones, sorts the copy and passes both to the view;
     * the map itself is not reordered. For example, three entries with two connected give a list
     * of three and a count of 2.
     */
    private void refreshParticipantList() {
        List<ConferenceParticipant> sortedParticipants = new ArrayList<>();
        int count = 0;
        for (ConferenceParticipant participant : participants.values()) {
            if (participant.isConnected()) {
                count++;
            }
            sortedParticipants.add(participant);
        }
        Collections.sort(sortedParticipants, participantComparator);
        view.addParticipants(sortedParticipants, count);
    }

    /**
     * Builds a fresh map on an io thread from the session's participant list and swaps it in on
     * the main thread through updateParticipants. Any entries added by events in the meantime are
     * replaced.
     */
    private void loadParticipants() {
        Subscription subscription = Observable.fromCallable(new Callable<Map<String, ConferenceParticipant>>() {
            @Override
            public Map<String, ConferenceParticipant> call() throws Exception {
                return fetchParticipantMap();
            }

            public Map<String, ConferenceParticipant> fetchParticipantMap() {
                List<String> participants = conferenceSession.getParticipants();
                List<String> invitees = conferenceSession.getInvitees();
                Map<String, ConferenceParticipant> participantMap = new LinkedHashMap<>();
                for (String id : participants) {
                    // The role is read straight from this record, so every session participant
                    // must be known to the room manager.
                    IM800MultiUserChatRoomParticipant roomParticipant = chatRoomManager.getParticipant(id, roomId);
                    ConferenceParticipant participant = new ConferenceParticipant(id, roomParticipant.getRole());
                    participantMap.put(id, participant);
                    // In this code, connected means the id also appears in the session's invitee
                    // list.
                    participant.setConnected(invitees.contains(id));
                    participant.updateState(conferenceSession.getParticipantMediaChannels(id));
                }
                return participantMap;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Map<String, ConferenceParticipant>>() {
            @Override
            public void call(Map<String, ConferenceParticipant> stringConferenceParticipantMap) {
                applyParticipantMap(stringConferenceParticipantMap);

            }

            public void applyParticipantMap(Map<String, ConferenceParticipant> participantMap) {
                updateParticipants(participantMap);
            }
        });
        subscriptions.add(subscription);
    }

    /**
     * Fetches the current user's role on an io thread. On the main thread it stores the role in
     * myRole, which gates media control, and passes it to the view.
     */
    private void loadMyRole() {
        Subscription subscription = Observable.fromCallable(new Callable<IM800MultiUserChatRoomParticipant.Role>() {
            @Override
            public IM800MultiUserChatRoomParticipant.Role call() throws Exception {
                return fetchMyRole();
            }

            public IM800MultiUserChatRoomParticipant.Role fetchMyRole() {
                String userJid = M800SDK.getInstance().getUserJID();
                return chatRoomManager.getParticipant(userJid, roomId).getRole();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<IM800MultiUserChatRoomParticipant.Role>() {
            @Override
            public void call(IM800MultiUserChatRoomParticipant.Role myRole) {
                applyMyRole(myRole);
            }

            public void applyMyRole(IM800MultiUserChatRoomParticipant.Role myRole) {
                ConferenceCallPresenterImpl.this.myRole = myRole;
                view.setRole(myRole);
            }
        });
        subscriptions.add(subscription);
    }

    /**
     * Cancels any refresh still running, then builds a map of all admins and members, keyed by id,
     * on the handler thread. While a conference is active, each entry gets a state from its media
     * channels. Only a ChatRoomInfoConferenceView receives the result.
     */
    public void loadMucParticipants() {
        if (participantsSubscription != null && !participantsSubscription.isUnsubscribed()) {
            participantsSubscription.unsubscribe();
        }

        // After destroy() quits the thread, getLooper() returns null, so refresh requests from
        // late callbacks are skipped.
        if (handlerThread.getLooper() != null) {
            participantsSubscription = Observable.fromCallable(new Callable<HashMap<String, MucParticipant>>() {
                @Override
                public HashMap<String, MucParticipant> call() throws Exception {
                    return fetchMucParticipants();
                }

                public HashMap<String, MucParticipant> fetchMucParticipants() {
                    boolean inConference = conferenceManager.isConferenceActive(roomId);
                    List<IM800MultiUserChatRoomParticipant> participantList =
                            chatRoomManager.getAdmins(roomId);
                    // Members are appended to the admin list. If the same id appeared in both, the
                    // later put below would overwrite the earlier entry.
                    participantList.addAll(chatRoomManager.getMembers(roomId));

                    Map<String, List<M800ConferenceMediaChannel>> mediaChannels =
                            conferenceManager.getParticipantMediaChannels(roomId);

                    HashMap<String, MucParticipant> newParticipants = new HashMap<>();
                    for (IM800MultiUserChatRoomParticipant participant : participantList) {
                        MucParticipant mucParticipant = new MucParticipant(participant);
                        // Outside an active conference, each entry keeps whatever state
                        // MucParticipant starts with.
                        if (inConference) {
                            List<M800ConferenceMediaChannel> channels =
                                    mediaChannels.get(mucParticipant.getParticipantId());
                            // An empty channel list marks the member as NO_CONFERENCE_SUPPORT.
                            // Otherwise only the first channel's direction sets the state.
                            if (channels.isEmpty()) {
                                mucParticipant.setState(MucParticipant.State.NO_CONFERENCE_SUPPORT);
                            } else {
                                M800ConferenceMediaChannel channel = channels.get(0);
                                mucParticipant.setState(MucParticipant.State
                                        .fromDirection(channel.getDirection()));
                            }
                        }

                        newParticipants.put(mucParticipant.getParticipantId(), mucParticipant);
                    }

                    return newParticipants;
                }
            }).subscribeOn(AndroidSchedulers.from(handlerThread.getLooper())).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<HashMap<String, MucParticipant>>() {
                @Override
                public void call(HashMap<String, MucParticipant> stringMucParticipantMap) {
                    applyMucParticipants(stringMucParticipantMap);
                }

                public void applyMucParticipants(HashMap<String, MucParticipant> participantHashMap) {
                    Log.debug("ChatRoomInfoConferenceView", "getParticipants");
                    if (view instanceof ChatRoomInfoConferenceView) {
                        ((ChatRoomInfoConferenceView) view).updateMembers(participantHashMap);
                    }
                }
            });
            subscriptions.add(participantsSubscription);
        }
    }

    public int getMaxParticipants() {
        return conferenceManager.getMaxParticipants();
    }

    public IM800MultiUserChatRoomParticipant getRoomParticipant(String userId) {
        return chatRoomManager.getParticipant(userId, roomId);
    }


    /**
     * Cancels subscriptions first so that no pending load delivers to the view afterwards. It then
     * detaches the listener from the room manager, the conference manager, the session and the
     * room database, and quits the handler thread.
     */
    public void destroy() {
        subscriptions.unsubscribe();

        chatRoomManager.reset();
        chatRoomManager.removeListener(listener);
        conferenceManager.removeCallListener(listener);
        handlerThread.quit();

        // Session listeners exist only if attach() found a live session, so they are removed only
        // in that case.
        if (conferenceSession != null) {
            conferenceSession.removeListener(listener);
            conferenceSession.removeParticipantStateListener(listener);
        }

        DBChatRoomListener.getInstance().removeListener(roomId, listener);
    }

    public void hangUp() {
        conferenceSession.hangUp();
    }

    /**
     * Ends the conference for the whole room through the manager rather than leaving this session,
     * and passes no callback, so the outcome is not reported here.
     */
    public void endConference() {
        conferenceManager.endConferenceCall(roomId, (EndConferenceCallCallback) null);
    }

    public void hold() {
        conferenceSession.setOnHold(true);
    }

    public void unhold() {
        conferenceSession.setOnHold(false);
        if (view instanceof ConferenceOngoingView) {
            ((ConferenceOngoingView) view).setMuteButtonActivated(conferenceSession.isSpeakerOn());
        }
    }

    /**
     * Applies the same channel list to each listed id that is already in the map and skips unknown
     * ids. It does not redraw the list.
     */
    private void applyMediaChannels(List<String> actives, List<M800ConferenceMediaChannel> channels) {
        for (String id : actives) {
            ConferenceParticipant participant = participants.get(id);
            if (participant != null) {
                participant.updateState(channels);
            }
        }
    }

    /**
     * Shared by enableParticipantMedia and disableParticipantMedia. Success and error are handled
     * the same way: the returned channels are applied locally and the member list is reloaded from
     * the manager.
     */
    private SetParticipantMediaChannelsCallback mediaChannelsCallback = new SetParticipantMediaChannelsCallback() {
        @Override
        public void onSuccess(String roomId, List<String> participants,
                               List<M800ConferenceMediaChannel> mediaChannels) {
            Log.debug(TAG, "SetParticipantMediaChannelsCallback complete Room Id:" + roomId);
            applyMediaChannels(participants, mediaChannels);
            loadMucParticipants();
        }

        @Override
        public void onError(String roomId, List<String> participants, List<M800ConferenceMediaChannel> mediaChannels,
                            M800ConferenceError m800ConferenceError) {
            Log.debug(TAG, "SetParticipantMediaChannelsCallback error Room Id:" + roomId);
            applyMediaChannels(participants, mediaChannels);
            loadMucParticipants();
        }
    };

    /**
     * Does nothing unless myRole is Admin, including before loadMyRole has finished. The request
     * targets a single participant, wrapped in a one-element list.
     */
    public void enableParticipantMedia(String participant) {
        if (myRole == IM800MultiUserChatRoomParticipant.Role.Admin) {
            List<String> participants = new ArrayList<>();
            participants.add(participant);
            conferenceManager.setParticipantMediaChannels(roomId, participants, mediaChannelsCallback);
        }
    }

    /**
     * Uses the same Admin gate and single-element list as enableParticipantMedia, but removes the
     * channels instead.
     */
    public void disableParticipantMedia(String participant) {
        if (myRole == IM800MultiUserChatRoomParticipant.Role.Admin) {
            List<String> participants = new ArrayList<>();
            participants.add(participant);
            conferenceManager.removeParticipantMediaChannels(roomId, participants, mediaChannelsCallback);
        }
    }

    /**
     * All of its callbacks read or change the presenter's participants map and view, so they share
     * state with the load methods above.
     */
    private class ConferenceListener extends BaseConferenceListener
            implements IM800CallSession.Listener,
            IM800ConferenceSession.ParticipantStateListener,
            IChatRoomListener {
        private final String tag = ConferenceListener.class.getSimpleName();

        /**
         * Room-wide channel changes only trigger a member reload; the participants map is not
         * touched.
         */
        @Override
        public void onMediaChannelsUpdated(String roomId, List<M800ConferenceMediaChannel> mediaChannels) {
            Log.debug(tag, "onMediaChannelsChanged");
            loadMucParticipants();
        }

        /**
         * Per-participant channel updates from the manager also only reload members. Session-side
         * changes go through onParticipantMediaChannelsChanged instead.
         */
        @Override
        public void onParticipantMediaChannelsUpdated(String roomId, String participantId,
                                                      List<M800ConferenceMediaChannel> mediaChannels) {
            Log.debug(tag, "onMemberMediaChannelsChanged");
            loadMucParticipants();
        }

        /**
         * Reads the terminate code and error from the conferenceSession field rather than the
         * session argument. Terminated and Destroyed stop the timer. Talking restarts it and, on
         * an ongoing view, holds a wake lock and shows the call buttons. Every other state is
         * ignored.
         */
        @Override
        public void onStateChanged(IM800CallSession session, IM800CallSession.State state) {
            switch (state) {
                case Terminated:
                case Destroyed:
                    stopTimer();
                    view.onConferenceError(conferenceSession.getTerminateCode(), conferenceSession.getError());
                    break;
                case Talking:
                    restartTimer();
                    if (view instanceof ConferenceOngoingView) {
                        ((ConferenceOngoingView) view).acquireWakeLock();
                        ((ConferenceOngoingView) view).showCallButtons();
                    }
                    break;
            }
        }

        @Override
        public void onSpeakerChanged(boolean speakerOn) {
            // The speaker flag is shown through the mute indicator.
            if (view instanceof ConferenceOngoingView) {
                ((ConferenceOngoingView) view).setSpeakerButtonActivated(speakerOn);
            }
        }

        /**
         * Only ids already in the map and a non-empty channel list update the state. An empty list
         * leaves the last known mute state in place.
         */
        @Override
        public void onParticipantMediaChannelsChanged(String roomId, String participant,
                                                      List<M800ConferenceMediaChannel> mediaChannels) {
            Log.debug(tag, "onParticipantMediaChannelChanged");
            if (participants.containsKey(participant)) {
                if (mediaChannels.size() > 0) {
                    participants.get(participant).updateState(mediaChannels);
                    view.setParticipantMuted(participants.get(participant).isMuted(), participants.get(participant));
                }
            }
        }

        /**
         * If the session still lists the id, the entry stays and is marked disconnected. Otherwise
         * the entry is dropped and the view shows a message with that id.
         */
        @Override
        public void onParticipantLeft(String roomId, String participant) {
            if (isParticipant(participant)) {
                participants.get(participant).setConnected(false);
                refreshParticipantList();
            } else {
                participants.remove(participant);
                view.showMessage(participant);
                refreshParticipantList();
            }
        }

        /**
         * An unknown id triggers an asynchronous load that adds it. A known id is simply marked
         * connected and the list is redrawn.
         */
        @Override
        public void onParticipantJoined(String roomId, String participant) {
            if (!participants.containsKey(participant)) {
                loadParticipant(participant);
            } else {
                participants.get(participant).setConnected(true);
                refreshParticipantList();
            }
        }

        /**
         * The new entry is put into the map inside the io-thread fetch, before connected and media
         * state are filled in; the main-thread callback only redraws the list.
         */
        private void loadParticipant(final String participantId) {
            Subscription subscription = Observable.fromCallable(new Callable<ConferenceParticipant>() {
                @Override
                public ConferenceParticipant call() throws Exception {
                    return fetchParticipant();
                }

                public ConferenceParticipant fetchParticipant() {
                    IM800MultiUserChatRoomParticipant roomParticipant = chatRoomManager.getParticipant(participantId, roomId);
                    ConferenceParticipant participant = new ConferenceParticipant(participantId, roomParticipant.getRole());
                    participants.put(participantId, participant);

                    participant.setConnected(conferenceSession.getInvitees().contains(participantId));
                    participant.updateState(conferenceSession.getParticipantMediaChannels(participantId));
                    return participant;
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<ConferenceParticipant>() {
                @Override
                public void call(ConferenceParticipant conferenceParticipant) {
                    onParticipantLoaded(conferenceParticipant);
                }

                public void onParticipantLoaded(ConferenceParticipant participant) {
                    refreshParticipantList();
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    onParticipantLoadFailed(throwable);
                }

                // The handler is empty, so a failed lookup produces no redraw and no message.
                public void onParticipantLoadFailed(Throwable e) {

                }
            });
            subscriptions.add(subscription);
        }

        /**
         * Scans the session's current participant list with equals, so a null id returns false.
         */
        private boolean isParticipant(String participant) {
            for (String id : conferenceSession.getParticipants()) {
                if (id.equals(participant)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * These room events, from here through groupThemeChanged, are only logged; the title and
         * avatar are not refreshed by them.
         */
        @Override
        public void onChatRoomCreated(String roomId, ElvavoChatType type) {
            Log.debug(tag, "onChatRoomCreated RoomID:" + roomId);
        }

        @Override
        public void onChatRoomRemoved(String roomId, ElvavoChatType type) {
            Log.debug(tag, "onChatRoomRemoved RoomID:" + roomId);
        }

        @Override
        public void onLastUpdateTimeChanged(String roomId, ElvavoChatType type, Date lastUpdateTime) {
            Log.debug(tag, "onLastUpdateTimeChanged RoomID:" + roomId);
        }

        @Override
        public void onUnreadCountChanged(String roomId, ElvavoChatType type, int count) {
            Log.debug(tag, "onUnreadCountChanged RoomID:" + roomId);
        }

        @Override
        public void groupNameChanged(String roomId, String name) {
            Log.debug(tag, "groupNameChanged RoomID:" + roomId);
        }

        @Override
        public void groupImageChanged(String roomId) {
            Log.debug(tag, "groupImageChanged RoomID:" + roomId);
        }

        @Override
        public void groupThemeChanged(String roomId, String theme) {
            Log.debug(tag, "groupThemeChanged RoomID:" + roomId);
        }

        /**
         * Acts only on ids already in the map. The user's own change goes to view.setRole; anyone
         * else's triggers a re-sorted list through updateParticipants.
         */
        @Override
        public void onRoleChanged(String roomId, DBChatParticipant participant) {
            Log.debug(tag, "onRoleChanged RoomID:" + roomId);
            ConferenceParticipant conferenceParticipant = participants.get(participant.getJid());
            IM800MultiUserChatRoomParticipant.Role role =
                    IM800MultiUserChatRoomParticipant.Role.valueOf(participant.getRole().toString());
            if (conferenceParticipant != null) {
                conferenceParticipant.setRole(role);
                if (TextUtils.equals(currentUserJid, participant.getJid())) {
                    view.setRole(role);
                } else {
                    List<ConferenceParticipant> participants = getSortedParticipants();
                    view.updateParticipants(participants);
                }
            }
        }

        @Override
        public void onCustomAttributeChanged(String roomId, String customAttribute, String value) {
            Log.debug(tag, "onCustomAttributeChanged RoomID:" + roomId);
        }

        /**
         * Creates the entry even when there is no session, and replaces any existing entry for the
         * same jid with a new object. Connected and media state are filled in only when a session
         * exists.
         */
        @Override
        public void onMemberJoined(String roomId, ElvavoChatType type, DBChatParticipant participant) {
            Log.debug(tag, "onMemberJoined RoomID:" + roomId);
            String userId = participant.getJid();
            IM800MultiUserChatRoomParticipant roomParticipant = chatRoomManager.getParticipant(userId, roomId);
            ConferenceParticipant conferenceParticipant = new ConferenceParticipant(userId, roomParticipant.getRole());
            participants.put(userId, conferenceParticipant);

            if (conferenceSession != null) {
                conferenceParticipant.setConnected(conferenceSession.getInvitees().contains(userId));
                conferenceParticipant.updateState(conferenceSession.getParticipantMediaChannels(userId));
            }
            refreshParticipantList();
        }

        /**
         * Removing an absent jid leaves the map unchanged, but the list is still redrawn.
         */
        @Override
        public void onMemberLeft(String roomId, ElvavoChatType type, DBChatParticipant participant) {
            Log.debug(tag, "onMemberLeft RoomID:" + roomId);
            participants.remove(participant.getJid());
            refreshParticipantList();
        }

        // The room database reports the same events through IChatRoomListener; each is passed
        // to the handler above that the room database means by it.
        @Override
        public void onRoomAdded(String roomId, ElvavoChatType type) {
            onChatRoomCreated(roomId, type);
        }

        @Override
        public void onRoomDeleted(String roomId, ElvavoChatType type) {
            onChatRoomRemoved(roomId, type);
        }

        @Override
        public void onRoomUpdated(String roomId, ElvavoChatType type, Date date) {
            onLastUpdateTimeChanged(roomId, type, date);
        }

        @Override
        public void onRoomUnreadChanged(String roomId, ElvavoChatType type, int unreadCount) {
            onUnreadCountChanged(roomId, type, unreadCount);
        }

        @Override
        public void onRoomSubjectChanged(String roomId, String newSubject) {
            groupNameChanged(roomId, newSubject);
        }

        @Override
        public void onRoomLeft(String roomId) {
            groupImageChanged(roomId);
        }

        @Override
        public void onRoomRenamed(String roomId, String newName) {
            groupThemeChanged(roomId, newName);
        }

        @Override
        public void onRoomPropertyChanged(String roomId, String property, String value) {
            onCustomAttributeChanged(roomId, property, value);
        }

        @Override
        public void onParticipantAdded(String channelId, ElvavoChatType type, DBChatParticipant participant) {
            onMemberJoined(channelId, type, participant);
        }

        @Override
        public void onParticipantLeft(String channelId, ElvavoChatType type, DBChatParticipant participant) {
            onMemberLeft(channelId, type, participant);
        }

        @Override
        public void onParticipantRoleChanged(String channelId, DBChatParticipant participant) {
            onRoleChanged(channelId, participant);
        }

        /**
         * Returns a sorted copy for updateParticipants. Unlike refreshParticipantList, it computes
         * no connected count.
         */
        private List<ConferenceParticipant> getSortedParticipants() {
            Collection<ConferenceParticipant> participantValues = participants.values();
            ArrayList<ConferenceParticipant> sortedParticipants = new ArrayList<>(participantValues);
            Collections.sort(sortedParticipants, participantComparator);
            return sortedParticipants;
        }
    }

    /**
     * answered is set before answering so that logCallResult will log this incoming call. The cast
     * requires the view to be a ConferenceIncomingView, or it throws ClassCastException.
     */
    public void acceptCall() {
        answered = true;
        conferenceSession.answer();

        ((ConferenceIncomingView) view).onAnswer();
    }

    /**
     * The chat room returns a status code at once. Any code other than ElvavoError.NO_ERROR's
     * shows an error dialog with code 999. On an IQ result the new role is passed to
     * updateMemberRole; IQ errors are ignored.
     */
    public void promoteToAdmin(final String participantId) {
        if (((ElvavoMUC) chatRoom).promoteMember(participantId, new ElvavoIQCallback() {
            @Override
            public void onIQResultForId(String requestId, ElvavoIQ resultIQ) {
                updateMemberRole(participantId, ElvavoChatMemberRole.Admin);
            }

            @Override
            public void onIQError(ElvavoIQ resultIQ) {

            }
        }) != ElvavoError.NO_ERROR.getCode()) {
            ElvavoDialogFactory.createErrorDialog(context, 999).show();
        }
    }

    /**
     * Mirrors promoteToAdmin: a non-NO_ERROR status shows the 999 dialog, and an IQ result passes
     * Member to updateMemberRole.
     */
    public void demoteToMember(final String participantId) {
        if (((ElvavoMUC) chatRoom).demoteMember(participantId, new ElvavoIQCallback() {
            @Override
            public void onIQResultForId(String requestId, ElvavoIQ resultIQ) {
                updateMemberRole(participantId, ElvavoChatMemberRole.Member);
            }

            @Override
            public void onIQError(ElvavoIQ resultIQ) {

            }
        }) != ElvavoError.NO_ERROR.getCode()) {
            ElvavoDialogFactory.createErrorDialog(context, 999).show();
        }
    }

    /**
     * Kicks a single id. Both IQ callbacks are empty, so the local list changes only when a
     * member-left event arrives.
     */
    public void removeParticipant(String participantId) {
        if (((ElvavoMUC) chatRoom).kickMembers(new String[]{participantId}, new ElvavoIQCallback() {
            @Override
            public void onIQError(ElvavoIQ resultIQ) {

            }

            @Override
            public void onIQResultForId(String requestId, ElvavoIQ resultIQ) {

            }
        }) != ElvavoError.NO_ERROR.getCode()) {
            ElvavoDialogFactory.createErrorDialog(context, 999).show();
        }
    }

    /**
     * Reads the current role fresh from the room manager. Admin is demoted; any other role is
     * promoted.
     */
    public void toggleRole(String participantId) {
        if (getRoomParticipant(participantId).getRole()
                == IM800MultiUserChatRoomParticipant.Role.Admin) {
            demoteToMember(participantId);
        } else {
            promoteToAdmin(participantId);
        }
    }

    /**
     * Writes the new role to the local participant record only when the room is not a ElvavoMUC. A
     * missing record is skipped without an error.
     */
    private void updateMemberRole(String participantId, ElvavoChatMemberRole role) {
        boolean isGroupChat = (chatRoom != null && chatRoom instanceof ElvavoMUC);
        if (!isGroupChat) {
            ManagedObjectContext managedObjectContext = new ManagedObjectContext();
            DBChatParticipant member = ManagedObjectFactory.ChatParticipant.
                    findChatParticipant(participantId, roomId, false, managedObjectContext);
            if (member != null) {
                member.setRole(role);
                // The role change is persisted only through this save on the same context that
                // found the record.
                managedObjectContext.save();
            }
        }
    }

    /**
     * Removing the pending post before running updateDuration keeps exactly one one-second loop.
     * For example, two Talking replays in a row still tick once per second.
     */
    private void restartTimer() {
        mainHandler.removeCallbacks(durationUpdater);
        updateDuration();
    }

    /**
     * Converts duration from milliseconds to seconds by integer division, so 59,999 ms is logged
     * as 59 s. The chat id is the room name, and the incoming flag is derived from the session's
     * direction.
     */
    private void logCall(long duration, int statusCode, IElvavoConnect elvavoConnect) {
        CallResult callResult = CallResult.fromStatusCode(statusCode);
        String conferenceId = conferenceSession.getConferenceId();
        String chatId = ((ElvavoMUC) chatRoom).getRoomName();
        ElvavoCallLogHelper.logCallHistory(conferenceSession.getCallId()
                , chatId
                , conferenceId
                , null
                , conferenceSession.getStartTime().getTime()
                , duration / 1000
                , callResult
                , conferenceSession.getDirection() == IM800CallControl.Direction.Incoming
                , elvavoConnect
                , false
                , true);
    }

    /**
     * Outgoing calls are always logged. Incoming calls are logged only if accepted through
     * acceptCall, and any other direction is not logged. The duration is read once before the
     * branch.
     */
    public void logCallResult(IElvavoConnect elvavoConnect) {
        long duration = conferenceSession.getDuration();
        if (conferenceSession.getDirection() == IM800CallControl.Direction.Incoming
                && answered) {
            logCall(duration, conferenceSession.getTerminateCode(), elvavoConnect);
        } else if (conferenceSession.getDirection() == IM800CallControl.Direction.Outgoing) {
            logCall(duration, conferenceSession.getTerminateCode(), elvavoConnect);
        }
    }

    /**
     * Removes only the pending tick; the displayed time stays at its last value.
     */
    private void stopTimer() {
        mainHandler.removeCallbacks(durationUpdater);
    }

    /**
     * Returns the session's participant list as the session provides it, so it requires attach()
     * to have found a session.
     */
    public List<String> getConferenceMemberIds() {
        return conferenceSession.getParticipants();
    }
}
