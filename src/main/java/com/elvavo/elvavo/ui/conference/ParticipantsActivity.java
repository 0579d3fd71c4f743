/*
 * Shows the live participant list of a conference for one chat room and lets an admin act on other
 * participants. Each resume creates a fresh presenter whose callbacks, through the inner
 * ConferenceCallOngoingView, store the participant list and refresh the adapter. A background
 * loader keyed by taskTag keeps the member-info list current. For each row, the adapter asks the
 * listener field to load a profile on an IO thread, and the result is bound back on the main
 * thread. Leaving the screen, losing the admin role or a conference error stops the loader and the
 * option dialog and moves to another screen.
 */
package com.elvavo.elvavo.ui.conference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant;
import com.m800.sdk.conference.M800ConferenceError;
import com.elvavo.database.DBUserProfile;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.helper.CallHelper;
import com.elvavo.elvavo.im.fragment.chatRoom.ChatRoomInfoFragment;
import com.elvavo.elvavo.im.fragment.chatRoom.LoadGroupMemberInfoTask;
import com.elvavo.elvavo.main.BaseActivity;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.ui.conference.presenter.ConferenceCallPresenterImpl;
import com.elvavo.elvavo.ui.conference.view.ConferenceOngoingView;
import com.elvavo.elvavo.ui.conference.view.ParticipantViewHolder;
import com.elvavo.elvavo.ui.conference.view.ProfileInfoHolder;
import com.elvavo.elvavo.utils.TempFixUtils;
import com.elvavo.elvavo.utils.media.MediaUrl;
import com.elvavo.elvavo.utils.media.image.Gender;
import com.elvavo.elvavo.utils.media.image.ImageHolder;
import com.elvavo.elvavo.utils.media.image.ImageRadius;
import com.elvavo.elvavo.utils.media.image.ElvavoRoundedBitmapDisplayer;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.ElvavoServiceExecutor;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Serves as the loader's callback, receiving member lists, and as its information provider,
 * handing the current list back.
 */
public class ParticipantsActivity extends BaseActivity implements LoadGroupMemberInfoTask.Callback, LoadGroupMemberInfoTask.InformationProvider {

    public static final String TAG = "ParticipantsActivity";

    /**
     * Read from the intent in onCreate; it drives the presenter, the loader and the screen opened
     * on exit.
     */
    private String roomId;

    private ActionBar actionBar;
    private ConferenceCallPresenterImpl presenter;
    private ConferenceCallOngoingView ongoingView;
    private List<ConferenceParticipant> participants;
    private TextView participantsNumberView;
    private RecyclerView recyclerView;
    private ParticipantsAdapter adapter;
    private Context context;

    /**
     * Starts as Member until the presenter calls setRole; it is passed to the adapter on every
     * refresh.
     */
    private IM800MultiUserChatRoomParticipant.Role role;
    private ConferenceParticipantOptionDialog optionDialog;

    /**
     * Built as TAG followed by roomId, for example "ParticipantsActivityr1" for room "r1", so each
     * room has its own loader key for init, start and shutdown.
     */
    private String taskTag;
    /**
     * Identifies the local user: loadProfile names that row with the YOU string, and
     * onParticipantClick opens no options for it.
     */
    private ChatRoomInfoFragment.MemberInfo selfMemberInfo;
    /**
     * Volatile because the loader may replace or read it from its own thread.
     */
    private volatile List<ChatRoomInfoFragment.MemberInfo> memberInfos;
    private BitmapDisplayer displayer;
    /**
     * Holds every in-flight profile load so cancelLoading can drop one and onDestroy can end all
     * of them.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    public ParticipantsActivity() {
        role = IM800MultiUserChatRoomParticipant.Role.Member;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.conference_call_edit_participant);

        actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_back);
        actionBar.setTitle(getString(R.string.conf_participants));

        // The same extra key is written back in openConferenceOngoing, so both screens agree on
        // the room.
        roomId = getIntent().getStringExtra("IM800ChatRoom.RoomId");
        taskTag = TAG + roomId;
        ongoingView = new ConferenceCallOngoingView();
        // Avatar displayer with the EndCallIcon radius; bindImage puts it onto every loaded
        // avatar.
        displayer = new ElvavoRoundedBitmapDisplayer(ImageRadius.EndCallIcon.getRadius(this));

        recyclerView = (RecyclerView) findViewById(R.id.rv_participant);
        participantsNumberView = (TextView)findViewById(R.id.tv_participants_number);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }

    /**
     * Keeps one dialog for the activity's lifetime and swaps in the tapped participant. The click
     * listener is set again on each call, so it always uses the current presenter.
     */
    private void showParticipantOptions(final ConferenceParticipant participant) {
        if (optionDialog == null) {
            optionDialog = new ConferenceParticipantOptionDialog(this, participant);
        } else {
            optionDialog.setParticipant(participant);
        }

        optionDialog.setOnItemClickListener(new ConferenceParticipantOptionDialog.OnParticipantOptionItemClickListener() {
            @Override
            public void onMuteClicked(ConferenceParticipant participant) {
                // Toggles media: a muted participant is re-enabled and any other is disabled, all
                // through the presenter by user id.
                if (participant.isMuted()) {
                    presenter.enableParticipantMedia(participant.getUserId());
                } else {
                    presenter.disableParticipantMedia(participant.getUserId());
                }
            }

            @Override
            public void onAdminRightClicked(ConferenceParticipant participant) {
                presenter.toggleRole(participant.getUserId());
            }

            @Override
            public void onRemoveClicked(ConferenceParticipant participant) {
                presenter.removeParticipant(participant.getUserId());
            }
        });

        // Re-showing an already visible dialog is skipped, so repeated taps only retarget it.
        if (!optionDialog.isShowing()) {
            optionDialog.show();
        }
    }

