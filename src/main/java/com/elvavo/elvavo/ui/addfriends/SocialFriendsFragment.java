/*
 * Shows the user's social contacts in a pull-to-refresh list, or an empty view with a connect or
 * invite button. Contacts are read from a cursor on an RxJava IO thread, then handed to the
 * adapter and header views on the Android main thread. Each load's subscription is kept in a
 * CompositeSubscription that is cancelled in onDestroy. Roster callbacks are posted to a Handler
 * that either shows the spinner or starts a reload, and local broadcasts about Facebook login
 * either reload or show an error dialog. onViewCreated must build the views before
 * updateFacebookState touches them, and the roster listener is attached only between onResume and
 * onPause.
 */
package com.elvavo.elvavo.ui.addfriends;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvavo.Log;
import com.elvavo.connect.ElvavoRoster;
import com.elvavo.connect.listener.IElvavoRosterListener;
import com.elvavo.database.DBSocialContactView;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.social.FacebookHelper;
import com.elvavo.elvavo.ui.contacts.ContactType;
import com.elvavo.elvavo.ui.contacts.UserInfoFragment;
import com.elvavo.elvavo.ui.fragmentbase.ElvavoFragmentBase;
import com.elvavo.elvavo.utils.DateUtil;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.elvavo.utils.TempFixUtils;
import com.elvavo.elvavo.widget.CustomSwipeRefreshLayout;
import com.elvavo.roster.ElvavoRosterSource;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Acts as its own click, list-item and roster listener, so the same instance is registered with
 * the invite button, the ListView and the connection's roster.
 */
