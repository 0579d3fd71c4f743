/*
 * Provides a debug dialog that inserts generated chat messages into an existing chat room.
 * onViewCreated loads the room list from ApplicationClass and wires the create button, but only
 * when logging is enabled. onResume binds the four input fields and selects the read radio button,
 * and onCheckedChanged keeps messageStatus in step with the radio group. A create click finds the
 * room whose name matches the contact text, checks that the inputs are non-empty, and hands off to
 * createFakeMessages. That method builds the requested number of messages, each a random sticker
 * or a text message with an optional emoticon suffix, and inserts them asynchronously through the
 * room.
 */
package com.elvavo.elvavo.ui.debug;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.elvavo.Log;
import com.elvavo.channel.packet.extension.FeatureExtension;
import com.elvavo.channel.packet.extension.ElvavoPacketExtension;
import com.elvavo.chat.message.ChatFeatureType;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.message.ElvavoMessageBuilder;
import com.elvavo.chat.packet.element.EmbeddedResource;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.database.DBChatRoomView;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.utils.ElvavoSchedulerImpl;

import java.util.List;
import java.util.Random;

public class DebugCreateMessageFragment extends ElvavoDebugDialogFragment implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener {

    private final static String logTag = DebugCreateMessageFragment.class.getSimpleName();
    private List<DBChatRoomView> chatRooms;
    private EditText contactEditText;
    private EditText numberEditText;
    private EditText contentEditText;
    private EditText percentageEditText;
    /**
     * This default matches the read button that onResume checks, so the two agree before the user
     * touches the radio group.
     */
    private IM800Message.MessageStatus messageStatus = IM800Message.MessageStatus.INCOMING_READ;

