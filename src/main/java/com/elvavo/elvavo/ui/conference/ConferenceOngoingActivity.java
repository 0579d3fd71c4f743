/*
 * Runs the screen for an ongoing group conference call. onCreate and each onResume build a
 * ConferenceCallPresenterImpl and hand it the inner ConferenceCallOngoingView, which the presenter
 * calls to change buttons, status text, the role, the participant list and the proximity wake
 * lock. Role and participant updates are posted through ElvavoServiceExecutor and rebuild a
 * ViewPager of profile pages. Each page item loads its profile on an RxJava IO thread and binds it
 * on the main thread. A LoadGroupMemberInfoTask keyed by taskKey exchanges member info through
 * getMembers and onMembersChanged. Admins get add and edit buttons and a choice between ending or
 * leaving the call, while other roles simply hang up.
 */
package com.elvavo.elvavo.ui.conference;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant;
import com.m800.sdk.conference.IM800ConferenceSession;
import com.m800.sdk.conference.M800ConferenceError;
import com.elvavo.database.DBUserProfile;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.helper.CallHelper;
import com.elvavo.elvavo.im.fragment.chatRoom.ChatRoomInfoFragment.MemberInfo;
import com.elvavo.elvavo.im.fragment.chatRoom.LoadGroupMemberInfoTask;
import com.elvavo.elvavo.main.BaseActivity;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.ui.call.CallPanelButton;
import com.elvavo.elvavo.ui.conference.presenter.ConferenceCallPresenterImpl;
import com.elvavo.elvavo.ui.conference.view.ConferenceOngoingView;
import com.elvavo.elvavo.ui.conference.view.ProfileInfoHolder;
import com.elvavo.elvavo.ui.conference.view.ProfileItemHolder;
import com.elvavo.elvavo.utils.TempFixUtils;
import com.elvavo.elvavo.utils.media.MediaUrl;
import com.elvavo.elvavo.utils.media.image.Gender;
import com.elvavo.elvavo.utils.media.image.ImageHolder;
import com.elvavo.elvavo.utils.media.image.ImageRadius;
import com.elvavo.elvavo.utils.media.image.ElvavoRoundedBitmapDisplayer;
import com.elvavo.elvavo.widget.PageIndicator;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.ElvavoServiceExecutor;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Serves as the LoadGroupMemberInfoTask callback, which receives member lists, and as its
 * information provider, which hands them back.
 */