public class SocialFriendsFragment extends ElvavoFragmentBase implements
        View.OnClickListener, AdapterView.OnItemClickListener, IElvavoRosterListener {
    private static final String TAG = SocialFriendsFragment.class.getSimpleName();

    /**
     * May be replaced in initViews by the parent AddFriendsFragment's CustomSwipeRefreshLayout, so
     * spinner calls go to whichever layout is actually in use.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView friendsList;
    private SocialFriendsAdapter adapter;
    private TextView itemCount;
    private TextView lastUpdateInfo;
    private FacebookHelper facebookHelper;
    /**
     * Created in onCreate; each loadFriends call adds one subscription, and onDestroy cancels them
     * all so no result arrives after the fragment is destroyed.
     */
    private CompositeSubscription subscriptions;
    /**
     * Inflated from a ViewStub in initViews; shown instead of the list when Facebook is not
     * connected or the load returns no contacts.
     */
    private View emptyView;
    private TextView emptyMessage;
    private ImageView inviteButtonImage;
    private TextView inviteButtonText;
    private View sectionHeader;

    /**
     * Only turns the refresh spinner on; the reload itself comes from the item or version
     * callbacks.
     */
    @Override
    public void onRosterChanged(ElvavoRosterSource source) {
        Log.debug(TAG, String.format("Roster start(%s)", source.name()));
        handler.sendEmptyMessage(FB_START);
    }

    @Override
    public void onRosterItemChanged(ElvavoRosterSource source, String jid, String item) {
        Log.debug(TAG, String.format("Roster update(%s)", source.name()));
        if (isAdded()) {
            handler.sendEmptyMessage(FB_UPDATE);
        } else {
            Log.error(TAG, "SocialFriendsFragment is released!");
        }
    }

    @Override
    public void onRosterVersionChanged(ElvavoRosterSource source, int version) {
        Log.debug(TAG, String.format("Roster fail(%s)", source.name()));
        if (isAdded()) {
            handler.sendEmptyMessage(FB_UPDATE);
        } else {
            Log.error(TAG, "SocialFriendsFragment is released!");
        }
    }

    @Override
    public void onAddFriendRequest(String jid, ElvavoRoster.AddFriendRequestDirection direction, boolean success) {
        Log.debug(TAG, "RosterListener onAddFriendRequestCompleted");
    }

    /**
     * One list row: the social contact read from the cursor, plus whether a matching Elvavo user
     * exists for its jid.
     */
    public static class FacebookFriend {
        boolean connected;
        DBSocialContactView contact;
    }

    /**
     * Message codes for the Handler: FB_START shows the spinner, FB_UPDATE reloads the friends.
     */
    private static final int FB_START = 1000;
    private static final int FB_UPDATE = 1001;
    /**
     * The Handler is bound to the looper of the thread that created the fragment. The isAdded
     * check drops messages that arrive after detach, so the view fields are not touched. Returning
     * true marks every message as handled, including unknown codes.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (!isAdded())
                return true;
            switch (msg.what) {
                case FB_START:
                    swipeRefreshLayout.setRefreshing(true);
                    break;

                case FB_UPDATE:
                    loadFriends();
                    break;

                default:
                    break;
            }

            return true;
        }
    });

    /**
     * A completed login reloads the state; a failed login shows an OK dialog with an error text.
     */
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elvavo.elvavo.social.facebook_login_complete.action".equals(action)) {
                updateFacebookState();
            } else if ("com.elvavo.elvavo.social.facebook_login_failure.action".equals(action)) {
                AlertDialog.Builder builder = ElvavoDialogFactory.createOkDialogBuilder(getContext(), R.string.ERROR, R.string.ERROR_14);
                // The dialog factory can return null, and in that case only an error is logged.
                if (builder == null) {
                    Log.e("Cannot create AlertDialog.Builder!");
                } else {
                    builder.create().show();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        facebookHelper = FacebookHelper.getInstance();
        facebookHelper.isFacebookConnected();

        subscriptions = new CompositeSubscription();

        // The receiver is registered here and unregistered in onDestroy, so it spans the whole
        // fragment lifecycle rather than just the visible view.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getContext());

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.elvavo.elvavo.social.facebook_login_complete.action");
        filter.addAction("com.elvavo.elvavo.social.facebook_login_failure.action");

        lbm.registerReceiver(loginReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.add_friends_listview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initViews must run first, because updateFacebookState writes to emptyView, emptyMessage
        // and the invite button views that it assigns.
        initViews(view);
        updateFacebookState();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.debug(TAG, "onResume");

        // The listener is added only while resumed and removed in onPause, so roster events are
        // not received in the background.
        if(null != getConnection() && null != getConnection().getRoster()) {
            getConnection().getRoster().addRosterListener(this);
        }
    }

    @Override
    public void onPause(){
        Log.debug(TAG, "onPause");
        super.onPause();

        if(null != getConnection() && null != getConnection().getRoster()) {
            getConnection().getRoster().removeRosterListener(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        subscriptions.unsubscribe();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(loginReceiver);
    }

    @Override
    public void onClick(View v) {
        // Only the invite button is handled. It starts Facebook login when not connected and does
        // nothing when already connected.
        switch (v.getId()) {
            case R.id.dialog_invite_friends_btn:
                if (!facebookHelper.isFacebookConnected()) {
                    facebookHelper.login(this);
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter maps the list position to a FacebookFriend. The detail screen opens as a
        // SOCIAL contact through MainActivity, so the host must be a MainActivity.
        final FacebookFriend friend = adapter.getFriend(position);
        final UserInfoFragment userInfoFragment = new UserInfoFragment();
        userInfoFragment.setSocialContact(friend.contact);
        userInfoFragment.setContactType(ContactType.SOCIAL);
        MainActivity activity = (MainActivity) getActivity();
        activity.showFragment(userInfoFragment, true);
    }

    private void initViews(View root) {
        swipeRefreshLayout = (SwipeRefreshLayout) root
                .findViewById(R.id.swipeRefreshLayout);

        boolean customLayoutUsed = false;
        // When nested inside AddFriendsFragment with a custom layout, this fragment's own layout
        // is disabled and the parent's takes over. canChildScrollUp lets the parent start a pull
        // only when the list is at its top.
        final Fragment contentFragment = ((MainActivity) getActivity()).getContentFragment();
        if (contentFragment instanceof AddFriendsFragment) {
            final CustomSwipeRefreshLayout customSwipeRefreshLayout =
                    ((AddFriendsFragment) contentFragment).getSwipeRefreshLayout();
            if (customSwipeRefreshLayout != null) {
                swipeRefreshLayout.setEnabled(false);

                customSwipeRefreshLayout.setEnabled(true);
                customSwipeRefreshLayout.setEventListener(new CustomSwipeRefreshLayout.EventListener() {
                    @Override
                    public boolean canChildScrollUp() {
                        return !isListAtTop();
                    }
                });
                swipeRefreshLayout = customSwipeRefreshLayout;
                customLayoutUsed = true;
            }
        }

        // Applied after the possible swap, so the colours and the listener land on the layout that
        // is actually active.
        swipeRefreshLayout.setColorSchemeResources(R.color.elvavo_blue, R.color.elvavo_green,
                R.color.elvavo_amber, R.color.elvavo_grey);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.info(TAG, "onRefresh called from SwipeRefreshLayout");
                // A pull refreshes only when connected. Otherwise the spinner is stopped at once
                // so it does not spin with nothing to load.
                if (facebookHelper.isFacebookConnected()) {
                    lastUpdateInfo.setVisibility(View.VISIBLE);
                    sectionHeader.setVisibility(View.GONE);

                    swipeRefreshLayout.setRefreshing(true);
                    loadFriends();
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        friendsList = (ListView) root.findViewById(R.id.friends_list);
        friendsList.setOnItemClickListener(this);
        adapter = new SocialFriendsAdapter(getContext(), getConnection());
        friendsList.setAdapter(adapter);

        // With its own layout, swipe is enabled only at the top of the list. For example, when the
        // first visible position is 3, swiping is disabled and the gesture scrolls the list
        // instead.
        if (!customLayoutUsed) {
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

        sectionHeader = root.findViewById(R.id.section_header);
        TextView sectionHeaderTextView = (TextView) root.findViewById(R.id.section_header_text);
        sectionHeaderTextView.setText(R.string.add_friends_subtitle_social);

        itemCount = (TextView) root.findViewById(R.id.item_count);
        // Blank until a load reports a count.
        itemCount.setText("");

        lastUpdateInfo = (TextView) root.findViewById(R.id.last_update_info);
        lastUpdateInfo.setVisibility(View.GONE);
        updateLastUpdateTime();

        ViewStub emptyViewStub = (ViewStub) root.findViewById(R.id.view_stub_social);
        // A ViewStub replaces itself with its layout on inflate, so this works once per created
        // view hierarchy.
        emptyView = emptyViewStub.inflate();
        // Being clickable makes the empty view consume touches instead of passing them to views
        // beneath it.
        emptyView.setClickable(true);

        emptyView.findViewById(R.id.dialog_invite_friends_btn).setOnClickListener(this);
        inviteButtonText = (TextView) emptyView.findViewById(R.id.dialog_invite_friends_btn_text);
        inviteButtonImage = (ImageView) emptyView.findViewById(R.id.dialog_invite_friends_btn_image);
        emptyMessage = (TextView) emptyView.findViewById(R.id.contacts_empty);
    }

    /**
     * An empty list counts as being at the top. Otherwise the first item must be at position 0
     * with its top edge at 0. If it is scrolled 10 px up, getTop() is -10 and the result is false.
     * A null list gives false.
     */
    private boolean isListAtTop() {
        return null != friendsList &&
                (friendsList.getChildCount() == 0 ||
                        friendsList.getFirstVisiblePosition() == 0 &&
                                friendsList.getChildAt(0).getTop() == 0);
    }

    private void updateLastUpdateTime() {
        // Defaults to the current time when nothing is stored, so the first display reads as just
        // updated. A stored 0 skips the text update.
        long time = PrefStore.getLong("com.elvavo.social.friend.last.update.time", System.currentTimeMillis());

        if (this.getActivity() != null && lastUpdateInfo != null && time != 0) {
            String dateString = DateUtil.formatDateTime(new Date(time), getActivity());
            lastUpdateInfo.setText(getString(R.string.last_updated, dateString));
        }
    }

    private void loadFriends() {
        // Builds the whole list off the main thread, then replaces the adapter contents and header
        // state in one step on the main thread.
        Subscription subscription = Observable.fromCallable(new Callable<List<FacebookFriend>>() {
            @Override
            public List<FacebookFriend> call() throws Exception {
                List<FacebookFriend> facebookFriendList = new ArrayList<>();

                // The query has no selection or sort arguments, so every row the helper returns
                // becomes a friend.
                Cursor cursor = TempFixUtils.queryContacts(null, null, null, null);
                if (cursor != null && !cursor.isClosed()) {
                    if (cursor.moveToFirst()) {
                        do {
                            DBSocialContactView contact = ManagedObjectFactory.newSocialContactView();
                            contact.loadFromCursor(cursor);

                            FacebookFriend friend = new FacebookFriend();
                            friend.contact = contact;
                            // connected is true when a local Elvavo user record exists for the
                            // contact's jid.
                            friend.connected = ManagedObjectFactory.ElvavoUser.findElvavoUserByJid(contact.getJid()) != null;

                            facebookFriendList.add(friend);

                        } while (cursor.moveToNext());
                    }
                    // Closed here on the background thread after the last row has been copied into
                    // the list.
                    cursor.close();
                }

                return facebookFriendList;
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<FacebookFriend>>() {
                    @Override
                    public void call(List<FacebookFriend> facebookFriendList) {
                        // Every completed load, including an empty one, stops the spinner and
                        // stores the current time as the last update.
                        swipeRefreshLayout.setRefreshing(false);

                        PrefStore.putLong("com.elvavo.social.friend.last.update.time", System.currentTimeMillis());
                        updateLastUpdateTime();

                        // A non-empty result shows the list, header and count, for example 5
                        // contacts gives "(5)". An empty result hides them and shows the
                        // connected-but-empty message with the invite button.
                        if (facebookFriendList.size() > 0) {
                            friendsList.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);

                            sectionHeader.setVisibility(View.VISIBLE);
                            itemCount.setText("(" + String.valueOf(facebookFriendList.size()) + ")");
                            lastUpdateInfo.setVisibility(View.VISIBLE);

                            adapter.setFriends(facebookFriendList);
                        } else {
                            sectionHeader.setVisibility(View.GONE);
                            itemCount.setText("");
                            lastUpdateInfo.setVisibility(View.GONE);

                            friendsList.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                            emptyMessage.setText(R.string.TABLE_EMPTY_CONTACTS_FACEBOOK_CONNECTED);

                            inviteButtonText.setText(R.string.ss_invite_friends);
                            inviteButtonImage.setImageResource(R.drawable.ico_add_friend);
                        }
                    }
                });
        // Tracked so onDestroy can cancel a load that is still running.
        subscriptions.add(subscription);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards the login activity result so the helper can finish the Facebook login flow;
        // skipped if the helper was never created.
        if (facebookHelper != null)
            facebookHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * When connected, the empty view's text and button are updated only once a load finishes. When
     * not connected, the empty view shows a connect prompt with the app name, and the list
     * visibility is left as it was.
     */
    private void updateFacebookState() {
        if (facebookHelper.isFacebookConnected()) {
            loadFriends();
        } else {
            emptyView.setVisibility(View.VISIBLE);
            emptyMessage.setText(getString(R.string.TABLE_EMPTY_CONTACTS_FACEBOOK_DISCONNECTED, getString(R.string.app_name)));
            inviteButtonText.setText(R.string.FACEBOOK_CONNECT);
            inviteButtonImage.setImageResource(R.drawable.button_facebook);
        }
    }
}
