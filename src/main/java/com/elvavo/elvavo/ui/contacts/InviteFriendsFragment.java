/*
 * Lets the user pick device contacts to invite, listing email addresses or phone numbers depending
 * on the static invite type, and then hands the selection to the mail or SMS composer. Each resume
 * starts a background worker that queries native contacts, leaving out those whose contact ids
 * belong to app users, and gives the cursor to the adapter. Row taps and the select button add to
 * and remove from one shared selection set, which the adapter also reads. In earn-credit mode a
 * network request runs alongside the invite, and its callback stores the amount and remaining
 * events so onActivityResult can show a reward dialog.
 */
package com.elvavo.elvavo.ui.contacts;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.common.collect.Sets;
import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoJsonResponseIQ;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.DBElvavoUser;
import com.elvavo.database.ElvavoCursorFactory;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.CallManager;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.ui.fragmentbase.ElvavoListFragmentBase;
import com.elvavo.elvavo.utils.PhoneUtil;
import com.elvavo.management.messages.MCESEarnCreditResponse;
import com.elvavo.management.messages.MCESInviteMappingResponse;
import com.elvavo.management.messages.dto.EarnCreditReason;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jivesoftware.smack.packet.XMPPError;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteFriendsFragment extends ElvavoListFragmentBase implements View.OnClickListener {

    /**
     * Static, so every instance of the fragment shares it. 20 means email; onResume loads phone
     * numbers for any other value, but the preview button acts only on 20 or 10, so the default 0
     * lists numbers while preview does nothing.
     */
    private static int mInviteTyep = 0;
    /**
     * Set to null in onDestroyView; the cursor workers treat a null adapter as a sign that the
     * view is gone.
     */
    public InviteFriendsAdapter mAdapter;
    ListView mListView;
    private Cursor mMailCurosr = null;
    private ProgressBar mProgressBar;
    /**
     * Holds the shown phone numbers or email addresses, not contact ids. The same set is given to
     * the adapter, so changes made here are what the rows show after notifyDataSetChanged.
     */
    private Set<String> mSelectedSet = Sets.newHashSet();
    private ImageButton mDeslectButton;
    private ImageButton mPreviewButton;

    private boolean mIsEarnCredit = false;
    /**
     * Written by the email credit callback and read later by the reward dialog.
     */
    private double amountEarned;

    /**
     * Set only by a successful email credit reply and cleared once the dialog has been shown, so
     * one reward gives at most one dialog.
     */
    private boolean isEarnCreditsComplete_email = false;

    /**
     * Kept from previewMail so the credit callback can still write preferences after the fragment
     * has left its activity.
     */
    private Context mAppContext;

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with no parent, so root layout attributes that need a parent are
        // not applied; the lint warning about this is suppressed.
        return inflater.inflate(R.layout.invite_friends, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        initialUI(view);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enable the method to inflate Menu
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume can run after the fragment has lost its activity; in that case no list is
        // loaded.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            Log.d("Fragment has been released from activity");
            return;
        }

        // 20: invite by email, otherwise invite by SMS
        if (mInviteTyep == 20) {
            EmailCursorWorker emailCursorWorker = new EmailCursorWorker();
            // Above API 11 the worker goes on the shared thread pool so it does not queue behind
            // other AsyncTasks on the serial default executor; older levels use plain execute().
            if (Build.VERSION.SDK_INT > 11) {
                emailCursorWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                emailCursorWorker.execute();
            }

            if (mProgressBar != null) mProgressBar.setVisibility(View.VISIBLE);
        } else {
            SmsCursorWorker smsCursorWorker = new SmsCursorWorker();
            if (Build.VERSION.SDK_INT > 11) {
                smsCursorWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                smsCursorWorker.execute();
            }

            if (mProgressBar != null) mProgressBar.setVisibility(View.VISIBLE);
        }
        // The buttons stay disabled until a worker returns a cursor with at least one row.
        enableButton(false);
    }

    /**
     * Nothing to do here; the list loads in onResume without the connection.
     */
    @Override
    public void onElvavoServiceInitializeUI(IElvavoConnect elvavoConnect) {

    }

    @Override
    public void onElvavoServiceResume(IElvavoConnect elvavoConnect) {

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // mAdapter is nulled after its cursor is released, so a worker that finishes later closes
        // its own cursor instead of binding it to a gone view.
        if (mMailCurosr != null) {
            mMailCurosr.close();
            mMailCurosr = null;
        }

        if (mAdapter != null) {
            mAdapter.changeCursor(null);
            mAdapter = null;
        }

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (shouldDisplayOptionsMenu()) {
            // Assumes the host is an AppCompatActivity with a support action bar.
            final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            // Disable the custom view
            actionBar.setDisplayShowCustomEnabled(false);
            // Enable the title
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_close);
            actionBar.setTitle(R.string.ss_invite_friends);
            // Removing every item leaves only the title and the close icon on this screen.
            menu.clear();
        }
    }

    public void initialUI(View view) {
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // The progress bar is centred in code, whatever layout params the XML gives it.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        mProgressBar.setLayoutParams(lp);

        mListView = getListView();

        if (mInviteTyep == 20) {
            mAdapter = new InviteFriendsAdapter(getActivity(), R.layout.invite_friends_item,
                    null, true);
        } else {
            mAdapter = new InviteFriendsAdapter(getActivity(), R.layout.invite_friends_item,
                    null, true);
        }

        mAdapter.setSelectedSet(mSelectedSet);
        mListView.setDividerHeight(0);
        // The list does not save its own state; its data is reloaded in onResume each time.
        mListView.setSaveEnabled(false);
        mListView.setAdapter(mAdapter);

        mDeslectButton = (ImageButton) view.findViewById(R.id.deselect_btn);
        mDeslectButton.setOnClickListener(this);

        mPreviewButton = (ImageButton) view.findViewById(R.id.preview_btn);
        mPreviewButton.setOnClickListener(this);

        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's ViewHolder comes from the adapter, and the row's shown text is the
                // selection key. Because the set is keyed by text, rows with the same number or
                // address share one entry.
                InviteFriendsAdapter.ViewHolder cache = (InviteFriendsAdapter.ViewHolder) view.getTag();
                String selectedData = cache.phoneNumOrEmailField.getText().toString();
                if (!cache.checkBox.isChecked()) {
                    mSelectedSet.add(selectedData);
                    cache.checkBox.setChecked(true);
                    // The button shows the unselect-all icon while anything is selected and
                    // switches back only when the set becomes empty.
                    mDeslectButton.setImageResource(R.drawable.inside_circle_btn_unselectall);
                } else {
                    mSelectedSet.remove(selectedData);
                    cache.checkBox.setChecked(false);
                    if (mSelectedSet.isEmpty()) {
                        mDeslectButton.setImageResource(R.drawable.inside_circle_btn_selectall);
                    }
                }
            }

        };

        mListView.setOnItemClickListener(listener);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // One button does both jobs: an empty selection means select all, otherwise clear.
        if (id == R.id.deselect_btn) {
            if (mSelectedSet.isEmpty()) {
                selectAll();
            } else {
                mSelectedSet.clear();
                deselectAll();
            }
        } else if (id == R.id.preview_btn) {
            switch (mInviteTyep) {
                case 20:
                    // Email preview runs only when the list has rows; the SMS case has no such
                    // check.
                    if (mListView.getCount() > 0)
                        previewMail();
                    break;
                case 10:
                    previewSMS();
                    break;
            }
        }
    }

    public synchronized void setInviteType(int inviteType) {
        mInviteTyep = inviteType;
    }

    public synchronized void setEarnCredit(boolean earnCredit) {
        this.mIsEarnCredit = earnCredit;
    }

    /**
     * Reads every row of the ElvavoUser table and keeps the contact ids of rows flagged as native
     * contacts, so those contacts are left out of the invite list. The set's initial capacity is
     * the total user count, which is an upper bound.
     */
    private Set<Long> getExcludedContactId() {
        ManagedObjectContext managedObjectContext = new ManagedObjectContext();
        final List<DBElvavoUser> elvavoUsers = managedObjectContext.query(ElvavoTable.ElvavoUser, null, null);

        Set<Long> excludedContactId = new HashSet<Long>(elvavoUsers.size());
        for (DBElvavoUser elvavoUser : elvavoUsers) {
            if (elvavoUser.isNativeContact()) {
                excludedContactId.add(elvavoUser.getContactId());
            }
        }
        return excludedContactId;
    }

    /**
     * Called from a worker's doInBackground, so the local table and contacts queries stay off the
     * UI thread. The MIME type argument restricts rows to email data; results are sorted by
     * display name.
     */
    private Cursor initMailCursor() {
        Set<Long> excludedContactId = getExcludedContactId();

        final String[] selectionArg = new String[]{Email.CONTENT_ITEM_TYPE};
        return ElvavoCursorFactory.queryNativeContactInfo(selectionArg, ContactsContract.Contacts.DISPLAY_NAME, excludedContactId);
    }

    /**
     * Same as initMailCursor but for phone data rows.
     */
    private Cursor initSmsCursor() {
        Set<Long> excludedContactId = getExcludedContactId();

        final String[] selectionArg = new String[]{Phone.CONTENT_ITEM_TYPE};
        return ElvavoCursorFactory.queryNativeContactInfo(selectionArg, ContactsContract.Contacts.DISPLAY_NAME, excludedContactId);
    }

    private void deselectAll() {
        mSelectedSet.clear();
        mAdapter.notifyDataSetChanged();
        mDeslectButton.setImageResource(R.drawable.inside_circle_btn_selectall);
    }

    /**
     * Only the adapter's select-all flag is set here; mSelectedSet is not filled in this method.
     */
    private void selectAll() {
        mAdapter.setSelectedAll(true);
        mAdapter.notifyDataSetChanged();
        mDeslectButton.setImageResource(R.drawable.inside_circle_btn_unselectall);
    }

    private void previewSMS() {

        FragmentActivity activity = getActivity();
        if (!(activity instanceof MainActivity)) {
            Log.d("This fragment has been released");
            return;
        }
        MainActivity mainActivity = (MainActivity) activity;

        // The credit request is made only with a non-empty selection; otherwise the SMS composer
        // opens directly, with an empty list if nothing is chosen.
        if (mSelectedSet.size() > 0 && mIsEarnCredit) { //Earn Credit
            if (Build.VERSION.SDK_INT > 11) {
                new SMSEarnCreditTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mSelectedSet);
            } else {
                new SMSEarnCreditTask().execute(mSelectedSet);
            }

        } else { //normal.
            PhoneUtil.inviteFriendsBySMS(activity, new ArrayList<>(mSelectedSet));
        }
        // The fragment is popped at once, before the task answers, so the SMS task keeps the
        // activity it was created with.
        mainActivity.popBackStack();
    }

    private void previewMail() {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof MainActivity)) {
            Log.d("This fragment has been released from activity.");
            return;
        }

        MainActivity mainActivity = (MainActivity) activity;
        // Stored before the credit task starts, since its callback may arrive after popBackStack.
        mAppContext = activity.getApplicationContext();

        // Unlike the SMS path, the credit request does not wait for the composer: the composer
        // opens at once, and the task only sends the request.
        if (mIsEarnCredit) {
            EmailEarnCreditTask mailEarnCreditTask = new EmailEarnCreditTask();

            if (Build.VERSION.SDK_INT > 11) {
                mailEarnCreditTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                mailEarnCreditTask.execute();
            }
        }
        PhoneUtil.inviteFriendsByEmail(activity, new ArrayList<>(mSelectedSet));
        mainActivity.popBackStack();
    }

    public class SmsCursorWorker extends AsyncTask<Void, Void, Cursor> {

        @Override
        protected Cursor doInBackground(Void... params) {
            return initSmsCursor();
        }

        @Override
        protected void onPostExecute(Cursor result) {
            super.onPostExecute(result);

            // The progress bar is hidden before the adapter check so that it is never left
            // spinning.
            if (mProgressBar != null) mProgressBar.setVisibility(View.GONE);

            if (mAdapter == null) {
                if (result != null) result.close();
                Log.d("InviteFriendsFragment has been released!");
                return;
            }

            if (result == null) {
                mAdapter.changeCursor(null);
            } else {
                mAdapter.changeMethod(result);
                mAdapter.changeCursor(result);
                int resultSize = result.getCount();
                // Small lists start fully selected: 150 rows gives setSelectedAll(true), while 200
                // or more rows gives false and leaves the user to choose.
                mAdapter.setSelectedAll(resultSize < 200);
                boolean hasItems = resultSize >= 1;
                enableButton(hasItems);
            }
        }
    }

    /**
     * Same flow as SmsCursorWorker, but the cursor holds email rows.
     */
    public class EmailCursorWorker extends AsyncTask<Void, Void, Cursor> {

        @Override
        protected Cursor doInBackground(Void... params) {
            return initMailCursor();
        }

        @Override
        protected void onPostExecute(Cursor result) {
            super.onPostExecute(result);

            if (mProgressBar != null) mProgressBar.setVisibility(View.GONE);

            if (mAdapter == null) {
                if (result != null) result.close();
                Log.d("InviteFriendsFragment has been released!");
                return;
            }

            if (result == null) {
                mAdapter.changeCursor(null);
            } else {
                mAdapter.changeMethod(result);
                mAdapter.changeCursor(result);
                int resultSize = result.getCount();
                mAdapter.setSelectedAll(resultSize < 200);
                boolean hasItems = resultSize >= 1;
                enableButton(hasItems);
            }
        }
    }

    public class EmailEarnCreditTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // doInBackground only sends the request; the reply comes later through the callback,
            // possibly after the fragment has been popped.
            IElvavoConnect connect = ApplicationClass.getInstance().getConnection();
            ElvavoConnectMassMarket connectMassMarket = connect == null ? null : connect.getAsMassMarket();

            if (connectMassMarket == null) {
                Log.e("Cannot get ElvavoConnectMassMarket!");
            } else {
                connectMassMarket.earnCreditOfType(EarnCreditReason.INVITE_BY_EMAIL, new ElvavoIQCallback() {
                    @Override
                    public void onIQError(ElvavoIQ response) {
                        Log.d("response", response.toXML().toString());

                        isEarnCreditsComplete_email = false;

                        XMPPError error = response.getError();
                        String errorMsg = error.getMessage();
                        try {
                            // The error text is expected to be JSON with an "error" key; anything
                            // else lands in the JSONException branch and only logs.
                            JSONObject json = new JSONObject(errorMsg);
                            String msg = json.getString("error");

                            if ("EVENT_CAP_REACHED".equals(msg)) {
                                // Reaching the cap is stored as zero remaining events, the same
                                // preference a success writes with the server's count.
                                updateEarnCreditEmailInSharedPreference(0);
                            }
                        } catch (JSONException e) {
                            Log.e("Error on earn credit by email!", e);
                        }
                    }

                    @Override
                    public void onIQResultForId(String packetId, ElvavoIQ response) {
                        Log.d("response", response.toXML().toString());

                        // A successful reply is assumed to be a JSON response IQ carrying an
                        // earn-credit body; another IQ type would throw ClassCastException here.
                        MCESEarnCreditResponse creditRespone = ((ElvavoJsonResponseIQ<MCESEarnCreditResponse>) response).getResponseJson();

                        double amount = creditRespone.getEarnedAmount();
                        // Kept for the reward dialog text.
                        amountEarned = amount;
                        double updateBalance = creditRespone.getUpdatedCreditBalance();
                        int remainTime = creditRespone.getRemainingEventsLeft();

                        updateEarnCreditEmailInSharedPreference(remainTime);

                        // %5.2f pads to width five with two decimals, so 0.5 prints as " 0.50" and
                        // 12.345 as "12.35".
                        Log.d("Earn_Credit Rate us Response", String.format("You earn $%5.2f. Total balance:%5.2f", amount, updateBalance));

                        // The completion flag is set only when the server names email invites as
                        // the reason; other reasons still update the remaining count.
                        if (creditRespone.getEarnedReason().equals(EarnCreditReason.INVITE_BY_EMAIL)) {
                            Log.i("EarnCredit_Email", "<EarnCreditTask, complete>: set isEarnCreditsComplete_email = 1");

                            isEarnCreditsComplete_email = true;
                        }
                    }
                });
            }
            return null;
        }
    }

    public class SMSEarnCreditTask extends AsyncTask<Set<String>, Void, Void> {

        /**
         * Field initialisers run when the task is constructed, on the UI thread in previewSMS, so
         * getActivity() is read there.
         */
        private final FragmentActivity mActivity = getActivity();

        @Override
        protected Void doInBackground(final Set<String>... params) {

            // The country code goes with the numbers so the server can interpret numbers without
            // an international prefix.
            String countryCode = CallManager.getCountryCode();

            IElvavoConnect connect = ApplicationClass.getInstance().getConnection();
            ElvavoConnectMassMarket connectMassMarket = connect == null ? null : connect.getAsMassMarket();

            if (connectMassMarket == null) {
                Log.e("Cannot get ElvavoConnectMassMarket!");
            } else {
                final Set<String> fullNumbers = params[0];
                // The selected set is turned into an array on the background thread when the
                // request is built.
                final String[] phoneNumbers = fullNumbers.toArray(new String[fullNumbers.size()]);
                connectMassMarket.createInvitationRequestForNumbers(phoneNumbers, countryCode, new ElvavoIQCallback() {
                    @Override
                    public void onIQError(ElvavoIQ response) {
                        // On error the SMS composer still opens, but without an invite link.
                        Log.d("Cannot parse link.");
                        if (mActivity != null)
                            PhoneUtil.inviteFriendsBySMS(mActivity, new ArrayList<>(fullNumbers));
                    }

                    @Override
                    public void onIQResultForId(String packetId, ElvavoIQ response) {
                        Log.d("response", response.toXML().toString());

                        ElvavoJsonResponseIQ<MCESInviteMappingResponse> mcesResponse = (ElvavoJsonResponseIQ<MCESInviteMappingResponse>) response;
                        MCESInviteMappingResponse inviteResponse = mcesResponse.getResponseJson();
                        // The transaction id is used as the invite link text.
                        String inviteLink = inviteResponse.getTransactionId();

                        Log.d("Invitation link: " + inviteLink);

                        // mIsEarnCredit is read when the reply arrives; when it is false the link
                        // is dropped and a plain invite is sent.
                        if (mIsEarnCredit) {
                            if (mActivity != null)
                                PhoneUtil.inviteFriendsBySMS(mActivity, new ArrayList<>(fullNumbers), inviteLink);
                        } else {
                            if (mActivity != null)
                                PhoneUtil.inviteFriendsBySMS(mActivity, new ArrayList<>(fullNumbers));
                        }

                    }
                });
            }

            return null;
        }
    }

    private void updateEarnCreditEmailInSharedPreference(int remainTime) {
        // Once the fragment is detached the application context is used instead. Mode 0 opens a
        // private preferences file, and apply() writes it asynchronously.
        Context context = getActivity() != null ? getActivity() : mAppContext;
        // With neither context available, nothing is written.
        if (context != null) {
            String REMAIN_TIME_PREF_KEY = "com.elvavo.application.earning.Email.amount.remain.time.preference";
            SharedPreferences prefs = context.getSharedPreferences(
                    "PREF_EARN_CREDIT", 0);
            prefs.edit().putInt(REMAIN_TIME_PREF_KEY, remainTime).apply();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 600 is handled; the dialog appears only if the credit reply arrived
        // and set the flag before this result came back.
        if (requestCode == 600) {
            //Congratulation for your reward
            Log.i("EarnCredit_Email", "<onActivityResult>isEarnCreditsComplete_rateUs: " + isEarnCreditsComplete_email);
            if (isEarnCreditsComplete_email) {
                Log.i("EarnCredit_Email", "<onActivityResult>success from server and will popup congra dialog");
                // Clearing the flag before showing keeps a later result with the same code from
                // showing the dialog again.
                isEarnCreditsComplete_email = false;
                congradulationDialog();
            } else {
                Log.i("EarnCredit_Email", "<onActivityResult>error from server");
                return;
            }

        }
    }

    private void congradulationDialog() {
        // The earned amount is formatted into the reward string; if the fragment is detached at
        // this point, getString throws.
        AlertDialog.Builder builder = ElvavoDialogFactory.createTextDialogBuilder(
                getActivity(),
                getString(R.string.reminder),
                getString(R.string.EARN_CREDIT_MESSAGE_REWARD, amountEarned)
        );
        if (builder == null) {
            Log.e("Cannot create EARN_CREDIT_MESSAGE_REWARD dialog!");
            return;
        }
        builder.show();
    }

    private void enableButton(boolean enableButton) {
        // An alpha of 80 out of 255 draws the button backgrounds at about 31 percent opacity to
        // show they are disabled.
        int alpha = 80;
        if (enableButton) alpha = 255;

        // Both buttons change together; each getBackground() must be non-null, as the layout is
        // expected to give them one.
        mDeslectButton.getBackground().setAlpha(alpha);
        mDeslectButton.setEnabled(enableButton);
        mPreviewButton.getBackground().setAlpha(alpha);
        mPreviewButton.setEnabled(enableButton);
    }
}
