/*
 * Debug dialog that runs an automatic message-sending loop toward a target count and counts sent,
 * received, failed and auto-replied chat messages. Settings and counters live in static fields, so
 * a run and its numbers outlive any one dialog instance, and each instance only reads and shows
 * them. Sending is a loop: startAutoSend posts message 1 to TimerHandler, whose step sends one
 * item, bumps sentCount, asks uiHandler to refresh and schedules a Timer task that posts message 1
 * again after intervalMillis, until sentCount reaches the AutoSendTimes entry. Receiving goes
 * through MessageListener, which watches chat-message table changes, filters and counts incoming
 * messages from the target prefix, can echo them back, and also asks uiHandler to refresh.
 */
package com.elvavo.elvavo.ui.debug;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.collect.Sets;
import com.elvavo.Log;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.outgoing.M800MessageContent;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObject;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.utils.ElvavoStringUtils;

import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Checkboxes and the reset button call back into this class through the two listener interfaces;
 * onResume binds the inputs and handlers, and onPause saves the inputs and detaches the handlers.
 */
public class DebugAutoImFragment extends ElvavoDebugDialogFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Created anew by each startAutoSend; it waits out the interval on its own thread and only
     * posts back to timerHandler.
     */
    private static Timer sendTimer;

    /**
     * Static so that every instance of this dialog in the process shares one set of settings and
     * counters, and reopening the dialog shows the same run.
     */
    private static String targetPrefix = "+852";
    private static int intervalMillis = 1000;
    /**
     * Items sent in the current run; compared with the AutoSendTimes entry to end the run, and
     * written into the times field on each refresh.
     */
    private static int sentCount = 0;
    /**
     * Indexed by AutoImStatisticKey ordinal and sized from values(), so adding a key needs no size
     * change here.
     */
    private static int[] statistics = new int[AutoImStatisticKey.values().length];
    /**
     * Types the step picks from at random; starts as text only and is rebuilt from the checkboxes
     * each time auto send is switched on.
     */
    private static Set<ImType> selectedImTypes = Sets.newHashSet(ImType.Message);
    private static boolean autoReplyEnabled = false;
    /**
     * Created and registered on the first resume in the process, then reused; only its reply
     * handler is swapped on resume and pause.
     */
    private static MessageListener messageListener = null;

    private EditText numberInput;
    private EditText intervalInput;
    private EditText timesInput;
    /**
     * Bound to the main looper, so refreshStatistics always runs on the UI thread; the message
     * content is ignored and any message triggers a refresh.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            refreshStatistics();
        }
    };
    /**
     * Created in onResume on the main thread, so the no-argument Handler constructor binds it to
     * the main looper and every auto-send step runs there.
     */
    private TimerHandler timerHandler = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.info("onCreateView");
        return inflater.inflate(R.layout.debug_auto_im_layout, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.info("onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        // The reset button is wired only when logging is enabled; otherwise clicking it does
        // nothing.
        if (!Log.isLogEnabled()) {
            return;
        }

        view.findViewById(R.id.reset_stat_button).setOnClickListener(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.info("onResume");
        if (messageListener == null) {
            messageListener = new MessageListener();
            ManagedObjectContext.addListener(ElvavoTable.ChatMessage, messageListener);
        }

        // With no view the inputs stay unbound, and onCheckedChanged then ignores every change
        // because it checks these fields.
        View view = getView();
        if (view == null) {
            Log.error("view is null! How come?!");
        } else {
            numberInput = (EditText) view.findViewById(R.id.auto_im_number);
            intervalInput = (EditText) view.findViewById(R.id.auto_im_interval);
            timesInput = (EditText) view.findViewById(R.id.auto_im_times);
            CheckBox autoReply = (CheckBox) view.findViewById(R.id.auto_reply_im_checkbox);
            CheckBox autoSend = (CheckBox) view.findViewById(R.id.auto_send_checkbox);

            // Restores the saved settings; the times field is filled by refreshStatistics with
            // sentCount, not with the target.
            numberInput.setText(targetPrefix);
            intervalInput.setText(String.valueOf(intervalMillis));

            // The refresh and checkbox restores run before the two listeners below are attached,
            // so setting the auto-send box from saved state does not start or stop a run.
            refreshStatistics();

            ((CheckBox) view.findViewById(R.id.send_message_box)).setChecked(selectedImTypes.contains(ImType.Message));
            ((CheckBox) view.findViewById(R.id.send_image_box)).setChecked(selectedImTypes.contains(ImType.Image));
            ((CheckBox) view.findViewById(R.id.send_audio_box)).setChecked(selectedImTypes.contains(ImType.Audio));
            ((CheckBox) view.findViewById(R.id.send_video_box)).setChecked(selectedImTypes.contains(ImType.Video));
            ((CheckBox) view.findViewById(R.id.send_sticker_box)).setChecked(selectedImTypes.contains(ImType.Sticker));
            ((CheckBox) view.findViewById(R.id.send_voice_sticker_box)).setChecked(selectedImTypes.contains(ImType.VoiceSticker));
            ((CheckBox) view.findViewById(R.id.send_animation_box)).setChecked(selectedImTypes.contains(ImType.Animation));

            autoReply.setOnCheckedChangeListener(this);
            autoSend.setOnCheckedChangeListener(this);
        }
        if (timerHandler == null) {
            timerHandler = new TimerHandler();
        }
        // Reattaches the refresh target that onPause cleared; steps and listener events while
        // paused still change counters but request no refresh.
        timerHandler.setTarget(uiHandler);
        messageListener.setReplyHandler(uiHandler);
    }

    @Override
    public void onPause() {
        super.onPause();

        timerHandler.setTarget(null);

        // Saves the inputs so the next onResume restores them; an empty or non-numeric interval
        // makes Integer.valueOf throw and falls back to 1000 ms.
        targetPrefix = numberInput.getEditableText().toString().trim();
        try {
            intervalMillis = Integer.valueOf(intervalInput.getText().toString());
        } catch (Exception e) {
            Toast.makeText(ApplicationClass.getInstance(), "Invalid interval value, set to default 1 second", Toast.LENGTH_SHORT).show();
            intervalMillis = 1000;
        }
        timerHandler.setTarget((Handler) null);
        messageListener.setReplyHandler((Handler) null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHandler = null;
        timesInput = null;
    }

    @Override
    public void onClick(View view) {
        Log.info("onClick");
        int viewID = view.getId();
        // Reset asks for confirmation first; the counters are cleared only in onConfirm.
        if (viewID == R.id.reset_stat_button) {
            showConfirmDialog(viewID);
        }
    }

    @Override
    protected void onConfirm(int id) {
        if (id == R.id.reset_stat_button) {
            // Clears every entry, the AutoSendTimes control value included.
            for (int i = 0; i < statistics.length; i++) {
                statistics[i] = 0;
            }
            refreshStatistics();
        }
    }

    /**
     * Each constant's ordinal is an index into statistics. AutoSendTimes is a control value rather
     * than a counter: 0 means idle, a positive number is the run's target, and stop and completion
     * set it back to 0.
     */
    private enum AutoImStatisticKey {
        AutoSendTimes, // The number of messages to send automatically (-1 for no limit)
        SentCounter, // The number of sent messages
        ReceivedCounter, // The number of received messages
        FailedCounter, // The number of delivery failed messages
        SentMessage, // Sent messages - details
        SentImage,
        SentAudio,
        SentVideo,
        SentSticker,
        SentVoiceSticker,
        SentAnimation,
        ReceivedMessage, // Received messages - details
        ReceivedImage,
        ReceivedAudio,
        ReceivedVideo,
        ReceivedSticker,
        ReceivedVoiceSticker,
        ReceivedAnimation,
        AutoRepliedCounter, // The number of messages sent automatically in auto reply mode
        AutoReplyFailedCounter; // The number of delivery failed messages when in auto reply mode
    }

    /**
     * Each type maps to one send method in runAutoSendStep and one checkbox in the layout.
     */
    private enum ImType {
        Message,
        Image,
        Audio,
        Video,
        Sticker,
        VoiceSticker,
        Animation;
    }

    /**
     * Reads interval, target count and prefix from the inputs, resets sentCount and starts a new
     * loop. A positive AutoSendTimes means a counted run is under way, so a second start only
     * shows a toast. Entering -1 runs without limit; entering 0 makes the first step end the run
     * at once, since sentCount already equals 0. selectedImTypes must be non-empty, which
     * onCheckedChanged checks before calling.
     */
    public void startAutoSend() {
        if (statistics[AutoImStatisticKey.AutoSendTimes.ordinal()] > 0) {
            Toast.makeText(ApplicationClass.getInstance(), "Auto im progress", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            intervalMillis = Integer.valueOf(intervalInput.getText().toString());
        } catch (Exception e) {
            Toast.makeText(ApplicationClass.getInstance(), "Invalid interval value, set to default 1 second", Toast.LENGTH_SHORT).show();
            intervalMillis = 1000;
        }

        try {
            // An empty or non-numeric entry falls back to a target of 10.
            statistics[AutoImStatisticKey.AutoSendTimes.ordinal()] = Integer.valueOf(timesInput.getText().toString());
        } catch (Exception e) {
            Toast.makeText(ApplicationClass.getInstance(), "Invalid No. of time, set to default 10", Toast.LENGTH_SHORT).show();
            statistics[AutoImStatisticKey.AutoSendTimes.ordinal()] = 10;
        }

        targetPrefix = numberInput.getEditableText().toString().trim();
        sentCount = 0;
        sendTimer = new Timer();
        // The first step runs on the next main-loop pass rather than after intervalMillis; only
        // later steps wait for the interval.
        timerHandler.sendEmptyMessage(1);
    }

    /**
     * Drops pending step messages, cancels the timer so no further scheduled task runs, and zeroes
     * AutoSendTimes so the refresh shows the run as stopped and startAutoSend accepts a new one.
     * intervalMillis becomes -1 here, but startAutoSend and onPause read it from the input again.
     */
    public void stopAutoSend() {
        timerHandler.removeCallbacksAndMessages(null);
        if (sendTimer != null) {
            sendTimer.cancel();
            sendTimer.purge();
        }
        intervalMillis = -1;
        statistics[AutoImStatisticKey.AutoSendTimes.ordinal()] = 0;
    }

    /**
     * Writes every counter into the views and derives the auto-send checkbox and the type lock
     * from AutoSendTimes and sentCount. setChecked calls onCheckedChanged only when the state
     * changes, so when a finished run unchecks the box here, onCheckedChanged runs the stop path.
     */
    private void refreshStatistics() {
        View view = getView();
        if (!isAdded() || view == null) {
            Log.info("The DebugAutoImFragment is not added.");
            return;
        }

        // useful info
        if (timesInput != null) {
            // The times field doubles as progress: after 3 of 10 sends it shows 3, and a later
            // start reads that number as the new target unless it is edited.
            timesInput.setText(String.valueOf(sentCount));
        }
        ((CheckBox) view.findViewById(R.id.auto_reply_im_checkbox)).setChecked(autoReplyEnabled);
        ((TextView) view.findViewById(R.id.auto_replied_text)).setText(
                String.valueOf(statistics[AutoImStatisticKey.AutoRepliedCounter.ordinal()]) + "/" + statistics[AutoImStatisticKey.AutoReplyFailedCounter.ordinal()]
        );
        ((TextView) view.findViewById(R.id.received_sent_text)).setText(
                statistics[AutoImStatisticKey.ReceivedCounter.ordinal()] + "/" + statistics[AutoImStatisticKey.SentCounter.ordinal()] + "/" + statistics[AutoImStatisticKey.FailedCounter.ordinal()]
        );

        // sent statistics
        ((TextView) view.findViewById(R.id.sent_message)).setText("message : " + String.valueOf(statistics[AutoImStatisticKey.SentMessage.ordinal()]));
        ((TextView) view.findViewById(R.id.sent_image)).setText("image : " + String.valueOf(statistics[AutoImStatisticKey.SentImage.ordinal()]));
        ((TextView) view.findViewById(R.id.sent_audio)).setText("audio : " + String.valueOf(statistics[AutoImStatisticKey.SentAudio.ordinal()]));
        ((TextView) view.findViewById(R.id.sent_video)).setText("video : " + String.valueOf(statistics[AutoImStatisticKey.SentVideo.ordinal()]));
        ((TextView) view.findViewById(R.id.sent_sticker)).setText("sticker : " + String.valueOf(statistics[AutoImStatisticKey.SentSticker.ordinal()]));
        ((TextView) view.findViewById(R.id.sent_voice_sticker)).setText("voice sticker : " + String.valueOf(statistics[AutoImStatisticKey.SentVoiceSticker.ordinal()]));
        ((TextView) view.findViewById(R.id.sent_animation)).setText("animation : " + String.valueOf(statistics[AutoImStatisticKey.SentAnimation.ordinal()]));

        // received statistics
        ((TextView) view.findViewById(R.id.received_message)).setText("message : " + String.valueOf(statistics[AutoImStatisticKey.ReceivedMessage.ordinal()]));
        ((TextView) view.findViewById(R.id.received_image)).setText("image : " + String.valueOf(statistics[AutoImStatisticKey.ReceivedImage.ordinal()]));
        ((TextView) view.findViewById(R.id.received_audio)).setText("audio : " + String.valueOf(statistics[AutoImStatisticKey.ReceivedAudio.ordinal()]));
        ((TextView) view.findViewById(R.id.received_video)).setText("video : " + String.valueOf(statistics[AutoImStatisticKey.ReceivedVideo.ordinal()]));
        ((TextView) view.findViewById(R.id.received_sticker)).setText("sticker : " + String.valueOf(statistics[AutoImStatisticKey.ReceivedSticker.ordinal()]));
        ((TextView) view.findViewById(R.id.received_voice_sticker)).setText("voice sticker : " + String.valueOf(statistics[AutoImStatisticKey.ReceivedVoiceSticker.ordinal()]));
        ((TextView) view.findViewById(R.id.received_animation)).setText("animation : " + String.valueOf(statistics[AutoImStatisticKey.ReceivedAnimation.ordinal()]));

        // Auto send is ongoing while the target count is not reached (or has no limit);
        // the type selection is locked meanwhile
        int sentTarget = statistics[AutoImStatisticKey.AutoSendTimes.ordinal()];
        // && binds tighter than ||: target 10 with 3 sent is ongoing, target 10 with 10 sent is
        // idle, target 0 is idle, and target -1 is ongoing whatever sentCount is.
        boolean isOngoing = sentTarget != 0 && sentTarget != sentCount || sentTarget == -1;
        boolean isOk = !isOngoing;

        ((CheckBox) view.findViewById(R.id.auto_send_checkbox)).setChecked(isOngoing);
        view.findViewById(R.id.send_message_box).setEnabled(isOk);
        view.findViewById(R.id.send_image_box).setEnabled(isOk);
        view.findViewById(R.id.send_audio_box).setEnabled(isOk);
        view.findViewById(R.id.send_video_box).setEnabled(isOk);
        view.findViewById(R.id.send_sticker_box).setEnabled(isOk);
        view.findViewById(R.id.send_voice_sticker_box).setEnabled(isOk);
        view.findViewById(R.id.send_animation_box).setEnabled(isOk);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // These are bound in onResume; until then checkbox changes are ignored.
        if (numberInput == null || intervalInput == null || timesInput == null) {
            return;
        }
        View view = getView();
        if (view == null) {
            Log.error("View has been released.");
            return;
        }

        int buttonViewID = compoundButton.getId();
        if (buttonViewID == R.id.auto_reply_im_checkbox) {
            autoReplyEnabled = checked;
            // Switching auto reply either way restarts the replied count but keeps the
            // reply-failure count.
            statistics[AutoImStatisticKey.AutoRepliedCounter.ordinal()] = 0;
        }
        if (buttonViewID == R.id.auto_send_checkbox) {
            if (checked) {
                readSelectedImTypes();
                // The step picks from this set and needs at least one entry.
                if (selectedImTypes.isEmpty()) {
                    Toast.makeText(ApplicationClass.getInstance(), "At least one type of message must be selected to send.", Toast.LENGTH_SHORT).show();

                    CheckBox cb = (CheckBox) view.findViewById(R.id.auto_send_checkbox);
                    // Unchecking re-enters this method with false, which runs stopAutoSend and a
                    // refresh.
                    cb.setChecked(false);
                } else {
                    startAutoSend();
                    refreshStatistics();
                }
            } else {
                stopAutoSend();
                refreshStatistics();
            }
        }
    }

    /**
     * Rebuilds the shared type set from the seven checkboxes; if the view is gone the previous set
     * is kept unchanged.
     */
    private void readSelectedImTypes() {
        View view = getView();
        if (view == null) {
            Log.error("View has been released.");
            return;
        }

        selectedImTypes.clear();
        if (((CheckBox) view.findViewById(R.id.send_message_box)).isChecked()) {
            selectedImTypes.add(ImType.Message);
        }
        if (((CheckBox) view.findViewById(R.id.send_image_box)).isChecked()) {
            selectedImTypes.add(ImType.Image);
        }
        if (((CheckBox) view.findViewById(R.id.send_audio_box)).isChecked()) {
            selectedImTypes.add(ImType.Audio);
        }
        if (((CheckBox) view.findViewById(R.id.send_video_box)).isChecked()) {
            selectedImTypes.add(ImType.Video);
        }
        if (((CheckBox) view.findViewById(R.id.send_sticker_box)).isChecked()) {
            selectedImTypes.add(ImType.Sticker);
        }
        if (((CheckBox) view.findViewById(R.id.send_voice_sticker_box)).isChecked()) {
            selectedImTypes.add(ImType.VoiceSticker);
        }
        if (((CheckBox) view.findViewById(R.id.send_animation_box)).isChecked()) {
            selectedImTypes.add(ImType.Animation);
        }
    }

    /**
     * Inner class, so it holds a reference to the fragment that created it; since it is stored
     * statically and registered once, replies go through that first fragment's getConnection.
     */
    public class MessageListener implements ManagedObjectContext.ManagedObjectListener {
        /**
         * Null while the dialog is paused; counters still change then, but no refresh is
         * requested.
         */
        private Handler replyHandler;

        public void setReplyHandler(Handler handler) {
            replyHandler = handler;
        }

        @Override
        public void onChanged(ManagedObject object) {
            if (!(object instanceof DBChatMessage)) {
                return;
            }
            DBChatMessage dbChatMessage = (DBChatMessage) object;

            String myNumber = ElvavoDatabase.User.getCurrentUser();

            // For outgoing messages the other party is the recipient, so sender always holds the
            // peer's id.
            String sender;
            if (IM800Message.MessageDirection.OUTGOING.equals(dbChatMessage.getDirection())) {
                sender = dbChatMessage.getRecipientId();
            } else {
                sender = dbChatMessage.getSenderId();
            }

            IM800Message.MessageContentType contentType = dbChatMessage.getContentType();

            Log.debug(sender + ", " + targetPrefix + "@" + ElvavoStringUtils.parseServer(myNumber) + ", " + dbChatMessage.getMessageId() + ", " + dbChatMessage.getContentType() + ", "
                    + dbChatMessage.getStatus() + ", " + dbChatMessage.getChangeCount() + ", " + dbChatMessage.hasChange("status") + ", " + contentType.isControlMessage() + ", " + dbChatMessage.getContent() + ","
                    + contentType.isMediaContent()
            );

            // Failures are counted for any direction before the incoming filter, and go to the
            // auto-reply or the plain failure counter according to the current autoReplyEnabled
            // value, not to which path sent the message.
            if (dbChatMessage.hasChange("status") && dbChatMessage.getStatus() == IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED) {
                if (autoReplyEnabled) {
                    statistics[AutoImStatisticKey.AutoReplyFailedCounter.ordinal()]++;
                } else {
                    statistics[AutoImStatisticKey.FailedCounter.ordinal()]++;
                }
            }

            if (!IM800Message.MessageDirection.INCOMING.equals(dbChatMessage.getDirection())) {
                Log.info("Out going message state change.");
                return;
            }
            // An incoming record whose single change is its status is not a new message.
            if (dbChatMessage.getChangeCount() == 1 && dbChatMessage.hasChange("status")) {
                Log.info("outgoing message state change");
                return;
            }

            Log.debug("got incoming message");
            if (contentType.isControlMessage() || dbChatMessage.getRoomId() == null) {
                return;
            }

            // Only peers whose id starts with targetPrefix count; a null sender is skipped before
            // startsWith is called. Sending uses the whole prefix as the id, but here any id with
            // that start matches.
            if (sender == null || !sender.startsWith(targetPrefix)) {
                Log.info("received message from not listening JID : " + sender);
                return;
            }

            // Records with at most two changes are skipped; only those with three or more reach
            // the counters.
            if (dbChatMessage.getChangeCount() <= 2) {
                Log.info("Incoming message state change");
                return;
            }

            Log.info("incoming message");
            // Each handled content type has its own counter; unhandled types still add to
            // ReceivedCounter below.
            switch (contentType) {
                case normal:
                    statistics[AutoImStatisticKey.ReceivedMessage.ordinal()]++;
                    break;

                case image:
                    statistics[AutoImStatisticKey.ReceivedImage.ordinal()]++;
                    break;

                case audio:
                    statistics[AutoImStatisticKey.ReceivedAudio.ordinal()]++;
                    break;

                case video:
                    statistics[AutoImStatisticKey.ReceivedVideo.ordinal()]++;
                    break;

                case sticker:
                    statistics[AutoImStatisticKey.ReceivedSticker.ordinal()]++;
                    break;

                case voice_sticker:
                    statistics[AutoImStatisticKey.ReceivedVoiceSticker.ordinal()]++;
                    break;

                case animation:
                    statistics[AutoImStatisticKey.ReceivedAnimation.ordinal()]++;
                    break;

                default:
                    Log.info("Received message type not yet counted. - " + contentType);
                    break;
            }

            statistics[AutoImStatisticKey.ReceivedCounter.ordinal()]++;
            Log.debug("received: " + statistics[AutoImStatisticKey.ReceivedCounter.ordinal()]);

            // Echoes the incoming content back into the same room as text, through a new context,
            // whatever the incoming type was.
            if (autoReplyEnabled) {
                /**
                 * Auto reply the message
                 */
                ElvavoChatRoomFactory.findChatRoom(dbChatMessage.getRoomId(), new ManagedObjectContext(), getConnection())
                        .sendContent(new M800MessageContent.Builder()
                                .setText(dbChatMessage.getContent())
                                .build());
                Log.debug("auto reply sent");
                statistics[AutoImStatisticKey.AutoRepliedCounter.ordinal()]++;
            }

            // Posts to the main looper, so the views update on the UI thread whatever thread
            // delivered this change.
            if (replyHandler != null) {
                replyHandler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Runs one auto-send step per message 1; target is the UI handler told to refresh after each
     * step, and it is null while paused.
     */
    private class TimerHandler extends Handler {
        private Handler target = null;

        public void setTarget(Handler target) {
            this.target = target;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                runAutoSendStep();
            }
        }

        private void runAutoSendStep() {
            // Continues while the run has no limit or has not yet reached its target; otherwise
            // the run ends.
            if (statistics[AutoImStatisticKey.AutoSendTimes.ordinal()] == -1 || sentCount != statistics[AutoImStatisticKey.AutoSendTimes.ordinal()]) {
                String myNumber = ElvavoDatabase.User.getCurrentUser();
                // The prefix field is used whole as the local part: prefix +852 gives +852, then
                // @, then the server part parsed from the current user's id.
                String targetJID = targetPrefix + "@" + ElvavoStringUtils.parseServer(myNumber);

                ManagedObjectContext context = new ManagedObjectContext();
                ElvavoChatRoom chatRoom = ElvavoChatRoomFactory.getOrCreateChatRoom(targetJID, ElvavoChatType.NATIVE, context, getConnection());
                context.save();

                // pick the selected type at a random index
                int selectedIndex = (int) (Math.random() * selectedImTypes.size());
                Iterator<ImType> iterator = selectedImTypes.iterator();
                ImType random;
                // Walks the HashSet iterator to the chosen position: with 3 types and index 2,
                // next() runs three times as the counter goes 2, 1, 0, -1. An empty set would make
                // next() throw NoSuchElementException.
                do {
                    random = iterator.next();
                } while (--selectedIndex >= 0);

                switch (random) {
                    case Message:
                        sendTextMessage(chatRoom);
                        break;
                    case Image:
                        sendImage(chatRoom);
                        break;
                    case Audio:
                        sendAudio(chatRoom);
                        break;
                    case Video:
                        sendVideo(chatRoom);
                        break;
                    case Sticker:
                        sendSticker(chatRoom);
                        break;
                    case VoiceSticker:
                        sendVoiceSticker(chatRoom);
                        break;
                    case Animation:
                        sendAnimation(chatRoom);
                        break;
                }
                // Counted as sent once the send method returns, whichever type was picked.
                statistics[AutoImStatisticKey.SentCounter.ordinal()]++;
                sentCount++;

                if (target != null) {
                    target.sendEmptyMessage(1);
                }

                // Each step schedules only the next one, so steps never overlap and the gap starts
                // after this step's work.
                sendTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timerHandler.sendEmptyMessage(1);
                    }
                }, intervalMillis);
            } else {
                Toast.makeText(ApplicationClass.getInstance(), "Auto send complete", Toast.LENGTH_SHORT).show();
                // Returning to 0 marks the run idle; when the dialog is showing, the refresh below
                // unchecks auto send, which calls stopAutoSend through onCheckedChanged.
                statistics[AutoImStatisticKey.AutoSendTimes.ordinal()] = 0;

                if (target != null) {
                    target.sendEmptyMessage(1);
                }
            }
        }

        /**
         * The timestamp makes each test message's text distinct.
         */
        private void sendTextMessage(ElvavoChatRoom room) {
            Log.info("Send Message");

            statistics[AutoImStatisticKey.SentMessage.ordinal()]++;
            room.sendContent(new M800MessageContent.Builder()
                    .setText("SendMessage Test " + System.currentTimeMillis())
                    .build());
        }

        /**
         * Each non-text pick adds one to its own type's sent counter and one to FailedCounter, so
         * it also appears in the failed figure of the received/sent/failed line.
         */
        private void sendImage(ElvavoChatRoom room) {
            Log.info("Send Image");
            statistics[AutoImStatisticKey.SentImage.ordinal()]++;
            statistics[AutoImStatisticKey.FailedCounter.ordinal()]++;
        }

        private void sendAudio(ElvavoChatRoom room) {
            Log.info("Send Audio");
            statistics[AutoImStatisticKey.SentAudio.ordinal()]++;
            statistics[AutoImStatisticKey.FailedCounter.ordinal()]++;
        }

        private void sendVideo(ElvavoChatRoom room) {
            Log.info("Send Video");
            statistics[AutoImStatisticKey.SentVideo.ordinal()]++;
            statistics[AutoImStatisticKey.FailedCounter.ordinal()]++;
        }

        private void sendSticker(ElvavoChatRoom room) {
            Log.info("Send Sticker");
            statistics[AutoImStatisticKey.SentSticker.ordinal()]++;
            statistics[AutoImStatisticKey.FailedCounter.ordinal()]++;
        }

        private void sendVoiceSticker(ElvavoChatRoom room) {
            Log.info("Send Voice Sticker");
            statistics[AutoImStatisticKey.SentVoiceSticker.ordinal()]++;
            statistics[AutoImStatisticKey.FailedCounter.ordinal()]++;
        }

        private void sendAnimation(ElvavoChatRoom room) {
            Log.info("Send Animation");
            statistics[AutoImStatisticKey.SentAnimation.ordinal()]++;
            statistics[AutoImStatisticKey.FailedCounter.ordinal()]++;
        }
    }
}