    private void dismissOptionDialog() {
        if (optionDialog != null && optionDialog.isShowing()) {
            optionDialog.dismiss();
        }
    }

    /**
     * Runs on every resume. The old presenter is released before a new one starts, so only one is
     * live. The member-info loader under taskTag is set up (once) before a new load starts with a
     * fresh selfMemberInfo.
     */
    public void initPresenter() {
        releasePresenter();
        // The inner view receives the presenter's callbacks; attach is called only after
        // construction.
        presenter = new ConferenceCallPresenterImpl(this, roomId, ongoingView, getConnectMassMarket());
        presenter.attach();

        //Load group data
        LoadGroupMemberInfoTask.init(taskTag);
        // Rebuilt on each resume from the current chat participant, so the self check follows the
        // latest data.
        selfMemberInfo = new ChatRoomInfoFragment.MemberInfo(TempFixUtils.getChatParticipant(roomId));
        new LoadGroupMemberInfoTask(this, roomId, selfMemberInfo).start(taskTag);
    }

    private void releasePresenter() {
        if (presenter != null) {
            presenter.destroy();
        }
    }

    @Override
    public void onMembersChanged(List<ChatRoomInfoFragment.MemberInfo> memberInfos, LoadGroupMemberInfoTask.Action action) {
        if (action == LoadGroupMemberInfoTask.Action.MemberChanged
                || action == LoadGroupMemberInfoTask.Action.ProfileChanged) {
            this.memberInfos = memberInfos;
        }
    }

    @Override
    public List<ChatRoomInfoFragment.MemberInfo> getMembers(LoadGroupMemberInfoTask.Action action) {
        if (action == LoadGroupMemberInfoTask.Action.PendingAddMember) {
            //Return reference
            return memberInfos;
        } else {
            //Return copy
            return new ArrayList<ChatRoomInfoFragment.MemberInfo>(memberInfos);
        }
    }

