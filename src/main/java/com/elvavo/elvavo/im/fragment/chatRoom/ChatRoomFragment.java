/*
 * Runs one chat room screen. It inflates the layout, finds the message list, input, share, media,
 * audio and SMS panels, and binds each one to the room once setChatRoom or restoreChatRoom
 * receives it. It implements the presenter's View callbacks by toggling views and adding action
 * bar items. Lifecycle callbacks and three local broadcasts feed ChatRoomPresenter, and the
 * presenter answers through those callbacks. Touches pass through an InterceptFrameLayout whose
 * handler closes the focused panel or submits the editor. The focused view is shared state guarded
 * by a one-permit semaphore, and the menu callbacks depend on onPrepareOptionsMenu having stored
 * the menu first.
 */
package com.elvavo.elvavo.im.fragment.chatRoom;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.m800.sdk.call.IM800CallControl;
import com.elvavo.Log;
import com.elvavo.chat.EmbeddedResource;
import com.elvavo.chat.MessageElementFactory;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.room.DBChatRoomListener;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.database.DBMediaItem;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.helper.CallHelper;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.im.emoticon.EmojiImageGetter;
import com.elvavo.elvavo.im.emoticon.ElvavoEmoticonUtils;
import com.elvavo.elvavo.im.fragment.chatRoom.audio.AudioPanelView;
import com.elvavo.elvavo.im.fragment.chatRoom.input.InputPanelView;
import com.elvavo.elvavo.im.fragment.chatRoom.media.MediaPanelView;
import com.elvavo.elvavo.im.fragment.chatRoom.message.ChatMessageListPresenter.LoadMsgsType;
import com.elvavo.elvavo.im.fragment.chatRoom.message.ChatMessageListView;
import com.elvavo.elvavo.im.fragment.chatRoom.share.SharePanelView;
import com.elvavo.elvavo.im.fragment.chatRoom.sms.SmsPanelView;
import com.elvavo.elvavo.im.ui.AudioRecordPanel;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.ui.contacts.BlockUserHelper;
import com.elvavo.elvavo.ui.contacts.ReportUserHelper;
import com.elvavo.elvavo.utils.FileUtil;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.elvavo.utils.analytics.GoogleAnalyticsEventCatagories;
import com.elvavo.elvavo.utils.analytics.GoogleAnalyticsManager;
import com.elvavo.elvavo.utils.asset.Theme;
import com.elvavo.elvavo.utils.image.ImageHolder;
import com.elvavo.elvavo.widget.extended.InterceptFrameLayout;
import com.elvavo.elvavo.widget.extended.InterceptMode;
import com.elvavo.elvavo.widget.extended.OnInterceptCallback;
import com.elvavo.filetransfer.ProgressListener;
import com.elvavo.utils.ElvavoSchedulerImpl;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * ChatRoomFragment is a container fragment for all the multiple chat room supporting panels.
 * <p>
 * It performs 2 major tasks:
 * <ol>
 * <li> It orchestrates all the different panels that a chat room screen can have. For example, the
 * MediaPanelView and ChatMessageListView.</li>
 * <li> Handles UI events and updates the fragment accordingly.</li>
 * </ol>
 */
