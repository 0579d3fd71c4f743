/*
 * Shows a popup of actions on one member of a group chat and forwards the chosen action to a
 * caller-supplied callback. The constructor only stores the viewing user's info, the target
 * member's info, an optional pending action and the callback. onCreate builds a titleless window
 * with a transparent background, registers this dialog as click listener on all seven buttons, and
 * sets which admin controls appear and how they are labelled from the two users' roles. onClick
 * maps the tapped button to one callback method and then dismisses the dialog.
 */
package com.elvavo.elvavo.im.fragment.chatRoom;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.elvavo.chat.room.ElvavoChatMemberRole;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.utils.ConfigUtils;

public class ChatRoomInfoDialog extends Dialog implements View.OnClickListener {

    private static final String TAG = ChatRoomInfoDialog.class.getSimpleName();

    public interface Callback {
        void onMakeAdmin(ChatRoomInfoFragment.MemberInfo memberInfo);

        void onRemoveAdmin(ChatRoomInfoFragment.MemberInfo memberInfo);

        void onRemove(ChatRoomInfoFragment.MemberInfo memberInfo);

        void onMute(ChatRoomInfoFragment.MemberInfo memberInfo);

        void onInfo(ChatRoomInfoFragment.MemberInfo memberInfo);

        void onFreeCall(ChatRoomInfoFragment.MemberInfo memberInfo);

        void onChat(ChatRoomInfoFragment.MemberInfo memberInfo);
    }

    private Callback callback;
    /**
     * Pending state of the target member; when it is non-null, onCreate hides the Remove button.
     */
    private LoadGroupMemberInfoTask.Action action;
    /**
     * The viewing user's membership; only its role is read here, to decide whether the Make Admin
     * and Mute buttons appear.
     */
    private ChatRoomInfoFragment.MemberInfo currentUserInfo;
    /**
     * The member the actions apply to: its role picks the admin button label and the admin
     * callback, its muted flag picks the Mute label, and it is the argument of every callback.
     */
    private ChatRoomInfoFragment.MemberInfo memberInfo;

    private Button btnMute;
    private Button btnFreeCall;
    private Button btnChat;
    private Button btnMakeAdmin;
    private Button btnInfo;
    private Button btnRemove;
    private Button btnCancel;

    /**
     * No views are looked up here, so the button fields stay null until onCreate runs when the
     * dialog is first shown.
     */
    public ChatRoomInfoDialog(Context context, ChatRoomInfoFragment.MemberInfo currentUserInfo, ChatRoomInfoFragment.MemberInfo memberInfo, LoadGroupMemberInfoTask.Action action, Callback callback) {
        super(context, R.style.chat_info_dialog);
        this.currentUserInfo = currentUserInfo;
        this.memberInfo = memberInfo;
        this.action = action;
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView, otherwise it
        // throws an AndroidRuntimeException, so this order must be kept.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.chat_room_info_dialog);
        setTitle(R.string.group_chat_info_select);

        btnMute = (Button) findViewById(R.id.btn_mute);
        btnFreeCall = (Button) findViewById(R.id.btn_free_call);
        btnChat = (Button) findViewById(R.id.btn_chat);
        btnMakeAdmin = (Button) findViewById(R.id.btn_make_admin);
        btnInfo = (Button) findViewById(R.id.btn_info);
        btnRemove = (Button) findViewById(R.id.btn_remove);
        btnCancel = (Button) findViewById(R.id.btn_cancel);

        btnMute.setOnClickListener(this);
        btnFreeCall.setOnClickListener(this);
        btnChat.setOnClickListener(this);
        btnMakeAdmin.setOnClickListener(this);
        btnInfo.setOnClickListener(this);
        btnRemove.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        final boolean isMuted = memberInfo.muted;
        // Only an admin viewer gets the admin controls, and Mute also needs conference calling
        // enabled in config; for any other viewer both Mute and Make Admin are hidden.
        if (currentUserInfo.role == ElvavoChatMemberRole.Admin) {
            btnMakeAdmin.setVisibility(View.VISIBLE);
            btnMute.setVisibility(ConfigUtils.isConferenceCallEnabled() ? View.VISIBLE : View.GONE);
            // For a Member target the admin button offers promotion, and for an Admin target it
            // offers revoking the right; a muted target gets the unmute label, otherwise the mute
            // label; other roles keep the layout's default labels.
            if (memberInfo.role == ElvavoChatMemberRole.Member) {
                btnRemove.setVisibility(View.VISIBLE);
                btnMute.setText(isMuted ? getContext().getString(R.string.unmute) : getContext().getString(R.string.channel_mute));
                btnMakeAdmin.setText(getContext().getString(R.string.make_group_admin_shatel));
            } else if (memberInfo.role == ElvavoChatMemberRole.Admin) {
                btnRemove.setVisibility(View.VISIBLE);
                btnMute.setText(isMuted ? getContext().getString(R.string.unmute) : getContext().getString(R.string.channel_mute));
                btnMakeAdmin.setText(getContext().getString(R.string.remove_admin_right_shatel));
            }

        } else {
            btnMute.setVisibility(View.GONE);
            btnMakeAdmin.setVisibility(View.GONE);
        }

        // Remove button should be hidden if the target user has not joined
        if (action != null) {
            switch (action) {
                case PendingAddMember:
                case PendingRemoveMember:
                    btnRemove.setVisibility(View.GONE);
                    break;
            }
            btnRemove.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // With no callback a click still dismisses the dialog, but no action is forwarded.
        if (callback != null) {
            switch (view.getId()) {
                case R.id.btn_mute:
                    callback.onMute(memberInfo);
                    break;

                case R.id.btn_free_call:
                    callback.onFreeCall(memberInfo);
                    break;

                case R.id.btn_chat:
                    callback.onChat(memberInfo);
                    break;

                case R.id.btn_make_admin:
                    // Uses the same role check as the label in onCreate, so an Admin target shown
                    // the revoke label calls onRemoveAdmin and any other role calls onMakeAdmin.
                    if (memberInfo.role == ElvavoChatMemberRole.Admin)
                        callback.onRemoveAdmin(memberInfo);
                    else
                        callback.onMakeAdmin(memberInfo);
                    break;

                case R.id.btn_info:
                    callback.onInfo(memberInfo);
                    break;

                case R.id.btn_remove:
                    callback.onRemove(memberInfo);
                    break;
            }
        }

        // Runs after every click, including Cancel, which has no case above, so each dialog
        // delivers at most one action.
        dismiss();
    }
}
