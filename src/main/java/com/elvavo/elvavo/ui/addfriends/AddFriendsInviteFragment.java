/*
 * Shows a list of invite methods (SMS, email, and Facebook when the config allows it) and sends a
 * tapped row either to the shared InviteFriendsFragment or to FacebookHelper. initView builds the
 * list in a fixed order, and onItemClick depends on that order because it dispatches by row
 * position. Facebook outcomes come back two ways: onActivityResult forwards activity results to
 * FacebookHelper, and FacebookOperationReceiver turns local broadcasts into uiHandler messages
 * that show dialogs. The receiver is registered in onCreate and unregistered in onDestroy, so it
 * lives for the fragment's whole lifetime, not just its view's.
 */
package com.elvavo.elvavo.ui.addfriends;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.elvavo.Log;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.social.FacebookHelper;
import com.elvavo.elvavo.ui.contacts.InviteFriendsFragment;
import com.elvavo.elvavo.ui.fragmentbase.ElvavoFragmentBase;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.analytics.GoogleAnalyticsEventCatagories;
import com.elvavo.elvavo.utils.analytics.GoogleAnalyticsManager;

import java.util.List;

public class AddFriendsInviteFragment extends ElvavoFragmentBase implements AdapterView.OnItemClickListener {
    private final String DEBUG_TAG = "AddFriendsInviteFragment";
    private ListView mListView;
    private FacebookHelper mFacebookHelper;
    private FacebookOperationReceiver mFacebookOperationReceiver;
    /**
     * The Handler uses the Looper of the thread that constructs the fragment, and the receiver
     * posts its results here. Returning true marks every message as handled, including those
     * skipped below.
     */
    private Handler uiHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // A message can arrive after the fragment is detached, and the dialogs below need a
            // host activity, so such messages are dropped.
            if (!isAdded()) {
                return true;
            }

            switch (msg.what) {
                // Reads "errorCode" from the message bundle. Bundle.getInt yields 0 when the key
                // is absent, as it is for messages sent with sendEmptyMessage.
                case 310:
                    if (getActivity() == null) break;

                    ElvavoDialogFactory.createErrorDialog(
                            getActivity(), msg.getData().getInt("errorCode")).show();
                    break;

                // The receiver sends 340 on the completion broadcast.
                // createInviteCompleteFacebookDialog can return null, hence the check before show.
                case 340:
                    if (getActivity() == null) break;

                    AlertDialog facebookPostDialog = createInviteCompleteFacebookDialog();
                    if (facebookPostDialog != null) {
                        facebookPostDialog.show();
                    }

                    break;

                // Any other code, including the 341 that the receiver sends on the failure
                // broadcast, is consumed with no change to the UI.
                default:
                    break;
            }

            return true;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFacebookHelper = FacebookHelper.getInstance();
        mFacebookOperationReceiver = new FacebookOperationReceiver();

        // Register this broadcast receiver in local
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.elvavo.elvavo.earn_credit_operation_complete.action");
        intentFilter.addAction("com.elvavo.elvavo.earn_credit_operation_failure.action");