public class ConferenceOngoingActivity extends BaseActivity implements View.OnClickListener,
        LoadGroupMemberInfoTask.Callback, LoadGroupMemberInfoTask
        .InformationProvider {

    private static final String TAG = "ConferenceOngoingActivity";

    /**
     * Written only by callView.setRole. Until then it is null, which updateAdminControls and
     * onClick treat the same as any non-admin role.
     */
    private IM800MultiUserChatRoomParticipant.Role myRole;

    // Value of PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK
    private int wakeLockType = 32;

    private CallPanelButton speakerButton;
    private CallPanelButton muteButton;
    private ImageView answerEndCallButton;
    private CallPanelButton switchToChatButton;
    private ViewGroup callingControlLayout;
    private ViewGroup answeringControlLayout;
    private ImageView callDirectionIcon;
    private TextView statusText;
    private TextView nameText;
    private ImageView groupCallIcon;
    private TextView groupCountText;
    private ImageView addButton;
    private ImageView editButton;
    private ConferenceHangUpDialog hangUpDialog;
    private ViewGroup endCallLayout;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    private ViewPager profileViewPager;
    private ConferenceParticipantsViewPagerAdapter participantsAdapter;
    private PageIndicator profileIndicator;
    private List<View> pageViews;
    /**
     * Starts as an immutable empty list, which updateProfilePages skips because of its size check.
     * Every later value is an ArrayList copy, which that method's ArrayList cast depends on.
     */
    private List<ConferenceParticipant> participants = Collections.emptyList();

    /**
     * Collects the per-item profile loads started in onItemBound; onItemReset takes them out
     * again.
     */
    CompositeSubscription subscriptions = new CompositeSubscription();

    private String roomId;
    private IM800ConferenceSession conferenceSession;

    /**
     * Built as TAG + roomId: a room id of "r1" gives "ConferenceOngoingActivityr1". The same key
     * is used to init, start and shut down the member info task.
     */
    private String taskKey;
    /**
     * Volatile so that a list stored by onMembersChanged is visible to getMembers on another
     * thread. It stays null until the first MemberChanged or ProfileChanged callback.
     */
    private volatile List<MemberInfo> memberInfos;

    /**
     * Rounded with the EndCallIcon radius and set in onCreate. bindImage puts it in place of the
     * CallIcon displayer that loadProfileInfo creates.
     */
    BitmapDisplayer avatarDisplayer;

    /**
     * Rebuilt on each initPresenter. loadProfileInfo compares its jid with each item's jid to
     * label the user's own entry with the YOU string.
     */
    MemberInfo selfMemberInfo;
    ConferenceCallPresenterImpl presenter;
    private ConferenceCallOngoingView callView;

    /**
     * Callbacks from the pager adapter for each participant item. They load, bind and cancel the
     * profile shown in that item.
     */
    private ConferenceParticipantProfileAdapter.OnParticipantProfileListener profileListener =
            new ConferenceParticipantProfileAdapter.OnParticipantProfileListener() {
                @Override
                public void onItemBound(final ProfileItemHolder holder, final String jid) {
                    // Load the profile in the background and bind it on the main thread
                    holder.subscription = Observable.fromCallable(new Callable<ProfileInfoHolder>() {
                        @Override
                        public ProfileInfoHolder call() throws Exception {
                            return loadProfileInfo();
                        }

                        // Runs on the IO scheduler. It gets the participant's role from the
                        // presenter and the stored profile from the database, then packs name,
                        // avatar and role into a ProfileInfoHolder. When no profile is found, the
                        // name stays "" and the avatar has no URI, so bindName and bindImage leave
                        // the item's name and image as they were.
                        public ProfileInfoHolder loadProfileInfo() {
                            final IM800MultiUserChatRoomParticipant participant = presenter.getRoomParticipant(jid);

                            // The database is queried only for a non-empty jid; otherwise the code
                            // carries on as if no profile exists.
                            DBUserProfile profile = !TextUtils.isEmpty(jid) ? ManagedObjectFactory.UserProfile.getUserProfile(jid) : null;

                            final RoundedBitmapDisplayer bitmapDisplayer = new RoundedBitmapDisplayer(ImageRadius.CallIcon.getRadius(getApplicationContext()));
                            ImageHolder avatar = new ImageHolder(null, null, true, bitmapDisplayer, -1);
                            String name = "";

                            // The gender icon, the thumbnail URL and the name are filled in only
                            // when a stored profile exists.
                            if (profile != null) {
                                avatar.setDefaultImage(Gender.fromIndex(profile.getGender()).getIcon());
                                avatar.setUri(new MediaUrl(jid).getImageUrl(UserProfile.ProfileImageType.profile_thumbnail));

                                // Relies on initPresenter having set selfMemberInfo before any
                                // item is bound.
                                name = jid.equals(selfMemberInfo.jid) ?  getString(R.string.YOU) : profile.getName();
                            }
                            IM800MultiUserChatRoomParticipant.Role role = participant.getRole();

                            return new ProfileInfoHolder(name, avatar, role);
                        }
                    }).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<ProfileInfoHolder>() {
                                @Override
                                public void call(final ProfileInfoHolder profileInfo) {
                                    onProfileInfoLoaded(profileInfo);
                                }

                                public void onProfileInfoLoaded(ProfileInfoHolder profileInfo) {
                                    bindProfileInfo(holder, profileInfo);
                                }
                            });

                    // Keeps the subscription in the composite as well as on the holder, so
                    // onItemReset can find it and take it out.
                    subscriptions.add(holder.subscription);
                }

                // Binds the image first, then the name (whose layout depends on the role), then
                // the role label.
                private void bindProfileInfo(ProfileItemHolder holder, ProfileInfoHolder profileInfo) {
                    bindImage(holder, profileInfo.getAvatar());
                    bindName(holder, profileInfo.getName(), profileInfo.getRole());
                    bindRole(holder, profileInfo.getRole());
                }

                // A non-admin role clears the label, so no admin text remains from an earlier bind
                // of the same holder.
                private void bindRole(ProfileItemHolder holder, IM800MultiUserChatRoomParticipant.Role role) {
                    if(role == IM800MultiUserChatRoomParticipant.Role.Admin) {
                        holder.userRole.setText(getString(R.string.conf_group_admin));
                    }else{
                        holder.userRole.setText(null);
                    }
                }

                // A holder that has a URI is shown with the shared avatarDisplayer, and a null
                // holder gets the default user drawable. A holder without a URI leaves the
                // thumbnail unchanged.
                private void bindImage(ProfileItemHolder holder, ImageHolder imageHolder) {
                    if (imageHolder != null) {
                        if (imageHolder.getUri() != null) {
                            imageHolder.setBitmapDisplayer(avatarDisplayer);
                            holder.thumbnail.setProfileImage(imageHolder);
                        }
                    } else {
                        holder.thumbnail.setProfileImageResource(R.drawable.default_theme_ico_elvavo_user, avatarDisplayer);
                    }
                }

                // An empty name leaves the previous text in place. Admin names are limited to one
                // line and end in an ellipsis when too long, while other names keep the view's
                // default layout.
                private void bindName(ProfileItemHolder holder, String name, IM800MultiUserChatRoomParticipant.Role role) {
                    if (!TextUtils.isEmpty(name)) {
                        if (role == IM800MultiUserChatRoomParticipant.Role.Admin){
                            holder.userName.setText(name);
                            holder.userName.setEllipsize(TextUtils.TruncateAt.END);
                            holder.userName.setMaxLines(1);
                        }else{
                            holder.userName.setText(name);
                        }
                    }
                }

                // Clicks on a participant are ignored.
                @Override
                public void onParticipantClicked(ConferenceParticipantState state) {

                }

                // CompositeSubscription.remove also unsubscribes, so a load that is still running
                // never binds into a holder that has been reset.
                @Override
                public void onItemReset(ProfileItemHolder holder) {
                    if (holder.subscription != null) {
                        if (!holder.subscription.isUnsubscribed()) {
                            subscriptions.remove(holder.subscription);
                        }
                    }
                }
            };

    /**
     * Used only by the admin hang-up dialog: end ends the conference for everyone through the
     * presenter, and leave only hangs up this user.
     */
    private ConferenceHangUpDialog.OnHangUpItemClickListener hangUpListener = new ConferenceHangUpDialog.OnHangUpItemClickListener() {
        @Override
        public void onEndCallClicked() {
            presenter.endConference();
        }

        @Override
        public void onLeaveCallClicked() {
            presenter.hangUp();
        }
    };

    /**
     * Order matters here. The views and the wake lock must exist before initPresenter builds
     * the presenter, because the presenter is handed callView, which writes straight into those
     * views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.conference_call_screen);

        Intent intent = getIntent();
        // A missing extra gives a null roomId, and taskKey then ends in "null".
        roomId = intent.getStringExtra("IM800ChatRoom.RoomId");
        taskKey = TAG + roomId;

        avatarDisplayer = new ElvavoRoundedBitmapDisplayer(ImageRadius.EndCallIcon.getRadius(this));
        callView = new ConferenceCallOngoingView();

        // The wake lock and the views have to exist before initPresenter, because the presenter
        // may call callView at once.
        initWakeLock();
        findViews();

        initPresenter();
    }

    /**
     * The null check covers the first initPresenter call, when no presenter exists yet.
     */
    private void releasePresenter() {
        if (presenter != null) {
            presenter.destroy();
        }
    }

    /**
     * Caches every view that callView and onClick use. The add and edit buttons get their
     * listeners only in updateAdminControls.
     */
    private void findViews() {
        profileViewPager = (ViewPager) findViewById(R.id.vp_user_profile);
        profileIndicator = (PageIndicator) findViewById(R.id.pi_user_profile);

        muteButton = (CallPanelButton) findViewById(R.id.btn_mute);
        speakerButton = (CallPanelButton) findViewById(R.id.btn_speaker);
        answerEndCallButton = (ImageView) findViewById(R.id.iv_answering_end_call);
        switchToChatButton = (CallPanelButton) findViewById(R.id.btn_switch_to_chat);
        callingControlLayout = (ViewGroup) findViewById(R.id.ll_calling_control);
        answeringControlLayout = (ViewGroup) findViewById(R.id.ll_answering_control);
        nameText = (TextView) findViewById(R.id.tv_name);
        callDirectionIcon = (ImageView) findViewById(R.id.iv_call_direction);
        statusText = (TextView) findViewById(R.id.tv_status_text);
        groupCallIcon = (ImageView) findViewById(R.id.iv_group_call_icon);
        groupCountText = (TextView) findViewById(R.id.tv_group_count);
        addButton = (ImageView) findViewById(R.id.iv_add);
        editButton = (ImageView) findViewById(R.id.iv_edit);
        endCallLayout = (ViewGroup) findViewById(R.id.rl_end_call);

        // Hides the calling-control layout and shows the answering controls. The state argument
        // is ignored.
        callView.setCallingControlsVisibility(View.GONE);
        callView.showAnsweringControls(0);

        // The answer/end button and the end-call layout both send their clicks to onClick, which
        // dispatches by view id.
        answerEndCallButton.setOnClickListener(this);
        endCallLayout.setOnClickListener(this);
        muteButton.setOnClickListener(this);
        speakerButton.setOnClickListener(this);
        switchToChatButton.setOnClickListener(this);
    }

    /**
     * Called from onCreate and again from every onResume, so each resume destroys the presenter
     * and builds a new one, then restarts the member info task. On first launch this happens
     * twice.
     */
    public void initPresenter() {
        releasePresenter();
        presenter = new ConferenceCallPresenterImpl(this, roomId, callView, getConnectMassMarket());
        presenter.attach();

        // A null session means there is no conference to show; the check below ends the activity.
        conferenceSession = presenter.fetchConferenceSession();

        // The task key is initialised before the task is started with that same key.
        LoadGroupMemberInfoTask.init(taskKey);
        selfMemberInfo = new MemberInfo(TempFixUtils.getChatParticipant(roomId));
        new LoadGroupMemberInfoTask(this, roomId, selfMemberInfo).start(taskKey);

        // finish() only schedules the end of the activity. The member info task is already running
        // at this point, and onConferenceError is what shuts it down.
        if (conferenceSession == null) {
            finish();
        }
    }

    /**
     * Called only from setRole. Any role other than Admin, including null, dims the add and edit
     * buttons to half alpha and removes their listeners, so taps on them do nothing. Admin
     * restores full alpha and sends their clicks to onClick.
     */
    private void updateAdminControls() {
        if(myRole != IM800MultiUserChatRoomParticipant.Role.Admin) {
            editButton.setAlpha(0.5f);
            addButton.setAlpha(0.5f);
            addButton.setOnClickListener(null);
            editButton.setOnClickListener(null);
        }else{
            editButton.setAlpha(1f);
            addButton.setAlpha(1f);
            addButton.setOnClickListener(this);
            editButton.setOnClickListener(this);
        }
    }

    /**
     * Releases the presenter, and through releaseWakeLock the proximity wake lock if it is held,
     * so neither outlives the screen.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The presenter is released first, then the wake lock only if it is held, so a lock that
        // was never acquired causes no error.
        releasePresenter();
        callView.releaseWakeLock();
    }

    @Override
    protected void onResume() {
        super.onResume();

        initPresenter();

        // Sends a local broadcast whose "action_back_to_conference" extra carries the
        // Back_To_Conference state name.
        Intent backToConferenceIntent = new Intent("action_conference_call_event");
        backToConferenceIntent.putExtra("action_back_to_conference",
                CallHelper.CONFERENCE_STATE.Back_To_Conference.toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(backToConferenceIntent);
    }

    @Override
    public void onClick(View v) {
        // The add and edit ids can arrive here only for an admin, because updateAdminControls
        // attaches their listener only for that role.
        switch (v.getId()) {
            case R.id.iv_add:
                openInviteMembers();
                break;
            case R.id.iv_edit:
                openParticipants();
                break;
            case R.id.btn_speaker:
                presenter.hold();
                break;
            case R.id.btn_mute:
                presenter.unhold();
                break;
            case R.id.btn_switch_to_chat: {
                // Brings MainActivity to the front with the chats menu open and the conference id
                // as the chat room to show. It relies on conferenceSession being non-null.
                Intent chatIntent = new Intent(this, MainActivity.class);
                chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                chatIntent.putExtra("com.elvavo.elvavo.open_slide_menu",
                        MainActivity.SwitchContentOptions.OPEN_SLIDE_MENU_CHATS.ordinal());
                chatIntent.putExtra("com.elvavo.elvavo.open_chatroom", conferenceSession.getConferenceId());
                startActivity(chatIntent);
                break;
            }
            case R.id.iv_answering_end_call: {
                // Admins choose between ending and leaving in a dialog, while other roles leave at
                // once.
                if(myRole == IM800MultiUserChatRoomParticipant.Role.Admin) {
                    showHangUpDialog();
                }else{
                    presenter.hangUp();
                }
                break;
            }
        }
    }

    /**
     * Shows a plain alert whose single OK button only dismisses it.
     */
    private void showAlert(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    private void openParticipants() {
        Intent intent = new Intent(this, ParticipantsActivity.class);
        intent.putExtra("IM800ChatRoom.RoomId", roomId);
        // CLEAR_TOP reuses an existing ParticipantsActivity in the task and closes anything above
        // it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void openInviteMembers() {
        // Inviting is blocked while the group has more members than a conference can hold. The
        // alert shows that maximum.
        if (presenter.getMaxParticipants() < presenter.getConferenceMemberIds().size()) {
            // With a maximum of 10 and 12 members, 10 < 12, so the alert shows 10 and nothing
            // opens. With exactly 10 members the check passes.
            String message = String.format(getString(R.string.conf_add_participant_error), presenter.getMaxParticipants());
            showAlert(getString(R.string.conf_error), message);
            return;
        }

        // Opens MainActivity on the invite-member option; the back_activity extra is set to true.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("com.elvavo.elvavo.open_slide_menu",
                MainActivity.SwitchContentOptions.OPEN_INVITE_MEMBER.ordinal());
        intent.putExtra("com.elvavo.elvavo.back_activity", true);
        startActivity(intent);
    }

    /**
     * Does nothing when the list is empty, so the pages already shown stay in place. Otherwise it
     * inflates fresh pages and hands them, together with the participants and profileListener, to
     * the pager's adapter.
     */
    private void updateProfilePages() {
        if (participants.size() > 0) {
            List<View> newPages;
            ConferenceParticipantsViewPagerAdapter adapter;

            newPages = new ArrayList<>();
            // Nine participants are shown per page
            final int pageCount = participants.size() % 9 == 0 ?
                    participants.size() / 9 : participants.size() / 9 + 1;

            // pageCount is the participant count divided by nine, rounded up: 9 gives 1 page, 10
            // gives 2, and 18 gives 2. One new page layout is inflated for each page.
            for (int i = 0; i < pageCount; i++) {
                newPages.add(LayoutInflater.from(this).inflate(R.layout.conference_call_member_profile, null));
            }

            this.pageViews = newPages;

            // The first call creates the adapter and keeps it in participantsAdapter. Later calls
            // reuse the pager's adapter, swap in the new pages and list, and call
            // notifyDataSetChanged.
            if (profileViewPager.getAdapter() == null) {
                adapter = participantsAdapter = new ConferenceParticipantsViewPagerAdapter(this, pageViews);
                participantsAdapter.setParticipants((ArrayList<ConferenceParticipant>) participants);
                participantsAdapter.setListener(profileListener);
                profileViewPager.setAdapter(adapter);
            }else{
                participantsAdapter = (ConferenceParticipantsViewPagerAdapter) profileViewPager.getAdapter();
                participantsAdapter.setPages(pageViews);
                participantsAdapter.setParticipants((ArrayList<ConferenceParticipant>) participants);
                participantsAdapter.setListener(profileListener);
                participantsAdapter.notifyDataSetChanged();
            }

            profileIndicator.setTotalPage(participants.size());
            profileViewPager.addOnPageChangeListener(profileIndicator.createPageChangeListener());
        }
    }

    /**
     * The dialog is created once and then reused, and the listener is set again on every call. It
     * is shown only if not already showing, so repeated taps never open a second one.
     */
    private void showHangUpDialog() {
        if (hangUpDialog == null) {
            hangUpDialog = new ConferenceHangUpDialog(this);
            hangUpDialog.setOnHangUpItemClickListener(hangUpListener);
        } else {
            hangUpDialog.setOnHangUpItemClickListener(hangUpListener);
        }

        if (!hangUpDialog.isShowing()) {
            hangUpDialog.show();
        }
    }

    /**
     * PendingAddMember gets the stored list itself, so changes made through it show up here. Every
     * other action gets a copy.
     */
    @Override
    public List<MemberInfo> getMembers(LoadGroupMemberInfoTask.Action action) {
        if (action == LoadGroupMemberInfoTask.Action.PendingAddMember) {
            return memberInfos;
        } else {
            return new ArrayList<>(memberInfos);
        }
    }

    @Override
    public void onMembersChanged(List<MemberInfo> memberInfos, LoadGroupMemberInfoTask.Action action) {
        if (action == LoadGroupMemberInfoTask.Action.MemberChanged || action == LoadGroupMemberInfoTask.Action.ProfileChanged) {
            this.memberInfos = memberInfos;
        }
    }

    /**
     * The view the presenter drives. Methods that touch the role or the participant list post
     * their work through ElvavoServiceExecutor, while the others set view properties directly.
     */
    class ConferenceCallOngoingView extends ConferenceOngoingView {

        @Override
        public void onConferenceError(int errorCode, final M800ConferenceError error) {
            setButtonsVisible(false);
            ConferenceOngoingActivity.this.callView.setEndCallLayoutVisibility(View.VISIBLE);

            // Shutting down the task here means no more member callbacks reach an activity that is
            // finishing.
            LoadGroupMemberInfoTask.shutdown(taskKey);

            String errorMessage;
            if (error != null) {
                errorMessage = error.getErrorCode() + " " + error.getMessage(getResources());
            } else {
                errorMessage = getString(R.string.conf_calling_status_ended);
            }

            statusText.setText(errorMessage);
            presenter.logCallResult(getConnectMassMarket());

            Intent endCallEventIntent = new Intent("action_conference_call_event");
            endCallEventIntent.putExtra(
                    "action_back_to_conference",
                    CallHelper.CONFERENCE_STATE.Conference_End_Call.toString());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(endCallEventIntent);

            callView.setEndCallLayoutVisibility(View.GONE);
            finish();
        }

        @Override
        public void setEndCallLayoutVisibility(int visibility) {
            endCallLayout.setVisibility(visibility);
        }

        @Override
        public void showCallButtons() {
            setButtonsVisible(true);
        }

        @Override
        public void setSpeakerButtonActivated(boolean mute) {
            speakerButton.setActivated(mute);
        }

        @Override
        public void setMuteButtonActivated(boolean enable) {
            muteButton.setActivated(enable);
        }

        @Override
        public void setRole(final IM800MultiUserChatRoomParticipant.Role role) {
            ElvavoServiceExecutor.post(new Runnable() {
                @Override
                public void run() {
                    myRole = role;
                    updateAdminControls();
                    updateProfilePages();
                }
            });
        }

        @Override
        public void addParticipants(final List<ConferenceParticipant> participants, final int sessionParticipantCount) {
            ElvavoServiceExecutor.post(new Runnable() {
                @Override
                public void run() {
                    String joinedText = String.format(
                            getString(R.string.conf_answering_joined_count),
                            sessionParticipantCount, participants.size());
                    groupCountText.setText(joinedText);
                    ConferenceOngoingActivity.this.participants = new ArrayList<>(participants);
                    updateProfilePages();
                }
            });
        }

        @Override
        public void setParticipantMuted(boolean muted, ConferenceParticipant participant) {
            ElvavoServiceExecutor.post(new Runnable() {
                @Override
                public void run() {
                    updateProfilePages();
                }
            });
        }

        @Override
        public void setStatusText(String error) {
            statusText.setText(error);
        }

        @Override
        public void showTitle(String title) {
            nameText.setText(title);
        }

        @Override
        public void setCallingControlsVisibility(int visibility) {
            callingControlLayout.setVisibility(visibility);
        }

        @Override
        public void showAnsweringControls(int state) {
            answeringControlLayout.setVisibility(View.VISIBLE);
        }

        /**
         * INVISIBLE hides the speaker and mute buttons but keeps their space in the layout, unlike
         * GONE.
         */
        private void setButtonsVisible(boolean visible) {
            int visibility = visible ? View.VISIBLE : View.INVISIBLE;

            speakerButton.setVisibility(visibility);
            muteButton.setVisibility(visibility);
        }

        @Override
        public void updateParticipants(final List<ConferenceParticipant> participants) {
            ElvavoServiceExecutor.post(new Runnable() {
                @Override
                public void run() {
                    // Copied into an ArrayList, as the cast in updateProfilePages requires.
                    ConferenceOngoingActivity.this.participants = new ArrayList<>(participants);
                    updateProfilePages();
                }
            });
        }

        /**
         * The isHeld guard keeps at most one hold on the reference-counted lock, so a single
         * release in releaseWakeLock frees it.
         */
        @Override
        public void acquireWakeLock() {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }

        @Override
        public void releaseWakeLock() {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    /**
     * Reads the proximity constant by reflection. If the field is missing or cannot be read, the
     * stack trace is printed and the default of 32 stays. The lock is created here, tagged with
     * the local class name, but it is only acquired when the presenter calls acquireWakeLock.
     */
    private void initWakeLock() {
        try {
            wakeLockType = PowerManager.class.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);
        } catch (IllegalAccessException | NoSuchFieldException e) {
            e.printStackTrace();
        }
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(wakeLockType, getLocalClassName());
    }

}