    @Override
    protected void onConfirm(int id) {
        // Do nothing
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.debug(logTag, "onCreateView");
        return inflater.inflate(R.layout.debug_create_message_layout, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.debug(logTag, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        // When logging is off, no rooms are loaded and the create button gets no listener, so
        // onClick never runs with chatRooms unset.
        if (!Log.isLogEnabled()) {
            return;
        }

        chatRooms = ApplicationClass.getInstance().getChatRoomViews();
        view.findViewById(R.id.btn_create).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.debug(logTag, "onResume");

        View rootView = getView();
        if (rootView == null) {
            Log.error(logTag, "view is null! How come?!");
            return;
        }

        RadioGroup status = (RadioGroup) rootView.findViewById(R.id.message_status);
        RadioButton readStatus = (RadioButton) status.findViewById(R.id.read_radioButton);
        // On the first resume the group has no listener yet, so this check does not fire
        // onCheckedChanged. The INCOMING_READ default of the field is what keeps the two in step.
        readStatus.setChecked(true);
        status.setOnCheckedChangeListener(this);

        contactEditText = (EditText) rootView.findViewById(R.id.create_message_contact);
        numberEditText = (EditText) rootView.findViewById(R.id.create_message_number);
        contentEditText = (EditText) rootView.findViewById(R.id.create_message_content);
        percentageEditText = (EditText) rootView.findViewById(R.id.create_message_percentage);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group.getId() == R.id.message_status) {
            // Any other checked id leaves messageStatus as it was.
            switch (checkedId) {
                case R.id.unread_radioButton:
                    messageStatus = IM800Message.MessageStatus.INCOMING_UNREAD;
                    break;
                case R.id.read_radioButton:
                    messageStatus = IM800Message.MessageStatus.INCOMING_READ;
                    break;
                case R.id.received_radioButton:
                    messageStatus = IM800Message.MessageStatus.OUTGOING_SERVER_RECEIVED;
                    break;

            }
        }
    }

    @Override
    public void onClick(View v) {

        Log.debug(logTag, "onClick");

        if (v.getId() == R.id.btn_create) {
            String roomId = "";
            Log.debug(logTag, "mContactEditText " + contactEditText.getText());
            // The loop does not break, so if several rooms share the typed name, the last one
            // wins. The match is exact and case-sensitive, and it compares against the room name,
            // not the display name.
            for (DBChatRoomView roomView : chatRooms) {
                Log.debug(logTag, "room name " + roomView.getChatRoom().getRoomName());
                Log.debug(logTag, "display room name " + roomView.getDisplayName());
                if (contactEditText.getText().toString().equals(roomView.getChatRoom().getRoomName())) {
                    roomId = roomView.getChatRoom().getRoomId();
                }
            }
            // An empty roomId means that no room name matched the contact text.
            if (!TextUtils.isEmpty(roomId)) {
                Log.debug(logTag, "roomId " + roomId);
                createMessagesForRoom(roomId);

            } else {
                Toast.makeText(ApplicationClass.getInstance(), "There is no corresponding room in chat room list", Toast.LENGTH_SHORT).show();
            }
        }

    }

    private void createMessagesForRoom(String roomId) {
        // Only emptiness is checked here. All three fields must be filled before any room lookup
        // is done.
        if (TextUtils.isEmpty(numberEditText.getText().toString()) || TextUtils.isEmpty(contentEditText.getText().toString()) || TextUtils.isEmpty(percentageEditText.getText().toString())) {
            Toast.makeText(ApplicationClass.getInstance(), "Please input the correspond value", Toast.LENGTH_SHORT).show();
        } else {
            // This lookup passes no connection and is used only to read the owner JID, which
            // becomes the roomJid argument.
            ElvavoChatRoom chatRoom = ElvavoChatRoomFactory.findChatRoom(roomId, new ManagedObjectContext(), null);
            // The percentage text is split on "%" and its first part is parsed, so "30%" and "30"
            // both give 30.
            createFakeMessages(roomId, chatRoom.getOwnerJid(), Integer.valueOf(numberEditText.getText().toString()), contentEditText.getText().toString(), Integer.valueOf(percentageEditText.getText().toString().split("%")[0]), messageStatus);
        }
    }

    private void createFakeMessages(String roomId, String roomJid, int number, String content, int percentage, IM800Message.MessageStatus messageStatus) {
        ElvavoMessage message;
        IM800Message.MessageDirection direction = IM800Message.MessageDirection.INCOMING;
        boolean outgoing = true;

        // For OUTGOING_SERVER_RECEIVED, the direction becomes OUTGOING and the chat id and chat
        // name swap. The chat id is then the current user and the name is the room JID. The two
        // incoming statuses keep INCOMING, with the room JID as the chat id.
        if (messageStatus == IM800Message.MessageStatus.OUTGOING_SERVER_RECEIVED) {
            direction = IM800Message.MessageDirection.OUTGOING;
            outgoing = false;
        }

        // The bound is exclusive, so number messages are created, e.g. 10 -> 10.
        for (int i = 0; i < number; i++) {
            // Every message starts from createOutgoingMessage for the room. Its direction and
            // status are then overwritten in both branches below.
            message = new ElvavoMessageBuilder().createOutgoingMessage(roomId, false);
            if (outgoing) {
                message.setChatId(roomJid);
                message.setChatName(ElvavoDatabase.User.getCurrentUser());
            } else {
                message.setChatId(ElvavoDatabase.User.getCurrentUser());
                message.setChatName(roomJid);
            }


            // nextInt(100) yields 0 to 99, and <= 5 is true for the six values 0 to 5, so about 6
            // in 100 messages become stickers. A sticker carries a feature extension and an
            // embedded resource, and its body is not set.
            if (new Random().nextInt(100) <= 5) {
                message.getChatMessage().setDirection(direction);
                message.setStatus(messageStatus);
                message.setContentType(IM800Message.MessageContentType.sticker);
                int[] features = {ChatFeatureType.SHARING_STICKER.getValue()};
                message.addExtension(new FeatureExtension(features));
                message.addExtension((ElvavoPacketExtension) new EmbeddedResource("sheep-1", "sheep_001", EmbeddedResource.ResourceType.sticker));
            } else {
                message.getChatMessage().setDirection(direction);
                message.setStatus(messageStatus);
                message.setContentType(IM800Message.MessageContentType.normal);

                // < percentage matches percentage of 100 values. For example, 30 gives about
                // 30%, 0 gives none, and 100 or more gives every message the emoticon
                // suffix.
                if (new Random().nextInt(100) < percentage) {
                    message.setBody(content + "[happy][laughing][rolling_on_the_floor][tears_of_joy][daydreaming]");
                } else {
                    message.setBody(content);
                }
            }


            // The room is looked up again for each message, this time with the connection. If the
            // lookup returns null, the error is logged and only that message is skipped, while the
            // loop goes on.
            ElvavoChatRoom chatRoom = ElvavoChatRoomFactory.findChatRoom(message.getChatMessage().getRoomId(), new ManagedObjectContext(), getConnection());
            if (chatRoom != null) {
                // Each insert runs on a new scheduler instance and passes null as the second
                // argument, so nothing here waits for it to finish.
                chatRoom.insertMessageAsync(message, null, new ElvavoSchedulerImpl());
            } else {
                Log.error("Error on create fake message!");
            }
        }


    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
