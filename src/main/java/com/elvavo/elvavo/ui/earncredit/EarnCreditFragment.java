/*
 * Shows the user's credit balance and a list of ways to earn more credit, and runs the action
 * behind each list entry. getEarnCreditMethod builds the list from provisioning attributes and
 * hides any method whose saved remaining count has dropped to zero. EarnCreditItemAdapter draws
 * rows straight from that shared list. Tapping rate-us sends a server request through
 * EarnCreditTask and opens the store at once; onActivityResult later reads the volatile flag the
 * server callback set. Facebook results arrive as local broadcasts, and MyHandler posts them to
 * handleMessage through a weak reference so that a released fragment is skipped.
 */
package com.elvavo.elvavo.ui.earncredit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoJsonResponseIQ;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.json.ElvavoURLSpan;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.maaiipath.IElvavoPath;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.social.FacebookHelper;
import com.elvavo.elvavo.ui.contacts.InviteFriendsFragment;
import com.elvavo.elvavo.ui.fragmentbase.ElvavoFragmentBase;
import com.elvavo.elvavo.utils.BalanceUtils;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.elvavo.utils.SettingUtil;
import com.elvavo.elvavo.utils.analytics.GoogleAnalyticsEventCatagories;
import com.elvavo.elvavo.utils.analytics.GoogleAnalyticsManager;
import com.elvavo.management.messages.MCESEarnCreditResponse;
import com.elvavo.management.messages.dto.EarnCreditReason;
import com.elvavo.management.messages.dto.MUMSApplicationProvisionalInformation;
import com.elvavo.management.messages.dto.MUMSAttribute;
import com.elvavo.notification.ElvavoPushNotificationType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The IElvavoPath methods only store the path and query they receive. The item and click listeners
 * send each tap to the matching earn-credit action or to the footer and terms views.
 */
public class EarnCreditFragment extends ElvavoFragmentBase implements View.OnClickListener, AdapterView.OnItemClickListener, IElvavoPath {

    private final static String DEBUG_TAG = EarnCreditFragment.class.getSimpleName();
    /**
     * Local broadcast action for balance changes; mBalanceUpdateReceiver listens for it while the
     * fragment is resumed.
     */
    private final static String ACTION_ELVAVO_EARCREDIT_UPDATE = ElvavoPushNotificationType.EarnCreditUpdate
            .getAlias();
    /**
     * Set by the server callback when credit is earned and read by congratulationsDialog after the
     * user comes back from the store.
     */
    private double amountEarned;
    private FacebookHelper mFacebookHelper;
    /**
     * Tri-state result of the rate-us request, read in onActivityResult: 0 means no server answer
     * yet, 1 means credit was granted, and -1 means the server returned an error. The callback
     * sets it on another thread while the store activity is open, so it is reset when a new
     * request starts and after a success is shown.
     */
    private volatile int isEarnCreditsComplete_rateUs = 0;

    /**
     * Registered in onCreate and removed in onDestroy, so it stays active while the view is
     * hidden. The weak reference keeps this receiver from holding the fragment alive.
     */
    private static class FacebookOperationReceiver extends BroadcastReceiver {
        private final WeakReference<EarnCreditFragment> mFragmentRef;

        public FacebookOperationReceiver(EarnCreditFragment fragment) {
            mFragmentRef = new WeakReference<EarnCreditFragment>(fragment);
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.d(DEBUG_TAG, "<FacebookOperationReceiver> onReceive");
            final EarnCreditFragment fragment = mFragmentRef.get();
            // Broadcasts can arrive after the fragment is detached, so the view work in
            // handleMessage is skipped here.
            if (fragment == null || !fragment.isAdded()) {
                Log.d("EarnCreditFragment has been released.");
                return;
            }

            if (intent.getAction().equals(ACTION_EARN_CREDIT_OPERATION_COMPLETE)) {
                fragment.uiHandler.sendEmptyMessage(MESSAGE_FACEBOOK_COMPLETE);
            } else if (intent.getAction().equals(ACTION_EARN_CREDIT_OPERATION_FAILURE)) {
                // arg1 carries -1 as the error code that handleMessage passes to
                // createErrorDialog.
                Message msg = fragment.uiHandler.obtainMessage(MESSAGE_FACEBOOK_FAILURE, -1, 0);
                msg.sendToTarget();

                GoogleAnalyticsManager.getGoogleAnalyticsManager(ApplicationClass.getInstance())
                        .sendEvent(GoogleAnalyticsEventCatagories.SocialOperation.SingleEvents.PostOperationFailure, 1L);
            }
        }
    }

