/*
 * Provides a debug dialog with three maintenance buttons and one toggle. A button click passes the
 * button id to the base class's showConfirmDialog, and onConfirm handles that id. The three
 * actions are a full contact sync, clearing the stored FCM push token, and clearing the names of
 * group chat rooms. The checkbox does not go through that path: it writes the XMPP slim flag to
 * PrefStore at once and shows a notice that the IM connection must be restarted.
 */
package com.elvavo.elvavo.ui.debug;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.elvavo.Log;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.database.DBChatRoom;
import com.elvavo.database.ElvavoCursorFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.service.ContactSyncService;
import com.elvavo.elvavo.utils.PrefStore;

public class DebugElvavoConnectFragment extends ElvavoDebugDialogFragment implements View.OnClickListener {

    private final static String logTag = DebugElvavoConnectFragment.class.getSimpleName();

    @Override
    protected void onConfirm(final int id) {
        switch (id) {
            // The sync starts only when both the activity and the connection are available.
            // Otherwise this case does nothing and shows no message.
            case R.id.force_contact_sync_button:
                // Manually trigger contact sync
                final FragmentActivity activity = getActivity();
                final ElvavoConnectMassMarket elvavoConnect = getConnection();
                if (activity != null && elvavoConnect != null) {
                    ContactSyncService.startFullSync(activity, elvavoConnect, true);
                }
                break;
            case R.id.clear_local_fcm_token_button:
                // Manually clear FCM token
                ElvavoDatabase.System.fcmPushToken.setString("");
                break;

            case R.id.clear_muc_name_button:
                // Manually clear all MUC (group) name
                Cursor cursor = ElvavoCursorFactory.queryTable(
                        ElvavoTable.ChatRoom,
                        null,
                        "type!=?", new String[] { String.valueOf(ElvavoChatType.BROADCAST_INVISIBLE.ordinal()) },
                        null, null, "lastUpdate DESC", null);
                if (cursor != null) {
                    try {
                        // An empty result skips the save, but the toast below still shows whenever
                        // the cursor itself is non-null.
                        if (cursor.moveToFirst()) {
                            // One context collects every changed group row, so the single save
                            // after the loop persists them together.
                            ManagedObjectContext moc = new ManagedObjectContext();
                            do {
                                final DBChatRoom chatRoomData = ManagedObjectFactory.newChatRoom();
                                chatRoomData.loadFromCursor(cursor);
                                // Each row is wrapped only to read its chat type. Only GROUP rooms
                                // have their name cleared and are registered.
                                final ElvavoChatRoom elvavoChatRoom = ElvavoChatRoomFactory.wrapChatRoom(chatRoomData, null);
                                if (elvavoChatRoom.getChatType() == ElvavoChatType.GROUP) {
                                    DBChatRoom groupData = elvavoChatRoom.getDbRoom();
                                    groupData.clearRoomName();
                                    moc.register(groupData);
                                }
                            } while (cursor.moveToNext());
                            moc.save();
                        }
                    } finally {
                        // The finally block closes the cursor even if loading a row or saving
                        // throws.
                        cursor.close();
                    }

                    Toast.makeText(getActivity(), "Cleared all MUC room name.", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.debug(logTag, "onCreateView");
        return inflater.inflate(R.layout.debug_maaiiconnect_layout, container);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.debug(logTag, "onViewCreated");

        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.force_contact_sync_button).setOnClickListener(this);
        view.findViewById(R.id.clear_local_fcm_token_button).setOnClickListener(this);
        view.findViewById(R.id.clear_muc_name_button).setOnClickListener(this);

        CheckBox cb = (CheckBox)view.findViewById(R.id.debug_xmpp_slim_enable_checkbox);
        // The box starts from the stored flag, which defaults to false. It is set before the
        // listener is attached, so opening the dialog shows no notice.
        cb.setChecked(PrefStore.getBoolean("com.elvavo.sdk.xmpp.slim.enabled.backdoor", false));
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefStore.putBoolean("com.elvavo.sdk.xmpp.slim.enabled.backdoor", isChecked);
                // The notice text is shown as a single list item with no click handler, inside a
                // builder created with three zero arguments.
                AlertDialog.Builder builder = ElvavoDialogFactory.createIconDialogBuilder(getActivity(),
                        0, 0, 0);
                builder.setItems(new String[] { "You need to restart the IM connection to apply the change. Restart the app can restart IM connection." }, null);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // All three buttons go through the confirmation, and the clicked button's id is carried
        // through to onConfirm.
        showConfirmDialog(v.getId());
    }
}
