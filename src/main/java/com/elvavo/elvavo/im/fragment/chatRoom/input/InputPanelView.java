/*
 * Turns chat-room input gestures into InputPanelPresenter calls and applies the presenter's
 * answers as icon, visibility, keyboard and dialog changes. Editor text flows through an
 * emoticon-aware text watcher to presenter.onTextChanged, and button clicks are dispatched in
 * onClick. Two local broadcast receivers are registered in bindRoom and removed in detach: one
 * reacts to balance updates and the other to permission results. bindRoom must run before any
 * presenter- or fragment-dependent method, and detach should pair with it so the receivers are
 * released.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.input;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvavo.Log;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.im.emoticon.ElvavoEmoticonUtils;
import com.elvavo.elvavo.im.fragment.chatRoom.ChatRoomFragment;
import com.elvavo.elvavo.im.ui.ExEditText;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.rateTable.RateTableManagerApiWrapper;
import com.elvavo.elvavo.utils.ImageUtils;
import com.elvavo.elvavo.utils.LocationUtil;
import com.elvavo.elvavo.utils.permissions.PermissionRequestAction;
import com.elvavo.notification.ElvavoPushNotificationType;
import com.elvavo.utils.ElvavoSchedulerImpl;

import java.lang.ref.WeakReference;

/**
 * Chat room input bar: owns the editor and its buttons, forwards user actions to an
 * InputPanelPresenter, and carries out that presenter's view calls on itself and on the bound
 * ChatRoomFragment. Until bindRoom is called there is no presenter or fragment, and only the
 * null-guarded methods (resume, pause, reportEditorText, detach, handleActivityResult) are usable.
 */