    /**
     * Inner class, so its callbacks write the outer fields directly. doInBackground only starts
     * the request; the outcome is handled in the ElvavoIQCallback methods, because onPostExecute
     * is not overridden.
     */
    public class EarnCreditTask extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... params) {
            // 0 means facebook invitation, anything else means rate us
            final EarnCreditReason reason;
            // Only 0 selects the Facebook reason. 1 or any other value selects RATE_US, and
            // jumpToGooglePlay always passes 1. These codes are separate from the flag codes in
            // onItemClick.
            switch (params[0]) {
                case 0:
                    reason = EarnCreditReason.INVITE_BY_FACEBOOK;
                    break;
                case 1:
                default:
                    reason = EarnCreditReason.RATE_US;
                    break;
            }

            IElvavoConnect connect = ApplicationClass.getInstance().getConnection();
            // With no connection, or one that is not mass-market, nothing is sent. The rate-us
            // flag then stays 0, and onActivityResult only logs the unhandled case.
            ElvavoConnectMassMarket elvavoConnect = connect == null ? null : connect.getAsMassMarket();
            if (elvavoConnect != null) {
                final EarnCreditReason earnReason = reason;
                elvavoConnect.earnCreditOfType(reason, new ElvavoIQCallback() {
                    @Override
                    public void onIQError(ElvavoIQ response) {
                        String responseXml = response.toXML().toString();
                        Log.i("<EarnCreditTask, error>: error in EarnCreditTask");
                        Log.i("<EarnCreditTask, error> response XML: " + responseXml);
                        // The error code must be an negative integer!!!
                        isEarnCreditsComplete_rateUs = -1;
                        // The cap is detected by searching the error XML.
                        boolean isEVENT_CAP_REACHED = responseXml.toUpperCase().contains("EVENT_CAP_REACHED");
                        Log.i("<EarnCreditTask, error> isEVENT_CAP_REACHED: " + isEVENT_CAP_REACHED);
                        // When the server reports the cap, the remaining count is saved as 0. On
                        // the next list rebuild, such as in onResume, isRemainEarnCreditMethod
                        // returns false and that method drops out of the list.
                        if (isEVENT_CAP_REACHED) {
                            updateEarnCreditInSharedPreference(earnReason, 0);
                        }
                    }

                    @Override
                    public void onIQResultForId(String packetId, ElvavoIQ response) {
                        Log.i("<EarnCreditTask, complete>: complete in EarnCreditTask");
                        Log.i("<EarnCreditTask, complete> response XML: " + response.toXML());
                        // Assumes every success reply is an ElvavoJsonResponseIQ that wraps an
                        // MCESEarnCreditResponse; any other type throws ClassCastException in this
                        // callback.
                        MCESEarnCreditResponse mcesResponse = (MCESEarnCreditResponse) ((ElvavoJsonResponseIQ) response)
                                .getResponseJson();
                        double amount = mcesResponse.getEarnedAmount();
                        // Stored for congratulationsDialog, which formats it into the reward
                        // message after the store activity returns.
                        amountEarned = amount;
                        final double updateBalance = mcesResponse.getUpdatedCreditBalance();
                        int remainTime = mcesResponse.getRemainingEventsLeft();

                        // The key written here must equal the provision attribute name plus
                        // REMAIN_TIME_KEY_POSTFIX, or isRemainEarnCreditMethod will not see it.
                        // For example, RATE_US writes
                        // "com.elvavo.application.earning.rateus.amount.remain.time.preference".
                        updateEarnCreditInSharedPreference(earnReason, remainTime);

                        Log.d("Earn_Credit Rate us Response", String.format("You earn $%5.2f. Total balance:%5.2f", amount,
                                updateBalance));
                        // The branch follows the reason in the server reply, not earnReason,
                        // although both are normally the same request type.
                        switch (mcesResponse.getEarnedReason()) {
                            case INVITE_BY_FACEBOOK:
                                // View work must run on the thread that owns uiHandler, the one
                                // that created the fragment, so it is posted instead of being done
                                // in the callback.
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        getEarnCreditMethod(mEarnCreditMethodList);
                                        setBalanceTextView(updateBalance);
                                        mListView.invalidateViews();
                                    }
                                });
                                break;
                            case RATE_US:
                                Log.i("<EarnCreditTask, complete>: set isEarnCreditsComplete_rateUs = 1");
                                // No UI is touched for rate-us here. onActivityResult shows the
                                // result when the store activity closes.
                                isEarnCreditsComplete_rateUs = 1;
                                break;
                            default:
                                // no need to handle
                                break;

                        }
                    }
                });
            }
            return null;
        }

    }

    /**
     * Static, and it uses the application context, so callbacks can write counts after the
     * fragment is gone. Each key is the provisioning attribute name plus REMAIN_TIME_KEY_POSTFIX,
     * which matches what isRemainEarnCreditMethod reads. For example, a remainTime of 2 keeps the
     * entry visible, while 0 hides it. Any other reason is logged and nothing is stored.
     */
    public static void updateEarnCreditInSharedPreference(EarnCreditReason reason, int remainTime) {
        final String KEYS[] = { "com.elvavo.application.earning.FBpost.amount" + REMAIN_TIME_KEY_POSTFIX,
                "com.elvavo.application.earning.rateus.amount" + REMAIN_TIME_KEY_POSTFIX };
        final String KEY;
        switch (reason) {
            case INVITE_BY_FACEBOOK:
                KEY = KEYS[0];
                break;
            case RATE_US:
                KEY = KEYS[1];
                break;
            default:
                Log.wtf("Not handled EarnCreditReason : " + reason);
                return;
        }

        SharedPreferences pref = ApplicationClass.getInstance().getSharedPreferences(IMAAI_EARN_CREDIT_PREF, Activity.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a list rebuild right after this already sees the new count.
        pref.edit().putInt(KEY, remainTime).apply();
    }

    /**
     * Holds the fragment weakly so that queued messages do not keep a destroyed fragment in
     * memory. Messages for a collected fragment are dropped with a log line.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<EarnCreditFragment> mFragmentRef;

        public MyHandler(EarnCreditFragment fragment) {
            mFragmentRef = new WeakReference<EarnCreditFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final EarnCreditFragment frg = mFragmentRef.get();
            if (frg == null) {
                Log.d("EarnCreditFragment has been released.");
            } else {
                frg.handleMessage(msg);
            }
        }
    }

    private ImageButton mBuy = null;
    private TextView mBalanceTextView = null;
    private FacebookOperationReceiver mFacebookOperationReceiver;

    /**
     * Needs mBalanceTextView, which is set in onCreateView, so it must not be called before the
     * view exists.
     */
    public void setBalanceTextView(double balance) {
        mBalanceTextView.setText(BalanceUtils.formatBalance(ApplicationClass.getInstance(), balance));
    }

    private ListView mListView = null;

    private TextView termsConditionsTextView = null;

    /**
     * Message codes for uiHandler; handleMessage switches on them, so they must stay distinct.
     */
    private final static int MESSAGE_BALANCE_UPDATED = 110;
    private final static int MESSAGE_RATE_COMPLETE = 100;

    private final static int MESSAGE_FACEBOOK_FAILURE = 310;

    private final static int MESSAGE_FACEBOOK_COMPLETE = 340;

    /**
     * Actions sent through LocalBroadcastManager when a Facebook earn-credit operation ends;
     * FacebookOperationReceiver reacts to both.
     */
    private final static String ACTION_EARN_CREDIT_OPERATION_COMPLETE = "com.elvavo.elvavo.earn_credit_operation_complete.action";
    private final static String ACTION_EARN_CREDIT_OPERATION_FAILURE = "com.elvavo.elvavo.earn_credit_operation_failure.action";

    /**
     * Preference file that holds the remaining-count keys written by
     * updateEarnCreditInSharedPreference.
     */
    private final static String IMAAI_EARN_CREDIT_PREF = "PREF_EARN_CREDIT";
    private final static String REMAIN_TIME_KEY_POSTFIX = ".remain.time.preference";
    /**
     * PrefStore flag that is set to false whenever a list entry with a name is tapped.
     */
    private final static String KEY_HIGHLIGHT_EARN_CREDIT = "com.elvavo.elvavo.earncredit.helight";
    /**
     * Request code for the store activity; onActivityResult uses it to find the rate-us return.
     */
    private final static int REQUEST_CODE_RATE = 500;

    /**
     * Shared by the adapter, onItemClick and getEarnCreditMethod. A list position is the same
     * index in all three, so the list must be rebuilt in place and never replaced.
     */
    private final List<EarnCreditEntry> mEarnCreditMethodList = new ArrayList<EarnCreditEntry>();
    
    /**
     * ElvavoPath Related
     */
    protected Map<String, String> mQuery = null;
    protected String mAction = null;

    private Handler uiHandler = new MyHandler(this);

    /**
     * Ignores the broadcast's extras and reloads the balance from BalanceUtils. It is registered
     * in onResume and unregistered in onPause.
     */
    private BroadcastReceiver mBalanceUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            updateBalance();
        }
    };

    /**
     * name holds one of the EARNCREDIT_* tags that the adapter and onItemClick switch on; value is
     * the credit amount parsed from provisioning. The Double argument is unboxed, so passing null
     * throws NullPointerException.
     */
    public static class EarnCreditEntry {
        private String name;
        private double value;

        public EarnCreditEntry(String name, Double value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public double getValue() {
            return value;
        }
    }

    @Override
    public void handleParams(Map<String, String> query) {
        mQuery = query;
    }

    @Override
    public void handlePath(String action) {
        mAction = action;
    }

    @Override
    public void navigate() {

    }
    
    /**
     * Reads mEarnCreditMethodList directly instead of a copy, so a refresh means rebuilding that
     * list and calling invalidateViews. getItem returns null, so callers work from the position.
     */
    public class EarnCreditItemAdapter extends BaseAdapter {
        private final int layout = R.layout.earn_credit_list_item;
        private final Context mContext;

        public EarnCreditItemAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return mEarnCreditMethodList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            EarnCreditCache cache;
            // A new row keeps its three child views in an EarnCreditCache tag, and a recycled row
            // reuses them without calling findViewById again.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(layout, null);
                cache = new EarnCreditCache();
                cache.descriptionTopTextView = (TextView) convertView.findViewById(R.id.earn_credit_item_header);
                cache.descriptionBottomTextView = (TextView) convertView.findViewById(R.id.earn_credit_item_content);
                cache.iconImageView = (ImageView) convertView.findViewById(R.id.earn_credit_item_icon);
                convertView.setTag(cache);
            } else {
                cache = (EarnCreditCache) convertView.getTag();
            }
            EarnCreditEntry entry = mEarnCreditMethodList.get(position);
            String resourceString = entry.getName();
            // The amount is passed as a format argument to each string resource, which places it
            // into the title and the description.
            Double earnValue = entry.getValue();

            String topText = "";
            String BottomText = "";
            int icon = 0;

            // An unknown tag leaves both texts empty and sets icon 0, which clears the image, so
            // the row is drawn blank.
            if (resourceString != null) {
                switch (resourceString) {
                    case "EARNCREDIT_FACEBOOK":
                        topText = getString(R.string.EARN_CREDIT_TYPE_INVITE_BY_FACEBOOK, earnValue);
                        BottomText = getString(R.string.EARN_CREDIT_INTRO_EARN_SOCIAL, earnValue);
                        icon = R.drawable.ico_invite_facebook;
                        break;
                    case "EARNCREDIT_RATE":
                        topText = getString(R.string.EARN_CREDIT_TYPE_RATE_US, earnValue);
                        BottomText = getString(R.string.EARN_CREDIT_INTRO_EARN_RATE_ELVAVO, earnValue);
                        icon = R.drawable.ico_invite_rate_elvavo;
                        break;
                    case "EARNCREDIT_SMS":
                        topText = getString(R.string.EARN_CREDIT_TYPE_INVITE_SMS, earnValue);
                        BottomText = getString(R.string.EARN_CREDIT_INTRO_EARN_MESSAGE, earnValue);
                        icon = R.drawable.ico_invite_sms;
                        break;
                    case "EARNCREDIT_EMAIL":
                        topText = getString(R.string.EARN_CREDIT_TYPE_INVITE_EMAIL, earnValue);
                        BottomText = getString(R.string.EARN_CREDIT_INTRO_EARN_EMAIL, earnValue);
                        icon = R.drawable.ico_invite_email;
                        break;
                    default:
                        break;
                }
            } else {
                Log.e("Error on getting resourceString!!!");
            }
            cache.descriptionTopTextView.setText(topText);
            cache.descriptionBottomTextView.setText(BottomText);
            cache.iconImageView.setImageResource(icon);

            return convertView;
        }

        private class EarnCreditCache {
            private TextView descriptionTopTextView;
            private TextView descriptionBottomTextView;
            private ImageView iconImageView;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Log.d(DEBUG_TAG, "onPrepareOptionsMenu");
        if (!shouldDisplayOptionsMenu()) {
            return;
        }

        // The menu is cleared so this screen shows only the action bar title and the home
        // indicator. The cast requires the host to be an AppCompatActivity.
        menu.clear();

        // Throws ClassCastException if the host is not an AppCompatActivity. The home indicator is
        // a back arrow when the bottom menu is enabled and a menu icon otherwise.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        if (ConfigUtils.isBottomMenuEnabled()) {
            actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_back);
        } else {
            actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_menu);
        }
        actionBar.setTitle(R.string.EarnCredit);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(DEBUG_TAG, "OnCreate");
        // Requested before super.onCreate so that onPrepareOptionsMenu is called for this
        // fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        mFacebookHelper = FacebookHelper.getInstance();

        // Initialize facebook operation broadcast receiver
        mFacebookOperationReceiver = new FacebookOperationReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_EARN_CREDIT_OPERATION_COMPLETE);
        intentFilter.addAction(ACTION_EARN_CREDIT_OPERATION_FAILURE);
        LocalBroadcastManager.getInstance(ApplicationClass.getInstance()).registerReceiver(mFacebookOperationReceiver,
                intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.earn_credit, container, false);
        // The footer holds the buy button. It is added as non-selectable, so it is never passed to
        // onItemClick, and list positions always index into mEarnCreditMethodList.
        View footView = inflater.inflate(R.layout.earn_credit_footer, mListView, false);

        mBuy = (ImageButton) footView.findViewById(R.id.buy_credit);
        mListView = (ListView) convertView.findViewById(R.id.earn_credit_list);
        mListView.addFooterView(footView, null, false);

        mBalanceTextView = (TextView) convertView.findViewById(R.id.balance_tv);

        termsConditionsTextView = (TextView) convertView.findViewById(R.id.terms_and_condition);

        return convertView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        EarnCreditItemAdapter adapter = new EarnCreditItemAdapter(getActivity());
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);

        // add underline
        String htmlString = "<u>" + termsConditionsTextView.getText().toString() + "</u>";
        termsConditionsTextView.setText(Html.fromHtml(htmlString));
        termsConditionsTextView.setOnClickListener(this);

        mBuy.setOnClickListener(this);
        // Get Balance
        updateBalance();
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onElvavoServiceInitializeUI(IElvavoConnect connect) {

    }

    @Override
    public void onStart() {

        Log.d(DEBUG_TAG, "OnStart");

        super.onStart();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(DEBUG_TAG, "onActivityResult");
        // Every result goes to FacebookHelper first, so Facebook dialogs started from this
        // fragment get their result before the request code is checked.
        mFacebookHelper.handleActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_RATE:
                Log.i("<onActivityResult>isEarnCreditsComplete_rateUs: " + isEarnCreditsComplete_rateUs);
                // Above 0 means the server granted credit before the store closed; below 0 means
                // it returned an error. The flag is reset only on success, so the dialog is shown
                // once.
                if (isEarnCreditsComplete_rateUs > 0) {
                    Log.i("<onActivityResult>success from server and will popup congra dialog");
                    isEarnCreditsComplete_rateUs = 0;
                    congratulationsDialog();
                } else if (isEarnCreditsComplete_rateUs == 0) {
                    // Reached when the user returns from the store before the server answers, or
                    // when no request was sent.
                    Log.e("Unhandled case!! Please check the code.");
                } else {
                    Log.i("<onActivityResult>error from server");
                    if (getActivity() != null) {
                        // -1 is the same error code used for Facebook failures.
                        Dialog dialog = ElvavoDialogFactory.createErrorDialog(getActivity(),
                                -1);
                        dialog.show();
                    }
                }
                break;
        }
    }


    @Override
    public void onResume() {
        Log.d(DEBUG_TAG, "OnResume");
        super.onResume();

        // The list is rebuilt on each resume so that counts saved while the user was away, such as
        // a reached cap, take effect.
        registerBalanceUpdateReceiver();
        getEarnCreditMethod(mEarnCreditMethodList);
        mListView.invalidateViews();

    }

    @Override
    public void onElvavoServiceResume(IElvavoConnect connect) {
        Log.d(DEBUG_TAG, "TestOnElvavoServiceResume");

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(DEBUG_TAG, "OnPause");
        unRegisterBalanceUpdateReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(DEBUG_TAG, "onStop");
    }

    @Override
    public void onDestroyView() {
        Log.d(DEBUG_TAG, "OnDestroyView");
        // Listeners are cleared with the view; mListView and mBuy themselves stay set until
        // onDestroy.
        mListView.setOnItemClickListener(null);
        mListView.setAdapter(null);
        mBuy.setOnClickListener(null);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(DEBUG_TAG, "onDestroy");
        mListView = null;
        mBuy = null;
        // Balances the registration in onCreate; the same receiver instance must be passed so it
        // is actually removed.
        LocalBroadcastManager.getInstance(ApplicationClass.getInstance()).unregisterReceiver(mFacebookOperationReceiver);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.terms_and_condition:
                replaceTermsFragment();
                break;
            case R.id.buy_credit:
                // Opens the credit store screen through the in-app path handler instead of a
                // fragment switch.
                String path = "inapp://store#credit";
                ElvavoURLSpan.doInApp(path);
                break;
        }
    }

    // Earn Credit is in ListView
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        EarnCreditEntry entry = mEarnCreditMethodList.get(position);
        String resourceString = entry.getName();

        if (resourceString == null) {
            Log.e("Got null resourceString!!!");
            return;
        }

        PrefStore.putBoolean(KEY_HIGHLIGHT_EARN_CREDIT, false);

        // These flag values differ from EarnCreditTask's codes: rate is 0 here but 1 in the task.
        // An unknown tag leaves -1 and nothing happens.
        int flag = -1;
        switch (resourceString) {
            case "EARNCREDIT_FACEBOOK":
                flag = 1;
                break;
            case "EARNCREDIT_RATE":
                flag = 0;
                break;
            case "EARNCREDIT_SMS":
                flag = 2;
                break;
            case "EARNCREDIT_EMAIL":
                flag = 3;
                break;
            default:
                break;
        }
        // flag = 0 --- rate
        // flag = 1 --- facebook
        // flag = 2 --- invite by SMS
        // flag = 3 --- invite by Email
        switch (flag) {
            case 0:// Rate us
                // Starts the server request and queues the store launch. Analytics is sent only
                // while the fragment is attached.
                jumpToGooglePlay();
                if (null != getActivity()) {
                    GoogleAnalyticsManager.getGoogleAnalyticsManager(getActivity()).sendEvent(
                            GoogleAnalyticsEventCatagories.EarnCredit.SingleEvents.RateElvavo, 1L);
                }
                break;
            case 1:// invite by facebook
                // The result comes back later as a local broadcast to FacebookOperationReceiver,
                // not as a return value.
                mFacebookHelper.inviteFriend(EarnCreditFragment.this);

                if (null != getActivity()) {
                    GoogleAnalyticsManager.getGoogleAnalyticsManager(getActivity()).sendEvent(
                            GoogleAnalyticsEventCatagories.EarnCredit.SingleEvents.InviteByFacebook, 1L);
                }

                break;
            case 2:// invite by SMS
                if (getActivity() == null) {
                    break;
                }
                // SMS can cost the user money, so the invite screen opens only after the user
                // confirms in this dialog; Cancel does nothing.
                AlertDialog.Builder dlg = ElvavoDialogFactory.createAlertDialogBuilder(getActivity());
                if (null == dlg) {
                    Log.e("Cannot create an alert dialog!!!");
                    break;
                }
                dlg.setTitle(R.string.ss_invite_via);
                dlg.setMessage(R.string.SMS_charges_reminder);
                dlg.setNegativeButton(R.string.CANCEL, null);
                dlg.setPositiveButton(R.string.ALERT_POPUP_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        inviteBySMSorEmail(10);
                        GoogleAnalyticsManager.getGoogleAnalyticsManager(getActivity()).sendEvent(
                                GoogleAnalyticsEventCatagories.EarnCredit.SingleEvents.InviteBySMS, 1L);

                        dialog.dismiss();
                    }
                });
                dlg.show();
                break;
            case 3:// invite by Email
                // Email needs no confirmation and switches to the invite screen at once.
                inviteBySMSorEmail(20);
                if (null != getActivity()) {
                    GoogleAnalyticsManager.getGoogleAnalyticsManager(getActivity()).sendEvent(
                            GoogleAnalyticsEventCatagories.EarnCredit.SingleEvents.InviteByEmail, 1L);
                }
                break;
        }
    }

    private void handleMessage(Message msg) {
        // Messages can still be queued after the fragment is detached; skipping them avoids
        // getString and view calls without a host.
        if (!isAdded()) {
            return;
        }

        switch (msg.what) {
            case MESSAGE_BALANCE_UPDATED:
                Bundle data = msg.getData();
                double balance = data.getDouble("amount");
                setBalanceTextView(balance);
                break;
            case MESSAGE_FACEBOOK_COMPLETE:
                // The list is rebuilt before the dialog is shown, so a Facebook method that
                // reached its cap is already gone.
                getEarnCreditMethod(mEarnCreditMethodList);
                mListView.invalidateViews();

                AlertDialog dialog = createInviteCompleteFacebookDialog();
                if (dialog != null)
                    dialog.show();
                break;
            case MESSAGE_RATE_COMPLETE: {

                try {
                    // Both the store intent and the web fallback use REQUEST_CODE_RATE, so
                    // onActivityResult handles the return the same way whichever one opened.
                    Uri uri = Uri.parse("market://details?id=" + SettingUtil.packageName);
                    Intent intent = new Intent("android.intent.action.VIEW", uri);
                    startActivityForResult(intent, REQUEST_CODE_RATE);

                } catch (ActivityNotFoundException anfe) {
                    Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=" + SettingUtil.packageName);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivityForResult(intent, REQUEST_CODE_RATE);
                }

            }
                break;
            case MESSAGE_FACEBOOK_FAILURE:

                // The list is refreshed on failure as well, since a cap error may have saved a
                // zero count.
                getEarnCreditMethod(mEarnCreditMethodList);
                mListView.invalidateViews();

                if (getActivity() != null) {
                    Dialog dlg = ElvavoDialogFactory.createErrorDialog(getActivity(), msg.arg1);
                    dlg.show();
                }

                break;
        }
    }

    private void congratulationsDialog() {
        if (getActivity() != null) {
            // Shows amountEarned from the last successful callback as the reward amount in the
            // message.
            AlertDialog.Builder dlg = ElvavoDialogFactory.createTextDialogBuilder(getActivity(),
                    getString(R.string.reminder), getString(R.string.EARN_CREDIT_MESSAGE_REWARD, amountEarned));

            if (dlg != null) {
                dlg.show();
            } else {
                Log.e("Cannot create an alert dialog!!!");
            }
        }
    }

    // Rate us
    @SuppressLint("InlinedApi")
    private void jumpToGooglePlay() {
        // Reset before the new request so that an earlier result cannot be shown for this attempt.
        isEarnCreditsComplete_rateUs = 0;
        EarnCreditTask task = new EarnCreditTask();

        // On API 11 and later, execute() runs tasks one at a time, so the thread pool is requested
        // explicitly. Older releases already run tasks in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // use the thread pool executor where it is available
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.valueOf(1));
        } else {
            task.execute(Integer.valueOf(1));
        }
        // The store opens without waiting for the server, so the request and the store visit
        // overlap. The volatile flag carries the answer across to onActivityResult.
        uiHandler.sendEmptyMessage(MESSAGE_RATE_COMPLETE);
    }

    private AlertDialog createInviteCompleteFacebookDialog() {
        if (getActivity() != null) {
            // Returns null and logs when there is no activity or no builder; the handler checks
            // for null before calling show.
            AlertDialog.Builder complete = ElvavoDialogFactory.createOkDialogBuilder(getActivity(), R.string.ss_invite_via,
                    R.string.setting_main_facebook_invite_friend_complete_dialog_message);

            if (null != complete) {
                return complete.create();
            }
        }

        Log.e("Cannot create invite complete facebook dialog!!!");
        return null;
    }

    // Option for Invite by SMS/ Email
    private void inviteBySMSorEmail(final int type) {
        // The type value tells InviteFriendsFragment which channel to use. onItemClick passes 10
        // for SMS and 20 for email, and setEarnCredit marks the invite as part of earning credit.
        InviteFriendsFragment inviteFriendsFragment = new InviteFriendsFragment();
        inviteFriendsFragment.setInviteType(type);
        inviteFriendsFragment.setEarnCredit(true);

        switchFragment(inviteFriendsFragment);

    }

    // click text term and condition
    private void replaceTermsFragment() {
        EarnCreditTermsAndConditionsFragment frg;

        Activity activity = getActivity();
        // The terms fragment is taken from MainActivity's own fragment lookup instead of being
        // created here; with any other host, only an error is logged.
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            frg = (EarnCreditTermsAndConditionsFragment) mainActivity.getFragment(EarnCreditTermsAndConditionsFragment.class);
            switchFragment(frg);
        } else {
            Log.e("Current fragment is not held in MainActivity!!!");
        }
    }

    private void switchFragment(Fragment frg) {
        Activity activity = getActivity();
        // Does nothing when the host is not MainActivity, so switches from this fragment depend on
        // that host.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).switchContent(frg, true);
        }
    }

    private void registerBalanceUpdateReceiver() {
        if (getActivity() != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_ELVAVO_EARCREDIT_UPDATE);
            // LocalBroadcastManager is a single process-wide instance, so registering here with
            // the activity reaches the same manager that the application-context calls use.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBalanceUpdateReceiver, intentFilter);
        }
    }

    private void unRegisterBalanceUpdateReceiver() {
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBalanceUpdateReceiver);
        }
    }

    private void updateBalance() {
        // Reads the stored balance synchronously; no server request is made here.
        setBalanceTextView(BalanceUtils.getBalance());
    }

    // Earn Credit Method
    private void getEarnCreditMethod(List<EarnCreditEntry> methodList) {
        // The list is cleared and rebuilt in place because the adapter holds a reference to this
        // same list. Only the four attribute names below produce entries. Double.valueOf throws
        // NumberFormatException if an attribute value is not numeric.
        methodList.clear();
        MUMSApplicationProvisionalInformation mumsProvisionInfo;
        Collection<MUMSAttribute> mumsProvisionInfo_attrs;

        // Entries appear in the order the provisioning attributes come back, and the adapter and
        // onItemClick both follow that order.
        mumsProvisionInfo = ElvavoDatabase.System.getProvision();
        mumsProvisionInfo_attrs = mumsProvisionInfo.getAttributes();

        for (MUMSAttribute attribute : mumsProvisionInfo_attrs) {
            switch (attribute.getName()) {
                case "com.elvavo.application.earning.FBpost.amount":
                    // Each case checks the same attribute name for its remaining count. For
                    // example, with rateus.amount set to 0.5 and a saved count of 2, a
                    // "EARNCREDIT_RATE" entry with value 0.5 is added.
                    if (isRemainEarnCreditMethod("com.elvavo.application.earning.FBpost.amount")) {
                        EarnCreditEntry entry = new EarnCreditEntry("EARNCREDIT_FACEBOOK", Double.valueOf(attribute.getValue()));
                        methodList.add(entry);
                    }
                    break;
                case "com.elvavo.application.earning.rateus.amount":
                    if (isRemainEarnCreditMethod("com.elvavo.application.earning.rateus.amount")) {
                        EarnCreditEntry entry = new EarnCreditEntry("EARNCREDIT_RATE", Double.valueOf(attribute.getValue()));
                        methodList.add(entry);
                    }
                    break;
                case "com.elvavo.application.earning.smsinvite.amount":
                    if (isRemainEarnCreditMethod("com.elvavo.application.earning.smsinvite.amount")) {
                        EarnCreditEntry entry = new EarnCreditEntry("EARNCREDIT_SMS", Double.valueOf(attribute.getValue()));
                        methodList.add(entry);
                    }
                    break;
                case "com.elvavo.application.earning.Email.amount":
                    if (isRemainEarnCreditMethod("com.elvavo.application.earning.Email.amount")) {
                        EarnCreditEntry entry = new EarnCreditEntry("EARNCREDIT_EMAIL", Double.valueOf(attribute.getValue()));
                        methodList.add(entry);
                    }
                    break;
                default:
                    // Other attributes are skipped and logged, with no break needed since this is
                    // the last case.
                    Log.w("Not handled earn credit method : " + attribute.getName());
            }
        }
    }

    private boolean isRemainEarnCreditMethod(String key) {
        // Calls getActivity() without a null check, so this must run while the fragment is
        // attached, as it does from onResume and handleMessage.
        SharedPreferences pref = getActivity().getSharedPreferences(IMAAI_EARN_CREDIT_PREF, Context.MODE_PRIVATE);
        String spKey = key + REMAIN_TIME_KEY_POSTFIX;
        // Defaults to 1 when the key is absent. A method is therefore shown until a server reply
        // saves a count for it, and hidden once that count is 0 or below.
        int remainTimes = pref.getInt(spKey, 1);

        return remainTimes > 0;
    }
}