        // getActivity is non-null here because onCreate runs after the fragment is attached.
        // onDestroy unregisters through the same activity's LocalBroadcastManager.
        LocalBroadcastManager localBcManager = LocalBroadcastManager.getInstance(getActivity());
        localBcManager.registerReceiver(mFacebookOperationReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_friends_invite, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list is built for each view, so when the view is recreated the adapter and click
        // listener are installed again.
        initView(view);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(DEBUG_TAG, "onStart");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(DEBUG_TAG, "onActivityResult");
        // onItemClick case 2 hands this fragment to FacebookHelper, so Facebook's activity results
        // land here and must reach the helper to finish the invite.
        mFacebookHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detach the adapter and listener before dropping the list view
        mListView.setAdapter(null);
        mListView.setOnItemClickListener(null);
        mListView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The receiver is unregistered only while an activity is still available, because
        // LocalBroadcastManager.getInstance needs a context.
        if (null != getActivity()) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFacebookOperationReceiver);
        }
    }

    @Override
    public void onElvavoServiceInitializeUI(IElvavoConnect elvavoConnect) {

    }

    @Override
    public void onElvavoServiceResume(IElvavoConnect elvavoConnect) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions follow the order built in initView: 0 is SMS, 1 is EMAIL, 2 is FB, and row 2
        // exists only when Facebook invites are enabled. The SMS row asks for confirmation first
        // and calls inviteBySMSorEmail(10) only on OK, while email goes straight through with 20.
        switch (position) {
            case 0:
                if (getActivity() == null) break;

                AlertDialog.Builder builder = ElvavoDialogFactory.createAlertDialogBuilder(getActivity());

                if (builder != null) {
                    builder.setTitle(R.string.ss_invite_via);
                    builder.setMessage(R.string.SMS_charges_reminder);
                    // A null listener makes Cancel simply dismiss the dialog without inviting.
                    builder.setNegativeButton(R.string.CANCEL, null);
                    builder.setPositiveButton(R.string.ALERT_POPUP_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            inviteBySMSorEmail(10);
                            dialog.dismiss();
                        }
                    });

                    builder.show();
                }
                break;

            case 1:
                inviteBySMSorEmail(20);
                break;

            case 2:
                mFacebookHelper.inviteFriend(AddFriendsInviteFragment.this);
                break;

            default:
                break;
        }
    }

    /**
     * Each constant pairs an icon resource with a label string resource, and InviteAdapter.getView
     * reads both. The order of the rows comes from initView, not from the order of the constants
     * here.
     */
    public enum InviteMethod {

        SMS(R.drawable.ico_invite_sms, R.string.EARN_CREDIT_TYPE_INVITE_NATIVE_SMS),
        EMAIL(R.drawable.ico_invite_email, R.string.EARN_CREDIT_TYPE_INVITE_EMAIL),
        FB(R.drawable.ico_invite_facebook, R.string.EARN_CREDIT_TYPE_INVITE_BY_FACEBOOK),;

        private int mDrawable;
        private int mDisplayName;

        public int getDrawable() {
            return mDrawable;
        }

        public int getDisplayName() {
            return mDisplayName;
        }

        InviteMethod(int drawableId, int displayName) {
            mDrawable = drawableId;
            mDisplayName = displayName;
        }
    }

    public void initView(View view) {
        mListView = (ListView) view.findViewById(R.id.add_friends_method_list);

        List<AddFriendsInviteFragment.InviteMethod> inviteMethods = Lists.newArrayList();
        inviteMethods.add(AddFriendsInviteFragment.InviteMethod.SMS);
        inviteMethods.add(AddFriendsInviteFragment.InviteMethod.EMAIL);
        // The Facebook row is appended last, so when present it is always position 2, which
        // matches onItemClick.
        if (ConfigUtils.isFacebookInviteEnabled()) {
            inviteMethods.add(AddFriendsInviteFragment.InviteMethod.FB);
        }

        mListView.setAdapter(new InviteAdapter(inviteMethods));
        mListView.setOnItemClickListener(this);
    }

    /**
     * Passes inviteType unchanged to the InviteFriendsFragment that MainActivity holds, clears its
     * earn-credit flag, then shows it through switchContent.
     */
    private void inviteBySMSorEmail(int inviteType) {
        Activity activity = getActivity();
        // instanceof is also false for null, so a detached fragment stops here with only a log
        // line.
        if (!(activity instanceof MainActivity)) {
            Log.e(DEBUG_TAG, "MainActivity = null!");
            return;
        }

        activity = (MainActivity) activity;
        // Takes the instance that MainActivity already holds rather than creating one, so the
        // setters below change that shared instance.
        InviteFriendsFragment inviteFriendsFragment = (InviteFriendsFragment) ((MainActivity) activity).getFragment(InviteFriendsFragment.class);
        if (inviteFriendsFragment == null) {
            Log.wtf(DEBUG_TAG, "inviteFriendsFragment = null!");
            return;
        }

        inviteFriendsFragment.setInviteType(inviteType);
        inviteFriendsFragment.setEarnCredit(false);
        switchFragment(inviteFriendsFragment);
    }

    /**
     * Does nothing when the host is not a MainActivity.
     */
    private void switchFragment(Fragment fragment) {
        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).switchContent(fragment, true);
        }
    }

    /**
     * Declared as an inner, non-static class so onReceive can reach uiHandler and getActivity of
     * the enclosing fragment.
     */
    class FacebookOperationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(DEBUG_TAG, "<FacebookOperationReceiver> onReceive");
            if (intent.getAction().equals("com.elvavo.elvavo.earn_credit_operation_complete.action")) {
                uiHandler.sendEmptyMessage(340);
            } else if (intent.getAction().equals("com.elvavo.elvavo.earn_credit_operation_failure.action")) {
                uiHandler.sendEmptyMessage(341);
                // Each failure broadcast also records one analytics event with value 1.
                GoogleAnalyticsManager.getGoogleAnalyticsManager(getActivity())
                        .sendEvent(GoogleAnalyticsEventCatagories.SocialOperation.SingleEvents.PostOperationFailure, 1L);
            }
        }
    }

    /**
     * Returns null when the factory gives no builder; the 340 handler checks for this before
     * showing.
     */
    private AlertDialog createInviteCompleteFacebookDialog() {
        AlertDialog invistCompleteDialog = null;


        AlertDialog.Builder builder = ElvavoDialogFactory.createOkDialogBuilder(getActivity(), R.string.ss_invite_via,
                R.string.setting_main_facebook_invite_friend_complete_dialog_message);

        if (builder != null) {
            invistCompleteDialog = builder.create();
        }

        return invistCompleteDialog;
    }

    /**
     * Backed by the list built in initView, so the row position doubles as the invite method's
     * index.
     */
    private class InviteAdapter extends BaseAdapter {

        private List<AddFriendsInviteFragment.InviteMethod> list;

        public InviteAdapter(List<AddFriendsInviteFragment.InviteMethod> inviteMethods){
            list = inviteMethods;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, and onItemClick dispatches on position, so the id is never
            // consulted.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when one is offered and inflated only when none is. The
            // icon and label are then reset for this position either way, so a reused row never
            // keeps stale content.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.add_freinds_invite_friends_item, parent, false);
            }

            ImageView imageView = (ImageView) convertView.findViewById(R.id.invite_method_icon);
            TextView textview = (TextView) convertView.findViewById(R.id.invite_method_name);

            imageView.setImageResource(list.get(position).getDrawable());
            textview.setText(list.get(position).getDisplayName());

            return convertView;
        }
    }
}
