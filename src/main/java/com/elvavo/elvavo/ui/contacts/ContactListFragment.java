/*
 * Shows the user's contacts as a list split into an Elvavo tab and a phone-book tab, with an
 * action-bar search box and a pull-to-refresh gesture that starts a full contact sync. Every
 * reload goes through reloadContacts, which restarts a LoaderManager loader whose id is the
 * current contact type's ordinal. onLoadFinished checks that id before it hands the cursor to the
 * adapter and updates the footer, the empty view and the spinner. Roster, presence, profile-table
 * and sync-status callbacks are turned into updateHandler messages, so the UI work they cause runs
 * on one looper. Permission results arrive as local broadcasts, and the search text is carried
 * across menu rebuilds by the restoreSearchState flag.
 */
package com.elvavo.elvavo.ui.contacts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncStatusObserver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.m800.sdk.common.M800ManagementImpl;
import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.connect.ElvavoRoster;
import com.elvavo.connect.listener.IElvavoPresenceListener;
import com.elvavo.connect.listener.IElvavoRosterListener;
import com.elvavo.database.DBElvavoUserView;
import com.elvavo.database.DBNativeContact;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObject;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.service.ContactSyncService;
import com.elvavo.elvavo.ui.calllog.CallLogFragment;
import com.elvavo.elvavo.ui.fragmentbase.IDrawerAnimationCallbacks;
import com.elvavo.elvavo.ui.fragmentbase.ElvavoListFragmentBase;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.ContactUtils;
import com.elvavo.elvavo.utils.DateUtil;
import com.elvavo.elvavo.utils.ImageUtils;
import com.elvavo.elvavo.utils.NavigationHelper;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.elvavo.utils.permissions.PermissionRequestAction;
import com.elvavo.roster.ElvavoRosterSource;
import com.elvavo.roster.ElvavoUserSource;
import com.elvavo.utils.ElvavoServiceExecutor;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;

/**
 * Lists Elvavo or phone-book contacts in two tabs. It reloads through a LoaderManager keyed by the
 * contact type's ordinal, and it keeps the search box state across menu rebuilds, pauses and saved
 * instance state.
 */
public class ContactListFragment extends ElvavoListFragmentBase implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener, IDrawerAnimationCallbacks {
    private static final String TAG = "ContactListFragment";

    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String ARG_CURSOR_FROM_LOADER = "cursor_from_loader";
    private static final String ARG_CONTACT_TYPE = "contact_type";
    private static final String ARG_SEARCH_SOURCE = "search_source";
    private static final String ARG_SEARCH_STRING = "search_string";

    private View phonebookTabButton;
    private View elvavoTabButton;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ViewStub noContactStub;
    private ListView listView;

    /**
     * Footer row of the list. It shows the contact count, or an invite prompt when the list is
     * empty. A normal reload blanks its text and a search hides it.
     */
    private View footerView;
    /**
     * Handle returned by ContentResolver.addStatusChangeListener. It is kept so onResume can drop
     * an earlier registration and onPause can remove the current one. It is null while nothing is
     * registered.
     */
    private Object syncStatusHandle;
    private AccountSyncStatusObserver syncStatusObserver;
    private RosterListener rosterListener;
    private IElvavoPresenceListener userStatusListener;

    private TextView lastUpdateInfo;
    private ContactAdapter adapter;
    private TextView emptyTextView;
    private TextView searchResultEmpty;
    private View emptyView;
    private ContactObserver contactObserver;
    /**
     * Kept in step with contactType: NATIVE pairs with NATIVE and ELVAVO with ELVAVO. It is saved
     * by ordinal across instance state.
     */
    private ElvavoUserSource userSource = ElvavoUserSource.ELVAVO;
    /**
     * Created once in onViewCreated and reused when the view is recreated. It is registered on
     * three tables there and removed in onDestroyView.
     */
    protected ProfileListener profileListener = null;
    private SearchView searchView;
    private ContactType contactType = null;
    private MenuItem searchMenuItem;
    private MenuItem addFriendsMenuItem;
    private MenuItem createChatMenuItem;
    /**
     * Current search text, where null means no search. onQueryTextChange stores an empty query as
     * null, and onFragmentStop resets it to null.
     */
    private String searchString;
    /**
     * When true, the next onPrepareOptionsMenu re-expands the search view with searchString, or
     * ends the search if there is no text. Until then onQueryTextChange ignores text changes, so
     * collapsing the view does not wipe searchString.
     */
    private boolean restoreSearchState;
    /**
     * False between onStop and the next onStart. onLoadFinished refreshes the non-search UI only
     * while it is true.
     */
    private boolean isActive = true;
    /**
     * Set in onStop, so that the next onStart clears any search and reloads exactly once.
     */
    private boolean pendingReload = false;
    /**
     * Records whether the adapter's cursor came from the loader. onDestroy closes the adapter
     * cursor itself only when this is false.
     */
    private boolean cursorFromLoader = true;
    /**
     * Starts true, so the first onDrawerIdle triggers a reload. onLoadFinished sets it again when
     * canProceed() returns false, so that result is reloaded once the drawer settles.
     */
    private boolean drawerAnimationPending = true;

