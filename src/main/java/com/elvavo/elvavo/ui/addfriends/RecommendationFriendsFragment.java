/*
 * Shows a pull-to-refresh list of suggested profiles read from the local database, with a switch
 * row for the contacts-search setting. A server fetch (fetchRecommendations) is followed by a
 * background query (RecommendationAsyncTask), whose cursor the fragment owns and hands to
 * FriendsAdapter. Contact-added and contact-removed local broadcasts update the adapter's invited
 * set and re-query. Tapping a row opens an action dialog to view, add or remove that profile.
 * Toggling the setting commits a client preference, and the outcome comes back as message 101
 * through UIHandler, which re-enables the switch and reverts it on failure.
 */
package com.elvavo.elvavo.ui.addfriends;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.connect.impl.ClientPreference;
import com.elvavo.connect.impl.ClientPreferences;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.DBSuggestedProfile;
import com.elvavo.database.ElvavoCursorFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.ui.contacts.ContactType;
import com.elvavo.elvavo.ui.contacts.UnknownUserInfoFragment;
import com.elvavo.elvavo.ui.fragmentbase.IDrawerAnimationCallbacks;
import com.elvavo.elvavo.ui.fragmentbase.ElvavoFragmentBase;
import com.elvavo.elvavo.utils.DateUtil;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.elvavo.utils.SettingUtil;
import com.elvavo.elvavo.widget.CustomSwipeRefreshLayout;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoNetworkUtil;
import com.elvavo.utils.ElvavoRunnable;
import com.elvavo.utils.ElvavoStringUtils;

import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * Acts as its own listener for the setting checkbox click, list row clicks and drawer state
 * changes, so the drawer becoming idle also refreshes the list.
 */