    /**
     * Posts the refresh as a Runnable instead of running it inline. The first call creates the
     * adapter; later calls reuse it, hand over the current participants, role and listener, then
     * redraw everything.
     */
    private void updateAdapter(final IM800MultiUserChatRoomParticipant.Role role) {
        ElvavoServiceExecutor.post(new Runnable() {
            @Override
            public void run() {
                if (recyclerView.getAdapter() == null) {
                    adapter = new ParticipantsAdapter(context, participants);
                    adapter.setListener(listener);
                    adapter.setRole(role);
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.setParticipants(participants);
                    adapter.setRole(role);
                    adapter.setListener(listener);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void showAlert(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.dismiss();
                            }
                        })
                .create()
                .show();
    }

    /**
     * Created as a field initializer, so it already exists when updateAdapter first hands it to
     * the adapter.
     */
    private ParticipantsAdapter.ParticipantAdapterListener listener = new ParticipantsAdapter.ParticipantAdapterListener() {
        @Override
        public void cancelLoading(ParticipantViewHolder holder) {
            // In RxJava 1, removing from a CompositeSubscription also unsubscribes, so a recycled
            // holder's old load never binds.
            subscriptions.remove(holder.subscription);
        }

        @Override
        public void loadProfile(final ParticipantViewHolder holder, final String jid) {
            // The database and presenter lookups run inside the Callable, so they happen on the IO
            // scheduler chosen below, not on the caller's thread.
            final Observable<ProfileInfoHolder> observable = Observable.fromCallable(
                    new Callable<ProfileInfoHolder>() {
                        @Override
                        public ProfileInfoHolder call() throws Exception {
                            IM800MultiUserChatRoomParticipant participant = presenter.getRoomParticipant(jid);
                            DBUserProfile dbUserProfile = null;

                            // An empty jid skips the profile query; name and status stay empty and
                            // the image has no uri, so bindImage falls back to the default icon.
                            if (!TextUtils.isEmpty(jid)) {
                                dbUserProfile = ManagedObjectFactory.UserProfile.getUserProfile(jid);
                            }

                            RoundedBitmapDisplayer displayer =
                                    new RoundedBitmapDisplayer(ImageRadius.CallIcon.getRadius(getApplicationContext()));
                            ImageHolder imageHolder = new ImageHolder(null, null, true, displayer, -1);
                            String name = "";
                            String status = "";
                            if (dbUserProfile != null) {
                                // The gender-based icon is the fallback, while the uri points at
                                // the profile thumbnail for this jid.
                                imageHolder.setDefaultImage(Gender.fromIndex(dbUserProfile.getGender()).getIcon());
                                imageHolder.setUri(new MediaUrl(jid).getImageUrl(UserProfile.ProfileImageType.profile_thumbnail));
                                if(jid.equals(selfMemberInfo.jid)) {
                                    name = getString(R.string.YOU);
                                } else {
                                    name = dbUserProfile.getName();
                                }
                                status = dbUserProfile.getStatus();
                            }
                            IM800MultiUserChatRoomParticipant.Role role = participant.getRole();
                            return new ProfileInfoHolder(
                                    name, status, imageHolder, role);
                        }
                    });

            // Work runs on Schedulers.io and the result comes back on the main thread, where views
            // may be touched. The subscription is kept on the holder so the adapter can cancel it
            // when the holder is rebound.
            holder.subscription = observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                    new Action1<ProfileInfoHolder>() {
                        @Override
                        public void call(ProfileInfoHolder profileInfo) {
                            onProfileLoaded(profileInfo);
                        }

                        public void onProfileLoaded(final ProfileInfoHolder profileInfo) {
                            bindProfile(holder, profileInfo);
                        }
                    }
            );

            subscriptions.add(holder.subscription);
        }

        @Override
        public void onAddParticipantClick() {
            // The error shows only when the member count is above the maximum. For example, with a
            // maximum of 10, a count of 11 shows the alert and a count of 10 opens the invite
            // screen.
            if (presenter.getMaxParticipants() < presenter.getConferenceMemberIds().size()) {
                String message = String.format(getString(R.string.conf_add_participant_error),
                        presenter.getMaxParticipants());
                showAlert(getString(R.string.conf_error), message);
            } else {
                final Intent intentAddParticipantActivity = new Intent(context, MainActivity.class);
                // These flags reuse a running MainActivity by clearing the activities above it
                // instead of stacking a new copy.
                intentAddParticipantActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentAddParticipantActivity.putExtra("com.elvavo.elvavo.open_slide_menu",
                        MainActivity.SwitchContentOptions.OPEN_INVITE_MEMBER.ordinal());
                intentAddParticipantActivity.putExtra("com.elvavo.elvavo.back_activity", false);
                startActivity(intentAddParticipantActivity);
            }
        }

        @Override
        public void onParticipantClick(ConferenceParticipant conferenceParticipant) {
            // The adapter forwards taps only when the local role is Admin; here the local user's
            // own row is filtered out as well.
            if (!selfMemberInfo.jid.equals(conferenceParticipant.getUserId())) {
                showParticipantOptions(conferenceParticipant);
            }
        }
    };

    /**
     * Runs on the main thread from loadProfile's subscriber and fills the row's avatar, name,
     * admin icon and status.
     */
    private void bindProfile(ParticipantViewHolder holder, ProfileInfoHolder profileInfo) {
        bindImage(holder, profileInfo.getAvatar());
        bindName(holder, profileInfo.getName());
        bindRole(holder, profileInfo.getRole());
        bindStatus(holder, profileInfo.getSubtitle());
    }

    private void bindImage(final ParticipantViewHolder holder, final ImageHolder imageHolder) {
        // With a uri, the loaded displayer is replaced by the activity's displayer, so every
        // avatar uses the same radius. Without one, the fixed default user icon is shown.
        if (imageHolder.getUri() != null) {
            imageHolder.setBitmapDisplayer(displayer);
            holder.thumbnail.setProfileImage(imageHolder);
        } else {
            holder.thumbnail.setProfileImageResource(R.drawable.default_theme_ico_elvavo_user, displayer);
        }
    }

    private void bindName(ParticipantViewHolder holder, String name) {
        // Empty text leaves the view as it was; the adapter clears only the status before each
        // load, not the name.
        if (!TextUtils.isEmpty(name)) {
            holder.memberName.setText(name);
        }
    }

    private void bindStatus(ParticipantViewHolder holder, String subTitle) {
        if (!TextUtils.isEmpty(subTitle)) {
            holder.memberStatus.setText(subTitle);
        }
    }

    private void bindRole(ParticipantViewHolder holder, IM800MultiUserChatRoomParticipant.Role role) {
        // Only Admin shows the icon; any other role, including null, hides it.
        if (role == IM800MultiUserChatRoomParticipant.Role.Admin) {
            holder.ownerAdminIcon.setVisibility(View.VISIBLE);
        } else {
            holder.ownerAdminIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Opens the ongoing screen and finishes this one; super still runs afterwards.
            openConferenceOngoing();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new presenter and loader start on every resume, because initPresenter releases the
        // previous presenter first.
        initPresenter();

        // Sends a local broadcast with the Back_To_Conference state each time the screen returns
        // to the front.
        Intent intent1 = new Intent("action_conference_call_event");
        intent1.putExtra("action_back_to_conference", CallHelper.CONFERENCE_STATE.Back_To_Conference.toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent1);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the presenter, then the room's loader, then all profile loads. After unsubscribe,
        // the composite unsubscribes at once anything added later, so a late loadProfile cannot
        // bind.
        releasePresenter();
        LoadGroupMemberInfoTask.shutdown(taskTag);
        subscriptions.unsubscribe();
    }

    @Override
    public void onBackPressed() {
        openConferenceOngoing();
    }

    /**
     * Show conference ongoing view for a group chat room
     */
    private void openConferenceOngoing() {
        Intent intent = new Intent(this, ConferenceOngoingActivity.class);
        intent.putExtra("IM800ChatRoom.RoomId", roomId);
        // finish below removes this screen, so going back never returns here from the ongoing
        // view.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Receives the presenter's callbacks and turns them into activity state, adapter refreshes and
     * navigation.
     */
    class ConferenceCallOngoingView extends ConferenceOngoingView {

        @Override
        public void onConferenceError(int errorCode, M800ConferenceError error) {
            // Stops the loader and the dialog before closing, sends the Conference_End_Call state
            // by local broadcast, then finishes.
            LoadGroupMemberInfoTask.shutdown(taskTag);
            dismissOptionDialog();

            presenter.logCallResult(getConnectMassMarket());

            Intent intent = new Intent("action_conference_call_event");
            intent.putExtra("action_back_to_conference", CallHelper.CONFERENCE_STATE.Conference_End_Call.toString());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            finish();
        }

        @Override
        public void setRole(IM800MultiUserChatRoomParticipant.Role role) {
            ParticipantsActivity.this.role = role;

            // Losing Admin ends this screen and reopens the conference call screen, since only
            // admins act on participants here.
            if (role != IM800MultiUserChatRoomParticipant.Role.Admin) {
                LoadGroupMemberInfoTask.shutdown(taskTag);
                dismissOptionDialog();
                CallHelper.openConferenceCall(ParticipantsActivity.this,roomId);
                finish();
            }
        }

        @Override
        public void updateParticipants(List<ConferenceParticipant> participants) {
            ParticipantsActivity.this.participants = participants;
            // Only the list is stored; updateAdapter posts the actual redraw.
            updateAdapter(role);
        }

        @Override
        public void addParticipants(final List<ConferenceParticipant> participants, final int count) {
            // The count text and the list change happen inside a posted Runnable, and
            // updateAdapter then posts again. The text is formatted from the given count and the
            // list size.
            ElvavoServiceExecutor.post(new Runnable() {
                @Override
                public void run() {
                    String participantsCount = String.format(getString(R.string.conf_participants_count),
                            count, participants.size());
                    participantsNumberView.setText(participantsCount);
                    ParticipantsActivity.this.participants = participants;
                    updateAdapter(role);
                }
            });
        }

        @Override
        public void setParticipantMuted(boolean isLocalMuted, ConferenceParticipant participant) {
            // Only redraws the list; the mute state is read from each participant when its row is
            // bound.
            updateAdapter(role);
        }

        @Override
        public void showMessage(String userId) {
            // Starts a separate loader for the given user under the same taskTag, so onDestroy or
            // a role change stops it as well.
            new LoadGroupMemberInfoTask(ParticipantsActivity.this, userId, roomId, ParticipantsActivity.this)
                    .start(taskTag);
        }
    }
}
