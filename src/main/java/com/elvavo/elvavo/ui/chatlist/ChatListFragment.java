/*
 * Shows the user's chat rooms in a searchable list that supports selecting several rows, and lets
 * the user pin, unpin, delete or inspect the selected chats. The room list comes from the
 * application-wide cache, and a local broadcast announces each newly loaded page. Every refresh
 * goes through a Handler that applies the cached list to the adapter, rate-limits frequent
 * requests to about one per second, and holds requests that arrive while the fragment is not
 * resumed until onResume. A long click starts the contextual action mode. Row clicks toggle
 * selection until that mode ends, and its callback's menu choices act on the selected positions.
 */
package com.elvavo.elvavo.ui.chatlist;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import com.google.common.collect.Sets;
import com.elvavo.Log;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.database.DBChatRoom;
import com.elvavo.database.DBChatRoomView;
import com.elvavo.database.DBElvavoUser;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.dialog.ElvavoProgressDialog;
import com.elvavo.elvavo.im.fragment.chatRoom.ChatRoomFragment;
import com.elvavo.elvavo.im.fragment.chatRoom.ChatRoomInfoFragment;
import com.elvavo.elvavo.im.service.UpdateChatRoomListService;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.ui.contacts.ContactType;
import com.elvavo.elvavo.ui.contacts.UnknownUserInfoFragment;
import com.elvavo.elvavo.ui.contacts.UserInfoFragment;
import com.elvavo.elvavo.ui.fragmentbase.ElvavoFragmentBase;
import com.elvavo.elvavo.utils.ChatRoomPinManager;
import com.elvavo.elvavo.utils.ContactUtils;
import com.elvavo.elvavo.utils.NavigationHelper;
import com.elvavo.utils.ElvavoStringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Acts as its own click, filter-result and adapter row listener, so rows, the floating button and
 * search results all report back to this one object.
 */
