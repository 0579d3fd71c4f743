/*
 * Shows users near the device's location in a pull-to-refresh list, with a switch in the parent's
 * header that turns the search-by-location preference on or off. A refresh asks MainActivity for
 * location permission with request code 1400. The permission broadcast then drives
 * reloadNearbyFriends, requestLocation, a single location fix, findUsersByLocation and finally
 * handleSearchResponse, which fills the adapter on the UI thread and stores the update time. The
 * switch commits the preference in a submitted ElvavoRunnable, whose result comes back as a
 * MSG_SETTING_BY_LOCATION message through UiHandler. The list survives view recreation:
 * onDestroyView hands the users to the parent AddFriendsFragment, and refreshFriendList reads them
 * back.
 */
package com.elvavo.elvavo.ui.addfriends;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoResponse;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.connect.impl.ClientPreference;
import com.elvavo.connect.impl.ClientPreferences;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.DBElvavoUser;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.ui.contacts.ContactType;
import com.elvavo.elvavo.ui.contacts.UnknownUserInfoFragment;
import com.elvavo.elvavo.ui.contacts.UserInfoFragment;
import com.elvavo.elvavo.ui.fragmentbase.ElvavoFragmentBase;
import com.elvavo.elvavo.ui.setting.SettingFindFriendsFragment;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.ContactUtils;
import com.elvavo.elvavo.utils.DateUtil;
import com.elvavo.elvavo.utils.LocationUtil;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.elvavo.utils.SettingUtil;
import com.elvavo.elvavo.utils.permissions.PermissionRequestAction;
import com.elvavo.elvavo.widget.CustomSwipeRefreshLayout;
import com.elvavo.management.messages.MUSSFindUsersByLocationResponse;
import com.elvavo.management.messages.dto.UserDetailsWithLocation;
import com.elvavo.type.ElvavoError;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.ElvavoNetworkUtil;
import com.elvavo.utils.ElvavoRunnable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class NearByFriendsFragment extends ElvavoFragmentBase implements
        View.OnClickListener,
        AdapterView.OnItemClickListener {

    private static final String TAG = "NearByFriendsFragment";

    /**
     * Starts as this layout's own refresh view, but setupViews replaces it with the parent
     * AddFriendsFragment's layout when that one exists, so every later call acts on whichever
     * layout is really in use.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView friendsList;

    private View goSettingView;
    private TextView remindTextView;
    private Button goSettingButton;
    private View settingProgressBar;
    /**
     * Exists only when the parent header section was found in setupViews; it is inflated there
     * from switch_setting_item together with titleText, subtitleText and settingProgressBar.
     */
    private CheckBox settingCheckBox;
    private TextView subtitleText;
    private TextView titleText;
    private TextView itemCount;
    private TextView lastUpdateInfo;

    private View sectionHeader;
    private ViewGroup headerSection;

    /**
     * A private copy of the parent's saved list, rebuilt on each refreshFriendList and handed to
     * the adapter.
     */
    private List<UserDetailsWithLocation> userDetails;

    /**
     * Inflated once in setupViews into goSettingView, the placeholder shown when location search
     * is off or no users are listed.
     */
    private ViewStub stub;
    /**
     * Created in onCreate; it carries both the setting result messages and the Runnables posted
     * from network and location callbacks back to the main thread.
     */
    private Handler uiHandler;
    private NearByFriendsAdapter adapter;

    /**
     * Loaded once in onCreate and shared by every fade in this fragment; they stay null if the
     * fragment had no activity at that point.
     */
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;

    /**
     * Listens on the local broadcast bus from onViewCreated until onDestroyView, keeping the list
     * in step with contacts added or removed elsewhere and with permission answers.
     */
    private BroadcastReceiver contactReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.elvavo.elvavo.event.contact_added":
                    String contactJid = intent.getStringExtra("contact_jid");
                    if(contactJid != null && adapter != null) {
                        // With the keep-in-list setting the row stays and is marked invited;
                        // otherwise the first row whose key equals the jid is dropped and the loop
                        // stops, so only one duplicate is removed.
                        if (ConfigUtils.isAddedFriendKeptInList()) {
                            adapter.addInvitedUser(contactJid);
                        } else {
                            for (int i = 0; i < adapter.getCount(); i++) {
                                if(contactJid.equals(adapter.getUserKey(i))) {
                                    adapter.removeUser(i);
                                    break;
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                    break;

                case "com.elvavo.elvavo.event.contact_removed":
                    String jid = intent.getStringExtra("contact_jid");
                    if(jid != null && adapter != null) {
                        // Only clears the invited mark; a user removed from contacts is not added
                        // back as a row here.
                        adapter.removeInvitedUser(jid);
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case "com.elvavo.elvavo.broadcast.permission_result": {
                    // The request code ties this answer to the permission request made in
                    // onRefresh with 1400; answers for other codes are ignored, and a missing
                    // extra reads as -1.
                    int requestCode = intent.getIntExtra("com.elvavo.elvavo.broadcast.extra.request_code", -1);
                    if (requestCode == 1400) {
                        if (intent.getBooleanExtra("com.elvavo.elvavo.broadcast.extra.permissions_result", false)) {
                            // Granted permission starts the whole reload; a refusal only stops the
                            // spinner the pull gesture started.
                            reloadNearbyFriends();
                        } else {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler holds this fragment only weakly, so queued messages do not keep a destroyed
        // fragment alive.
        uiHandler = new UiHandler(this);

        if (getActivity() != null) {
            fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
            fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_friends_listview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setupViews must run first: refreshFriendList and the receiver both touch the adapter and
        // views it creates.
        setupViews(view);
        refreshFriendList();

        if (getActivity() != null) {
            //Register broadcast
            IntentFilter contactFilter = new IntentFilter("com.elvavo.elvavo.event.contact_removed");
            contactFilter.addAction("com.elvavo.elvavo.event.contact_added");
            contactFilter.addAction("com.elvavo.elvavo.broadcast.permission_result");
            // Registered against the activity's LocalBroadcastManager and unregistered in
            // onDestroyView, so the receiver lives exactly as long as the view.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(contactReceiver, contactFilter);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof AddFriendsFragment) {
            AddFriendsFragment addFriendsFragment = (AddFriendsFragment) parentFragment;
            if (adapter != null) {
                // Stores the current rows in the parent so that refreshFriendList can restore them
                // when the view is recreated.
                addFriendsFragment.setFriends(adapter.getUsers());
            }
        }

        if (getActivity() != null) {
            //Unregister broadcast
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(contactReceiver);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1200 is the request code showLocationDisabledDialog passes to the location settings
        // screen; only a RESULT_CANCELED return restarts the search with the spinner shown.
        if (requestCode == 1200) {
            if (resultCode == Activity.RESULT_CANCELED) {
                Log.i("back form the location setting.");
                swipeRefreshLayout.setRefreshing(true);
                reloadNearbyFriends();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Decides whether a pull should start a refresh. It is true only when location search is on
     * and the list is empty or its first row sits at position 0 with top 0; for example, with the
     * third row first visible it returns false.
     */
    protected boolean isListAtTop() {
        return SettingUtil.isLocationSearchEnabled()
                && friendsList != null
                && (friendsList.getChildCount() == 0
                    || (friendsList.getFirstVisiblePosition() == 0 && friendsList.getChildAt(0).getTop() == 0));
    }

    /**
     * Wires the views, preferring the parent AddFriendsFragment's refresh layout and header when
     * MainActivity shows one. When the parent layout is used, this layout is disabled, the parent
     * asks isListAtTop through canChildScrollUp, and no scroll listener is added; otherwise the
     * scroll listener enables the local layout only at the top.
     */
    public void setupViews(View view) {
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        boolean hasEventListener = false;
        FragmentActivity activity = getActivity();

        if (activity instanceof MainActivity) {
            Fragment fragment = ((MainActivity) activity).getContentFragment();
            if (fragment instanceof AddFriendsFragment) {
                AddFriendsFragment addFriendsFragment = (AddFriendsFragment) fragment;
                CustomSwipeRefreshLayout addFriendsFragmentSwipeRefreshLayout = addFriendsFragment.getSwipeRefreshLayout();
                if (addFriendsFragmentSwipeRefreshLayout != null) {
                    hasEventListener = true;
                    swipeRefreshLayout.setEnabled(false);
                    addFriendsFragmentSwipeRefreshLayout.setEnabled(true);
                    addFriendsFragmentSwipeRefreshLayout.setEventListener(new CustomSwipeRefreshLayout.EventListener() {
                        @Override
                        public boolean canChildScrollUp() {
                            return !isListAtTop();
                        }
                    });
                    // From here on every refresh call goes to the parent's layout, including
                    // setOnRefreshListener below.
                    swipeRefreshLayout = addFriendsFragmentSwipeRefreshLayout;
                }

                headerSection = addFriendsFragment.getHeaderSection();
                if (headerSection != null) {
                    LayoutInflater.from(activity).inflate(R.layout.switch_setting_item, headerSection, true);
                    titleText = (TextView) headerSection.findViewById(R.id.title_text);
                    subtitleText = (TextView) headerSection.findViewById(R.id.subtitle_text);
                    settingCheckBox = (CheckBox) headerSection.findViewById(R.id.setting_checkBox);
                    settingProgressBar = headerSection.findViewById(R.id.setting_progressBar);

                    settingCheckBox.setOnClickListener(this);
                }
            }
        }

        swipeRefreshLayout.setColorSchemeResources(R.color.elvavo_blue, R.color.elvavo_green, R.color.elvavo_amber, R.color.elvavo_grey);
        // A pull asks MainActivity for location permission with code 1400; the actual reload
        // happens only when the permission broadcast comes back to contactReceiver.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d(TAG, "onRefresh called from SwipeRefreshLayout");

                //To show the progress of the pull down
                if(lastUpdateInfo != null) {
                    lastUpdateInfo.setVisibility(View.VISIBLE);
                }

                FragmentActivity activity = getActivity();
                if (activity != null) {
                    ((MainActivity) activity).requestAppPermissions(PermissionRequestAction.GetLocation, 1400);
                }
            }
        });

        // The adapter must exist before refreshFriendList and updateLocationViews run, since both
        // read its count or set its users.
        adapter = new NearByFriendsAdapter(this, getConnection());
        friendsList = (ListView) view.findViewById(R.id.friends_list);

        friendsList.setAdapter(adapter);
        friendsList.setOnItemClickListener(this);

        if (!hasEventListener) {
            friendsList.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    swipeRefreshLayout.setEnabled(isListAtTop());
                }
            });
        }

        sectionHeader = view.findViewById(R.id.section_header);
        lastUpdateInfo = (TextView) view.findViewById(R.id.last_update_info);
        itemCount = (TextView) view.findViewById(R.id.item_count);
        itemCount.setText("");

        TextView sectionHeaderText = (TextView) view.findViewById(R.id.section_header_text);
        sectionHeaderText.setText(R.string.add_friends_subtitle_nearby);

        // The header only exists under the parent, so the initial visibility and the switch state
        // are set only in that case.
        if (headerSection != null) {
            titleText.setText(R.string.find_friends_location_title);

            if (SettingUtil.isLocationSearchEnabled()) {
                sectionHeader.setVisibility(View.VISIBLE);
                friendsList.setVisibility(View.VISIBLE);
            } else {
                sectionHeader.setVisibility(View.INVISIBLE);
                friendsList.setVisibility(View.INVISIBLE);
            }

            updateLocationViews();
            headerSection.setVisibility(View.VISIBLE);
        }

        // Hidden until a pull or a loaded list shows it; the text is still filled so it is ready
        // when shown.
        lastUpdateInfo.setVisibility(View.GONE);
        updateLastUpdateInfo();

        stub = (ViewStub) view.findViewById(R.id.view_stub_nearby);
        // Inflating here makes goSettingView non-null for updateGoSettingView, which otherwise
        // logs and returns.
        goSettingView = stub.inflate();

        remindTextView = (TextView) goSettingView.findViewById(R.id.remind_text_view);
        goSettingButton = (Button) goSettingView.findViewById(R.id.go_setting_button);
    }

    /**
     * Brings the switch, the placeholder and the list area in line with the stored location-search
     * setting, calling refreshFriendList first so the adapter count reflects the parent's saved
     * users.
     */
    private void updateLocationViews() {
        final boolean locationIsOn = SettingUtil.isLocationSearchEnabled();

        // Update switch's status.
        settingCheckBox.setChecked(locationIsOn);

            refreshFriendList();

            if (locationIsOn) {
                int userCount = adapter != null ? adapter.getCount() : 0;
                // Hides the placeholder only when rows exist; with zero rows, refreshFriendList
                // has already left it visible.
                if (userCount > 0) {
                    // Show Nearby layout.
                    if(goSettingView != null) {
                        goSettingView.setVisibility(View.GONE);
                    }
                }

                if (friendsList.getVisibility() != View.VISIBLE) {
                    friendsList.setVisibility(View.VISIBLE);
                    friendsList.startAnimation(fadeInAnimation);
                }

                // Views that are GONE, such as those hidden when the switch was turned off, are
                // left alone; only INVISIBLE ones fade back in.
                if(sectionHeader.getVisibility() != View.VISIBLE && sectionHeader.getVisibility() != View.GONE) {
                    sectionHeader.setVisibility(View.VISIBLE);
                    sectionHeader.startAnimation(fadeInAnimation);
                }

                if(lastUpdateInfo.getVisibility() != View.VISIBLE && lastUpdateInfo.getVisibility() != View.GONE) {
                    lastUpdateInfo.setVisibility(View.VISIBLE);
                    lastUpdateInfo.startAnimation(fadeInAnimation);
                }

                subtitleText.setText(R.string.find_friends_location_on_text);
            } else {
                if (friendsList.getVisibility() != View.INVISIBLE) {
                    friendsList.startAnimation(fadeOutAnimation);
                    friendsList.setVisibility(View.INVISIBLE);
                }

                if(sectionHeader.getVisibility() != View.INVISIBLE && sectionHeader.getVisibility() != View.GONE) {
                    sectionHeader.startAnimation(fadeOutAnimation);
                    sectionHeader.setVisibility(View.INVISIBLE);
                }

                if(lastUpdateInfo.getVisibility() != View.INVISIBLE && lastUpdateInfo.getVisibility() != View.GONE) {
                    lastUpdateInfo.startAnimation(fadeOutAnimation);
                    lastUpdateInfo.setVisibility(View.INVISIBLE);
                }

                subtitleText.setText(R.string.find_friends_location_off_text);
            }
        }

        /**
         * Restores rows from the parent AddFriendsFragment when location search is on. For a saved
         * list of 2 users the counter reads "(2)" and the placeholder is hidden; with search off,
         * no parent list or no adapter, the list counts as empty. Pull-to-refresh is enabled only
         * while search is on.
         */
        private void refreshFriendList() {
            final boolean locationIsOn = SettingUtil.isLocationSearchEnabled();
            boolean isFriendListEmpty = true;
            if (locationIsOn) {
                // Update nearby friend list
                Fragment parentFragment = getParentFragment();
                if (parentFragment instanceof AddFriendsFragment) {
                    AddFriendsFragment addFriendsFragment = (AddFriendsFragment) parentFragment;
                    List<UserDetailsWithLocation> friends = addFriendsFragment.getFriends();
                    if (friends != null && adapter != null) {
                        if (userDetails != null) {
                            userDetails.clear();
                        }
                        userDetails = new ArrayList<>(friends);

                        int userSize = userDetails.size();
                        String count = "(" + String.valueOf(userSize) + ")";
                        itemCount.setText(count);

                        adapter.setUsers(userDetails);
                        adapter.notifyDataSetChanged();

                        if (userSize > 0) {
                            isFriendListEmpty = false;
                        }
                    }
                }
            }
            setSwipeRefreshEnabled(locationIsOn);

            updateGoSettingView(locationIsOn, isFriendListEmpty);
        }

        /**
         * Chooses the placeholder: hidden only when search is on and rows exist. Otherwise it
         * shows, and with an empty list the text is the search prompt when search is on, and the
         * disabled warning or blank when off, depending on the reminder setting. requestLocation
         * passes (false, false), which shows it with blank text while the search runs.
         */
        private void updateGoSettingView(boolean locationIsOn, boolean isFriendListEmpty) {
            if (goSettingView == null) {
                Log.e(" mGoSettingView == null !!!");
                return;
            }

            if (locationIsOn && !isFriendListEmpty) {
                goSettingView.setVisibility(View.GONE);
            } else {
                // Set title by flag
                goSettingView.setVisibility(View.VISIBLE);
                if (remindTextView != null) {
                    if (isFriendListEmpty) {
                        if(ConfigUtils.isLocationDisabledReminderHidden()) {
                            if(locationIsOn) {
                                remindTextView.setText(R.string.add_friends_search_by_location);
                            } else {
                                remindTextView.setText("");
                            }
                        }else {
                            remindTextView.setText(locationIsOn ? R.string.add_friends_search_by_location : R.string.add_friends_location_disabled);
                        }
                    } else {
                        remindTextView.setText("");
                    }
                }
                if (goSettingButton != null) {
                    goSettingButton.setVisibility(View.GONE);
                }
            }
        }

        private void updateLastUpdateInfo() {
            // With no stored time the current time is the default, so the label shows now; a
            // stored 0 leaves the label unchanged.
            final long lastUpdateDate = PrefStore.getLong("com.elvavo.nearby.friend.last.update.time", System.currentTimeMillis());
            if (getActivity() != null && lastUpdateInfo != null && lastUpdateDate != 0) {
                Date date = new Date(lastUpdateDate);

                String dateText = DateUtil.formatDateTime(date, getActivity());
                lastUpdateInfo.setText(getString(R.string.last_updated, dateText));
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (adapter != null) {
                UserDetailsWithLocation user = (UserDetailsWithLocation) adapter.getItem(position);

                UserProfile userProfile = new UserProfile();
                userProfile.addAttributes(user.getAttributes());

                // Builds the jid as username@carrier; a local user record for that jid decides
                // between the friend profile and the action dialog.
                final String jid = user.getUsername() + "@" + user.getCarrierName();
                boolean isFriend = ManagedObjectFactory.ElvavoUser.findElvavoUserByJid(jid) != null;
                String displayName = userProfile.getName();

                if (isFriend) {
                    openUserProfile(jid, displayName);
                } else {
                    showFriendActionDialog(position, jid, displayName);
                }
            }
        }

        @Override
        public void onClick(View v) {
            // The button branch opens the find-friends setting when search is off and starts a
            // location search when it is on.
            int viewId = v.getId();
            if (viewId == R.id.go_setting_button) {
                if (!SettingUtil.isLocationSearchEnabled()) {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof MainActivity) {
                        MainActivity mainActivity = (MainActivity) activity;

                        Fragment findFriendsSettingFragment = mainActivity.findOrCreateFragment(SettingFindFriendsFragment.class);
                        mainActivity.showFragment(findFriendsSettingFragment, true);
                    }
                } else {
                    requestLocation();
                }
            } else if (v.getId() == R.id.setting_checkBox) {
                // The checkbox has already flipped when this runs, so isChecked is the state the
                // user asked for. The switch is locked with a progress bar until
                // handleSettingMessage reports the commit result.
                boolean isChecked = settingCheckBox.isChecked();
                settingCheckBox.setEnabled(false);
                settingProgressBar.setVisibility(View.VISIBLE);
                settingProgressBar.startAnimation(fadeInAnimation);

                if (isChecked) {
                    subtitleText.setText(R.string.find_friends_location_on_text);
                } else {
                    // Turning search off hides the list area at once, before the commit result;
                    // turning it on only changes the subtitle and waits for the result to show the
                    // list.
                    subtitleText.setText(R.string.find_friends_location_off_text);
                    lastUpdateInfo.setVisibility(View.GONE);
                    goSettingView.setVisibility(View.GONE);
                    sectionHeader.setVisibility(View.GONE);
                    friendsList.startAnimation(fadeOutAnimation);
                    friendsList.setVisibility(View.INVISIBLE);
                    swipeRefreshLayout.setRefreshing(false);
                }

                new SetSearchByLocationSettingTask(isChecked).submit();
            }
        }

        private void setSwipeRefreshEnabled(boolean enabled) {
            if (swipeRefreshLayout != null) {
                Log.i(TAG, "make mSwipeRefreshLayout enabled: " + enabled);
                swipeRefreshLayout.setEnabled(enabled);
            }
        }

        /**
         * Offline, it shows a connection dialog, hides the update label and stops the spinner.
         * Online, it empties the adapter and hides the section header before requesting a new
         * location, so stale rows never mix with the new result.
         */
        private void reloadNearbyFriends() {
            if (!ElvavoNetworkUtil.isNetworkConnected(getActivity())) {
                if (getActivity() != null) {
                    AlertDialog.Builder builder = ElvavoDialogFactory.createOkDialogBuilder(getActivity(), R.string.reminder,
                            R.string.CONNECTION_REQUIRED_MESSAGE);
                    if (builder != null) {
                        builder.show();
                    }
                }

                //To hide the last update date when network is not reachable
                lastUpdateInfo.setVisibility(View.GONE);

                //Reset progress bar on network error
                swipeRefreshLayout.setRefreshing(false);
                return;
            }

            adapter.clearUsers();
            adapter.notifyDataSetChanged();
            sectionHeader.setVisibility(View.GONE);
            requestLocation();
        }

    /**
     * With the location provider off it shows the settings dialog instead of searching; otherwise
     * it shows the blank placeholder and asks LocationUtil for one location, delivered to
     * NearByFriendsLocationCallBack.
     */
    public void requestLocation() {
        LocationUtil locationUtil = LocationUtil.getInstance(getContext());
        if (!locationUtil.isLocationProviderEnabled(getContext())) {
            showLocationDisabledDialog();
        } else {
            updateGoSettingView(false, false);
            LocationUtil.requestLocation(true, new NearByFriendsLocationCallBack(this));
        }
    }

        /**
         * Opens the settings dialog with request code 1200, which onActivityResult matches. The
         * spinner is stopped in every case, including when the provider turned on meanwhile.
         */
        public void showLocationDisabledDialog() {
            LocationUtil locationUtil = LocationUtil.getInstance(getContext());
            if (!locationUtil.isLocationProviderEnabled(getContext())) {
                LocationUtil.showLocationSettingsDialog(this, getString(R.string.reminder),
                        getString(R.string.LOCATION_DISABLED, getString(R.string.app_name)),
                        1200);
            }
            swipeRefreshLayout.setRefreshing(false);
        }

        /**
         * Offers two items: index 0 opens the unknown-user profile and index 1 sends a
         * subscription. The row position is captured when the dialog opens and is used to remove
         * that row after a successful add.
         */
        private void showFriendActionDialog(final int position, String jid, String displayName) {
            if (getActivity() == null) {
                return;
            }

            final String itemTitle = displayName;
            final String jidItem = jid;

            AlertDialog.Builder builder = ElvavoDialogFactory.createIconDialogBuilder(getActivity(),
                    R.string.SELECT_ACTION, 0, 0);

            builder.setItems(new String[]{getString(R.string.PROFILE), getString(R.string.profile_add)},
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    openUnknownUserProfile(jidItem, itemTitle);
                                    break;
                                case 1:
                                    final ElvavoConnectMassMarket connection = getConnection();
                                    // The add goes through connection.subscribe(jid, null).
                                    // Only a NO_ERROR code updates the list and shows the toast.
                                    if (connection != null && connection.subscribe(jidItem, (String) null) == ElvavoError.NO_ERROR.getCode()) {
                                        if (isAdded()) {
                                            // The UI change is posted and rechecks isAdded, since
                                            // the fragment may detach before the Runnable runs;
                                            // posted Runnables bypass UiHandler.handleMessage and
                                            // its checks.
                                            uiHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (isAdded()) {

                                                        if (ConfigUtils.isAddedFriendKeptInList()) {
                                                            adapter.addInvitedUser(jidItem);
                                                        } else {
                                                            adapter.removeUser(position);
                                                        }
                                                        adapter.notifyDataSetChanged();

                                                        if (getActivity() != null) {
                                                            Toast.makeText(getActivity(),
                                                                    getResources().getString(R.string.add_friends_success),
                                                                    Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }

                                    break;
                            }

                        }
                    });
            builder.show();
        }

        /**
         * Opens the contact detail for a known user. With no phone labels for the contact it falls
         * back to UnknownUserInfoFragment, taking the phone number as the part of the jid before
         * "@" (for "alice@net", "alice"); the jid from onItemClick always contains "@".
         */
        private void openUserProfile(String jid, String displayName) {
            if (getActivity() != null) {
                MainActivity mainActivity = (MainActivity) getActivity();

                final DBElvavoUser dbElvavoUser = ManagedObjectFactory.ElvavoUser.findElvavoUserByJid(jid);
                if (dbElvavoUser == null) {
                    openUnknownUserProfile(jid, displayName);
                    return;
                }

                UserInfoFragment detailFragment = new UserInfoFragment();
                String[] jidsToOpen;
                long contactId = dbElvavoUser.getContactId();

                Map<String, String> linkedContacts = ContactUtils.getContactPhoneLabels(contactId);
                if (linkedContacts.size() == 0) {
                    String phoneNumber = jid.substring(0, jid.indexOf("@"));
                    UnknownUserInfoFragment fragment = new UnknownUserInfoFragment();
                    fragment.setPhoneNumber(phoneNumber);
                    fragment.setDisplayName(displayName);
                    fragment.setJid(jid);
                    fragment.setContactType(ContactType.ELVAVO);

                    mainActivity.showFragment(fragment, true);
                } else {
                    //we need to open a elvavo user details for a given nativecontact
                    jidsToOpen = linkedContacts.keySet().toArray(new String[linkedContacts.keySet().size()]);

                    detailFragment.setNativeContact(contactId, jidsToOpen);
                    detailFragment.setContactType(ContactType.ELVAVO);
                    mainActivity.showFragment(detailFragment, true);
                }
            }
        }

        /**
         * The second argument becomes the fragment's display name; the fragment is reused through
         * findOrCreateFragment rather than always created.
         */
        private void openUnknownUserProfile(String userJid, String distanceText) {
            if (getActivity() != null) {
                MainActivity activity = (MainActivity) getActivity();
                Fragment findOrCreateFragment = activity.findOrCreateFragment(UnknownUserInfoFragment.class);
                UnknownUserInfoFragment userFragment = (UnknownUserInfoFragment) findOrCreateFragment;

                userFragment.setDisplayName(distanceText);
                userFragment.setContactType(ContactType.ELVAVO);
                userFragment.setJid(userJid);
                activity.showFragment(findOrCreateFragment, true);
            }
        }

    /**
     * The toast is shown at once, while the settings dialog is posted and shown only if the
     * fragment is still added.
     */
    private void showLocationError() {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), getString(R.string.error_generic),
                    Toast.LENGTH_SHORT).show();
        }

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    showLocationDisabledDialog();
                }
            }
        });
    }

    /**
     * With a location and a connection it sends the server query with a fixed altitude argument of
     * 100; without a connection it only stops the spinner. A null location leads to the settings
     * dialog instead.
     */
    private void searchNearbyFriends(Location location) {
        final ElvavoConnectMassMarket connection = getConnection();
        if (location != null) {
            setSwipeRefreshEnabled(true);
            if (connection != null) {
                float altitude = 100;
                connection.findUsersByLocation(location.getLatitude(), location.getLongitude(), altitude,
                        new FindLocationFriendIqCallback(this));
            } else {
                swipeRefreshLayout.setRefreshing(false);
            }
        } else {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        showLocationDisabledDialog();
                    }
                }
            });
        }

    }

    /**
     * Posted to the main thread because it is called from the IQ error callback; it stops the
     * spinner and shows a generic error dialog only while the fragment is added.
     */
    private void showSearchError() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    // Just hide the progress
                    swipeRefreshLayout.setRefreshing(false);
                    if (getActivity() != null) {
                        AlertDialog.Builder builder = ElvavoDialogFactory.createOkDialogBuilder(
                                getActivity(), R.string.reminder, R.string.error_generic);
                        if (builder != null) {
                            builder.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Only a ElvavoResponse with a MUSSFindUsersByLocationResponse body updates the list. Any other
     * response is dropped here.
     */
    private void handleSearchResponse(ElvavoIQ response) {
        if (response instanceof ElvavoResponse) {
            MUSSFindUsersByLocationResponse locationResponse =
                    ((ElvavoResponse)response).getBodyAs(MUSSFindUsersByLocationResponse.class);

            if (locationResponse != null) {
                final List<UserDetailsWithLocation> usersList = locationResponse.getRecommendations();
                // The rows are applied on the main thread. The update time is saved before
                // updateLastUpdateInfo reads it, and the counter uses the adapter's count, so 3
                // users show "(3)".
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        adapter.setUsers(usersList);
                        swipeRefreshLayout.setRefreshing(false);
                        PrefStore.putLong("com.elvavo.nearby.friend.last.update.time",
                                System.currentTimeMillis());
                        updateLastUpdateInfo();

                        friendsList.setVisibility(View.VISIBLE);
                        adapter.notifyDataSetChanged();
                        sectionHeader.setVisibility(View.VISIBLE);

                        String count = "("+String.valueOf(adapter.getCount())+")";
                        itemCount.setText(count);
                    }
                });
            }
        }
    }

    /**
     * Handles the commit result. On failure the switch is toggled back and its subtitle restored;
     * for example, a failed attempt to turn search on leaves it unchecked with nothing shown.
     * While checked, the list area is shown and refreshed from the parent's saved users.
     */
    private void handleSettingMessage(Message msg) {
        switch (msg.what) {
            case UiHandler.MSG_SETTING_BY_LOCATION: {
                // The callback passes its boolean through obtainMessage, so it arrives boxed in
                // obj and is unboxed here.
                boolean result = (boolean) msg.obj;
                settingCheckBox.setEnabled(true);
                settingProgressBar.startAnimation(fadeOutAnimation);
                settingProgressBar.setVisibility(View.GONE);
                if (!result) {
                    settingCheckBox.toggle();

                    if (settingCheckBox.isChecked()) {
                        subtitleText.setText(R.string.find_friends_location_on_text);
                    } else {
                        subtitleText.setText(R.string.find_friends_location_off_text);
                    }
                }
                if (settingCheckBox.isChecked()) {
                    if(adapter.getCount() > 0) {
                        lastUpdateInfo.setVisibility(View.VISIBLE);
                    }
                    sectionHeader.setVisibility(View.VISIBLE);
                    friendsList.setVisibility(View.VISIBLE);
                    refreshFriendList();
                }
                break;
            }
        }
    }

    /**
     * Writes the search setting and commits it over the connection; the result returns as a
     * message so handleSettingMessage runs on the handler's thread.
     */
    private class SetSearchByLocationSettingTask extends ElvavoRunnable {

        private boolean enabled;

        private SetSearchByLocationSettingTask(Boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public void run() {
            // The stored preference is an exclusion flag, so enabling search means storing
            // not-excluded.
            ClientPreferences.excludeSearchLocation.setExcluded(!enabled);

            ClientPreference.commit(getConnection(), new ClientPreference.ClientPreferenceCallback() {
                @Override
                public void onResult(boolean result) {
                    uiHandler.obtainMessage(UiHandler.MSG_SETTING_BY_LOCATION, result)
                            .sendToTarget();
                }
            });
        }
    }

    /**
     * Drops messages once the fragment is collected, detached from its activity or the activity is
     * finishing, so handleSettingMessage never touches views of a dead screen.
     */
    private static class UiHandler extends Handler {

        /**
         * The only message code handleSettingMessage acts on; other codes fall through its switch
         * unchanged.
         */
        private static final int MSG_SETTING_BY_LOCATION = 101;
        private final WeakReference<NearByFriendsFragment> fragmentRef;

        public UiHandler(NearByFriendsFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            NearByFriendsFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                return;
            }
            fragment.handleSettingMessage(msg);
        }
    }

    /**
     * Receives the answer to the findUsersByLocation request. It holds the fragment weakly for the same
     * reason as UiHandler.
     */
    private static class FindLocationFriendIqCallback implements ElvavoIQCallback {

        private final WeakReference<NearByFriendsFragment> fragmentRef;

        public FindLocationFriendIqCallback(NearByFriendsFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onIQResultForId(final String id, final ElvavoIQ response) {
            NearByFriendsFragment fragment = fragmentRef.get();
            // Results that arrive after the user turned location search off are dropped too, so
            // they cannot refill a hidden list.
            if (fragment == null || !fragment.isAdded() || !SettingUtil.isLocationSearchEnabled()) {
                Log.w("NearByFriendsFragment is released or not added yet or location setting is off");
                return;
            }

            fragment.handleSearchResponse(response);
        }

        @Override
        public void onIQError(final ElvavoIQ response) {
            NearByFriendsFragment fragment = fragmentRef.get();
            if (fragment == null || !fragment.isAdded() || !SettingUtil.isLocationSearchEnabled()) {
                Log.w("NearByFriendsFragment is released or not added yet or location setting is off");
                return;
            }

            fragment.showSearchError();
        }
    }

    /**
     * Receives the single location fix; like the other callbacks it holds the fragment weakly and
     * ignores results once it is gone or search is off. A null location leads to
     * showLocationError, whatever isTimeOut says.
     */
    private static class NearByFriendsLocationCallBack implements LocationUtil.SingleCallBack {

        private final WeakReference<NearByFriendsFragment> fragmentRef;

        public NearByFriendsLocationCallBack(NearByFriendsFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onLocationResult(boolean isTimeOut, Location location) {
            NearByFriendsFragment fragment = fragmentRef.get();
            if (fragment == null || !fragment.isAdded() || !SettingUtil.isLocationSearchEnabled()) {
                Log.w("NearByFriendsFragment is released or not added yet or location setting is off.");
                return;
            }

            if (location != null) {
                fragment.searchNearbyFriends(location);
            } else {
                // Failed to get location
                fragment.showLocationError();
            }
        }
    }
}
