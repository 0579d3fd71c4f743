/*
 * Sends shared text to one chat member: the member's chat room is looked up or created off the UI
 * thread, then the text is sent and, for the last recipient, that room is opened. The owning
 * ReceiveContentActivity supplies the progress dialog. isError and chatRoom carry the background
 * result over to onPostExecute.
 */
package com.elvavo.elvavo.receive;

import android.os.AsyncTask;

import com.elvavo.Log;
import com.elvavo.chat.ElvavoChatMember;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.elvavo.core.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.utils.NavigationHelper;

public class SendTextAsyncTask extends AsyncTask<Void, Void, Void> {

    ElvavoChatMember member;
    boolean isLast;
    ReceiveContentActivity ownerActivity;
    String receiveText;
    /**
     * Set in doInBackground when no member was given. onPostExecute then takes the error branch
     * instead of touching chatRoom, which stays null in that case.
     */
    boolean isError = false;
    ElvavoChatRoom chatRoom = null;

    public SendTextAsyncTask(final ElvavoChatMember member,
                             final boolean isLast,
                             final ReceiveContentActivity ownerActivity,
                             final String receiveText) {
        this.member = member;
        this.isLast = isLast;
        this.ownerActivity = ownerActivity;
        this.receiveText = receiveText;
        // onPreExecute uses getDialog() without a null check, so the dialog must already exist
        // when the task is executed.
        if (ownerActivity.getDialog() == null) {
            this.ownerActivity.createNewDialog();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();


        this.ownerActivity.getDialog().setMessageRes(R.string.PLEASE_WAIT);
        this.ownerActivity.getDialog().setCancelable(false);
        this.ownerActivity.getDialog().showProgress();

    }

    @Override
    protected Void doInBackground(Void... params) {
        if (this.member != null) {
            // An existing room for the member's ID is reused. A new room is created only when the
            // lookup returns null.
            this.chatRoom = ElvavoChatRoom.getChatRoom(this.member.getMemberID());
            if (this.chatRoom == null) {
                this.chatRoom = ElvavoChatRoom.createChatRoom(this.member);
            }
        } else {
            this.isError = true;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {

        Log.d("onPostExecute");

        if (!this.isError) {

            this.chatRoom.sendMessage(this.receiveText);

            // Only the task marked last opens its chat room, so sending to several members
            // navigates once.
            if (this.isLast) {
                NavigationHelper.launchChatRoom(this.ownerActivity, this.chatRoom.getRoomId());

            }
        } else {

            // The error path clears the activity's selected JID list and replaces the progress
            // dialog with an OK dialog.
            this.ownerActivity.getListSelectedJID().clear();

            this.ownerActivity.getDialog().dismiss();
            ElvavoDialogFactory
                    .createOkDialogBuilder(
                            this.ownerActivity,
                            R.string.reminder,
                            R.string.ERROR_GENERIC).show();
        }
    }
}