public class InputPanelView extends FrameLayout
        implements View.OnClickListener, InputPanelPresenter.View, ExEditText.OnRightDrawableClickListener {
    /**
     * Tag for the error logs written when a dialog factory returns a null builder.
     */
    private static final String logTag = InputPanelView.class.getSimpleName();

    private TextView countMsgTextView;
    private ImageView attachmentButton;
    private ImageView emoticonButton;
    private ExEditText editText;
    private ImageView sendButton;
    private ImageView sendAudioButton;
    private ProgressBar progressBar;

    /**
     * Untinted base icons loaded once in initViews; tintDrawables falls back to these when given a
     * non-positive color.
     */
    private Drawable emoticonDrawable;
    private Drawable keypadDrawable;
    private Drawable attachDrawable;
    private Drawable closeDrawable;
    private Drawable sendDrawable;
    private Drawable sendAudioDrawable;

    // Menu Toggle Drawables
    private Drawable emoticonToggleDrawable;
    /**
     * Icons the emoticon and attachment buttons actually show when toggled; tintDrawables replaces
     * them, and hideKeyboard, showSharePanelOptions and the media panel methods read them.
     */
    private Drawable keypadToggleDrawable;
    private Drawable attachToggleDrawable;
    private Drawable closeToggleDrawable;

    /**
     * Null until bindRoom; every panel, dialog and permission method below dereferences it without
     * a check.
     */
    private ChatRoomFragment chatRoomFragment;
    private InputPanelPresenter presenter;
    private InputMethodManager inputMethodManager;

    /**
     * Registered in bindRoom for the BalanceInfo alias action, so it only runs once a presenter
     * exists; any matching broadcast asks the presenter to show the SMS editor.
     */
    private BroadcastReceiver balanceInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            presenter.showEditTextForSms();
        }
    };

    private BroadcastReceiver permissionResultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The cast assumes the host is a MainActivity. Broadcasts reach every registered
            // receiver, so this returns unless this view's fragment is the activity's current
            // content fragment.
            final MainActivity activity = (MainActivity) chatRoomFragment.getActivity();
            if (activity == null || activity.getContentFragment() != chatRoomFragment) {
                return;
            }

            // A missing extra yields -1, which matches no case and is ignored.
            int requestCode = intent.getIntExtra("com.elvavo.elvavo.broadcast.extra.request_code", -1);
            // A missing or false result flag drops the broadcast, so denied permissions trigger
            // nothing here.
            if (intent.getBooleanExtra("com.elvavo.elvavo.broadcast.extra.permissions_result", false)) {
                switch (requestCode) {
                    // Location permission request
                    case 901:
                        // 901 is the request code setLocationActive passes to
                        // requestAppPermissions, so a granted location request resumes loading
                        // here.
                        presenter.startLocationLoading();
                        break;
                }
            }
        }
    };

    public InputPanelView(Context context) {
        super(context);
        initViews(context);
    }

    public InputPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public InputPanelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Each constructor ends here, so the child views and drawables exist before bindRoom or
     * tintDrawables can run.
     */
    private void initViews(Context context) {
        // Passing this as root attaches the inflated layout to this view, so every findViewById
        // below searches this panel's children.
        View view = LayoutInflater.from(context).inflate(R.layout.chat_room_input_panel, this);
        countMsgTextView = (TextView) view.findViewById(R.id.count_msg);
        attachmentButton = (ImageView) view.findViewById(R.id.sent_image_menu);
        emoticonButton = (ImageView) view.findViewById(R.id.btn_emoticon);
        editText = (ExEditText) view.findViewById(R.id.text_editor);
        sendButton = (ImageView) view.findViewById(R.id.send_button);
        sendAudioButton = (ImageView) view.findViewById(R.id.btn_send_audio);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        emoticonDrawable = getResources().getDrawable(R.drawable.btn_chats_emoticon);
        keypadDrawable = getResources().getDrawable(R.drawable.btn_chats_keypad);
        attachDrawable = getResources().getDrawable(R.drawable.btn_chats_attach);
        closeDrawable = getResources().getDrawable(R.drawable.btn_chats_close);
        sendDrawable = getResources().getDrawable(R.drawable.btn_chats_send);
        sendAudioDrawable = getResources().getDrawable(R.drawable.btn_chats_audio);

        // Initialized menu item toggle drawable
        emoticonToggleDrawable = emoticonDrawable;
        keypadToggleDrawable = keypadDrawable;
        attachToggleDrawable = attachDrawable;
        closeToggleDrawable = closeDrawable;

    }

    /**
     * The presenter is built first because every listener registered below forwards to it. Calling
     * this again builds a new presenter and registers the receivers again.
     */
    public void bindRoom(ChatRoomFragment chatRoomFragment, ElvavoChatRoom chatRoom) {
        this.chatRoomFragment = chatRoomFragment;

        presenter = new InputPanelPresenterImpl(getContext(),
                this, chatRoom,
                LocationUtil.getInstance(getContext()),
                new RateTableManagerApiWrapper(),
                new ElvavoSchedulerImpl());
        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        sendButton.setOnClickListener(this);
        emoticonButton.setOnClickListener(this);
        attachmentButton.setOnClickListener(this);
        sendAudioButton.setOnClickListener(this);

        // The editor gets only a WeakReference to this view, so that registration alone does not
        // keep the view reachable; taps on its right drawable arrive at onRightDrawableClick.
        WeakReference<InputPanelView> weakReference = new WeakReference<>(this);
        editText.setRightDrawableOnClickListener(weakReference);

        // Only the changed text and its start offset reach the presenter; the change end reported
        // by the handler is dropped.
        editText.addTextChangedListener(new ElvavoEmoticonUtils.TextHandler(editText, 6400, new ElvavoEmoticonUtils.TextHandlerCallback() {
            @Override
            public void onTextChecked(Editable rawText, int changeStart, int changeEnd) {
                presenter.onTextChanged(rawText, changeStart);
            }
        }));

        // Both gaining and losing focus are forwarded, with hasFocus telling the presenter which
        // happened.
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                presenter.hidePanels(hasFocus);
            }
        });

        // These registrations are undone in detach only when chatRoomFragment is set, which
        // happens only through bindRoom.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
        broadcastManager.registerReceiver(balanceInfoReceiver,
                new IntentFilter(ElvavoPushNotificationType.BalanceInfo.getAlias()));
        broadcastManager.registerReceiver(permissionResultReceiver,
                new IntentFilter("com.elvavo.elvavo.broadcast.permission_result"));
    }

    /**
     * Does nothing before bindRoom; afterwards it asks the presenter to reset the input state.
     */
    public void resume() {
        if (presenter != null) {
            presenter.resetInputState();
        }
    }

    public void pause() {
        if (presenter != null) {
            presenter.refreshLocation();
        }
    }

    /**
     * Sends the editor contents untrimmed, unlike the send button, which trims before sending.
     */
    public void reportEditorText() {
        if (presenter != null) {
            presenter.sendText(editText.getEditableText().toString());
        }
    }

    /**
     * The presenter and fragment references are kept after this, so later calls still reach the
     * presenter after its subscriptions are cleared.
     */
    public void detach() {
        if (presenter != null) {
            presenter.clearSubscriptions();
        }

        if (chatRoomFragment != null) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
            broadcastManager.unregisterReceiver(balanceInfoReceiver);
            broadcastManager.unregisterReceiver(permissionResultReceiver);
        }
    }

    /**
     * No null guard: calling this before bindRoom throws a NullPointerException.
     */
    public void onSendAction() {
        presenter.resetInputView();
    }

    public void onEditorSubmit() {
        presenter.updateSendButton(editText.getText().toString());
    }

    /**
     * A positive tintColor builds tinted copies of every icon; zero or a negative value restores
     * the untinted bases. The send and audio buttons change at once, while the toggle icons only
     * show once a show or hide method applies them.
     */
    public void tintDrawables(int tintColor) {
        if (tintColor > 0) {
            emoticonToggleDrawable = ImageUtils.getTintedDrawable(getContext(), R.drawable.btn_chats_emoticon, tintColor);
            keypadToggleDrawable = ImageUtils.getTintedDrawable(getContext(), R.drawable.btn_chats_keypad, tintColor);
            attachToggleDrawable = ImageUtils.getTintedDrawable(getContext(), R.drawable.btn_chats_attach, tintColor);
            closeToggleDrawable = ImageUtils.getTintedDrawable(getContext(), R.drawable.btn_chats_close, tintColor);
            sendButton.setImageDrawable(ImageUtils.getTintedDrawable(getContext(), R.drawable.btn_chats_send, tintColor));
            sendAudioButton.setImageDrawable(ImageUtils.getTintedDrawable(getContext(), R.drawable.btn_chats_audio, tintColor));
        } else {
            emoticonToggleDrawable = emoticonDrawable;
            keypadToggleDrawable = keypadDrawable;
            attachToggleDrawable = attachDrawable;
            closeToggleDrawable = closeDrawable;
            sendButton.setImageDrawable(sendDrawable);
            sendAudioButton.setImageDrawable(sendAudioDrawable);
        }

        // These two calls push the new emoticon and attachment toggle icons onto their buttons;
        // the keypad and close icons wait for showSharePanelOptions or showMediaPanelOptions.
        hideKeyboard();
        hideMediaPanelOptions();
    }


    /**
     * Returns false only when no presenter is bound; otherwise it returns true whether or not the
     * request code was one it acts on.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (null == presenter) {
            return false;
        }

        //For messaging enable location setting dialog
        if (Activity.RESULT_CANCELED == resultCode && requestCode == 190) {
            presenter.enableLocation();
        }

        return true;
    }

    public void sendDeleteKey() {
        // Dispatches only a key-down delete event, which removes one character or the selection
        // through the editor's key handling.
        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }

    /**
     * The presenter gets the live Editable and both selection bounds, so it can replace a selected
     * range or insert at the caret when start equals end.
     */
    public void setEmoticon(String emoticon) {
        Editable editable = editText.getEditableText();
        int selectionIndex = editText.getSelectionStart();
        int selectionEndIndex = editText.getSelectionEnd();

        presenter.insertEmoticon(emoticon, editable, selectionIndex, selectionEndIndex);
    }

    public void clickSendAudio() {
        // Runs the click listener set in bindRoom, which leads to presenter.showAudioPanel through
        // onClick; before bindRoom no listener is set.
        sendAudioButton.performClick();
    }

    public void buyCredit() {
        presenter.checkCreditAndBuy();
    }

    @Override
    public void setCountMsgTextVisible(boolean visible) {
        // GONE removes the counter from layout rather than leaving blank space.
        countMsgTextView.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void setCountMsgText(CharSequence text) {
        countMsgTextView.setText(text);
    }

    @Override
    public void setAttachmentButtonVisible(boolean visible) {
        attachmentButton.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void hideMediaPanelOptions() {
        // Shows the attach icon, or its tinted copy once tintDrawables has run with a positive
        // color.
        attachmentButton.setImageDrawable(attachToggleDrawable);
    }

    @Override
    public void showMediaPanelOptions() {
        // Shows the close icon on the attachment button while the media options are open.
        attachmentButton.setImageDrawable(closeToggleDrawable);
    }

    @Override
    public void setEmoticonButtonVisible(boolean visible) {
        emoticonButton.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void hideKeyboard() {
        // Only sets the emoticon button's icon; the soft keyboard itself is driven by setLoading.
        emoticonButton.setImageDrawable(emoticonToggleDrawable);
    }

    @Override
    public void showSharePanelOptions() {
        // Shows the keypad icon on the emoticon button while the share panel is open.
        emoticonButton.setImageDrawable(keypadToggleDrawable);
    }

    @Override
    public void setSendButtonVisible(boolean visible) {
        sendButton.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void setSendAudioButtonVisible(boolean visible) {
        sendAudioButton.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void setmEditTextRightDrawable(int drawableResId) {
        // The resource is loaded fresh on each call; the overload below takes an already built
        // drawable.
        editText.setRightDrawable(getResources().getDrawable(drawableResId));
    }

    @Override
    public void setmEditTextRightDrawable(Drawable drawable) {
        editText.setRightDrawable(drawable);
    }

    @Override
    public void setmEditTextRightProgressBarVisible(boolean visible) {
        progressBar.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void setEditTextText(CharSequence text) {
        editText.setText(text);
    }

    @Override
    public void setEditTextMyPhoneNumberLength(int length) {
        editText.setMyPhoneNumberLength(length);
    }

    @Override
    public void setEditTextFilters(InputFilter[] filter) {
        editText.setFilters(filter);
    }

    @Override
    public void requestEditTextFocus() {
        // Puts the caret after the last character; focus itself is requested in setLoading.
        editText.setSelection(editText.getText().length());
    }

    @Override
    public void updateLocationButton() {
        // Forces the editor to redraw so a changed right-drawable state becomes visible.
        editText.invalidate();
    }

    @Override
    public void showMessageState(ElvavoMessage.MessageState messageState) {
        chatRoomFragment.updateMessageState(messageState);
    }

    @Override
    public void showTooltip(int resId) {
        Toast.makeText(getContext(), getResources().getString(resId), Toast.LENGTH_LONG).show();
    }

    /**
     * true focuses the editor and calls toggleSoftInputFromWindow with SHOW_FORCED; false hides
     * the soft keyboard and then clears focus.
     */
    @Override
    public void setLoading(boolean isLoading) {
        if (isLoading) {
            editText.requestFocus();
            inputMethodManager.toggleSoftInputFromWindow(editText.getWindowToken(),
                    InputMethodManager.SHOW_FORCED, 0);
        } else {
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            editText.clearFocus();
        }
    }

    @Override
    public void setMediaPanelVisible(boolean visible) {
        // This and the following panel methods act on the bound fragment's panel fields, so they
        // need bindRoom to have run.
        chatRoomFragment.mediaPanel.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Focus is tracked by the fragment, and clearing names the specific panel whose focus is
     * dropped.
     */
    @Override
    public void setMeidaPanelFocused(boolean focused) {
        if (focused) {
            chatRoomFragment.setFocusedView(chatRoomFragment.mediaPanel);
        } else {
            chatRoomFragment.clearFocusedView(chatRoomFragment.mediaPanel);
        }
    }

    @Override
    public void setSharePanelFocused(boolean focused) {
        if (focused) {
            chatRoomFragment.setFocusedView(chatRoomFragment.sharePanel);
        } else {
            chatRoomFragment.clearFocusedView(chatRoomFragment.sharePanel);
        }
    }

    @Override
    public void setSharePanelVisible(boolean visible) {
        chatRoomFragment.sharePanel.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void setAudioPanelVisible(boolean visible) {
        chatRoomFragment.audioPanel.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void setAudioPanelFocused(boolean focused) {
        if (focused) {
            chatRoomFragment.setFocusedView(chatRoomFragment.audioPanel);
        } else {
            chatRoomFragment.clearFocusedView(chatRoomFragment.audioPanel);
        }
    }

    @Override
    public void setSmsPanelVisible(boolean visible) {
        chatRoomFragment.smsPanel.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void setInputVisible(boolean visible) {
        chatRoomFragment.inputPanel.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void requestAudioPermission() {
        // Shows a text dialog with the CALL_ACTIVE_RESTRICTION message and an empty title; no
        // permission is requested here.
        AlertDialog.Builder build = ElvavoDialogFactory.createTextDialogBuilder(
                getContext(), "", getResources().getString(R.string.CALL_ACTIVE_RESTRICTION));

        if (build == null) {
            Log.e(logTag, "Cannot create alert dialog!");
            return;
        }

        build.show();
    }

    @Override
    public void showInsufficientCredit() {
        // A null builder is logged instead of shown.
        AlertDialog.Builder builder = ElvavoDialogFactory.createAlertDialogBuilder(getContext());
        if (builder != null) {
            builder.setMessage(R.string.SMS_NOTSENT_NO_CREDIT);
            DialogInterface.OnClickListener buyCreditListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    presenter.checkCreditAndBuy();
                }
            };
            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            };
            // Buying is on the negative button and cancel on the positive one; the cancel listener
            // does nothing beyond the dialog's own dismissal.
            builder.setNegativeButton(R.string.account_buy_credit, buyCreditListener);
            builder.setPositiveButton(R.string.CANCEL, cancelListener);
            builder.show();
        } else {
            Log.e(logTag, "Failed to get AlertDialog!");
        }
    }

    @Override
    public void showCreditTopUp() {
        String goText = getResources().getString(R.string.ACCOUNT_GONOW);
        // The OK text is formatted with the offnet name string as its argument.
        String okText = getResources().getString(R.string.ACCOUNT_OK,
                getResources().getString(R.string.offnet_name));
        String cancelText = getResources().getString(R.string.CANCEL);

        AlertDialog.Builder dialogBuilder = ElvavoDialogFactory.createIconTextDialogBuilder(
                getContext(), getResources().getString(R.string.reminder), okText, 0);

        // Both buttons dismiss the dialog explicitly; Go opens the buy-credit page through the
        // presenter first.
        dialogBuilder.setPositiveButton(goText, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                presenter.openBuyCreditPage();
                dialog.dismiss();
            }
        });
        dialogBuilder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        dialogBuilder.show();
    }

    @Override
    public void openUrl(String urlString) {
        // The URL is parsed as given and opened with ACTION_VIEW, started through the fragment.
        Uri uri = Uri.parse(urlString);
        Intent urlIntent = new Intent(Intent.ACTION_VIEW, uri);
        chatRoomFragment.startActivity(urlIntent);
    }

    @Override
    public void setSmsRate(double rate) {
        // This and the next two methods hand cost lookups to the fragment's SMS panel: by amount,
        // by recipient number, and, for scrollToLatest, by current balance.
        chatRoomFragment.smsPanel.loadRealTimeCostByAmount(rate);
    }

    @Override
    public void setRecipient(String number) {
        chatRoomFragment.smsPanel.loadRealTimeCostByNumber(number);
    }

    @Override
    public void scrollToLatest() {
        chatRoomFragment.smsPanel.loadBalanceCost();
    }

    @Override
    public void setLocationActive() {
        // Assumes the host is a MainActivity. The answer comes back as a broadcast handled by
        // permissionResultReceiver, which matches this 901 code.
        MainActivity activity = (MainActivity) chatRoomFragment.getActivity();
        activity.requestAppPermissions(PermissionRequestAction.GetLocation,
                901);
    }

    @Override
    public void setLocationIndicator(boolean enable) {
        // enable picks the accuracy message; otherwise the disabled message is formatted with the
        // app name.
        String title = getResources().getString(R.string.chat_room);
        String message;
        if (enable) {
            message = getResources().getString(R.string.LOCATION_ACCURACY);
        } else {
            message = getResources().getString(R.string.LOCATION_DISABLED,
                    getResources().getString(R.string.app_name));
        }

        // 190 must match the check in handleActivityResult.
        LocationUtil.showLocationSettingsDialog(chatRoomFragment, title, message,
                190);
    }

    @Override
    public void showAudioRecorder() {
        // permissionResultReceiver in this class acts only on 901, so a result for this 900
        // request triggers nothing here.
        MainActivity activity = (MainActivity) chatRoomFragment.getActivity();
        activity.requestAppPermissions(PermissionRequestAction.RecordAudio,
                900);
    }

    @Override
    public void showTutorial(int tutSeqId, boolean isChatRoomUI) {
        chatRoomFragment.showTutorialLayout(tutSeqId, isChatRoomUI);
    }

    @Override
    public void onRightDrawableClick() {
        // Taps on the editor's right drawable toggle location through the presenter.
        presenter.toggleLocation();
    }

    @Override
    public void onClick(View v) {
        // Views not listed are ignored. The send button trims text before sending, so "  hi " is
        // sent as "hi", and text of only spaces is sent as an empty string.
        switch (v.getId()) {
            case R.id.sent_image_menu:
                presenter.toggleMediaPanel();
                break;
            case R.id.btn_emoticon:
                presenter.toggleSharePanel();
                break;
            case R.id.send_button:
                presenter.sendMessage(editText.getText().toString().trim());
                break;
            case R.id.btn_send_audio:
                presenter.showAudioPanel();
                break;
        }
    }
}