    private BroadcastReceiver slideMenuReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Collapse search view when slide menu is opening
            if (searchMenuItem != null) {
                // Set before collapsing, so any query-text change the collapse causes is ignored
                // by onQueryTextChange and searchString is kept for the next menu preparation.
                restoreSearchState = true;
                searchMenuItem.collapseActionView();
            }
        }
    };

    /**
     * Receives the results of requests made through requestPermission. Code 307 is the
     * pull-to-refresh request: a grant shows the last update time and starts a sync, and a denial
     * stops the spinner. Code 308 is the request from onViewCreated: a grant registers the
     * phone-book observer. A broadcast without the code extra reads -1 and matches neither branch.
     */
    private BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int requestCode = intent.getIntExtra("com.elvavo.elvavo.broadcast.extra.request_code", -1);
            boolean isGranted = intent.getBooleanExtra("com.elvavo.elvavo.broadcast.extra.permissions_result", false);

            if (requestCode == 307) {
                if (isGranted) {
                    showLastUpdateTime();
                    startContactSync();
                } else {
                    stopRefreshing();
                }
            } else if (requestCode == 308) {
                if (isGranted) {
                    registerContactObserver();
                }
            }
        }
    };

    /**
     * On each connection broadcast, attaches rosterListener to the roster of the current
     * mass-market connection, so roster updates resume on a connection made after onResume ran.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            IElvavoConnect connect = M800ManagementImpl.getInstance().getMassMarket();
            if (connect != null) {
                connect.getRoster().addRosterListener(rosterListener);
            }
        }
    };

    /**
     * Single point where listener callbacks become UI work. The Handler is built with the looper
     * of the thread that constructs the fragment, so messages posted from callbacks run there.
     * Message 1 redraws the rows. Message 1230 reloads through the loader, stops the spinner and
     * shows the update label. Message 1240 makes the spinner follow the sync state. Every message
     * is dropped once the fragment is no longer added.
     */
    private Handler updateHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (!isAdded()) {
                return true;
            }
            switch (msg.what) {
                case 1:
                    adapter.notifyDataSetChanged();
                    break;
                case 1230:
                    Log.debug(TAG, " UpdateHandler causing reload");
                    if (isAdded()) {
                        reloadContacts();
                        stopRefreshing();
                        if (lastUpdateInfo != null) {
                            lastUpdateInfo.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case 1240:
                    handleSyncStatus();
                    break;
            }
            return true;
        }
    });

    /**
     * Static, with a weak reference, so its registration on the global ManagedObjectContext does
     * not keep a destroyed fragment alive. A change to any table it is registered on posts reload
     * message 1230.
     */
    private static class ProfileListener implements ManagedObjectContext.ManagedObjectListener {
        private final WeakReference<ContactListFragment> fragmentRef;

        public ProfileListener(ContactListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onChanged(ManagedObject object) {
            ContactListFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.isDetached()) {
                // fragment has been released
                Log.verbose("UnitedUserFragment is released.");
                return;
            }

            fragment.updateHandler.sendEmptyMessage(1230);
        }
    }

    /**
     * Registered with ContentResolver in onResume. Each status change posts message 1240, so
     * handleSyncStatus runs on the handler's looper rather than on the thread that reports the
     * change. The weak reference lets the fragment be collected while the observer is still
     * registered.
     */
    private static class AccountSyncStatusObserver implements SyncStatusObserver {
        private final WeakReference<ContactListFragment> fragmentRef;

        public AccountSyncStatusObserver(ContactListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onStatusChanged(int which) {
            ContactListFragment fragment = fragmentRef.get();
            if (fragment == null) {
                Log.warn("ContactListFragment is null!");
                return;
            }
            fragment.updateHandler.sendEmptyMessage(1240);
        }
    }

    /**
     * An inner class, so it uses the fragment directly and checks isAdded itself. Item changes and
     * version changes post a reload. Friend requests and whole-roster changes are only logged.
     */
    private class RosterListener implements IElvavoRosterListener {

        @Override
        public void onAddFriendRequest(String jid, ElvavoRoster.AddFriendRequestDirection direction, boolean isDeclined) {
            Log.debug(TAG, " RosterListener onAddFriendRequestCompleted");
        }

        @Override
        public void onRosterItemChanged(ElvavoRosterSource source, String jid, String message) {
            Log.debug(TAG, String.format("Roster update(%s)", source.name()));
            if (!isAdded()) {
                Log.error("ContactListFragment is released!");
                return;
            }

            updateHandler.sendEmptyMessage(1230);
        }

        @Override
        public void onRosterChanged(ElvavoRosterSource source) {
            Log.debug(TAG, " RosterListener start");
        }

        @Override
        public void onRosterVersionChanged(ElvavoRosterSource source, int version) {
            Log.debug(TAG, String.format("Roster fail(%s)", source.name()));
            if (!isAdded()) {
                Log.error("ContactListFragment is released!");
                return;
            }

            updateHandler.sendEmptyMessage(1230);
        }
    }

    /**
     * Added to the presence manager in onResume, and removed in onPause and again in onDestroy.
     */
    private class UserStatusListener implements IElvavoPresenceListener {
        @Override
        public void onPresenceChanged(ElvavoPresence presence) {
            Log.debug(TAG, "presence update");
            // Presence changes trigger a reload only while isContactSyncRunning() returns false.
            if (!ApplicationClass.getInstance().isContactSyncRunning()) {
                updateHandler.sendEmptyMessage(1230);
            }
        }
    }

    /**
     * Watches the phone-book contacts URI and all its descendants, since it is registered with
     * notifyForDescendants set to true. Callbacks run on the handler it is given, which
     * registerContactObserver takes from ElvavoServiceExecutor. Every change calls
     * startContactSync, which starts nothing while a sync is already running.
     */
    private class ContactObserver extends ContentObserver {

        public ContactObserver(Handler updateHandler) {
            super(updateHandler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            startContactSync();
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.debug(TAG, "onCreate");

        // Without saved state contactType stays null, and the default below picks the ELVAVO tab.
        if (savedInstanceState != null) {
            cursorFromLoader = savedInstanceState.getBoolean(ARG_CURSOR_FROM_LOADER, true);
            // The enum is restored by ordinal, so reordering ContactType or ElvavoUserSource
            // constants changes what a saved state maps to. An out-of-range ordinal throws here.
            contactType = ContactType.values()[savedInstanceState.getInt(ARG_CONTACT_TYPE, ContactType.ELVAVO.ordinal())];
            userSource = ElvavoUserSource.values()[savedInstanceState.getInt(ARG_SEARCH_SOURCE, ElvavoUserSource.ELVAVO.ordinal())];
            searchString = savedInstanceState.getString(ARG_SEARCH_STRING);
        }

        // Needed because this fragment builds the whole action-bar menu itself in
        // onPrepareOptionsMenu.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        rosterListener = new RosterListener();
        userStatusListener = new UserStatusListener();

        // Used when nothing was restored. ELVAVO is the default tab and search source.
        if (contactType == null) {
            contactType = ContactType.ELVAVO;
            userSource = ElvavoUserSource.ELVAVO;
        }
        syncStatusObserver = new AccountSyncStatusObserver(this);

        // The adapter starts without a cursor. onLoadFinished supplies one later through
        // changeContactType.
        adapter = new ContactAdapter(getActivity(), null, false);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(activity);
            // Registered on the activity's local broadcast manager here and unregistered in
            // onDestroy, so they stay active across view recreation and pauses.
            manager.registerReceiver(slideMenuReceiver, new IntentFilter("com.elvavo.elvavo.event.slide_menu_opening"));
            manager.registerReceiver(permissionReceiver, new IntentFilter("com.elvavo.elvavo.broadcast.permission_result"));
            manager.registerReceiver(connectionReceiver, new IntentFilter("action_connection_connected"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.debug(TAG, "onCreateView");
        return inflater.inflate(R.layout.contact_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.debug(TAG, "onViewCreated");

        listView = getListView();
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        lastUpdateInfo = (TextView) view.findViewById(R.id.last_update_info);
        // Hidden until a refresh shows the last update time.
        lastUpdateInfo.setVisibility(View.GONE);

        // Inflated against listView for its layout params but not attached to it; addFooterView
        // attaches it. It is added before setAdapter, which older ListView versions require.
        footerView = LayoutInflater.from(getContext()).inflate(R.layout.contact_list_footer, listView, false);
        footerView.setOnTouchListener(this);
        listView.addFooterView(footerView);

        listView.setAdapter(adapter);
        listView.setOnTouchListener(this);
        listView.setOnItemClickListener(this);
        listView.setFastScrollEnabled(true);

        noContactStub = (ViewStub) view.findViewById(R.id.no_contact_dialog_stub);
        searchResultEmpty = (TextView) view.findViewById(R.id.search_result_empty);

        isActive = true;

        phonebookTabButton = view.findViewById(R.id.btn_phonebook_contact);
        phonebookTabButton.setOnClickListener(this);
        final ImageView communityIndicator = (ImageView) phonebookTabButton.findViewById(R.id.tabIndicator);

        elvavoTabButton = view.findViewById(R.id.btn_elvavo_contact);
        elvavoTabButton.setOnClickListener(this);
        final ImageView elvavoIndicator = (ImageView) elvavoTabButton.findViewById(R.id.tabIndicator);

        // Text labels replace the tab icons. The phone-book tab shows the off-net name, the Elvavo
        // tab shows the app name, and both dividers are hidden.
        if (ConfigUtils.isTextInTabEnabled()) {
            communityIndicator.setVisibility(View.GONE);
            final TextView communityTextIndicator = (TextView) phonebookTabButton.findViewById(R.id.textIndicator);
            communityTextIndicator.setText(getResources().getString(R.string.offnet_name));
            communityTextIndicator.setVisibility(View.VISIBLE);
            phonebookTabButton.findViewById(R.id.tab_divider).setVisibility(View.GONE);

            elvavoIndicator.setVisibility(View.GONE);
            final TextView elvavoTextIndicator = (TextView) elvavoTabButton.findViewById(R.id.textIndicator);
            elvavoTextIndicator.setText(getResources().getString(R.string.app_name));
            elvavoTextIndicator.setVisibility(View.VISIBLE);
            elvavoTabButton.findViewById(R.id.tab_divider).setVisibility(View.GONE);
        } else {
            // Icon mode: each tab gets its drawable, and only the phone-book divider is hidden.
            communityIndicator.setImageDrawable(ImageUtils.createTabStateDrawable(ApplicationClass.getInstance(), R.drawable.tab_contacts_phonebook));
            ImageUtils.setTabIcon(getActivity(), elvavoIndicator);

            phonebookTabButton.findViewById(R.id.tab_divider).setVisibility(View.GONE);
        }

        // Hide the tab bar and show a single contact list
        if (!ConfigUtils.isContactTabsEnabled()) {
            view.findViewById(R.id.contact_tab_layout).setVisibility(View.GONE);

            // With the tabs hidden, the list is fixed to one type chosen by config.
            // switchContactType also clears the search, reloads and rebuilds the menu.
            if (ConfigUtils.isElvavoContactTabEnabled()) {
                switchContactType(ContactType.ELVAVO, ElvavoUserSource.ELVAVO);
            } else {
                switchContactType(ContactType.NATIVE, ElvavoUserSource.NATIVE);
            }
        }

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // we don't have to do anything
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull to refresh only when the list is scrolled to the very top
                boolean enabled = false;
                // With no child views, the refresh gesture stays disabled. For example, a first
                // visible position of 0 with the first child's top at 0 enables it, while a top of
                // -12 (a partly scrolled row) disables it.
                if (listView.getChildCount() > 0) {
                    enabled = listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() == 0;
                }
                swipeRefreshLayout.setEnabled(enabled);
            }
        });

        swipeRefreshLayout.setColorSchemeResources(R.color.elvavo_blue, R.color.elvavo_green, R.color.elvavo_amber, R.color.elvavo_grey);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.info(TAG, "onRefresh called from SwipeRefreshLayout");
                // The refresh goes through the permission flow. The sync starts only when
                // permissionReceiver sees request 307 granted.
                requestPermission(PermissionRequestAction.AccessContact, 307);
            }
        });

        super.onViewCreated(view, savedInstanceState);

        // Created only once per fragment, so the same object is registered again after view
        // recreation and onDestroyView can remove it.
        if (profileListener == null) {
            profileListener = new ProfileListener(this);
        }

        // Any change to user profiles, Elvavo users or blocked users triggers a reload through
        // updateHandler.
        ManagedObjectContext.addListener(ElvavoTable.UserProfile, profileListener);
        ManagedObjectContext.addListener(ElvavoTable.ElvavoUser, profileListener);
        ManagedObjectContext.addListener(ElvavoTable.BlockedUser, profileListener);

        // When granted, permissionReceiver registers the phone-book ContentObserver.
        requestPermission(PermissionRequestAction.AccessContact, 308);
    }

    @Override
    public void onStart() {
        Log.debug(TAG, "onStart");
        super.onStart();
        isActive = true;

        // Set by onStop. After the fragment returns from the background, the search is cleared and
        // the list is reloaded once.
        if (pendingReload) {
            pendingReload = false;
            onFragmentStop();
            reloadContacts();
        }
    }

    @Override
    public void onResume() {
        Log.debug(TAG, "onResume");
        // A tab request left by other code is taken here. The tab switches only when the request
        // differs from the current tab. NATIVE pairs with the NATIVE source, and any other request
        // pairs with ELVAVO.
        ContactType requested = ContactUtils.takeRequestedContactTabState();
        if (requested != null && requested != contactType) {
            switchContactType(requested, requested == ContactType.NATIVE ? ElvavoUserSource.NATIVE : ElvavoUserSource.ELVAVO);
        }
        // setTabSelected also disables the selected tab, so tapping the current tab does nothing.
        if (contactType == ContactType.NATIVE) {
            setTabSelected(elvavoTabButton, false);
            setTabSelected(phonebookTabButton, true);
        } else if (contactType == ContactType.ELVAVO) {
            setTabSelected(elvavoTabButton, true);
            setTabSelected(phonebookTabButton, false);
        }

        // Listeners attached here are removed in onPause, so roster and presence updates arrive
        // only while the fragment is resumed, apart from connectionReceiver re-adding the roster
        // listener.
        IElvavoConnect connect = getConnection();
        if (connect != null) {
            connect.getRoster().addRosterListener(rosterListener);
            connect.getPresenceManager().addPresenceListener(userStatusListener);
        }

        // Drops any earlier registration before adding a new one, so at most one sync status
        // listener is active.
        if (syncStatusHandle != null) {
            ContentResolver.removeStatusChangeListener(syncStatusHandle);
        }

        syncStatusHandle = ContentResolver.addStatusChangeListener(4, syncStatusObserver);
        super.onResume();

        // Rebuilding the menu makes onPrepareOptionsMenu restore or end the search.
        if (restoreSearchState) {
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    @Override
    public void onDrawerDragging() {
        // Ignore
    }

    /**
     * Reloads only when a reload is pending, either from the initial true value or from
     * onLoadFinished. Idle events without a pending reload do nothing.
     */
    @Override
    public void onDrawerIdle() {
        Log.debug(TAG, "onDrawerAnimationComplete");
        if (drawerAnimationPending) {
            drawerAnimationPending = false;
            reloadContacts();
        }
    }

    @Override
    public void onPause() {
        Log.debug(TAG, "onPause");
        super.onPause();

        // Clearing the handle tells onResume that nothing is registered.
        if (syncStatusHandle != null) {
            ContentResolver.removeStatusChangeListener(syncStatusHandle);
            syncStatusHandle = null;
        }

        IElvavoConnect connect = getConnection();
        if (connect != null) {
            connect.getRoster().removeRosterListener(rosterListener);
            connect.getPresenceManager().removePresenceListener(userStatusListener);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.debug(TAG, "onSaveInstanceState");
        outState.putBoolean(ARG_CURSOR_FROM_LOADER, cursorFromLoader);
        // Enums are saved by ordinal and read back in onCreate. contactType is non-null here
        // because onCreate always assigns it.
        outState.putInt(ARG_CONTACT_TYPE, contactType.ordinal());
        outState.putInt(ARG_SEARCH_SOURCE, userSource.ordinal());
        outState.putString(ARG_SEARCH_STRING, searchString);

        // Set so that, if the fragment survives, the next menu preparation restores the search
        // view from searchString.
        restoreSearchState = true;
    }

    @Override
    public void onStop() {
        Log.debug(TAG, "onStop");
        super.onStop();
        isActive = false;
        pendingReload = true;
    }

    @Override
    public void onDestroyView() {
        Log.debug(TAG, "onDestroyView");
        super.onDestroyView();

        // Pairs with the registration in onViewCreated. The listener object itself is kept for the
        // next view.
        if (profileListener != null) {
            ManagedObjectContext.removeListener(ElvavoTable.UserProfile, profileListener);
            ManagedObjectContext.removeListener(ElvavoTable.ElvavoUser, profileListener);
            ManagedObjectContext.removeListener(ElvavoTable.BlockedUser, profileListener);
        }
    }

    @Override
    public void onDestroy() {
        Log.debug(TAG, "onDestroy");
        super.onDestroy();

        Activity activity = getActivity();
        if (activity != null) {
            // Unregister the broadcast receiver
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(activity);
            manager.unregisterReceiver(slideMenuReceiver);
            manager.unregisterReceiver(permissionReceiver);
            manager.unregisterReceiver(connectionReceiver);

            // The phone-book observer exists only if request 308 was granted.
            if (contactObserver != null) {
                activity.getContentResolver().unregisterContentObserver(contactObserver);
            }
        }

        IElvavoConnect connect = getConnection();
        if (connect != null) {
            connect.getPresenceManager().removePresenceListener(userStatusListener);
        }

        // A cursor supplied by the loader belongs to the LoaderManager and is not closed here.
        // Only a cursor set some other way is closed.
        if (!cursorFromLoader) {
            Cursor cursor = adapter.getCursor();
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Log.debug(TAG, "onPrepareOptionsMenu");
        // The menu is built only while the base class reports this as the active fragment, so the
        // menus of other fragments are not replaced.
        if (isActiveFragment() && getActivity() != null) {
            Log.debug(TAG, "onPrepareOptionsMenu Displaying options Menu");
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);

            actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_menu);
            actionBar.setTitle(R.string.Contacts);

            // The menu is rebuilt from scratch on every call. Item ids 121, 131 and 144 are
            // matched in onOptionsItemSelected. Group 1200 holds only the create-chat item, so it
            // can be toggled on its own.
            menu.clear();
            createChatMenuItem = menu.add(1200, 121, 0, "create chat")
                    .setIcon(R.drawable.bar_icon_new_chat).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // Add friends is added only when config enables the find-friends menu item.
            if (ConfigUtils.isMenuItemAvailable(MainActivity.ElvavoMenuItem.find_friends)) {
                addFriendsMenuItem = menu.add(1000, 131, 0, "add friends")
                        .setIcon(R.drawable.btn_friend_add).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            searchMenuItem = menu.add(1000, 144, 0, "search")
                    .setIcon(R.drawable.bar_icon_search);
            searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS);
            // While the search view is expanded, the add-friends and create-chat actions are
            // hidden. They are shown again when it collapses.
            searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    if (addFriendsMenuItem != null) {
                        addFriendsMenuItem.setVisible(false);
                    }
                    if (createChatMenuItem != null) {
                        createChatMenuItem.setVisible(false);
                    }
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    if (addFriendsMenuItem != null) {
                        addFriendsMenuItem.setVisible(true);
                    }
                    if (createChatMenuItem != null) {
                        createChatMenuItem.setVisible(true);
                    }
                    return true;
                }
            });

            // The SearchView is created once and reattached to each rebuilt search item, so its
            // listeners and text survive menu rebuilds.
            if (searchMenuItem.getActionView() == null) {
                if (searchView == null) {
                    searchView = new SearchView(getActivity());
                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextChange(String s) {
                            Log.debug(TAG, "onQueryTextChanged");
                            if (!restoreSearchState) {
                                // Skip while the search state is being restored
                                searchString = TextUtils.isEmpty(s) ? null : s;
                                // Example: typing "an" sets searchString to "an" and reloads a
                                // filtered list. Clearing the box sets it to null and reloads the
                                // full list.
                                reloadContacts();
                            }
                            return true;
                        }

                        @Override
                        public boolean onQueryTextSubmit(String s) {
                            return true;
                        }
                    });
                    searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            Log.debug(TAG, "onQueryTextFocusChangeListener");
                            // Losing focus with no search text ends the search: onFragmentStop
                            // collapses the view and the list reloads unfiltered.
                            if (TextUtils.isEmpty(searchString) && !hasFocus) {
                                Log.debug(TAG, "<onFocusChange> cancelling search");
                                onFragmentStop();
                                reloadContacts();
                            }
                        }
                    });
                    // The max width is set to the display width in pixels, so the expanded search
                    // box can span the action bar.
                    WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                    Point size = new Point();
                    wm.getDefaultDisplay().getSize(size);
                    searchView.setMaxWidth(size.x);
                }

                searchMenuItem.setActionView(searchView);
            }

            // Runs while restoreSearchState is still true, so the setQuery below does not reach
            // the reload in onQueryTextChange. With no text, onFragmentStop collapses the view
            // instead.
            if (restoreSearchState) {
                if (!TextUtils.isEmpty(searchString)) {
                    Log.debug(TAG, "Restore search, mSearchString=" + searchString);
                    searchMenuItem.expandActionView();
                    searchView.setQuery(searchString, false);
                } else {
                    onFragmentStop();
                }
                // Cleared after restoring, so later typing updates searchString again.
                restoreSearchState = false;
            }

            // Show the create chat option only for Elvavo contacts
            if (searchString == null) {
                // During a search, the group's visibility is left as the expand listener set it.
                if (ContactType.ELVAVO == contactType) {
                    menu.setGroupVisible(1200, true);
                } else if (ContactType.NATIVE == contactType) {
                    menu.setGroupVisible(1200, false);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.debug(TAG, "onOptionsItemSelected");
        FragmentActivity activity = getActivity();
        if (isActiveFragment() && activity != null) {
            // Handled items still fall through to super.onOptionsItemSelected, whose result is
            // returned.
            switch (item.getItemId()) {
                case android.R.id.home:
                    hideKeyboard();
                    break;
                case 131:
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).openMenuItemWithOptions(MainActivity.ElvavoMenuItem.find_friends, true, true);
                    }
                    break;
                case 121:
                    NavigationHelper.launchCreateChatRoom(activity);
                    break;
                case 144:
                    // Expanding fires onMenuItemActionExpand, which hides the other actions.
                    item.expandActionView();
                    break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.debug(TAG, "onCreateLoader");
        // The loader captures contactType and searchString when it is created. reloadContacts uses
        // restartLoader, so each change produces a new loader with the current values.
        return new ChatContactsCursorWorker(getActivity(), contactType, null, searchString, null);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.debug(TAG, "onLoaderReset");
        if (adapter != null) {
            // The adapter keeps the current type but drops its cursor. Section headers stay hidden
            // while a search is active.
            adapter.setHideSectionHeaders(!TextUtils.isEmpty(searchString));
            adapter.changeContactType(contactType, null);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.debug(TAG, "onLoadFinished");
        // canProceed comes from the base class. When it returns false, the adapter is emptied and
        // the reload waits for onDrawerIdle.
        if (canProceed()) {
            // The loader id is the contact type's ordinal (see reloadContacts), so a result for a
            // tab that is no longer selected is dropped here. For example, a ELVAVO load that
            // finishes after switching to NATIVE is ignored.
            if (loader.getId() == contactType.ordinal()) {
                if (adapter != null) {
                    adapter.setHideSectionHeaders(!TextUtils.isEmpty(searchString));
                    adapter.changeContactType(contactType, data);
                    cursorFromLoader = true;
                }

                boolean contactSyncCalled = false;
                // A persisted one-time check. The first finished load ever sets the preference,
                // and it starts a sync only if that load had no rows and no sync was running.
                // Later loads never enter this branch, even with zero rows.
                if (!PrefStore.getBoolean("pref_store_contact_list_frag_sync_called", false)) {
                    Log.debug(TAG, "PREF_STORE_CONTACT_LIST_FRAG_SYNC_CALLED == false");
                    PrefStore.putBoolean("pref_store_contact_list_frag_sync_called", true);
                    if (data.getCount() == 0 && !ApplicationClass.getInstance().isContactSyncRunning()) {
                        // contact list is empty, not syncing contact, so sync once
                        Log.debug(TAG, "contact list is empty, not syncing contact, so sync once");
                        contactSyncCalled = true;
                        startContactSync();
                    }
                }

                // Search loads only toggle the "no results" label. The footer and the empty view
                // are left as reloadContacts set them.
                if (!TextUtils.isEmpty(searchString)) {
                    Log.debug(TAG, "onLoadFinished: search load");
                    if (data.getCount() == 0) {
                        searchResultEmpty.setVisibility(View.VISIBLE);
                    } else {
                        searchResultEmpty.setVisibility(View.GONE);
                    }
                } else {
                    Log.debug(TAG, "onLoadFinished: normal load");
                    // After onStop, results still reach the adapter, but the footer, empty view
                    // and spinner are not updated.
                    if (isActive) {
                        refreshUi(contactSyncCalled);
                    }
                }
            } else {
                Log.debug(TAG, "wrong loader complete");
            }
        } else {
            Log.debug(TAG, "not using. Waiting for onDrawerAnimationComplete");
            adapter.setHideSectionHeaders(!TextUtils.isEmpty(searchString));
            adapter.changeContactType(contactType, null);
            drawerAnimationPending = true;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position comes from the ListView, so a position past the last row makes
        // moveToPosition return false and nothing happens. The adapter shares this cursor, so its
        // old position is restored at the end.
        Cursor cursor = adapter.getCursor();
        int oldPosition = cursor.getPosition();
        if (cursor.moveToPosition(position)) {
            UserInfoFragment userInfoFragment = new UserInfoFragment();
            if (contactType != null) {
                // A tap during a search marks the search for restoring, so the query shows again
                // on return from the detail screen. The flag is set before collapsing, so the
                // collapse does not clear searchString.
                if (!TextUtils.isEmpty(searchString)) {
                    restoreSearchState = true;
                    Log.debug(TAG, "set mRestoreActionBarViewState, mSearchString=" + searchString);
                }

                if (searchMenuItem != null) {
                    searchMenuItem.collapseActionView();
                }

                switch (contactType) {
                    case NATIVE:
                        // The new contact is filled from the cursor only when its id is negative.
                        DBNativeContact nativeContact = ManagedObjectFactory.newNativeContact();
                        if (nativeContact.getId() < 0L) {
                            nativeContact.loadFromCursor(cursor);
                        }
                        userInfoFragment.setContactType(contactType);

                        // The keys of the returned map serve as phone numbers, in HashMap
                        // iteration order. If there are none, or the first key is empty, no detail
                        // screen opens.
                        HashMap<String, String> phoneLabels = ContactUtils.getContactPhoneLabels(nativeContact.getContactId());
                        String[] phoneNumbers = phoneLabels.keySet().toArray(new String[phoneLabels.keySet().size()]);

                        if (phoneNumbers.length > 0 && !TextUtils.isEmpty(phoneNumbers[0])) {
                            userInfoFragment.setNativeContact(nativeContact, phoneNumbers);
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).showFragment(userInfoFragment, true);
                            }
                        }

                        break;
                    case ELVAVO:

                        DBElvavoUserView userView = ManagedObjectFactory.newElvavoUserView();
                        userView.loadFromCursor(cursor);

                        HashMap<String, String> alphaLabels = ContactUtils.getContactPhoneLabels(userView.getContactId());
                        // Call history is matched by jid; see findCallLogInfo.
                        CallLogFragment.CallLogInfo callLogInfo = findCallLogInfo(userView.getJid());

                        if (alphaLabels.size() == 0) {
                            // this contact only synced to elvavo user table, its phone number is absent in phone book.
                            // still let user be able to chat with this user via UnknownUserInfoFragment.
                            String jid = userView.getJid();
                            if (TextUtils.isEmpty(jid)) {
                                Log.error(TAG, "Invalid jid: " + jid);
                                break;
                            }
                            // The number is the part of the jid before the first "@"; for example,
                            // "123@x" gives "123".
                            String phoneNumber = jid.substring(0, jid.indexOf("@"));
                            UnknownUserInfoFragment unknownUserInfoFragment = new UnknownUserInfoFragment();
                            unknownUserInfoFragment.setPhoneNumber(phoneNumber);
                            unknownUserInfoFragment.setDisplayName(userView.getDisplayName());
                            unknownUserInfoFragment.setJid(jid);
                            unknownUserInfoFragment.setContactType(ContactType.ELVAVO);
                            if (callLogInfo != null) {
                                unknownUserInfoFragment.setCallHistory(callLogInfo.callHistory);
                            }

                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).showFragment(unknownUserInfoFragment, true);
                            }
                            break;
                        }

                        String[] labels = alphaLabels.keySet().toArray(new String[alphaLabels.keySet().size()]);
                        // An Elvavo user that has phone labels opens the same detail screen as a
                        // phone-book contact, keyed by its linked contact id and those labels.
                        userInfoFragment.setNativeContact(userView.getContactId(), labels);
                        userInfoFragment.setContactType(contactType);

                        if (callLogInfo != null) {
                            userInfoFragment.setCallHistory(callLogInfo.callHistory);
                        }

                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).showFragment(userInfoFragment, true);
                        }
                        break;
                    default:
                        break;
                }
            }

            cursor.moveToPosition(oldPosition);
        }
    }

    /**
     * Returns the first cached call-log entry whose phoneNumber equals the given jid. It returns
     * null when the cache is null or nothing matches. toList always emits exactly one list, so
     * single() receives a list of zero or one entries, and the search runs synchronously on the
     * caller's thread.
     */
    private CallLogFragment.CallLogInfo findCallLogInfo(final String jid) {
        CallLogFragment.CallLogInfo callLogInfo = null;
        List<CallLogFragment.CallLogInfo> callLogInfoList = ApplicationClass.getInstance().getCallLogInfos();

        if (callLogInfoList != null) {
            List<CallLogFragment.CallLogInfo> filteredList = Observable.from(callLogInfoList)
                         .filter(new Func1<CallLogFragment.CallLogInfo, Boolean>() {
                            @Override
                            public Boolean call(CallLogFragment.CallLogInfo s){
                                return s.phoneNumber.equals(jid);
                            }
                          }).take(1).toList().toBlocking()
                          .single();
            if (filteredList.size() > 0) {
                callLogInfo = filteredList.get(0);
            }
        }

        return callLogInfo;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_phonebook_contact: {
                // The tab visuals are updated first. switchContactType then clears the search,
                // reloads and rebuilds the menu.
                setTabSelected(elvavoTabButton, false);
                setTabSelected(phonebookTabButton, true);

                switchContactType(ContactType.NATIVE, ElvavoUserSource.NATIVE);
            }
            break;

            case R.id.btn_elvavo_contact: {
                setTabSelected(elvavoTabButton, true);
                setTabSelected(phonebookTabButton, false);

                switchContactType(ContactType.ELVAVO, ElvavoUserSource.ELVAVO);
            }
            break;
        }
    }

    /**
     * Callers pass matching pairs, NATIVE with NATIVE and ELVAVO with ELVAVO. onFragmentStop runs
     * before the reload, so the new loader is built with searchString already null. The menu is
     * rebuilt so the create-chat group follows the new type.
     */
    private void switchContactType(ContactType contactType, ElvavoUserSource userSource) {
        this.contactType = contactType;
        this.userSource = userSource;

        onFragmentStop();
        reloadContacts();

        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Touches on the footer are consumed, so it never acts as a list item. Any other touch hides
     * the keyboard and returns false, so the list still scrolls and handles clicks.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.contact_list_footer) {
            return true;
        }

        hideKeyboard();
        return false;
    }

    /**
     * The guard keeps repeated calls, while the spinner already runs, from showing and re-stamping
     * the last update time again.
     */
    private void beginRefresh() {
        if (!swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(true);
            showLastUpdateTime();
        }
    }

    /**
     * Hides the spinner and the update label together.
     */
    private void stopRefreshing() {
        swipeRefreshLayout.setRefreshing(false);
        lastUpdateInfo.setVisibility(View.GONE);
    }

    /**
     * With rows present, the list and the count footer are shown. With none, the list is hidden
     * and the empty message plus an invite footer appear. The spinner runs when a sync was just
     * started or isContactSyncRunning() returns true.
     */
    private void refreshUi(boolean contactSyncCalled) {
        Log.debug(TAG, "refreshUI");
        searchResultEmpty.setVisibility(View.GONE);

        int count = 0;
        Cursor cursor = adapter.getCursor();
        if (cursor != null) {
            count = cursor.getCount();
        }

        if (count > 0) {
            if (listView.getVisibility() != View.VISIBLE) {
                listView.setVisibility(View.VISIBLE);
            }

            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }

            searchResultEmpty.setVisibility(View.GONE);

            showContactCount(count);
        } else {
            listView.setVisibility(View.GONE);

            footerView.setVisibility(View.VISIBLE);
            ((TextView) footerView.findViewById(R.id.contacts_count)).setText(getString(R.string.ss_invite_friends));

            // The empty view is inflated from its stub on first use.
            showEmptyMessage(contactType);
        }

        if (contactSyncCalled || ApplicationClass.getInstance().isContactSyncRunning()) {
            beginRefresh();
        } else {
            stopRefreshing();
        }
    }

    /**
     * Runs for message 1240, that is on each sync status change, and makes the spinner follow
     * isContactSyncRunning().
     */
    private void handleSyncStatus() {
        if (ApplicationClass.getInstance().isContactSyncRunning()) {
            beginRefresh();
        } else {
            stopRefreshing();
        }
    }

    /**
     * The minimum sync interval is reset to 0 before a full sync. Nothing is started while a
     * sync is already running.
     */
    private void startContactSync() {
        ElvavoConnectMassMarket connect = getConnection();
        if (connect != null && connect.isConnected()) {
            if (!connect.isContactSyncRunning()) {
                connect.setMinContactSyncInterval(0L);
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    ContactSyncService.startFullSync(activity, connect, false);
                }
            } else {
                Log.debug(TAG, "Do nothing as the sync progress is already in progress");
            }
        } else {
            // Without a connected connection nothing starts. The spinner is stopped only while the
            // fragment is attached, because stopRefreshing touches views.
            Log.error(TAG + "cannot get ElvavoConnectMassMarket ");
            if (isAdded()) {
                stopRefreshing();
            }
        }
    }

    /**
     * Shows the time stored by the previous call, then stores the current time, so the label reads
     * the previous refresh time. For example, a stored 10:00 and a call at 10:30 show 10:00 and
     * store 10:30. With nothing stored yet, the current time is both shown and stored.
     */
    private void showLastUpdateTime() {
        long timeMillis = PrefStore.getLong("com.elvavo.contact.sync.last.update.time", System.currentTimeMillis());
        String dateString = DateUtil.formatDateTime(new Date(timeMillis), ApplicationClass.getInstance());

        lastUpdateInfo.setVisibility(View.VISIBLE);
        lastUpdateInfo.setText(getString(R.string.last_updated, dateString));
        PrefStore.putLong("com.elvavo.contact.sync.last.update.time", System.currentTimeMillis());
    }

    private void showEmptyMessage(ContactType type) {
        if (emptyView == null) {
            inflateEmptyView();
        }

        emptyView.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the label's space in the layout.
        searchResultEmpty.setVisibility(View.INVISIBLE);

        // Types are compared by ordinal. A type other than ELVAVO or NATIVE leaves the previous
        // text.
        if (type.ordinal() == ContactType.ELVAVO.ordinal()) {
            emptyTextView.setText(getString(R.string.TABLE_EMPTY_CONTACTS_ELVAVO, getString(R.string.app_name)));
        } else if (type.ordinal() == ContactType.NATIVE.ordinal()) {
            emptyTextView.setText(getString(R.string.TABLE_EMPTY_CONTACTS_NATIVE));
        }
    }

    /**
     * A ViewStub can be inflated only once, so showEmptyMessage checks emptyView for null before
     * calling this.
     */
    private void inflateEmptyView() {
        emptyView = noContactStub.inflate();
        emptyTextView = (TextView) emptyView.findViewById(R.id.contacts_empty);
    }

    private void reloadContacts() {
        // Reloads requested before the fragment is added are dropped, not queued.
        if (!isAdded()) {
            Log.verbose(TAG, "It is not added yet.");
            return;
        }

        // For a normal list, the footer is shown with blank text until refreshUi writes the count.
        // During a search, the footer is hidden.
        if (searchString == null) {
            if (footerView != null) {
                footerView.setVisibility(View.VISIBLE);
                ((TextView) footerView.findViewById(R.id.contacts_count)).setText("");
            }
        } else {
            if (footerView != null) {
                footerView.setVisibility(View.GONE);
            }
        }

        // Using the ordinal as the loader id lets onLoadFinished drop results from the other tab.
        // restartLoader discards any running load with the same id.
        if (getLoaderManager() != null && contactType != null) {
            getLoaderManager().restartLoader(contactType.ordinal(), null, this);
        }
    }

    /**
     * Hides the soft keyboard for whichever view has focus in the activity. Any exception is
     * logged and swallowed.
     */
    private void hideKeyboard() {
        try {
            Activity activity = getActivity();
            if (activity != null) {
                View view = activity.getCurrentFocus();
                if (view != null) {
                    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        } catch (Exception e) {
            Log.error("Error on hide keypad", e);
        }
    }

    /**
     * A count of 1 uses the singular string and a count above 1 the plural one, and the Elvavo
     * strings also include the app name. A count of 0 leaves the footer text unchanged; refreshUi
     * calls this only with a count above 0.
     */
    private void showContactCount(int count) {
        footerView.setVisibility(View.VISIBLE);
        TextView contactText = (TextView) footerView.findViewById(R.id.contacts_count);

        if (contactType.ordinal() == ContactType.NATIVE.ordinal()) {
            if (count == 1) {
                contactText.setText(R.string.ss_contact_count_one_phonebook);
            } else if (count > 1) {
                contactText.setText(getString(R.string.ss_contact_count_phonebook, count));
            }
        } else if (contactType.ordinal() == ContactType.ELVAVO.ordinal()) {
            if (count == 1) {
                contactText.setText(getString(R.string.ss_contact_count_one_elvavo, getString(R.string.app_name)));
            } else if (count > 1) {
                contactText.setText(getString(R.string.ss_contact_count_elvavo, count, getString(R.string.app_name)));
            }
        }
    }

    /**
     * Ends any search: the search view loses focus and collapses, the hidden actions come back and
     * searchString is cleared. It does not reload itself, so callers reload after it where needed.
     */
    @Override
    public void onFragmentStop() {
        if (searchView != null) {
            searchView.clearFocus();
        }

        if (searchMenuItem != null) {
            searchMenuItem.collapseActionView();
        }

        if (addFriendsMenuItem != null) {
            addFriendsMenuItem.setVisible(true);
        }

        if (createChatMenuItem != null) {
            createChatMenuItem.setVisible(true);
        }

        searchString = null;
    }

    /**
     * A selected tab is disabled, so it ignores clicks until the other tab is chosen.
     */
    private void setTabSelected(View view, boolean selected) {
        view.setSelected(selected);
        view.setEnabled(!selected);
    }

    /**
     * Replaces any earlier observer, so repeated grants do not register duplicates. It needs an
     * attached activity.
     */
    private void registerContactObserver() {
        if (contactObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(contactObserver);
        }
        contactObserver = new ContactObserver(ElvavoServiceExecutor.getHandler());
        getActivity().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactObserver);
    }

    /**
     * Only a MainActivity host can request permissions. With any other host, or with none, nothing
     * is requested.
     */
    private void requestPermission(PermissionRequestAction action, int requestCode) {
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).requestAppPermissions(action, requestCode);
        }
    }

}