public class ChatListFragment extends ElvavoFragmentBase
        implements View.OnClickListener,
        Filter.FilterListener,
        ChatListAdapter.OnItemClickListener,
        ChatListAdapter.OnItemLongClickListener {
    private static final String TAG = "ChatListFragment";
    /**
     * Handler message asking for a refresh that processMessage rate-limits to at most one applied
     * update per second.
     */
    private static final int MSG_REQ_UPDATE_LIST_DATA = 0x67;
    /**
     * Handler message that applies the cached room list to the adapter at once; the rate-limited
     * request ends by sending this.
     */
    private static final int MSG_UPDATE_LIST_DATA = 0x66;

    private RecyclerView recyclerView;
    private FloatingActionButton fabNav;
    private TextView emptyView;

    private AlertDialog alertDialog;

    private CompositeSubscription subscriptions;
    /**
     * Latest snapshot taken from the application cache; stays null until the first page has been
     * loaded, which decides whether onCreate starts the first load.
     */
    private List<DBChatRoomView> roomList;

    /**
     * Current search query, reapplied as the adapter filter on every list update so a refresh
     * keeps the visible results filtered.
     */
    private String searchText;
    private SearchView searchView;
    private MenuItem searchMenuItem;
    /**
     * Set once the menu has been prepared while the fragment is active, so that only the first
     * preparation forces a list update; cleared again whenever the fragment is inactive.
     */
    private boolean menuInitialized;

    /**
     * Set by the callback's onCreateActionMode and cleared by onDestroyActionMode, so a non-null
     * value means the selection action bar is showing.
     */
    private ActionMode actionMode;
    private ActionMode.Callback actionModeCallback;

    /**
     * Handler messages that arrived while the fragment was not resumed; onResume resends them and
     * empties the set.
     */
    private Set<Message> pendingMessages;
    /**
     * Dispatches refresh messages on the thread that created the fragment, which lets the delayed
     * and rate-limited updates run later without a timer.
     */
    private Handler handler;
    private ChatListAdapter adapter;
    /**
     * Time of the last applied update in milliseconds. It starts at 0, so the first rate-limited
     * request is always more than 1000 ms later and is applied immediately.
     */
    private long lastUpdateTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.debug(TAG, "onCreate");

        // Requests menu callbacks so that onPrepareOptionsMenu can rebuild the action bar and
        // trigger the first list update.
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);
        actionModeCallback = new MActionModeCallback();
        pendingMessages = new HashSet<>();
        handler = new MyHandler(this);
        subscriptions = new CompositeSubscription();
        // Loading the cache before the null check below means the first background load only
        // starts when the application has no list cached yet.
        loadDataFromCache();
        // Registered here and unregistered in onDestroy, so broadcasts are also received while the
        // view is gone; processMessage then queues the resulting updates until the fragment
        // resumes.
        LocalBroadcastManager.getInstance(getActivity())
                             .registerReceiver(dataLoadingReceiver, new IntentFilter("com.elvavo.elvavo.event.chat_list_updated"));
        // With no cached list yet, the rooms are loaded in the background and arrive through
        // dataLoadingReceiver, the first page first.
        if (roomList == null) {
            UpdateChatRoomListService.startFirstLoadAction(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.debug(TAG, "onCreateView");

        View rootView = inflater.inflate(R.layout.fragment_chat_list, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.list_chat);
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getContext().getResources().getDrawable(R.drawable.chats_list_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);

        fabNav = (FloatingActionButton) rootView.findViewById(R.id.fab_nav);
        fabNav.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.debug(TAG, "onViewCreated");

        super.onViewCreated(view, savedInstanceState);

        // The adapter only exists from this point on, so list updates, filtering and selection all
        // rely on the view having been created.
        adapter = new ChatListAdapter(getContext());
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
        adapter.setOnItemLongClickListener(this);

        emptyView = (TextView) view.findViewById(R.id.tv_search_result_empty);
        // Shows any list already cached before the view existed without waiting for the next
        // broadcast.
        if (roomList != null) {
            adapter.setChatRooms(roomList);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.debug(TAG, "onResume");
        // Replays the updates that processMessage held back while the fragment was paused; they
        // now pass the isResumed check and are handled normally.
        if (!pendingMessages.isEmpty()) {
            for (Message msg : pendingMessages) {
                handler.sendMessage(msg);
            }
            pendingMessages.clear();
        }

        // Asks the application to broadcast the current message counts each time the list becomes
        // visible again.
        if (getActivity() != null) {
            ((ApplicationClass) getActivity().getApplication()).broadcastMessageCountUpdate();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fab_nav) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                NavigationHelper.showNewMessageFragmentOrFreePhoneDialog(activity);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.debug(TAG, "onDestroy");
        // Drops queued refreshes and stops any running removal so their results are not delivered
        // to a destroyed fragment.
        pendingMessages.clear();
        subscriptions.unsubscribe();
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dataLoadingReceiver);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu mainMenu) {
        Log.debug(TAG, "onPrepareOptionsMenu");

        if (isActiveFragment() && getActivity() != null) {
            // The first preparation while active forces an immediate refresh, so the list is up to
            // date whenever the fragment becomes the active one.
            if (!menuInitialized) {
                menuInitialized = true;
                requestListUpdate(true);
            }

            Log.debug(TAG, "Displaying options Menu");

            //Initial Action bar
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_menu);
            actionBar.setTitle(R.string.Message);

            // The menu is rebuilt from scratch on every preparation, so clearing it first prevents
            // the search item from being added twice.
            mainMenu.clear();

            searchMenuItem = mainMenu.add(R.string.ss_placeholder_search)
                                     .setIcon(R.drawable.bar_icon_search);
            searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS |
                    MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

            // The same SearchView is created once and reused across menu rebuilds, which keeps its
            // listener and current query.
            if (searchMenuItem.getActionView() == null) {
                if (searchView == null) {
                    searchView = new SearchView(getActivity());
                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            // Submitting does nothing extra, because filtering already happens on
                            // each text change; returning true marks the event as handled.
                            return true;
                        }

                        @Override
                        public boolean onQueryTextChange(String newText) {
                            Log.debug(TAG, "onQueryTextChange newText: " + newText);
                            // Stores the query so later list updates filter with it, then filters
                            // now and reports the match count to onFilterComplete.
                            searchText = newText;
                            adapter.getFilter()
                                   .filter(newText, ChatListFragment.this);

                            return true;
                        }
                    });
                }
                searchMenuItem.setActionView(searchView);
            }
        } else {
            // Reset the flag so the list is refreshed when the fragment is active again.
            menuInitialized = false;

            // Cancel a pending search while the fragment is not active.
            if (!TextUtils.isEmpty(searchText)) {
                // Clears the query and collapses the search view, then forces an update so the
                // unfiltered list is restored before the fragment is shown again.
                onFragmentStop();
                requestListUpdate(true);
            }
        }
    }

    @Override
    public void onFragmentStop() {
        Log.debug(TAG, "cancelSearch");
        // Nulling the query means the next list update applies the filter with no text instead of
        // the old search.
        searchText = null;
        if (searchView != null) {
            searchView.clearFocus();
        }

        if (searchMenuItem != null) {
            searchMenuItem.collapseActionView();
        }
    }

    @Override
    public void onItemClick(View view) {
        // The adapter position is read from the clicked view, so it refers to the list as
        // currently shown, filtered or not.
        int position = recyclerView.getChildAdapterPosition(view);
        DBChatRoomView roomView = adapter.getChatRoom(position);

        if (!adapter.isSelectionMode()) {
            // Find the ChatRoomFragment to be displayed
            FragmentActivity fragmentActivity = getActivity();

            if (fragmentActivity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) fragmentActivity;
                ChatRoomFragment chatRoomFragment = (ChatRoomFragment) mainActivity.findOrCreateFragment(ChatRoomFragment.class);
                // The room is looked up again by its id with a new context; when the lookup
                // returns null, nothing is opened.
                ElvavoChatRoom chatRoom = ElvavoChatRoomFactory.findChatRoom(roomView.getChatRoom().getRoomId(), new ManagedObjectContext(), getConnection());

                if (null != chatRoom) {
                    chatRoomFragment.setChatRoom2(chatRoom);
                    mainActivity.showFragment(chatRoomFragment, false);
                }
            }
        } else {
            //Disable selection for system team chats
            if (roomView.getChatRoom().getType() == ElvavoChatType.SYSTEM_TEAM) {
                // System team chats can never be selected, in selection mode or by a long click.
                return;
            }

            // In selection mode a click toggles both the selection and the pin state for the row,
            // redraws it, and invalidates the action mode so the title count and menu items are
            // recalculated.
            adapter.toggleSelection(position);
            adapter.togglePin(position);
            adapter.notifyItemChanged(position);

            if (actionMode != null) {
                actionMode.invalidate();
            }
        }
    }

    @Override
    public void onItemLongClick(View view) {
        // A long click while the action bar is showing ends selection mode; finishing the mode
        // runs onDestroyActionMode, which clears the selection.
        if (null != actionMode) {
            actionMode.finish();
            actionMode = null;

        } else {
            // Otherwise the long-pressed row becomes the first selected item and the action mode
            // is started for it.
            int position = recyclerView.getChildAdapterPosition(view);

            //Disable selection for system team chats
            DBChatRoomView roomView = adapter.getChatRoom(position);
            if (roomView.getChatRoom().getType() == ElvavoChatType.SYSTEM_TEAM) {
                return;
            }

            //Enter selection mode
            adapter.setSelectionMode(true);
            //Toggle current
            adapter.toggleSelection(position);
            // startSupportActionMode calls onCreateActionMode, which sets actionMode, so the
            // invalidate below normally runs and shows the count 1.
            adapter.togglePin(position);
            adapter.notifyItemChanged(position);
            //Show contextual action bar
            ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
            //Update number of items selected
            if (actionMode != null) {
                actionMode.invalidate();
            }
        }
    }

    /**
     * Receives the number of rows left after filtering, both from search typing and from the
     * filter reapplied in each list update.
     */
    @Override
    public void onFilterComplete(int count) {
        // Show the empty view when no chat matches the filter
        emptyView.setVisibility(count > 0 ? View.GONE : View.VISIBLE);
    }

    private BroadcastReceiver dataLoadingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.debug(TAG, "mChatRoomListDataLoadingReceiver.onReceive action: " + intent.getAction());
            // Only the chat list update action is handled, matching the filter used at
            // registration.
            if (intent.getAction() != null && intent.getAction().equals("com.elvavo.elvavo.event.chat_list_updated")) {
                // Missing extra counts as the first page, so it is refreshed immediately; later
                // pages go through the one-second rate limit.
                boolean firstLoadPage = intent.getBooleanExtra("extra_first_load_page", true);
                loadDataFromCache();
                if (adapter != null) {
                    // The footer flag follows the same page flag, and the update is skipped if the
                    // view and adapter do not exist yet; onViewCreated then shows the cached list.
                    adapter.setShowFooter(firstLoadPage);
                    requestListUpdate(firstLoadPage);
                }
            }
        }
    };

    private void loadDataFromCache() {
        // Replaces the local reference with whatever list the application currently caches, which
        // may still be null.
        roomList = ApplicationClass.getInstance().getChatRoomViews();
        Log.debug(TAG, roomList != null ? "retrieveDataFromCache() mData.size(): " + roomList.size() : "mData == null");
    }

    private void requestListUpdate(boolean immediate) {
        Log.debug(TAG, "updateData, force = " + immediate);

        // true sends a direct update; false sends a request that processMessage may postpone or
        // merge with one already pending.
        if (immediate) {
            handler.sendEmptyMessage(MSG_UPDATE_LIST_DATA);
        } else {
            handler.sendEmptyMessage(MSG_REQ_UPDATE_LIST_DATA);
        }
    }

    /**
     * Static and holding only a weak reference, so queued and delayed messages do not keep a
     * destroyed fragment in memory.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<ChatListFragment> fragmentRef;

        public MyHandler(ChatListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            ChatListFragment chatRoomList = fragmentRef.get();
            // Messages that outlive the fragment are dropped here.
            if (chatRoomList == null) {
                Log.debug("This fragment has been released already.");
                return;
            }

            chatRoomList.processMessage(msg);
        }
    }

    private void deleteSelectedRooms(final Set<Integer> positions) {
        // The progress dialog stays until the removal reports success or failure; both callbacks
        // dismiss it.
        final ElvavoProgressDialog dialog = new ElvavoProgressDialog();
        dialog.setFragmentManager(getFragmentManager());
        dialog.setMessage(getString(R.string.PLEASE_WAIT));
        dialog.showProgress();

        // Removal runs on the io scheduler and the result is handled on the main thread. The rooms
        // are resolved from the positions on the main thread before removal starts.
        // The result is the sum of what removeChatRoom returns for each room.
        final ArrayList<String> roomIds = new ArrayList<>();
        // Rooms are resolved from the positions before the background work starts, because the
        // positions only fit the adapter as it is now.
        final List<DBChatRoom> rooms = new ArrayList<>();
        // positions is the copy taken when the menu item was clicked, so clearing the selection
        // when the action mode ends does not empty it.
        for (Integer pos : positions) {
            rooms.add(adapter.getChatRoom(pos).getChatRoom());
        }
        Subscription subscription = Observable.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // Example: removing three rooms whose calls return 1, 0 and 1 gives a result of 2,
                // which triggers the count and notification updates below.
                int roomCount = 0;

                for (DBChatRoom chatRoom : rooms) {
                    // Each removal runs on the io thread; an exception skips the rest of the rooms
                    // and reaches the error callback instead.
                    roomCount += ElvavoChatRoomFactory.removeChatRoom(chatRoom.getRoomId(), chatRoom.getType());
                    // The ids are added on the io thread and read on the main thread only after
                    // the result arrives, so the list is complete when it is handed to the update
                    // service.
                    roomIds.add(chatRoom.getRoomId());
                }

                return roomCount;
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Integer>() { // Call result
                    @Override
                    public void call(Integer result) {
                        // The service receives every processed room id, even when none of the
                        // removals counted anything.
                        dialog.dismiss();
                        UpdateChatRoomListService.startRemoveRoomList(ApplicationClass.getInstance(), roomIds);
                        // Counts and notifications are only refreshed when at least one removal
                        // returned a positive amount.
                        if (result > 0) {
                            ApplicationClass.getInstance().broadcastMessageCountUpdate();
                            ApplicationClass.getInstance().clearMessageNotifications();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // On failure only the dialog is closed; the list is not refreshed and no
                        // error is shown to the user.
                        dialog.dismiss();
                        Log.error(TAG, "Removing chat rooms failed: " + throwable);
                    }
                });

        subscriptions.add(subscription);
    }

    /**
     * True when no selected chat is pinned; with nothing selected the loop never runs and the
     * result is true.
     */
    private boolean noneSelectedPinned() {
        for (Integer pos : adapter.getSelectedPositions()) {
            if (ChatRoomPinManager.isPinned(adapter.getChatRoom(pos).getChatRoom().getRoomId())) {
                return false;
            }
        }

        return true;
    }

    /**
     * True only when every selected chat is pinned; with nothing selected the result is also true.
     */
    private boolean allSelectedPinned() {
        for (Integer pos : adapter.getSelectedPositions()) {
            if (!ChatRoomPinManager.isPinned(adapter.getChatRoom(pos).getChatRoom().getRoomId())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Counts the positions that are selected, pinned or both, each position counted once.
     */
    private boolean hasManySelected() {
        // Example: rows 1 and 2 selected and rows 2 and 5 pinned give the union {1, 2, 5}, size 3,
        // so pin and unpin stay available; one more row in either set makes 4 and hides both.
        Set<Integer> selectedPinned = Sets.union(adapter.getSelectedPositions(), adapter.getPinnedPositions());
        return selectedPinned.size() > 3;
    }

    private void processMessage(Message msg) {
        Log.debug(TAG, "handleMessage() msg: " + msg);

        FragmentActivity activity = getActivity();
        if (activity == null || !isAdded()) {
            Log.error(TAG, "getActivity() = " + getActivity() + " isAdded() = " + isAdded());
            return;
        }

        // While paused the message is copied and queued, because the Looper recycles the original
        // once handleMessage returns and its fields could be reused.
        if (!isResumed()) {
            Log.debug(TAG, "!isResumed()");
            // The copy keeps what, both arguments, obj and the data bundle, so the replayed
            // message is handled exactly like the original.
            Message tmpMsg = this.handler.obtainMessage();
            tmpMsg.what = msg.what;
            tmpMsg.arg1 = msg.arg1;
            tmpMsg.arg2 = msg.arg2;
            tmpMsg.obj = msg.obj;
            tmpMsg.setData(msg.getData());
            pendingMessages.add(tmpMsg);
            return;
        }

        // One timestamp serves both the rate-limit calculation and the recorded update time.
        long now = System.currentTimeMillis();

        switch (msg.what) {
            case MSG_REQ_UPDATE_LIST_DATA: {
                // Refresh requests are ignored entirely while another fragment is active; the menu
                // preparation forces an update when this one becomes active again.
                final boolean displayOptionsMenu = isActiveFragment();
                Log.debug(TAG, "MSG_REQ_UPDATE_LIST_DATA shouldDisplayOptionsMenu()" + displayOptionsMenu);

                if (displayOptionsMenu) {
                    // Example: a request 400 ms after the last update schedules the update 600 ms
                    // later, while further requests within that time add nothing because an update
                    // is already pending.
                    long fromLastToNow = now - lastUpdateTime;
                    Log.debug(TAG, "fromLastToNow: " + fromLastToNow);
                    if (fromLastToNow >= 1000) {
                        // Update immediately if it has been a long time since the last update is made.
                        handler.sendEmptyMessage(MSG_UPDATE_LIST_DATA);
                    } else if (!handler.hasMessages(MSG_UPDATE_LIST_DATA)) {
                        Log.debug(TAG, "!mHandler.hasMessages(MSG_UPDATE_LIST_DATA)");
                        // A request that comes 1000 ms or more after the last update is applied at
                        // once instead of being delayed.
                        handler.sendEmptyMessageDelayed(MSG_UPDATE_LIST_DATA, 1000 - fromLastToNow);
                    }
                }
                break;
            }

            case MSG_UPDATE_LIST_DATA:
                Log.debug(TAG, "MSG_UPDATE_LIST_DATA mData: " + roomList +
                        " mActionMode: " + actionMode +
                        " mAlertDialog: " + alertDialog);
                if (roomList != null) {
                    // Dropping pending updates prevents a delayed update from redrawing the same
                    // list again right after this one.
                    handler.removeMessages(MSG_UPDATE_LIST_DATA);
                    lastUpdateTime = now;
                    adapter.setChatRooms(roomList);
                    // Reapplying the current query keeps search results in place and updates the
                    // empty view through onFilterComplete.
                    adapter.getFilter().filter(searchText, this);
                }

                //Clear action mode
                if (null != actionMode) {
                    // Selection and the delete dialog are ended on every update, even when no list
                    // was cached, because their positions refer to the list as it was before.
                    actionMode.finish();
                    actionMode = null;
                }

                //Clear dialog
                if (null != alertDialog) {
                    // Dismissing the dialog also runs its dismiss listener, which would clear the
                    // field as well; it is set to null here explicitly.
                    alertDialog.dismiss();
                    alertDialog = null;
                }
                break;
        }
    }

    /**
     * Owns the selection action bar: builds its menu, matches item visibility to the current
     * selection, and runs the chosen action on the selected positions.
     */
    private class MActionModeCallback implements ActionMode.Callback {
        private MenuItem pinItem;
        private MenuItem unpinItem;
        private MenuItem deleteItem;
        private MenuItem infoItem;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            //Inflate the action menu
            actionMode = mode;
            // The four item references are kept so onPrepareActionMode can change their visibility
            // on each invalidate without looking them up again.
            actionMode.getMenuInflater()
                      .inflate(R.menu.fragment_chat_list, menu);

            pinItem = menu.findItem(R.id.menu_item_pin);
            unpinItem = menu.findItem(R.id.menu_item_unpin);
            deleteItem = menu.findItem(R.id.menu_item_delete);
            infoItem = menu.findItem(R.id.menu_item_info);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Called after each invalidate; the title shows the number of selected chats.
            int selectedCount = adapter.getSelectedCount();

            mode.setTitle(String.valueOf(selectedCount));
            if (selectedCount != 0) {
                // When the selected and pinned rows together exceed three, neither pin nor unpin
                // is offered.
                boolean hasManySelected = hasManySelected();

                if (hasManySelected) {
                    pinItem.setVisible(false);
                    unpinItem.setVisible(false);
                } else {
                    // A mixed selection of pinned and unpinned chats shows neither item, and an
                    // all-unpinned selection shows only pin.
                    pinItem.setVisible(noneSelectedPinned());
                    unpinItem.setVisible(allSelectedPinned());
                }

                // Deleting is offered for at most ten selected chats
                if (adapter.getSelectedCount() > 10) {
                    deleteItem.setVisible(false);
                } else {
                    deleteItem.setVisible(true);
                }

                //Only supported for one at a time
                infoItem.setVisible(selectedCount == 1);

                return true;
            } else {
                // Deselecting the last row ends the mode, which clears selection through
                // onDestroyActionMode.
                mode.finish();
            }

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Copied before any action, because finishing the mode clears the adapter's selection
            // while the delete dialog still needs the positions later.
            final Set<Integer> selected = new HashSet<>(adapter.getSelectedPositions());
            FragmentActivity fragmentActivity = getActivity();

            if (!(fragmentActivity instanceof MainActivity)) {
                Log.error("Chat list has been released.");
                return false;
            } else {
                final MainActivity mainActivity = (MainActivity) fragmentActivity;

                switch (item.getItemId()) {
                    case R.id.menu_item_pin:
                        // Each selected room is pinned with the pin time the adapter reports for
                        // its row, and the list is then re-sorted so pinned rooms move into place.
                        for (Integer pos : adapter.getSelectedPositions()) {
                            ChatRoomPinManager.pin(adapter.getChatRoom(pos).getChatRoom().getRoomId(), adapter.getPinTime(pos));
                        }

                        // Pin and unpin return here after finishing the mode; the other items
                        // reach the finish call at the end.
                        adapter.sortChatRooms();
                        mode.finish();
                        return true;
                    case R.id.menu_item_unpin:
                        for (Integer pos : adapter.getSelectedPositions()) {
                            ChatRoomPinManager.unpin(adapter.getChatRoom(pos).getChatRoom().getRoomId());
                        }

                        adapter.sortChatRooms();
                        mode.finish();
                        return true;
                    case R.id.menu_item_delete:
                        // Show confirm dialog before deleting
                        AlertDialog.Builder builder = ElvavoDialogFactory.createIconDialogBuilder(mainActivity, R.string.delete_conversation, R.string.delete_conversation_message, 0);
                        // The dialog can be cancelled with Back or by tapping outside; only the
                        // positive button starts the deletion of the copied positions.
                        builder.setCancelable(true);
                        builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.setPositiveButton(R.string.DELETE, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteSelectedRooms(selected);
                            }
                        });
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // The field is only cleared if it still refers to this dialog, so
                                // dismissing an older one cannot clear a newer reference.
                                if (dialog == alertDialog) {
                                    alertDialog = null;
                                }
                            }
                        });

                        // Kept in a field so a list update can dismiss the dialog when the
                        // positions it would delete no longer match the list.
                        alertDialog = builder.create();
                        alertDialog.show();

                        // The mode ends right away while the dialog stays open; the copy in
                        // selected keeps the deletion target.
                        mode.finish();
                        return true;
                    case R.id.menu_item_info: {
                        // An empty selection leaves the switch and goes straight to finishing the
                        // mode.
                        if (selected.size() <= 0) {
                            //Nothing selected
                            break;
                        }

                        //Only 1 supported
                        int pos = selected.iterator()
                                          .next();
                        // Only the first position of the copied set is used; the menu item is
                        // shown only when exactly one chat is selected.
                        DBChatRoomView dbChatRoomView = adapter.getChatRoom(pos);
                        if (dbChatRoomView != null) {
                            DBChatRoom roomCopy = dbChatRoomView.getChatRoom();
                            // Group chats open the room info page unless they are read-only; a
                            // failure while wrapping the room is logged and nothing is shown.
                            if (roomCopy.getType() == ElvavoChatType.GROUP) {
                                // Do not show group information for read-only chat rooms
                                if (!roomCopy.isReadonly()) {
                                    ChatRoomInfoFragment chatRoomInfoFragment = (ChatRoomInfoFragment) mainActivity.findOrCreateFragment(ChatRoomInfoFragment.class);
                                    try {
                                        ElvavoChatRoom chatRoom = ElvavoChatRoomFactory.wrapChatRoom(dbChatRoomView.getChatRoom(), getConnection());
                                        chatRoomInfoFragment.setChatRoom(chatRoom);
                                        mainActivity.showFragment(chatRoomInfoFragment, true);
                                    } catch (Exception e) {
                                        Log.error(TAG, "ERROR Creating ChatRoom");
                                    }
                                }

                            } else if (dbChatRoomView.getChatRoom()
                                                     .getType() != ElvavoChatType.SYSTEM_TEAM) {
                                ElvavoChatType chatType = dbChatRoomView.getChatRoom()
                                                                       .getType();
                                // The stored participant may be a full address with a domain part
                                // or a plain number.
                                String participantIdOrNumber = dbChatRoomView.getSingleChatParticipantId();

                                String participantId;

                                // Unescape the participant id if it contains a domain part
                                if (participantIdOrNumber.contains("@")) {
                                    // participantId is the unescaped name part, used for the
                                    // native contact lookup, while participantIdOrNumber keeps the
                                    // full form for the user lookup.
                                    participantId = ElvavoStringUtils.unescapeNode(ElvavoStringUtils.parseName(participantIdOrNumber));
                                } else {
                                    participantId = participantIdOrNumber;
                                }

                                // Add sms postfix
                                if (chatType == ElvavoChatType.SMS) {
                                    // For SMS chats the carrier domain is appended, so the lookup
                                    // by jid below and the unknown-user page use the number in
                                    // address form.
                                    participantIdOrNumber += "@" + ElvavoDatabase.AppConfig.userCarrier.getString();
                                }

                                // A null user means the participant is not a known user, which
                                // leads to the unknown user page unless the chat is SMS.
                                DBElvavoUser user = ManagedObjectFactory.ElvavoUser.findElvavoUserByJid(participantIdOrNumber);

                                if (chatType == ElvavoChatType.SMS) {
                                    // Show native contact info only if the number has a native contact
                                    long contactId = ContactUtils.getContactIdByPhoneNumber(participantId);

                                    // SMS chats only open a page when the bare number matches a
                                    // native contact; otherwise nothing is shown and the mode
                                    // simply ends.
                                    if (contactId >= 0) {
                                        UserInfoFragment userInfoFragment = (UserInfoFragment) mainActivity.findOrCreateFragment(UserInfoFragment.class);
                                        userInfoFragment.setNativeContact(contactId, participantId);
                                        userInfoFragment.setContactType(ContactType.NATIVE);
                                        mainActivity.showFragment(userInfoFragment, true);
                                    }

                                } else if (user != null) {
                                    // Elvavo User
                                    if (user.getContactId() > 0) {
                                        // Elvavo user linked to a native contact
                                        UserInfoFragment userInfoFragment = (UserInfoFragment) mainActivity.findOrCreateFragment(UserInfoFragment.class);

                                        // A positive contact id links the user to a native
                                        // contact, whose details are shown together with the user
                                        // identifier derived from the full address.
                                        userInfoFragment.setNativeContact(ManagedObjectFactory.NativeContact.getNativeContact(user.getContactId()), ContactUtils.getElvavoUserIdentifier(participantIdOrNumber));
                                        userInfoFragment.setContactType(ContactType.ELVAVO);
                                        mainActivity.showFragment(userInfoFragment, true);
                                    } else {
                                        // Elvavo user without a native contact
                                        final UnknownUserInfoFragment unknownContactInfoPage = (UnknownUserInfoFragment) mainActivity.findOrCreateFragment(UnknownUserInfoFragment.class);

                                        // Users without a linked contact, and participants with no
                                        // user record, both get the unknown user page built from
                                        // the room's display name and the full address.
                                        unknownContactInfoPage.setDisplayName(dbChatRoomView.getDisplayName());
                                        unknownContactInfoPage.setJid(participantIdOrNumber);
                                        unknownContactInfoPage.setContactType(ContactType.ELVAVO);
                                        mainActivity.showFragment(unknownContactInfoPage, true);
                                    }
                                } else {
                                    // Not a Elvavo user, show the unknown user page
                                    final UnknownUserInfoFragment unknownContactInfoPage = (UnknownUserInfoFragment) mainActivity.findOrCreateFragment(UnknownUserInfoFragment.class);

                                    unknownContactInfoPage.setDisplayName(dbChatRoomView.getDisplayName());
                                    unknownContactInfoPage.setJid(participantIdOrNumber);
                                    unknownContactInfoPage.setContactType(ContactType.ELVAVO);
                                    mainActivity.showFragment(unknownContactInfoPage, true);
                                }
                            }
                        }
                    }
                }
            }

            // Reached by delete only through its own return; info, an empty selection and
            // unmatched items all finish the mode here.
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Resetting the field and the selection, then redrawing every row, ends selection mode
            // however the action bar was closed.
            actionMode = null;
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
    }
}