public class RecommendationFriendsFragment extends ElvavoFragmentBase implements
        View.OnClickListener, AdapterView.OnItemClickListener,
        IDrawerAnimationCallbacks {
    private static final String TAG = "RecommendationFriendsFragment";

    /**
     * Starts as the layout's own refresh view, but initViews may replace it with the parent's
     * CustomSwipeRefreshLayout; every later spinner call goes to whichever one was chosen.
     */
    private SwipeRefreshLayout swipeRefresh;
    private ListView friendsList;
    private TextView lastUpdateText;
    private ViewGroup settingContainer;
    private TextView settingTitle;
    private TextView settingSubtitle;
    private CheckBox settingCheckBox;
    private View settingProgress;
    private FriendsAdapter adapter;
    /**
     * Owned by this fragment: each new query result closes and replaces it in
     * RecommendationAsyncTask.onPostExecute, and onDestroy closes the last one.
     */
    private Cursor cursor;
    private TextView itemCountText;
    /**
     * Receives message 101 carrying the preference commit result; created in onCreate so it is
     * bound to the main thread's Looper.
     */
    private Handler handler;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    /**
     * Handed to the adapter, which calls its onClick to ask for a reload; it holds the fragment
     * only weakly.
     */
    public QueryRecommendationListCallbacks queryCallbacks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        queryCallbacks = new QueryRecommendationListCallbacks(this);
        // The adapter starts with a null cursor and stays empty until reloadCursor delivers a
        // query result.
        this.adapter = new FriendsAdapter(getActivity(), null, false, queryCallbacks, getConnection());
        this.handler = new UIHandler(this);

        // The animations are loaded only when an activity is attached; the setting click and
        // message 101 paths play them later.
        if (getActivity() != null) {
            this.fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
            this.fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_friends_listview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);

        if (getActivity() != null) {
            // Registered here and unregistered in onDestroyView, so broadcasts are only handled
            // while the view exists and the adapter's list is on screen.
            IntentFilter filter = new IntentFilter("com.elvavo.elvavo.event.contact_removed");
            filter.addAction("com.elvavo.elvavo.event.contact_added");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(contactReceiver, filter);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(contactReceiver);
        }
    }

    /**
     * Keeps the adapter's invited-user set in step with contact changes made anywhere in the app,
     * then re-reads the database. The reload runs even when the jid is empty or the action matches
     * neither name.
     */
    private BroadcastReceiver contactReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String jid = intent.getStringExtra("contact_jid");

            if (!TextUtils.isEmpty(jid)) {
                if ("com.elvavo.elvavo.event.contact_added".equals(intent.getAction())) {
                    adapter.addInvitedUser(jid);
                } else if ("com.elvavo.elvavo.event.contact_removed".equals(intent.getAction())) {
                    adapter.removeInvitedUser(jid);
                }
            }

            reloadCursor();
        }
    };

    /**
     * Releases the cursor that the last query handed over, because the fragment, not the adapter,
     * tracks ownership of it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (this.cursor != null) {
            if(!this.cursor.isClosed()) {
                this.cursor.close();
            }
            this.cursor = null;
        }
    }

    /**
     * Falls back to the current time when the key is absent, so a list that has never loaded shows
     * "now". The zero check only matters if zero was stored.
     */
    public void showLastUpdateTime() {
        long updateTime = PrefStore.getLong("com.elvavo.recommend.friend.last.update.time", System.currentTimeMillis());

        if (getActivity() != null && this.lastUpdateText != null && updateTime != 0) {
            Date updateDate = new Date(updateTime);
            String dateStr = DateUtil.formatDateTime(updateDate, getActivity());
            lastUpdateText.setText(getString(R.string.last_updated, dateStr));
        }
    }

    /**
     * A null list reports false, so the parent layout's canChildScrollUp returns true and the pull
     * gesture stays off. A list with no rows counts as at the top. Otherwise both checks must
     * hold: with first position 0 but the first child's top at -12 pixels, the list is partly
     * scrolled and this returns false.
     */
    protected boolean isListAtTop() {
        // Empty list
        if (this.friendsList == null) {
            return false;
        } else if (this.friendsList.getChildCount() == 0) {
            return true;
        }

        // Very first item is visible,
        // and the list is scrolled to the top
        return this.friendsList.getFirstVisiblePosition() == 0
                && this.friendsList.getChildAt(0).getTop() == 0;
    }

    /**
     * Picks the refresh layout, builds the setting row, wires the list and decides whether to
     * start a first server fetch. When the host is MainActivity showing AddFriendsFragment with a
     * custom refresh layout, the local one is disabled and the parent's takes over, its scroll
     * test tied to isListAtTop. isSquip records that swap so the scroll listener below is skipped.
     */
    public void initViews(View view) {
        boolean isSquip = false;
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);

        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            Fragment content = ((MainActivity) activity).getContentFragment();
            if (content instanceof AddFriendsFragment) {
                AddFriendsFragment addFriendsFragment = (AddFriendsFragment) content;
                // use the parent's swipe layout when it is available
                CustomSwipeRefreshLayout customSwipeRefresh = addFriendsFragment.getSwipeRefreshLayout();
                // Without a parent layout the local SwipeRefreshLayout stays in use and isSquip
                // remains false.
                if (customSwipeRefresh != null) {
                    swipeRefresh.setEnabled(false);
                    customSwipeRefresh.setEnabled(true);
                    customSwipeRefresh.setEventListener(new CustomSwipeRefreshLayout.EventListener() {
                        @Override
                        public boolean canChildScrollUp() {
                            return !isListAtTop();
                        }
                    });

                    swipeRefresh = customSwipeRefresh;
                    isSquip = true;
                }

                // recommendation setting item
                settingContainer = addFriendsFragment.getHeaderSection();
                if (settingContainer != null) {
                    // attachToRoot is true, so the row becomes a child of settingContainer, and
                    // its views are then looked up through the container.
                    LayoutInflater.from(activity).inflate(R.layout.switch_setting_item, settingContainer, true);

                    settingTitle = (TextView) settingContainer.findViewById(R.id.title_text);
                    settingSubtitle = (TextView) settingContainer.findViewById(R.id.subtitle_text);
                    settingCheckBox = (CheckBox) settingContainer.findViewById(R.id.setting_checkBox);
                    settingProgress = settingContainer.findViewById(R.id.setting_progressBar);
                    settingCheckBox.setOnClickListener(this);
                }
            }
        }

        // The colours and refresh listener go to whichever layout was chosen above, so a pull on
        // the parent's layout also lands in refreshRecommendations.
        swipeRefresh.setColorSchemeResources(R.color.elvavo_blue,
                R.color.elvavo_green, R.color.elvavo_amber, R.color.elvavo_grey);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.debug(TAG, "onRefresh called from SwipeRefreshLayout");

                if (lastUpdateText != null) {
                    lastUpdateText.setVisibility(View.VISIBLE);
                }

                refreshRecommendations();
            }
        });

        this.friendsList = (ListView) view.findViewById(R.id.friends_list);
        this.friendsList.setAdapter(this.adapter);
        this.friendsList.setOnItemClickListener(this);

        // Only the local layout needs this: it is enabled just while the list sits at the top, so
        // a downward drag scrolls the list instead of starting a refresh.
        if (!isSquip) {
            friendsList.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView absListView, int i, int i2, int i3) {
                    swipeRefresh.setEnabled(isListAtTop());
                }
            });
        }

        this.lastUpdateText = (TextView) view.findViewById(R.id.last_update_info);

        TextView headerText = (TextView) view.findViewById(R.id.section_header_text);
        headerText.setText(R.string.add_friends_subtitle_recommend);

        this.itemCountText = (TextView) view.findViewById(R.id.item_count);
        itemCountText.setText("");

        // A stored time of 0 means no list has been loaded yet, so the spinner starts and the
        // server fetch begins at once. Otherwise nothing loads here, and rows appear on the next
        // reloadCursor from a drawer-idle event, a broadcast or the adapter callback.
        long updateTime = PrefStore.getLong("com.elvavo.recommend.friend.last.update.time", 0);
        if (updateTime == 0) {
            swipeRefresh.setRefreshing(true);
            requestRecommendations();
        }

        // settingTitle, settingSubtitle and settingCheckBox are only set when the container
        // exists, so this guard also protects updateSettingState.
        if (settingContainer != null) {
            settingTitle.setText(R.string.find_friends_recommendation_title);
            updateSettingState();
            settingContainer.setVisibility(View.VISIBLE);
        }

        // The label stays hidden until a pull refresh makes it visible, but its text is filled now
        // so it is ready.
        lastUpdateText.setVisibility(View.GONE);
        showLastUpdateTime();
    }

    /**
     * Reads the stored setting and picks the subtitle. The "on" text takes the app name twice and
     * the "off" text once.
     */
    private void updateSettingState() {
        boolean isEnabled = SettingUtil.isContactsSearchEnabled();
        settingCheckBox.setChecked(isEnabled);

        String appName = getString(R.string.app_name);
        if (isEnabled) {
            settingSubtitle.setText(getString(
                    R.string.find_friends_recommendation_on_text, appName, appName));
        } else {
            settingSubtitle.setText(getString(
                    R.string.find_friends_recommendation_off_text, appName));
        }
    }

    @Override
    public void onDrawerDragging() {
        // do nothing
    }

    /**
     * Re-reading the database when the drawer settles keeps the list current after navigation; it
     * is also one of the paths that fills the list on a later visit.
     */
    @Override
    public void onDrawerIdle() {
        Log.info(TAG, "onDrawerAnimationComplete");

        reloadCursor();
    }

    /**
     * By the time onClick runs, the click has already flipped the checkbox, so isChecked is the
     * requested new value. The subtitle is updated at once and the checkbox is disabled until
     * message 101 re-enables it or reverts it.
     */
    @Override
    public void onClick(View v) {
        if (R.id.setting_checkBox == v.getId()) {
            boolean enabled = settingCheckBox.isChecked();
            settingCheckBox.setEnabled(false);
            settingProgress.setVisibility(View.VISIBLE);
            settingProgress.startAnimation(fadeInAnimation);

            String appName = getString(R.string.app_name);
            if (enabled) {
                settingSubtitle.setText(getString(
                        R.string.find_friends_recommendation_on_text, appName, appName));
            } else {
                settingSubtitle.setText(getString(
                        R.string.find_friends_recommendation_off_text, appName));
            }

            new SetSearchByRecommendationSettingTask(enabled).submit();
        }
    }

    /**
     * When offline, shows a reminder dialog, hides the label and stops the spinner without
     * touching the current rows. When online, it clears the invited set and empties the adapter
     * before the fetch, so stale rows vanish while the spinner runs.
     */
    private void refreshRecommendations() {
        if (!ElvavoNetworkUtil.isNetworkConnected(getActivity())) {
            AlertDialog.Builder builder = null;
            if (getActivity() != null) {
                builder = ElvavoDialogFactory.createOkDialogBuilder(
                    getActivity()
                    , R.string.reminder
                    , R.string.CONNECTION_REQUIRED_MESSAGE);
            }

            if (builder != null) {
                builder.show();
            }
            lastUpdateText.setVisibility(View.GONE);
            swipeRefresh.setRefreshing(false);
            return;
        }
        adapter.clearInvitedUsers();
        // A null cursor makes the adapter show no rows until refreshAdapter hands it the next
        // query result.
        adapter.changeCursor((Cursor) null);
        adapter.notifyDataSetChanged();
        requestRecommendations();
    }

    /**
     * Asks the server for recommendations; the rows are read locally afterwards by reloadCursor.
     * With no connection, getMassMarket has already queued an error dialog, and only the spinner
     * needs stopping.
     */
    private void requestRecommendations() {
        final ElvavoConnectMassMarket connection = getMassMarket();
        if (connection == null) {
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }
            return;
        }

        // onIQResultForId reloads the local list. onIQError shows the generic error dialog
        // whether or not getError() is null. runOnUiThread keeps the dialog on the main thread
        // whichever thread delivers the callback.
        connection.fetchRecommendations(new ElvavoIQCallback() {
            @Override
            public void onIQResultForId(String packetId, ElvavoIQ result) {
                // The callback can arrive after the fragment is detached; isAdded avoids starting
                // a query for a fragment that can no longer show it.
                if (isAdded()) {
                    reloadCursor();
                }
            }

            @Override
            public void onIQError(ElvavoIQ result) {
                if (result.getError() != null) {
                    Log.info(result.getError().toString());
                }

                if (isAdded()) {
                    final Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = ElvavoDialogFactory.createOkDialogBuilder(
                                    activity
                                    , R.string.reminder
                                    , R.string.error_generic);
                                if (builder != null) {
                                    builder.show();
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Relies on the adapter returning a DBSuggestedProfile for each row; a null item is ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter != null) {
            DBSuggestedProfile suggestedProfile = (DBSuggestedProfile) adapter.getItem(position);
            if (suggestedProfile != null) {
                showProfileActions(suggestedProfile.getJid(), suggestedProfile.getName());
            }
        }
    }

    /**
     * Each call starts a new query on the shared thread pool, so several reloads can overlap; each
     * result replaces and closes the cursor held before it.
     */
    private void reloadCursor() {
        new RecommendationAsyncTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The three item labels map by index to the switch cases 0, 1 and 2. A missing connection
     * stops every choice, even viewing the profile, after getMassMarket has shown its error
     * dialog.
     */
    private void showProfileActions(final String jid, final String name) {
        if (getActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = ElvavoDialogFactory.createIconDialogBuilder(getActivity(),
                R.string.SELECT_ACTION, 0, 0);
        builder.setItems(new String[]{getString(R.string.PROFILE),
                        getString(R.string.profile_add), getString(R.string.REMOVE)},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        final ElvavoConnectMassMarket massMarket = getMassMarket();
                        if (massMarket == null) {
                            return;
                        }
                        switch (i) {
                            case 0: // View profile
                                if (getActivity() != null) {
                                    MainActivity mainActivity = (MainActivity)getActivity();
                                    UnknownUserInfoFragment unknownUserInfo= (UnknownUserInfoFragment)mainActivity.findOrCreateFragment(
                                            UnknownUserInfoFragment.class);
                                    unknownUserInfo.setDisplayName(name);
                                    unknownUserInfo.setContactType(ContactType.ELVAVO);
                                    unknownUserInfo.setJid(jid);
                                    mainActivity.showFragment(unknownUserInfo, true);
                                }

                                break;
                            case 1: // Add to friends
                                // Any code other than NO_ERROR returns silently, so the row is not
                                // marked invited and no toast appears.
                                int errorCode = massMarket.subscribe(jid, (String) null);
                                if (errorCode != ElvavoError.NO_ERROR.getCode()) {
                                    return;
                                }

                                if (isAdded()) {
                                    // Marks the row invited right away; a later contact_added
                                    // broadcast for the same jid triggers addInvitedUser again and
                                    // a reload.
                                    adapter.addInvitedUser(jid);

                                    if (getActivity() != null) {
                                        Toast.makeText(getActivity(), getResources().getString(R.string.add_friends_success), Toast.LENGTH_LONG).show();
                                    }
                                }

                                break;
                            case 2: // Remove
                                // The jid is split in two: its name part goes first and its server
                                // part is passed as nickName.
                                String nickName = ElvavoStringUtils.parseServer(jid);
                                massMarket.removeRecommendation(ElvavoStringUtils.parseName(jid), nickName, new ElvavoIQCallback() {
                                    @Override
                                    public void onIQResultForId(String packetId, ElvavoIQ result) {
                                        // On success the row is gone from the server result, so
                                        // the local query runs again and the toast confirms the
                                        // removal.
                                        if (isAdded()) {
                                            reloadCursor();

                                            if (getActivity() != null) {
                                                Toast.makeText(getActivity(), getResources().getString(R.string.remove_friends_success), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onIQError(ElvavoIQ result) {
                                        // As with the fetch error, a null getError only skips the
                                        // log line; the generic dialog is still shown, on the UI
                                        // thread.
                                        if (result.getError() != null) {
                                            Log.info("error" + result.getError().toString());
                                        }

                                        if (isAdded()) {
                                            final Activity activity = getActivity();
                                            if (activity != null && !activity.isFinishing()) {
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        AlertDialog.Builder builder = ElvavoDialogFactory.createOkDialogBuilder(
                                                            activity
                                                            , R.string.reminder
                                                            , R.string.error_generic);
                                                        if (builder != null) {
                                                            builder.show();
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }
                                });

                                break;
                        }
                    }
                }
        );

        builder.show();
    }

    /**
     * A static class holding a weak reference, so a pending query does not keep a destroyed
     * fragment in memory.
     */
    private static class RecommendationAsyncTask extends AsyncTask<Void, Void, Cursor> {
        private final WeakReference<RecommendationFriendsFragment> fragmentRef;

        public RecommendationAsyncTask(RecommendationFriendsFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            // Selects suggested profiles whose promoted column is 0, ordered by sequence
            // ascending, on a background thread.
            return ElvavoCursorFactory.querySuggestedProfiles(
                    "promoted=?",
                    new String[]{String.valueOf(0)},
                    "sequence ASC",
                    null);
        }

        @Override
        protected void onPostExecute(Cursor suggestedProfiles) {
            super.onPostExecute(suggestedProfiles);

            // If the fragment has been collected, the result is dropped without being handed to
            // it.
            RecommendationFriendsFragment requestFriendsFragment = this.fragmentRef.get();
            if (requestFriendsFragment == null) {
                Log.verbose("The fragment has been released.");
                return;
            }

            // The cursor is swapped before the isAdded check, so a detached fragment still takes
            // ownership and onDestroy can close it.
            if (requestFriendsFragment.cursor != null
                    && !requestFriendsFragment.cursor.isClosed()) {
                requestFriendsFragment.cursor.close();
            }
            requestFriendsFragment.cursor = suggestedProfiles;

            if (!requestFriendsFragment.isAdded()) {
                Log.verbose("The fragment has not been added yet.");
                return;
            }

            requestFriendsFragment.refreshAdapter();
            // The time is written after every successful local reload, not only after a server
            // fetch, so "last updated" shows when the list was last read.
            PrefStore.putLong("com.elvavo.recommend.friend.last.update.time", System.currentTimeMillis());
            requestFriendsFragment.showLastUpdateTime();
        }
    };

    /**
     * Stops the spinner, hands the owned cursor to the adapter and shows the row count; a cursor
     * with 5 rows shows "(5)".
     */
    private void refreshAdapter() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }

        if(adapter != null){
            adapter.changeCursor(cursor);
            itemCountText.setText("(" + String.valueOf(cursor.getCount()) + ")");
        }
    }

    /**
     * Returns null when there is no connection, after logging it and posting a generic error
     * dialog to the UI thread; every caller checks for null and stops.
     */
    private ElvavoConnectMassMarket getMassMarket() {
        ElvavoConnectMassMarket massMarket = getConnection();
        if(massMarket == null) {
            Log.e("Cannot get ElvavoConnectMassMarket!");

            final Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = ElvavoDialogFactory.createOkDialogBuilder(
                            activity
                            , R.string.reminder
                            , R.string.error_generic);
                        if (builder != null) {
                            builder.show();
                        }
                    }
                });
            }
        }

        return massMarket;
    }

    /**
     * A static class holding a weak reference; it drops messages once the fragment is gone or its
     * activity is finishing, so the views are never touched after teardown.
     */
    private static class UIHandler extends Handler {
        private final WeakReference<RecommendationFriendsFragment> fragmentRef;

        public UIHandler(RecommendationFriendsFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            RecommendationFriendsFragment fragment = fragmentRef.get();
            if (fragment == null
                    || fragment.getActivity() == null
                    || fragment.getActivity().isFinishing()) {
                return;
            }

            fragment.handleSettingMessage(msg);
        }
    }

    /**
     * Message 101 carries a Boolean success flag in obj. Success keeps the state the user chose;
     * failure toggles the checkbox back and recomputes the subtitle. Example: a user unchecks the
     * box, the commit fails, toggle sets it checked again, and the "on" text is restored.
     */
    private void handleSettingMessage(Message msg) {
        switch (msg.what) {
            case 101:
                boolean result = (Boolean) msg.obj;
                settingCheckBox.setEnabled(true);

                // reset progress bar
                settingProgress.startAnimation(fadeOutAnimation);
                settingProgress.setVisibility(View.GONE);

                // update label if request fail
                if (!result) {
                    // restore mark
                    settingCheckBox.toggle();

                    String appName = getString(R.string.app_name);
                    if (settingCheckBox.isChecked()) {
                        settingSubtitle.setText(getString(
                                R.string.find_friends_recommendation_on_text, appName, appName));
                    } else {
                        settingSubtitle.setText(getString(
                                R.string.find_friends_recommendation_off_text, appName));
                    }
                }
                break;
        }
    }

    /**
     * Turns the checkbox value into the preference: enabled true stores excluded false. The commit
     * callback may arrive on any thread, so it only posts message 101 to handler, which runs on
     * the main thread.
     */
    private class SetSearchByRecommendationSettingTask extends ElvavoRunnable {
        private boolean searchEnabled;

        private SetSearchByRecommendationSettingTask(Boolean enabled) {
            this.searchEnabled = enabled;
        }

        @Override
        public void run() {
            ClientPreferences.excludeSearchContacts.setExcluded(!searchEnabled);
            ClientPreference.commit(getConnection(), new ClientPreference.ClientPreferenceCallback() {
                @Override
                public void onResult(boolean success) {
                    handler.obtainMessage(101, success).sendToTarget();
                }
            });
        }
    }

    /**
     * Gives the adapter a way to ask for a reload without holding the fragment strongly; the
     * request is ignored once the fragment is collected or detached.
     */
    private static class QueryRecommendationListCallbacks implements FriendsAdapter.QueryRecommendationListListener {
        private WeakReference<RecommendationFriendsFragment> fragmentRef;

        public QueryRecommendationListCallbacks(RecommendationFriendsFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onClick() {
            RecommendationFriendsFragment fragment = fragmentRef.get();
            if (fragment == null || !fragment.isAdded()) {
                Log.warn("RecommendationFriendsFragment has been released.");
                return;
            }

            fragment.reloadCursor();
        }
    }
}