public class ChatRoomFragment extends ThemeFragment implements View.OnClickListener, View.OnTouchListener,
        ChatRoomPresenter.View, MainActivity.IOnBackPressedInterceptor {

    private static final String logTag = ChatRoomFragment.class.getSimpleName();

    /**
     * Created once in onCreate. Because the instance is retained, it outlives each re-creation of
     * the view and receives every lifecycle and UI event passed on below.
     */
    private ChatRoomPresenter presenter;

    /**
     * Panels looked up in onViewCreated. They are null until a view exists, which is why onDestroy
     * checks each one before releasing it.
     */
    public InputPanelView        inputPanel;
    public SharePanelView        sharePanel;
    public AudioPanelView        audioPanel;
    public ChatMessageListView   messageListView;
    public MediaPanelView        mediaPanel;
    public SmsPanelView          smsPanel;
    public ViewGroup             dynamicLayer;

    /**
     * Stored by onPrepareOptionsMenu. showGroupHeader dereferences it without a check, so a menu
     * preparation has to come first.
     */
    private ActionBar            actionBar;
    /**
     * Cleared on every preparation and refilled by the presenter's show* callbacks, which call add
     * on it directly and so need a preparation to have run.
     */
    private Menu                 optionsMenu;
    /**
     * Null until setChatRoom, restoreChatRoom or setChatRoom2 sets it. onResume, onPause and
     * onActivityResult skip all panel work while it is null.
     */
    private ElvavoChatRoom        chatRoom;
    /**
     * The panel currently open over the input area. It is read by the touch interceptor and by
     * handleBackPress, and changed only through setFocusedView and clearFocusedView.
     */
    private View                 focusedView;
    /**
     * Holds one activity result that arrived before a room was bound, so restoreChatRoom can
     * replay it. A second early result overwrites the first.
     */
    private boolean              hasPendingResult;
    private int                  pendingResultCode;
    private int                  pendingRequestCode;
    private Intent               pendingResultData;
    /**
     * Root layout whose intercept callback and touch listener route events to the message list and
     * the focused panel.
     */
    private InterceptFrameLayout interceptLayout;
    private ViewGroup            tutorialLayer;
    private ViewGroup            tutorialEventLayer;
    private ImageView chatRoomBackground;

    private ViewGroup            conferenceCallBar;

    private View                 unknownUserDialog;
    private TextView             titleText;
    private TextView             subtitleText;
    private View                 progressBar;

    private EmojiImageGetter  emojiImageGetter;
    /**
     * True while onPrepareOptionsMenu ran with this fragment inactive and paused the message list.
     * The next active preparation resumes the list and resets the flag.
     */
    private boolean           optionsMenuSuppressed;
    /**
     * A fair semaphore with a single permit, used as a lock around every write to focusedView. The
     * interceptor and back handling instead copy the field to a local once and work on that copy.
     */
    private Semaphore         focusLock = new Semaphore(1, true);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.debug(logTag, "onCreate");

        // Returning here leaves the broadcast receivers unregistered and creates no presenter.
        if (getContext() == null) {
            Log.error(logTag, "context == null");
            return;
        }

        setHasOptionsMenu(true);
        // A retained instance keeps the presenter, the room and the pending result fields across
        // configuration changes, while the view is rebuilt.
        setRetainInstance(true);

        FileUtil.copyAssetsInBackground(getContext());
        // Used to turn emoticon codes into images in the title text.
        emojiImageGetter = new EmojiImageGetter(16, getContext());

        // The same three receiver instances are unregistered in onDestroy, which keeps
        // registration and removal paired.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
        broadcastManager.registerReceiver(startCallReceiver, new IntentFilter("action_start_call_event"));
        broadcastManager.registerReceiver(endCallReceiver, new IntentFilter("action_end_call_event"));
        broadcastManager.registerReceiver(conferenceIdleReceiver, new IntentFilter("action_conference_call_event"));

        // Receives the current chatRoom field, which is null unless setChatRoom2 ran before
        // onCreate.
        presenter = new ChatRoomPresenterImpl(getContext(), this, chatRoom, getConnection(), new ElvavoSchedulerImpl(), DBChatRoomListener.getInstance());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.debug(logTag, "onCreateView");

        View view = inflater.inflate(R.layout.chat_room, container, false);
        // Setting any click listener, even null, makes the root clickable. Taps on empty areas are
        // then consumed here and do not reach views behind the fragment.
        view.setOnClickListener(null);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.debug(logTag, "onViewCreated");

        dynamicLayer = (ViewGroup) view.findViewById(R.id.dynamic_layer);

        tutorialLayer = (ViewGroup) view.findViewById(R.id.turtorial_layer);
        tutorialEventLayer = (ViewGroup) view.findViewById(R.id.turtorial_event_layer);

        interceptLayout = (InterceptFrameLayout) view.findViewById(R.id.frameLayout1);
        chatRoomBackground = (ImageView) view.findViewById(R.id.chat_room_background);
        progressBar = view.findViewById(R.id.room_progress_bar);

        unknownUserDialog = view.findViewById(R.id.unknown_user_dialog);
        view.findViewById(R.id.report_btn).setOnClickListener(this);
        view.findViewById(R.id.block_btn).setOnClickListener(this);
        view.findViewById(R.id.unknown_user_close_btn).setOnClickListener(this);

        // Starts hidden. Only setUnknownUserBanner shows it again.
        unknownUserDialog.setVisibility(View.GONE);

        messageListView = (ChatMessageListView) view.findViewById(R.id.chat_message_list_container);
        smsPanel = (SmsPanelView) view.findViewById(R.id.sms_panel_container);
        inputPanel = (InputPanelView) view.findViewById(R.id.input_panel_container);
        sharePanel = (SharePanelView) view.findViewById(R.id.share_panel_container);
        mediaPanel = (MediaPanelView) view.findViewById(R.id.media_panel_container);
        audioPanel = (AudioPanelView) view.findViewById(R.id.audio_panel_container);

        conferenceCallBar = (ViewGroup) view.findViewById(R.id.conference_call_action_bar);
        conferenceCallBar.findViewById(R.id.iv_back_to_conference).setOnClickListener(this);

        // Starts out blocking everything. showTutorialLayout switches the mode to NONE while an
        // ephemeral tutorial is up and back to BLOCKALL when that tutorial is dismissed.
        interceptLayout.setInterceptMode(InterceptMode.BLOCKALL);
        interceptLayout.setOnInterceptCallback(new ViewTouchInterceptHandler());
        // Every touch is forwarded to the message list. The event counts as consumed only while
        // the list reports its presenter busy, so ordinary touches keep flowing to child views.
        interceptLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                messageListView.handleTouch(event);
                return messageListView.isPresenterBusy();
            }
        });

        // A saved bundle means the view is being re-created, so the presenter restores from it
        // instead of starting fresh.
        if (savedInstanceState == null) {
            presenter.initialize();
        } else {
            presenter.restoreState(savedInstanceState);
        }

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.debug(logTag, "onActivityResult");

        // The && short-circuits, so the input panel sees the result only if the media panel
        // handled it. When both return true the connection's keep-alive is switched off; any other
        // outcome, including no room yet, stores the result for later.
        if (chatRoom != null && mediaPanel.handleActivityResult(requestCode, resultCode, data)
                && inputPanel.handleActivityResult(requestCode, resultCode, data)) {
            IElvavoConnect connect = getConnection();
            if (connect != null) {
                connect.setKeepAlive(false);
            }
        } else {
            // restoreChatRoom replays these values once a room is bound.
            hasPendingResult = true;
            pendingRequestCode = requestCode;
            pendingResultCode = resultCode;
            pendingResultData = data;
        }
    }

    @Override
    public void onResume() {
        Log.debug(logTag, "onResume");

        super.onResume();

        // Panels are bound only after a room is set, so nothing is resumed before that.
        if (chatRoom != null) {
            // Sent on both resume and pause so unread counts elsewhere refresh when the screen
            // comes into view and when it leaves.
            ApplicationClass.getInstance().broadcastMessageCountUpdate();
            presenter.onStart();

            inputPanel.pause();
            mediaPanel.resumePresenter();
            messageListView.onResume();
        }
    }

    @Override
    public void onPause() {
        Log.debug(logTag, "onPause");

        super.onPause();
        if (chatRoom != null) {
            ApplicationClass.getInstance().broadcastMessageCountUpdate();
            // The editor text is reported to the input panel and audio playback is reset only
            // after the presenter has stopped.
            presenter.onStop();

            inputPanel.reportEditorText();
            messageListView.onPause();
            audioPanel.reset();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.debug(logTag, "onSaveInstanceState");

        // Both the presenter and the media panel write into outState before super saves the
        // fragment state.
        presenter.saveState(outState);
        mediaPanel.restoreState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        Log.debug(logTag, "onDestroy");

        // Every panel is checked for null, because onDestroy can run for an instance whose view
        // was never created.
        super.onDestroy();

        if (messageListView != null) {
            messageListView.onDestroy();
        }
        if (inputPanel != null) {
            inputPanel.detach();
        }
        if (audioPanel != null) {
            audioPanel.unbind();
        }
        if (sharePanel != null) {
            sharePanel.cleanup();
        }
        if (smsPanel != null) {
            smsPanel.unsubscribePresenter();
        }
        if (mediaPanel != null) {
            mediaPanel.release();
        }

        // Releases the room listener that setChatRoom or restoreChatRoom registered. Nothing was
        // registered when no room was ever set.
        if (chatRoom != null) {
            unregisterListener(chatRoom.getRoomJid());
        }

        if (interceptLayout != null) {
            // Detaching the callback stops the layout from calling into this fragment after it is
            // destroyed.
            interceptLayout.setOnInterceptCallback(null);
        }

        // Unregistration needs a context. Without one the receivers stay registered with the
        // manager.
        if (getContext() != null) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
            broadcastManager.unregisterReceiver(startCallReceiver);
            broadcastManager.unregisterReceiver(endCallReceiver);
            broadcastManager.unregisterReceiver(conferenceIdleReceiver);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Log.debug(logTag, "onPrepareOptionsMenu");

        if (getActivity() == null || messageListView == null) {
            Log.error(logTag, "MainActivity or mChatMessageListView is null");
            return;
        }

        // An inactive fragment must not build the menu. It pauses the message list instead and
        // records that it did so, so the next active call can resume the list.
        if (!isActiveFragment()) {
            Log.error(logTag, "Should not display OptionsMenu!!!");
            optionsMenuSuppressed = true;
            messageListView.onPause();
            return;
        } else if (optionsMenuSuppressed) {
            optionsMenuSuppressed = false;
            messageListView.onResume();
        }

        optionsMenu = menu;
        // The menu is cleared each time and refilled by presenter.onResume at the end of this
        // method, through callbacks such as showCallControls that add the items.
        optionsMenu.clear();

        // Assumes the host is an AppCompatActivity; any other host fails at this cast.
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(R.layout.custom_actionbar);
            actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_back);

            // titleText and subtitleText are set only here. The setTitle, setInputEnabled and
            // showSituationMessage callbacks depend on a preparation having found them.
            View title = actionBar.getCustomView().findViewById(R.id.title_item);
            titleText = (TextView) actionBar.getCustomView().findViewById(R.id.title_text);
            subtitleText = (TextView) actionBar.getCustomView().findViewById(R.id.subtitle_text);

            // Tapping the title area asks the presenter to refresh the header.
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (presenter != null) {
                        presenter.refreshHeader();
                    }
                }
            });
        }

        // Runs last, so the items the presenter adds land in the menu that was just cleared.
        if (chatRoom != null && presenter != null) {
            presenter.onResume();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.debug(logTag, "onOptionsItemSelected");

        // no user interaction when this fragment is not visible
        if (!isActiveFragment()) {
            return super.onOptionsItemSelected(item);
        }

        // These ids match the items added by the menu callbacks below: 1110 by showCallUnavailable
        // and showCallControls, 1130 by showSmsBanner, 1120 by hideNewUserTutorial and 1140 by
        // showAddMemberButton.
        switch (item.getItemId()) {
            case 1110: {
                presenter.startCall(IM800CallControl.CallType.Onnet);
                break;
            }
            case 1130: {
                presenter.startCall(IM800CallControl.CallType.Offnet);
                break;
            }
            case 1120: {
                presenter.refreshGroupState();
                break;
            }
            case 1140: {
                presenter.showMembers();
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Bound to the action_conference_call_event broadcast; it only asks the presenter to update
     * the conference state.
     */
    private BroadcastReceiver conferenceIdleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.debug(logTag, "Received conference call idle event.");
            if (presenter != null) {
                presenter.updateConferenceState();
            }
        }
    };

    /**
     * On action_start_call_event the presenter's updates are suspended, and refreshContent then
     * rebuilds the options menu.
     */
    private BroadcastReceiver startCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.debug(logTag, "Received start call event.");
            if (presenter != null) {
                presenter.suspendUpdates();
                refreshContent();
            }
        }
    };

    /**
     * On action_end_call_event updates resume and the menu is rebuilt, the mirror image of
     * startCallReceiver.
     */
    private BroadcastReceiver endCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.debug(logTag, "Received end call event.");
            if (presenter != null) {
                presenter.resumeUpdates();
                refreshContent();
            }
        }
    };

    /**
     * Guesses whether the soft keyboard is open by measuring how much of the root view height lies
     * outside the visible window frame.
     */
    private boolean isKeyboardShown(InterceptFrameLayout frameLayout) {
        int currentHeight = frameLayout.getOldHeight();

        // A zero old height is treated as no keyboard, without measuring anything.
        if (currentHeight == 0) {
            return false;
        }

        Rect r = new Rect();
        frameLayout.getWindowVisibleDisplayFrame(r);

        // get screen height and calculate the difference with the usable area from the r
        int height = frameLayout.getRootView().getHeight();
        // For example, a root 1920 tall with a visible frame from 0 to 1100 gives a diff of 1920 −
        // 1100 = 820, so the keyboard counts as shown.
        int diff = height - (r.bottom - r.top);

        // if it could be a keypad
        return (diff > 100);
    }

    // Handle intercepted events
    // Important: MotionEvent is recycled, do not retain it
    private class ViewTouchInterceptHandler implements OnInterceptCallback {
        @Override
        public boolean shouldIntercept(MotionEvent ev) {
            // While the message list is busy, the event goes to it first. Processing then
            // continues with the focused view checks.
            if (messageListView.isPresenterBusy()) {
                Log.debug(logTag,
                        "isShowingPopup ev.action: " + ev.getAction());
                messageListView.handleTouch(ev);
                messageListView.isPresenterBusy();
            }

            // A single read of the shared field, so the checks below all work on one view even if
            // setFocusedView runs in between.
            final View temp = focusedView;
            if (temp != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
                // Check if audio still playing
                if (messageListView.isAssetPlaying()) {
                    return false;
                }

                // If still recording, allow it to complete
                if (temp instanceof AudioRecordPanel) {
                    if (((AudioRecordPanel) temp).isRecording()) {
                        return false;
                    }
                }

                switch (temp.getVisibility()) {
                    case View.VISIBLE:

                        Rect inputFieldRect = new Rect();
                        Rect sendViewRect = new Rect();

                        final int[] inputOrigin = new int[2];
                        inputPanel.getLocationOnScreen(inputOrigin);
                        inputPanel.getDrawingRect(inputFieldRect);
                        // getDrawingRect gives local coordinates, so it is shifted by the screen
                        // origin to compare with raw touch points. For example, (0,0,1080,150) at
                        // origin (0,1700) becomes (0,1700,1080,1850), and a touch at y 900 lies
                        // outside it.
                        inputFieldRect.set(
                                inputFieldRect.left + inputOrigin[0],
                                inputFieldRect.top + inputOrigin[1],
                                inputFieldRect.right + inputOrigin[0],
                                inputFieldRect.bottom + inputOrigin[1]);

                        final int[] sendViewOrigin = new int[2];
                        temp.getLocationOnScreen(sendViewOrigin);
                        temp.getDrawingRect(sendViewRect);
                        sendViewRect.set(
                                sendViewRect.left + sendViewOrigin[0],
                                sendViewRect.top + sendViewOrigin[1],
                                sendViewRect.right + sendViewOrigin[0],
                                sendViewRect.bottom + sendViewOrigin[1]);

                        // A touch outside both areas closes the panel. The input panel is shown
                        // again, the panel is hidden and dropped as focused, the send action and
                        // the editor submit run, and the down event is consumed.
                        if (!inputFieldRect.contains((int) ev.getRawX(), (int) ev.getRawY())
                                && !sendViewRect.contains((int) ev.getRawX(), (int) ev.getRawY()))
                        {
                            if (!inputPanel.isShown()) {
                                inputPanel.setVisibility(View.VISIBLE);
                            }

                            temp.setVisibility(View.GONE);
                            clearFocusedView(temp);
                            inputPanel.onSendAction();
                            inputPanel.onEditorSubmit();
                            return  true;
                        }
                        return false;

                    // An invisible panel is first made GONE and then falls through, so it is also
                    // cleared as focused. A panel that is already GONE is only cleared. Neither
                    // case consumes the event.
                    case View.INVISIBLE:
                        temp.setVisibility(View.GONE);
                    case View.GONE:
                        clearFocusedView(temp);
                }
            } else {

                // Runs when no panel is focused or the event is not a down. With the keyboard
                // showing, a touch outside the input panel submits the editor but still passes
                // through.
                if (isKeyboardShown(interceptLayout)) {
                    Rect inputFieldRect = new Rect();
                    final int[] inputOrigin = new int[2];
                    inputPanel.getLocationOnScreen(inputOrigin);
                    inputPanel.getDrawingRect(inputFieldRect);
                    inputFieldRect.set(
                            inputFieldRect.left + inputOrigin[0],
                            inputFieldRect.top + inputOrigin[1],
                            inputFieldRect.right + inputOrigin[0],
                            inputFieldRect.bottom + inputOrigin[1]);

                    if (!inputFieldRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                        inputPanel.onEditorSubmit();
                    }
                }
            }

            return false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.report_btn:
                // A fresh helper is built on each tap with the current connection and handed to
                // the presenter.
                final ReportUserHelper reportUserHelper =
                        new ReportUserHelper(this, getConnection());
                presenter.onReportUser(reportUserHelper);
                break;
            case R.id.block_btn:
                final BlockUserHelper blockUserHelper =
                        new BlockUserHelper(this, getConnection());
                presenter.onBlockUser(blockUserHelper);
                break;
            case R.id.unknown_user_close_btn:
                // Closing the unknown user banner is reported to the presenter as the chat having
                // started.
                presenter.markChatStarted();
                break;

            case R.id.iv_back_to_conference:
                // The conference bar's back button asks the presenter to show the members.
                presenter.showMembers();
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Registered as a touch listener, but it never consumes an event.
        return false;
    }

    @Override
    public boolean handleBackPress() {
        Log.debug(logTag, "onBackPressed");

        // The message list gets the first chance to handle Back. After that the focused panel is
        // closed. Back passes to the activity only when neither applies.
        if (messageListView.handleBackPressed()) {
            return true;
        }

        final View temp = focusedView;
        if (temp == null) {
            return false;
        }

        // setSendButtonEnabled(true) makes the input panel visible again before the focused panel
        // is hidden.
        setSendButtonEnabled(true);
        temp.setVisibility(View.GONE);
        clearFocusedView(temp);

        inputPanel.resume();

        // Forces a new layout pass, because the panel that was hidden changes the space around the
        // input area.
        if (getView() != null) {
            getView().invalidate();
            getView().requestLayout();
        }

        return true;
    }

    @Override
    public void setChatRoom(ElvavoChatRoom chatRoom) {
        Log.debug(logTag, "onChatRoomInitialized");

        this.chatRoom = chatRoom;
        registerListener(this.chatRoom.getRoomJid());
        bindPanels(chatRoom);
    }

    @Override
    public void restoreChatRoom(ElvavoChatRoom chatRoom, Bundle savedInstanceState) {
        Log.debug(logTag, "onChatRoomRestored");

        // Same binding as setChatRoom. It then calls onResume by hand, because the real onResume
        // ran while chatRoom was still null and skipped the panels.
        this.chatRoom = chatRoom;
        registerListener(this.chatRoom.getRoomJid());
        bindPanels(chatRoom);
        onResume();
        refreshContent();
        // The saved bundle goes to the media panel only after the panels have been bound to the
        // room.
        mediaPanel.saveState(savedInstanceState);

        if (hasPendingResult) {
            // The flag is cleared before the replay, so a replay that fails again can store itself
            // once more instead of being lost.
            hasPendingResult = false;
            onActivityResult(pendingRequestCode, pendingResultCode, pendingResultData);
        }
    }

    /**
     * The type of the room shown, or null before a room is set.
     */
    public ElvavoChatType getChatType() {
        return chatRoom == null ? null : chatRoom.getChatType();
    }

    @Override
    public void setTitleResource(int resId) {
        if (titleText != null) {
            // The string resource is formatted with the app name as its argument, and emoticons
            // are then rendered through the image getter.
            titleText.setText(ElvavoEmoticonUtils.toSpannable(getString(resId, getString(R.string.app_name)), emojiImageGetter));
        }
    }

    @Override
    public void setTitle(String subject) {
        if (titleText != null) {
            titleText.setText(ElvavoEmoticonUtils.toSpannable(subject, emojiImageGetter));
        }
    }

    @Override
    public void showSituationMessage(String message) {
        if (subtitleText != null) {
            subtitleText.setText(message);
        }
    }

    @Override
    public void hideNewUserTutorial() {
        // Adds item 1120, which onOptionsItemSelected routes to refreshGroupState.
        optionsMenu.add(0, 1120, 0, R.string.ss_info)
                .setIcon(R.drawable.bar_icon_exclamation)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void showSmsBanner() {
        // Adds item 1130, which starts an offnet call.
        optionsMenu.add(0, 1130, 0, R.string.offnet_name)
                .setIcon(R.drawable.bar_icon_maaiiout)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void showCallUnavailable() {
        // Adds item 1110 with the plain call icon. A tap starts an onnet call.
        optionsMenu.add(0, 1110, 0, R.string.ss_free_call)
                .setIcon(R.drawable.bar_icon_freecall)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void showCallControls() {
        // Also adds item 1110, with the suspended call icon; it routes the same way as in
        // showCallUnavailable.
        optionsMenu.add(0, 1110, 0, R.string.ss_free_call)
                .setIcon(R.drawable.bar_icon_freecall_suspend)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void showAddMemberButton() {
        // Adds item 1140, which asks the presenter to show the members.
        optionsMenu.add(0, 1140, 0, R.string.ss_info)
                .setIcon(R.drawable.bar_icon_freecall)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void setInputEnabled(boolean enabled) {
        // Toggles only the action bar subtitle, so subtitleText must already have been found by
        // onPrepareOptionsMenu.
        subtitleText.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setBannerVisible(boolean visible) {
        // Shows or hides the audio panel.
        audioPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setInfoBarVisible(boolean visible) {
        // Shows or hides the media panel.
        mediaPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setCallButtonEnabled(boolean enabled) {
        // Shows or hides the share panel. showTutorialLayout hides it whenever a tutorial opens.
        sharePanel.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setSmsMode(boolean enabled) {
        smsPanel.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setSendButtonEnabled(boolean enabled) {
        // Shows or hides the input panel. handleBackPress uses it to bring the input back.
        inputPanel.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setProgressBarVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setTutorialDismissable(boolean enabled) {
        tutorialLayer.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void hideEphemeralTutorial() {
        // Removes the tutorial views without requesting a new layout. The layer's visibility is
        // handled separately by setTutorialDismissable.
        tutorialLayer.removeAllViewsInLayout();
    }

    @Override
    public void setMenuEnabled(boolean enabled) {
        dynamicLayer.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showEphemeralTutorial() {
        // Empties the dynamic layer that holds ephemeral tutorials, again without requesting a new
        // layout.
        dynamicLayer.removeAllViewsInLayout();
    }

    @Override
    public void setOptionsVisible(boolean enabled) {
        tutorialEventLayer.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showTutorialLayout(final int layoutId, final boolean ephemeral) {
        if (getContext() == null) {
            Log.error(logTag, "context == null");
            return;
        }

        // Loading is turned off on the input panel and the share panel is hidden before the
        // tutorial is shown.
        inputPanel.setLoading(false);
        setCallButtonEnabled(false);

        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(layoutId, null);

        if (!ephemeral) {
            setOptionsVisible(true);
            setTutorialDismissable(true);

            tutorialLayer.addView(layout);
            // A tap on the event layer empties and hides both tutorial layers.
            tutorialEventLayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideEphemeralTutorial();
                    setTutorialDismissable(false);
                    setOptionsVisible(false);

                    // Only this tutorial stores the firstTimeEphemeral preference as false when
                    // dismissed.
                    if (layoutId == R.layout.receive_timeout_message_tutorial) {
                        PrefStore.putBoolean("firstTimeEphemeral", false);
                    }
                }
            });
        } else {
            setMenuEnabled(true);
            dynamicLayer.addView(layout);

            // Interception is turned off while the ephemeral tutorial is visible, so touches reach
            // it directly. A tap restores BLOCKALL.
            interceptLayout.setInterceptMode(InterceptMode.NONE);
            dynamicLayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    showEphemeralTutorial();
                    setMenuEnabled(false);

                    interceptLayout.setInterceptMode(InterceptMode.BLOCKALL);
                }
            });
        }
    }

    @Override
    public void setChatTheme(String chatRoomId, String assetUrl) {
        loadTheme(chatRoomId, assetUrl);
    }

    @Override
    public void setUnknownUserBanner(boolean visible) {
        unknownUserDialog.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void refreshContent() {
        // Invalidating the options menu makes the activity call onPrepareOptionsMenu again, which
        // rebuilds every item through the presenter.
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void showJoinBanner() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null && chatRoom != null) {
            // Reuses or creates the info fragment and shows it for this room. An exception from
            // setup or display is logged and swallowed.
            ChatRoomInfoFragment chatRoomInfoFragment = activity.findOrCreateFragment(ChatRoomInfoFragment.class);

            try {
                chatRoomInfoFragment.setChatRoom(chatRoom);
                activity.showFragment(chatRoomInfoFragment, true);
            } catch (Exception e) {
                Log.error(logTag, "ERROR Creating ChatRoomInfoFragment");
            }
        }
    }

    @Override
    public void setAvatar(String jid, ElvavoChatType type) {
        // Passes the jid and room type to the message list.
        messageListView.updateRoom(jid, type);
    }

    @Override
    public void showGroupHeader() {

        // Uses the theme's title background drawable when there is one, otherwise the default
        // theme color. Relies on actionBar being set by onPrepareOptionsMenu.
        Theme theme = getTheme();
        if (theme != null) {
            Drawable title_bg_cache_drawable = theme.getDrawable(Theme.ThemeDrawableKey.title_bg);
            if (title_bg_cache_drawable != null) {
                actionBar.setBackgroundDrawable(title_bg_cache_drawable);
                return;
            }
        }

        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.default_theme_color)));
    }

    @Override
    public void showCallUi(IM800CallControl.CallType callType) {
        FragmentActivity context = getActivity();
        if (context != null && chatRoom != null) {
            //Call onnet or offnet based on callType
            CallHelper.startOutgoingCallScreen(context, callType, false, chatRoom.getOwnerJid());
        }
    }

    @Override
    public void showMemberList() {

        if (getContext() == null) {
            Log.error(logTag, "context == null");
            return;
        }

        AlertDialog.Builder builder = null;
        String callingMessage = String.format(getString(R.string.conference_call_error_msg), Integer.valueOf(20));

        builder = new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.CALL_ERROR))
                .setMessage(callingMessage)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog errorMessageDialog = builder.create();
        errorMessageDialog.show();
    }

    @Override
    public void setConferenceEnabled(boolean enabled) {
        // The bar may be null before the view exists, in which case the call does nothing.
        if (conferenceCallBar != null) {
            conferenceCallBar.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stores the room only: it registers no listener and binds no panels. If called before
     * onCreate, the room reaches the presenter's constructor.
     */
    public void setChatRoom2(ElvavoChatRoom chatRoom) {
        this.chatRoom = chatRoom;
    }

    public String getRoomId() {
        return chatRoom != null ? chatRoom.getRoomJid() : null;
    }

    public void updateMessageState(ElvavoMessage.MessageState messageState) {
        if (presenter != null) {
            presenter.setMessageState(messageState);
        }
    }

    public void setChatName(String text) {
        if (presenter != null) {
            presenter.setChatName(text);
        }
    }

    public String getDraftText() {
        return presenter != null ? presenter.getChatName() : null;
    }

    public void refreshPresenter() {
        if (presenter != null) {
            presenter.hideTutorial();
        }
    }

    /**
     * Clears focus and hides the keyboard. Does nothing before the view exists.
     */
    public void resetInputPanel() {
        if (inputPanel != null) {
            inputPanel.clearFocus();
            inputPanel.hideKeyboard();
        }
    }

    @Override
    protected void onThemeUpdated() {
        Log.debug(logTag, "skinView");

        final View fullView = getView();
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        final Theme theme = getTheme();
        int tintColor = -1;

        Drawable inputPanelBg = null;
        Drawable sharePanelBg = null;

        String no_icon_drawable = null;

        if (theme != null && !"default_android".equals(theme.getAssetId())) {
            no_icon_drawable = theme.getDrawableUri(Theme.ThemeDrawableKey.chatroom_bg);
            inputPanelBg = theme.getDrawable(Theme.ThemeDrawableKey.input_bg);
            sharePanelBg = theme.getDrawable(Theme.ThemeDrawableKey.sharingView_bg);
            tintColor = R.color.setting_white;
        }

        if (no_icon_drawable != null) {
            // The background image is loaded asynchronously through Universal Image Loader into
            // the background view. Without a URI, a plain color resource is used.
            ImageLoader.getInstance().displayImage(no_icon_drawable, new ImageViewAware(chatRoomBackground));
        } else {
            chatRoomBackground.setImageResource(R.color.app_bg_color);
        }

        if (inputPanelBg != null) {
            inputPanel.setBackground(inputPanelBg);
            // At density 160 the input panel height is forced to 55 pixels whenever a themed input
            // background is used.
            if (metrics.densityDpi == 160) {
                inputPanel.getLayoutParams().height = 55;
            }
        } else {
            inputPanel.setBackgroundColor(
                    getResources().getColor(R.color.chatroom_input_field_bg));
        }
        // Called in both cases: with −1 for the default theme, or with the white color id for a
        // custom theme.
        inputPanel.tintDrawables(tintColor);

        if (sharePanelBg != null) {
            // The share drawable receives an OVERLAY color filter, and the same drawable then
            // serves as the background of both the share and media panels.
            sharePanelBg.setColorFilter(getResources().getColor(R.color.transparent_white), PorterDuff.Mode.OVERLAY);
            sharePanel.setShareViewPanelBgDrawable(sharePanelBg);
            mediaPanel.setBackground(sharePanelBg);
            mediaPanel.setAttachmentAdapterBackgroundColorId(0xFFFFFFFF);
        } else {
            sharePanel.setShareViewPanelBgColor(getResources().getColor(R.color.chatroom_share_panel_bg));
            // Removes any earlier themed background from the media panel when falling back to the
            // defaults.
            mediaPanel.setBackgroundResource(0);
            mediaPanel.setAttachmentAdapterBackgroundColorId(R.color.chatroom_share_panel_bg);
        }

        if (fullView != null) {
            // A layout pass plus a posted invalidate apply the new backgrounds and the changed
            // input height.
            fullView.requestLayout();
            fullView.postInvalidate();
        }
    }

    public void showCallRestrictionDialog() {
        if (getActivity() != null) {
            // The builder factory can return null, in which case only an error is logged and no
            // dialog appears.
            AlertDialog.Builder builder = ElvavoDialogFactory.createTextDialogBuilder(getActivity(), "", getString(R.string.CALL_ACTIVE_RESTRICTION));
            if (builder == null) {
                Log.error("Cannot initial a dialog!");
            } else {
                builder.show();
            }
        }
    }

    /**
     * The semaphore guards the write. If the thread is interrupted while waiting, the assignment
     * is skipped and only logged.
     */
    public void setFocusedView(View view) {
        try {
            focusLock.acquire();
            focusedView = view;
            focusLock.release();
        } catch (InterruptedException e) {
            Log.error("Interrupted on set focused view.", e);
        }
    }

    /**
     * Clears the field only when the given view is still the focused one, so a stale clear cannot
     * drop a newer panel. An interrupt skips the clear.
     */
    public void clearFocusedView(View view) {
        try {
            focusLock.acquire();
            if (view == focusedView) {
                focusedView = null;
            }
            focusLock.release();
        } catch (InterruptedException e) {
            Log.error("Interrupted on modify focused view.", e);
        }
    }

    /**
     * Binds every panel to this fragment and the room. It runs from setChatRoom and
     * restoreChatRoom, after the room listener is registered.
     */
    private void bindPanels(ElvavoChatRoom chatRoom) {
        smsPanel.attachPresenter();
        mediaPanel.bindChatRoom(this, chatRoom);
        sharePanel.attach(this, chatRoom);
        audioPanel.bind(this, chatRoom);
        inputPanel.bindRoom(this, chatRoom);
        messageListView.attachFragment(this, chatRoom);
    }

    /**
     * The row limit of a history query: a first load takes at least the first-load count and every
     * unread message, up to 250; a later load takes one more page.
     */
    String getMsgQueryLimitString(LoadMsgsType loadMsgsType, int unreadCount) {
        int limit;
        if (loadMsgsType == LoadMsgsType.FIRST_LOAD) {
            // For example, with a first-load count of 30: 5 unread gives max(30,5)=30 and then
            // min(30,250)=30, while 400 unread gives 400, capped to 250.
            limit = Math.min(Math.max(getResources().getInteger(R.integer.number_of_first_load_message), unreadCount), 250);
        } else {
            limit = getResources().getInteger(R.integer.number_of_load_more_message);
        }
        return String.valueOf(limit);
    }

    /**
     * What a loaded history row shows besides the message itself, worked out off the UI thread.
     */
    public static class ChatMessageUIInfo {
        public com.elvavo.chat.ElvavoMessage chatMessage;
        public DBMediaItem mediaItem;
        public MessageElementFactory.EmbeddedData embeddedData;
        public EmbeddedResource embeddedResource;
        public String userName;
        public ImageHolder profileImageHolder;
        public String profileImageUrl;
        public String fileLocalPath;
        public boolean isRead;
    }

    /**
     * A room's history loaded ahead of time: the cursor of its rows and the info of each row by
     * message id.
     */
    public static class CachedChatMessages {
        public Cursor messageCursor;
        public Map<String, ChatMessageUIInfo> messagesUIInfo;
    }

    /**
     * Follows the upload of a media message sent from outside the room screen, and shows the
     * progress on a bound bar.
     */
    public static class MediaProgressListener implements ProgressListener {
        /**
         * Stays 0 until onStarted reports a size. Until then onProgress ignores every update,
         * which also prevents a division by zero.
         */
        long fileSize = 0;
        /**
         * Last percentage computed, kept so that a bar bound later starts from the current
         * progress.
         */
        int transferred = 0;
        String filePath;
        /**
         * Held weakly, so this listener does not keep the bar from being garbage collected. A
         * collected bar just stops receiving updates.
         */
        WeakReference<ProgressBar> progressBarRef;
        private final Context context;

        public MediaProgressListener(Context con) {
            context = con;
        }

        public void bindView(ProgressBar progressBar) {
            // The bar is set to the last known percentage at once, then remembered for later
            // updates.
            progressBar.setProgress(transferred);
            progressBarRef = new WeakReference<>(progressBar);
        }

        @Override
        public void onStarted(String filePath, long fileSize) {
            this.filePath = filePath;
            this.fileSize = fileSize;
        }

        @Override
        public void onProgress(long bytesTransferred) {
            if (fileSize != 0) {
                // For example, 500,000 of 2,000,000 bytes gives 0.25 × 100, cast down to 25.
                // Fractions are truncated, so 1,999,999 bytes still shows 99.
                int progress = (int) ((bytesTransferred / (double) fileSize) * 100);
                // Zero bytes shows as 1, so a transfer that has started is visible as not empty.
                if (bytesTransferred == 0) {
                    progress = 1;
                }
                transferred = progress;
                ProgressBar progressBar = progressBarRef == null ? null : progressBarRef.get();
                if (progressBar != null) {
                    progressBar.setProgress(progress);
                }
            }
        }

        @Override
        public void onFailed(int code, String url, String localPath) {
            // Called when the transfer has finished, with the server address of the file.
            Log.d(logTag, "Media sent: " + localPath + " (" + code + ")");
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            Log.e(logTag, "Send media failed: " + errorCode + " " + errorMessage);
            // Each failure is logged and, when the analytics manager is available, counted once as
            // a file upload failure event.
            GoogleAnalyticsManager gaManager = GoogleAnalyticsManager.getGoogleAnalyticsManager(context);
            if (gaManager != null) {
                gaManager.sendEvent(GoogleAnalyticsEventCatagories.FileSharing.SingleEvents.FileUploadFailure, 1L);
            }
        }
    }
}
