/*
 * Lets the user pick where to forward one message, using four tabs over a single ListView:
 * contacts, recent chats, group chats and social contacts. The contact tabs use the base class's
 * ChatContactsAdapter, whose cursor arrives through onLoadFinished. The two chat tabs swap in a
 * TempChatListAdapter. That adapter is fed from the app-wide chat room view list, filtered once
 * per tab and cached, then narrowed by filterKey on each search keystroke. Picking a row opens a
 * confirmation dialog. On OK, an EventListener may take over; otherwise the message is forwarded
 * and MainActivity switches to the target chat room. isTextMessage is read only when the recents
 * cache is first built, so setForwardMessage must run before the recents tab loads for it to
 * affect which rooms appear.
 */
package com.elvavo.elvavo.im.fragment.chatContacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.m800.sdk.IM800Room;
import com.elvavo.Log;
import com.elvavo.chat.ElvavoChatMember;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.chat.ElvavoMessage;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.database.DBChatRoomView;
import com.elvavo.database.DBElvavoUser;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.im.emoticon.EmojiImageGetter;
import com.elvavo.elvavo.im.emoticon.ElvavoEmoticonUtils;
import com.elvavo.elvavo.im.fragment.chatRoom.ChatRoomFragment;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.ui.chatlist.ChatsListFragment;
import com.elvavo.elvavo.ui.chatlist.TempChatListAdapter;
import com.elvavo.elvavo.ui.contacts.ContactType;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.ImageUtils;
import com.elvavo.elvavo.utils.LanguageUtil;
import com.elvavo.elvavo.widget.extended.InterceptRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ForwardMessageFragment extends MemberSelectBase implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener {

    private final static String DEBUG_TAG = ForwardMessageFragment.class.getSimpleName();
    /**
     * Serves both chat tabs; showElvavoChats and showGroupChats set it on listView in place of the
     * contact adapter.
     */
    private TempChatListAdapter mChatRoomAdapter;
    /**
     * Shared chat room views from ApplicationClass. While this is null, the chat tabs show nothing
     * until ChatListDataLoadListener fills it.
     */
    private List<DBChatRoomView> mData;
    /**
     * Non-null only from registration in onCreate until the first matching broadcast, so onDestroy
     * unregisters only a listener that never fired.
     */
    private ChatListDataLoadListener mDataListener;
    /**
     * True only for a non-null message whose content type is sms or normal; decides whether SMS
     * rooms are offered as targets.
     */
    private boolean isTextMessage;
    /**
     * Unfiltered recents, built once from mData on first use and then reused; a search builds a
     * new filtered list each time and leaves this cache unchanged.
     */
    private List<DBChatRoomView> mElvavoChatData;
    boolean mScrollToEndPlease;
    private ElvavoMessage mElvavoMessage;
    private View mElvavoChatButton;
    private View mElvavoGroupChatButton;
    /**
     * Renders emoji at size 16 inside the confirmation dialog text.
     */
    private EmojiImageGetter mEmojiGetter16sp;
    /**
     * Unfiltered group chats, cached the same way as mElvavoChatData.
     */
    private List<DBChatRoomView> mGroupChatData;
    /**
     * Menu item with id 144, rebuilt on every onPrepareOptionsMenu call for every tab except
     * recents.
     */
    private MenuItem mSearchButton;
    /**
     * Created once and then reattached to each rebuilt search item, so its listener and max width
     * are set only once.
     */
    private SearchView mSearchView;
    /**
     * One shared instance; setContactChecked stores the tapped row's checkbox on it before each
     * chooser opens.
     */
    private ContactOptionsMenuListener mContactOptionsMenuListener;
    /**
     * When set and it returns true for a room, the default forward and navigation are skipped.
     */
    private EventListener mEventListener;
    private View mElvavoContactButton;
    private View mFacebookContactButton;

    /**
     * Stores the message to forward and derives isTextMessage from it. For example, a message of
     * type normal gives true, any other type gives false, and null gives false without reading a
     * type.
     */
    public void setForwardMessage(ElvavoMessage elvavoMessage) {
        mElvavoMessage = elvavoMessage;
        isTextMessage = mElvavoMessage != null && (mElvavoMessage.getContentType() == IM800Message.MessageContentType.sms || mElvavoMessage.getContentType() == IM800Message.MessageContentType.normal);
    }

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the language is in place before the base class sets
        // itself up.
        LanguageUtil.initLanguage(getActivity(), ApplicationClass.getInstance().getConnection());
        super.onCreate(savedInstanceState);
        // Needed so onPrepareOptionsMenu is called and the search item can be added.
        setHasOptionsMenu(true);
        // Keeps a type the base class already set; otherwise starts on the contacts type.
        contactType = (contactType == null) ? ContactType.ELVAVO : contactType;
        mEmojiGetter16sp = new EmojiImageGetter(16, ApplicationClass.getInstance());

        mContactOptionsMenuListener = new ContactOptionsMenuListener();

        mChatRoomAdapter = new TempChatListAdapter(ApplicationClass.getInstance().getApplicationContext());
        // May be null if the chat list has not loaded yet; the chat tabs then wait for the
        // broadcast below.
        mData = ApplicationClass.getInstance().getChatRoomViews();
        // Without an activity, neither the receiver nor the contact adapter is created, and
        // adapter stays null.
        if (getActivity() != null) {
            if (mData == null) {
                mDataListener = new ChatListDataLoadListener();
                // Listens on the local broadcast manager for the same action string that
                // ChatListDataLoadListener checks.
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDataListener, new IntentFilter("com.elvavo.elvavo.event.chat_list_updated"));
            }

            // Created without a cursor; the contact cursor is handed over later in onLoadFinished
            // through the base class.
            adapter = new ChatContactsAdapter(getActivity(), null, true, false);
            adapter.setFunctionsInterface(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        interceptLayout = (InterceptRelativeLayout) inflater.inflate(R.layout.chat_user_list, container, false);
        listView = (ListView) interceptLayout.findViewById(R.id.contacts_listview);
        titleView = (TextView) interceptLayout.findViewById(R.id.search_result_empty);
        emptyStub = (ViewStub) interceptLayout.findViewById(R.id.no_contact_dialog_stub);

        mElvavoContactButton = interceptLayout.findViewById(R.id.btn_elvavo_contact);
        mElvavoChatButton = interceptLayout.findViewById(R.id.btn_elvavo_chat);
        mElvavoGroupChatButton = interceptLayout.findViewById(R.id.btn_elvavo_group_chat);
        mFacebookContactButton = interceptLayout.findViewById(R.id.btn_facebook_contact);

        // headerView holds the footer layout with the contacts_count text. It is added as a list
        // footer here, before initView sets any adapter.
        headerView = inflater.inflate(R.layout.contact_list_footer, listView, false);
        listView.addFooterView(headerView);

        // The bottom bar and start button are hidden because each pick goes straight to a
        // confirmation dialog instead of a multi-select submit.
        interceptLayout.findViewById(R.id.bottom_bar_layout).setVisibility(View.GONE);
        interceptLayout.findViewById(R.id.start_button).setVisibility(View.GONE);

        // Tabs show either text labels or icons, depending on config. In icon mode, the Facebook
        // tab's divider is hidden.
        if (ConfigUtils.isTextInTabEnabled()) {
            TextView textView = (TextView) mElvavoContactButton.findViewById(R.id.textIndicator);
            textView.setText(R.string.Contacts);
            textView.setVisibility(View.VISIBLE);
            textView = (TextView) mElvavoChatButton.findViewById(R.id.textIndicator);
            textView.setText(R.string.tab_recents_shatel);
            textView.setVisibility(View.VISIBLE);
            textView = (TextView) mElvavoGroupChatButton.findViewById(R.id.textIndicator);
            textView.setText(R.string.tab_group_shatel);
            textView.setVisibility(View.VISIBLE);
            textView = (TextView) mFacebookContactButton.findViewById(R.id.textIndicator);
            textView.setText(R.string.ss_facebook);
            textView.setVisibility(View.VISIBLE);
        } else {
            ImageView imageView = (ImageView) mElvavoContactButton.findViewById(R.id.tabIndicator);
            ImageUtils.setTabIcon(getActivity(), imageView);
            imageView = (ImageView) mElvavoChatButton.findViewById(R.id.tabIndicator);
            imageView.setImageDrawable(ImageUtils.createTabStateDrawable(getActivity(), R.drawable.tab_contacts_recent));
            imageView = (ImageView) mElvavoGroupChatButton.findViewById(R.id.tabIndicator);
            imageView.setImageDrawable(ImageUtils.createTabStateDrawable(getActivity(), R.drawable.tab_contacts_group));
            imageView = (ImageView) mFacebookContactButton.findViewById(R.id.tabIndicator);
            imageView.setImageDrawable(ImageUtils.createTabStateDrawable(getActivity(), R.drawable.tab_contacts_facebook));
            mFacebookContactButton.findViewById(R.id.tab_divider).setVisibility(View.GONE);
        }

        // Marks the tab for the current contactType before the view is returned. onClick calls
        // this again once a tab is chosen.
        updateTabStatus();
        return interceptLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // initView runs before super.onViewCreated, so listeners, the adapter and the first tab
        // choice are already in place when the base class continues.
        initView();
        super.onViewCreated(view, savedInstanceState);
    }

    public void initView() {
        mElvavoContactButton.setOnClickListener(this);
        mElvavoChatButton.setOnClickListener(this);
        mElvavoGroupChatButton.setOnClickListener(this);
        mFacebookContactButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);
        headerView.setOnTouchListener(this);
        listView.setAdapter(adapter);
        applyTabConfig();
        // A count of one means only the contacts tab is visible. The tab bar is then collapsed to
        // zero height instead of being shown with a single tab.
        if (getNumOfTabEnabled() == 1) {
            View tabContainer = interceptLayout.findViewById(R.id.tab_container);
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)tabContainer.getLayoutParams();
            param.height = 0;
            tabContainer.setLayoutParams(param);
        }
        // performClick runs onClick, which sets contactType, loads the list, updates the tabs,
        // clears search and rebuilds the menu. Recents is preferred when enabled.
        if (isRecentTabEnabled()) {
            mElvavoChatButton.performClick();
        } else {
            mElvavoContactButton.performClick();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Menu preparation can arrive after the fragment has detached; without the activity there
        // is no action bar to configure.
        if(getActivity() == null)
        {
            Log.w("Activity is null!");
            return;
        }

        // When the base class says not to show the menu, the else branch refreshes the list and
        // drops any search instead.
        if (shouldDisplayOptionsMenu()) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_close);
            actionBar.setTitle(R.string.Contacts);

            // The menu is rebuilt from scratch each time, so the search item only exists on tabs
            // that allow searching.
            menu.clear();
            // The recents tab gets no search item; the group and contact tabs do.
            if (contactType != ContactType.ELVAVO_CHAT) {
                mSearchButton = menu.add(1000, 144, 0, "search").setIcon(R.drawable.btn_friend_search);
                // Shown as an icon that expands into the search view; collapsing it fires the
                // listener below.
                MenuItemCompat.setShowAsAction(mSearchButton, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                MenuItemCompat.setOnActionExpandListener(mSearchButton, new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        if (mSearchView != null) {
                            mSearchView.onActionViewExpanded();
                        }
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        if (mSearchView != null) {
                            mSearchView.onActionViewCollapsed();
                        }
                        // Refreshes the list for the current tab once the search view closes.
                        updateAdapter();
                        return true;
                    }
                });
                // A search item that already has an action view keeps it; otherwise the single
                // SearchView is created once and attached.
                if (mSearchButton.getActionView() == null) {
                    if (mSearchView == null) {
                        mSearchView = new SearchView(getActivity());
                        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                            @Override
                            public boolean onQueryTextSubmit(String query) {
                                // Submit does nothing extra because filtering already happens on
                                // every text change.
                                return true;
                            }

                            @Override
                            public boolean onQueryTextChange(String newText) {
                                boolean result = false;
                                Log.d(DEBUG_TAG, "onQueryTextChange");
                                if (headerView == null) {
                                    Log.wtf(DEBUG_TAG, "mFooterView = null!!");
                                } else {
                                    // An empty query clears filterKey so the data getters skip
                                    // filtering. The footer count is hidden while a query is
                                    // active.
                                    if (!TextUtils.isEmpty(newText)) {
                                        headerView.setVisibility(View.GONE);
                                        filterKey = newText;
                                    } else {
                                        filterKey = null;
                                        headerView.setVisibility(View.VISIBLE);
                                    }
                                    updateAdapter();
                                    result = true;
                                }
                                return result;
                            }
                        });
                        // Caps the search view at the screen width so it can span the whole action
                        // bar.
                        WindowManager mWinMgr = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                        Point size = new Point();
                        mWinMgr.getDefaultDisplay().getSize(size);
                        mSearchView.setMaxWidth(size.x);
                    }
                    MenuItemCompat.setActionView(mSearchButton, mSearchView);
                }
            }
        } else {
            // With the menu hidden, the contact tabs refresh and any search state is cleared. The
            // recents tab has no search to clear.
            if (contactType != ContactType.ELVAVO_CHAT) {
                updateAdapter();
                cancelSearch();
            }
        }
    }

    @Override
    public void onStart() {
        Log.d(DEBUG_TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.d(DEBUG_TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onStop() {
        Log.d(DEBUG_TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.d(DEBUG_TAG, "onDestroy");
        super.onDestroy();

        // Drops any selection left over so it does not outlive the fragment.
        selectedContacts.clear();
        selectedNumbers.clear();

        // mDataListener is null once the receiver has fired and unregistered itself, which avoids
        // a second unregister.
        if (getActivity() != null && mDataListener != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDataListener);
        }
    }

    @Override
    public void onDestroyView() {
        Log.d(DEBUG_TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // 144 is the search item id set in onPrepareOptionsMenu; selecting it expands the search
        // view.
        if (item.getItemId() == 144) {
            item.expandActionView();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The listener is set only on the footer view. It returns true, consuming the touch, only
        // when the view id is contact_list_footer.
        return v.getId() == R.id.contact_list_footer;
    }

    /**
     * Order matters: contactType must be set before updateAdapter and updateTabStatus read it,
     * and the menu is rebuilt last so search visibility follows the new tab.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_elvavo_contact) {
            contactType = ContactType.ELVAVO;
        } else if (id == R.id.btn_elvavo_chat) {
            contactType = ContactType.ELVAVO_CHAT;
        } else if (id == R.id.btn_elvavo_group_chat) {
            contactType = ContactType.ELVAVO_GROUP_CHAT;
        } else if (id == R.id.btn_facebook_contact) {
            contactType = ContactType.SOCIAL;
        }
        updateAdapter();
        updateTabStatus();
        cancelSearch();
        // Invalidating the menu triggers onPrepareOptionsMenu again, which adds or removes the
        // search item for the new tab.
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Reset on every row click.
        mScrollToEndPlease = false;
        if (contactType == ContactType.ELVAVO_CHAT || contactType == ContactType.ELVAVO_GROUP_CHAT) {
            try {
                // On the chat tabs, the row position indexes mChatRoomAdapter. The room is looked
                // up by id, and any exception is logged so the click is simply dropped.
                ElvavoChatRoom chatRoom = ElvavoChatRoom.getChatRoom(((DBChatRoomView) mChatRoomAdapter.getItem(position)).getChatRoom().getRoomId());
                selectElvavoChatRoom(chatRoom);
            } catch (Exception e) {
                Log.e(DEBUG_TAG, "onItemClick error", e);
            }
        } else {
            // Contact rows carry their view holder as a tag; a click on a view without one is
            // ignored.
            ChatContactsAdapter.ChatContactsAdapterViewHolder cache = (ChatContactsAdapter.ChatContactsAdapterViewHolder) v.getTag();
            if (cache != null) {
                // A social contact is taken by its single jid and goes straight to confirmation,
                // with no chooser.
                if (contactType == ContactType.SOCIAL) {
                    List<String> list = new ArrayList<>();
                    list.add(cache.userView.getJid());
                    addSelectedContact(cache.userId, list, contactType, new WeakReference<CheckBox>(cache.checkBox));
                    forwardMessagesStep1(cache.userView.getDisplayName());
                } else {
                    // Contact-tab picks resolve the contact's jids first and may open a chooser;
                    // see setContactChecked.
                    setContactChecked(cache.userId, new WeakReference<>(cache.checkBox));
                }
            }
        }
        // Redraws visible rows so checkbox state matches the selection.
        listView.invalidateViews();
    }

    /**
     * Left empty; selection in this screen is driven by onItemClick, setContactChecked and the
     * chooser listener.
     */
    @Override
    protected void onContactSelected(ContactUtil contactUtil) {

    }

    /**
     * Exactly one tab, the one matching contactType, ends up selected.
     */
    protected void updateTabStatus() {
        updateTabStatus(mElvavoContactButton, contactType == ContactType.ELVAVO);
        updateTabStatus(mElvavoChatButton, contactType == ContactType.ELVAVO_CHAT);
        updateTabStatus(mElvavoGroupChatButton, contactType == ContactType.ELVAVO_GROUP_CHAT);
        updateTabStatus(mFacebookContactButton, contactType == ContactType.SOCIAL);
    }

    /**
     * The selected tab is also disabled, so clicking the current tab again does nothing.
     */
    private void updateTabStatus(View tab, boolean selected) {
        tab.setSelected(selected);
        tab.setEnabled(!selected);
    }

    /**
     * Starts at one for the contacts tab, which is never hidden. For example, with Facebook and
     * recents on and groups off, this gives 1 + 1 + 1 = 3.
     */
    protected int getNumOfTabEnabled() {
        int result = 1;
        if (isFacebookTabEnabled()) {
            result++;
        }
        if (isRecentTabEnabled()) {
            result++;
        }
        if (isChatGroupTabEnabled()) {
            result++;
        }

        return result;
    }

    /**
     * Only the three optional tabs are toggled; the contacts tab stays as the layout defines it.
     */
    protected void applyTabConfig() {
        if (isFacebookTabEnabled()) {
            mFacebookContactButton.setVisibility(View.VISIBLE);
        } else {
            mFacebookContactButton.setVisibility(View.GONE);
        }

        if (isRecentTabEnabled()) {
            mElvavoChatButton.setVisibility(View.VISIBLE);
        } else {
            mElvavoChatButton.setVisibility(View.GONE);
        }

        if (isChatGroupTabEnabled()) {
            mElvavoGroupChatButton.setVisibility(View.VISIBLE);
        } else {
            mElvavoGroupChatButton.setVisibility(View.GONE);
        }
    }

    public boolean isFacebookTabEnabled() {
        return ConfigUtils.isFacebookEnabled();
    }

    public boolean isRecentTabEnabled() {
        return ConfigUtils.isForwardMessageToElvavoChatEnable();
    }

    public boolean isChatGroupTabEnabled() {
        return ConfigUtils.isForwardMessageToElvavoChatGroupEnable();
    }

    /**
     * Chat tabs do nothing while mData is null; ChatListDataLoadListener calls this again once the
     * data is loaded. The contact tabs go through the base class's reloadData, and onLoadFinished
     * puts the contact adapter back on the list.
     */
    private void updateAdapter() {
        switch (contactType) {
            case ELVAVO_CHAT:
                if (mData != null) {
                    mChatRoomAdapter.setChatRooms(getElvavoChatData());
                    showElvavoChats();
                }
                break;
            case ELVAVO_GROUP_CHAT:
                if (mData != null) {
                    mChatRoomAdapter.setChatRooms(getGroupChatData());
                    showGroupChats();
                }
                break;
            case ELVAVO:
            case SOCIAL:
                reloadData();
                break;
        }
    }

    /**
     * The cached list skips invisible broadcast rooms and system team rooms. SMS rooms are kept
     * only for a text message, and even then not when the message came from an SMS room. For
     * example, an image message drops every SMS room, while a normal message from an SMS room also
     * drops them through isFromSmsToSms.
     */
    private List<DBChatRoomView> getElvavoChatData() {
        if (mElvavoChatData == null) {
            List<DBChatRoomView> elvavoChatData = new ArrayList<>();
            for (DBChatRoomView info : mData) {
                ElvavoChatType chatType = info.getChatRoom().getType();
                if (chatType == ElvavoChatType.BROADCAST_INVISIBLE || chatType == ElvavoChatType.SYSTEM_TEAM) {
                    continue;
                } else if (isTextMessage == false && chatType == ElvavoChatType.SMS) {
                    continue;
                } else if (isFromSmsToSms(info)) {
                    continue;
                }
                elvavoChatData.add(info);
            }
            mElvavoChatData = elvavoChatData;
        }
        final List<DBChatRoomView> elvavoChatData;
        // The search is a case-insensitive substring match on the override name, and rooms with an
        // empty override name never match. For example, a filterKey of "Jo" keeps a room named
        // "Johnny", because "johnny" contains "jo".
        if (TextUtils.isEmpty(filterKey)) {
            elvavoChatData = mElvavoChatData;
        } else {
            elvavoChatData = new ArrayList<>();
            for (DBChatRoomView info : mElvavoChatData) {
                if (!TextUtils.isEmpty(info.getOverrideName()) && info.getOverrideName().toLowerCase().contains(filterKey.toLowerCase())) {
                    elvavoChatData.add(info);
                }
            }
        }
        return elvavoChatData;
    }

    /**
     * Only group rooms that are not read-only can receive the forward.
     */
    private List<DBChatRoomView> getGroupChatData() {
        if (mGroupChatData == null) {
            List<DBChatRoomView> groupChatData = new ArrayList<>();
            for (DBChatRoomView info : mData) {
                if (info.getChatRoom().getType() == ElvavoChatType.GROUP && !info.getChatRoom().isReadonly()) {
                    groupChatData.add(info);
                }
            }
            mGroupChatData = groupChatData;
        }
        final List<DBChatRoomView> groupChatData;
        if (TextUtils.isEmpty(filterKey)) {
            groupChatData = mGroupChatData;
        } else {
            groupChatData = new ArrayList<>();
            for (DBChatRoomView info : mGroupChatData) {
                if (!TextUtils.isEmpty(info.getOverrideName()) && info.getOverrideName().toLowerCase().contains(filterKey.toLowerCase())) {
                    groupChatData.add(info);
                }
            }
        }
        return groupChatData;
    }

    private void showElvavoChats() {
        // Data can arrive from the broadcast after the activity has started finishing, so nothing
        // is touched then.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // An empty result hides the list. The empty layout is shown only if the base class has
        // already set it up, since it comes from a stub.
        if (mChatRoomAdapter.getCount() == 0) {
            listView.setVisibility(View.GONE);
            if (emptyLayout != null) {
                emptyLayout.setVisibility(View.VISIBLE);
                emptyText.setText(getString(R.string.No_result));
            }
        } else {
            listView.setVisibility(View.VISIBLE);
            if (emptyLayout != null) {
                emptyLayout.setVisibility(View.GONE);
            }
            // The adapter is set on every call because the contact tabs may have swapped their own
            // adapter in.
            listView.setAdapter(mChatRoomAdapter);
            mChatRoomAdapter.notifyDataSetChanged();
        }

        if (inviteButton != null) {
            inviteButton.setVisibility(View.GONE);
        }

        // The footer count is blank for zero rooms, uses the singular string for one, and formats
        // the number otherwise; five rooms, for example, pass 5 into ss_contact_elvavo_chat.
        TextView textView = (TextView) headerView.findViewById(R.id.contacts_count);
        if (textView != null) {
            int numOfContacts = mChatRoomAdapter.getCount();
            if (numOfContacts == 0) {
                textView.setText("");
            } else if (numOfContacts == 1) {
                textView.setText(R.string.ss_contact_count_one_elvavo_chat);
            } else {
                textView.setText(getString(R.string.ss_contact_elvavo_chat, numOfContacts));
            }
        }
    }

    /**
     * Same rules as showElvavoChats, using the group strings for the footer count.
     */
    private void showGroupChats() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (mChatRoomAdapter.getCount() == 0) {
            listView.setVisibility(View.GONE);
            if (emptyLayout != null) {
                emptyLayout.setVisibility(View.VISIBLE);
                emptyText.setText(getString(R.string.No_result));
            }
        } else {
            listView.setVisibility(View.VISIBLE);
            if (emptyLayout != null) {
                emptyLayout.setVisibility(View.GONE);
            }
            listView.setAdapter(mChatRoomAdapter);
            mChatRoomAdapter.notifyDataSetChanged();
        }

        if (inviteButton != null) {
            inviteButton.setVisibility(View.GONE);
        }

        TextView textView = (TextView) headerView.findViewById(R.id.contacts_count);
        if (textView != null) {
            int numOfContacts = mChatRoomAdapter.getCount();
            if (numOfContacts == 0) {
                textView.setText("");
            } else if (numOfContacts == 1) {
                textView.setText(R.string.ss_contact_count_one_elvavo_group);
            } else {
                textView.setText(getString(R.string.ss_contact_elvavo_group, numOfContacts));
            }
        }
    }

    @Override
    protected void setContactChecked(long contactId, final WeakReference<CheckBox> view) {
        List<String> excludeJids = new ArrayList<>();
        String currentUserJid = ElvavoDatabase.User.getCurrentUser();
        if (currentUserJid != null) {
            excludeJids.add(currentUserJid);
        }

        final List<DBElvavoUser> userList = ManagedObjectFactory.ElvavoUser.listElvavoUsers(contactId, null, excludeJids);
        // For example, a contact with one other account goes straight to confirmation, while one
        // with two accounts reaches the chooser.
        if (userList.size() == 1) {
            final String jid = userList.get(0).getJid();
            final ElvavoChatMember chatMember = new ElvavoChatMember(jid);
            List<String> list = new ArrayList<>();
            list.add(jid);
            addSelectedContact(contactId, list, contactType, view);
            forwardMessagesStep1(chatMember.getDisplayName());
        } else if (getContactUtil(contactId, ContactType.ELVAVO) != null) {
            removeSelectedContact(contactId, ContactType.ELVAVO);
        } else {
            // The checkbox reference must be stored before the dialog opens, because the shared
            // listener reads it when the user picks.
            mContactOptionsMenuListener.setCheckBoxReference(view);
            showSelectDialog(userList, mContactOptionsMenuListener, false);
        }
    }

    /**
     * Protected hook for a chat-tab pick; here it only opens the confirmation for that room.
     */
    protected void selectElvavoChatRoom(ElvavoChatRoom chatRoom) {
        forwardMessage(chatRoom);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d(DEBUG_TAG, "onCreateLoader");
        return super.onCreateLoader(id, args);
    }

    /**
     * Stale calls are ignored: fragment leaving or detached, a chat tab shown, or a null or closed cursor. The
     * contact adapter is put back because the chat tabs swap mChatRoomAdapter into the same list.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        Log.d(DEBUG_TAG, "onLoadFinished");
        if (isRemoving() || !this.isAdded() || cursor == null || cursor.isClosed()
                || contactType == ContactType.ELVAVO_CHAT || contactType == ContactType.ELVAVO_GROUP_CHAT) {
            return;
        }
        // Only the contact tabs get past the guard above, so restoring the contact adapter here
        // undoes any swap made by a chat tab.
        listView.setAdapter(adapter);

        super.onLoadFinished(cursorLoader, cursor);
        // The invite button stays hidden on the contacts tab, as in the chat views.
        if (contactType == ContactType.ELVAVO && inviteButton != null) {
            inviteButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d(DEBUG_TAG, "onLoaderReset");
        // On the contact tabs, a loader reset is ignored and never reaches the base class.
        if (contactType == ContactType.ELVAVO_CHAT || contactType == ContactType.ELVAVO_GROUP_CHAT) {
            super.onLoaderReset(loader);
        }
    }

    @Override
    public boolean handleBackPress() {
        cancelSearch();
        return false;
    }

    /**
     * The confirmation names the target. Cancel clears the whole selection, so the next pick
     * starts empty. OK sends the message to everything in selectedContacts.
     */
    private void forwardMessagesStep1(String name) {
        // The message is the FORWARD format string with the target name inserted, converted to a
        // spannable so emoji in the name render as images.
        AlertDialog.Builder builder = ElvavoDialogFactory.createIconTextDialogBuilder(getActivity(),
                getString(R.string.reminder), ElvavoEmoticonUtils.toSpannable(String.format(getString(R.string.FORWARD), name), mEmojiGetter16sp), 0);
        builder.setPositiveButton(getResources().getString(R.string.ALERT_POPUP_OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                forwardMessagesStep2();
            }
        }).setNegativeButton(getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedContacts.clear();
                selectedNumbers.clear();
                dialog.dismiss();
            }
        }).create().show();
    }

    @SuppressWarnings("unchecked")
    private void forwardMessagesStep2() {
        // Each non-null jid of each selected contact gets its own chat room and its own forward,
        // unless the EventListener handles it. chatRoom ends up as the last room created, and that
        // is the room opened afterwards. For example, two selected contacts give two forwards, and
        // the screen opens the second room the iterator yields.
        final Iterator<ContactUtil> itr = selectedContacts.iterator();
        ElvavoChatRoom chatRoom = null;
        while (itr.hasNext()) {
            ContactUtil contact = itr.next();
            for (int i = 0; i < contact.phoneNumbers.size(); i++) {
                final String member = contact.phoneNumbers.get(i);
                if (member != null) {
                    chatRoom = ElvavoChatRoom.createChatRoom(new ElvavoChatMember(member));
                    boolean isHandled = false;
                    if (mEventListener != null) {
                        isHandled = mEventListener.onElvavoChatRoomSelected(chatRoom);
                    }
                    // The message is sent only when one was set and the listener did not take over
                    // the room.
                    if (mElvavoMessage != null && !isHandled) {
                        chatRoom.forwardMessage(mElvavoMessage);
                    }
                }
            }
        }
        // Stays null if no selected contact had a non-null jid, and then nothing is opened.
        if (chatRoom != null) {
            final Activity activity = getActivity();
            if (activity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) activity;
                ChatRoomFragment chatRoomFragment = (ChatRoomFragment) mainActivity.getFragment(ChatRoomFragment.class);
                try {
                    // The room is looked up again by id through the factory before being shown.
                    // Any exception here falls back to showing the chats list instead.
                    chatRoomFragment.setChatRoom(ElvavoChatRoomFactory.findChatRoom(chatRoom.getRoomId(), new ManagedObjectContext(), ApplicationClass.getInstance().getConnection()));
                    Class<?>[] stackFragments = {
                            ChatsListFragment.class
                    };
                    // ChatsListFragment is passed as the stack fragment alongside the chat room.
                    mainActivity.switchContent(chatRoomFragment, stackFragments);
                } catch (Exception e) {
                    Log.d(DEBUG_TAG, "ERROR Creating ChatRoom");
                    mainActivity.switchContent(mainActivity.getFragment(ChatsListFragment.class), false);
                }
            } else {
                Log.wtf("MainActivity has been released!");
            }
        } else {
            Log.wtf("chatRoom is null! Check your code!!!!");
        }
    }

    private void forwardMessage(final ElvavoChatRoom chatRoom) {
        // A null room shows no dialog. Cancel only dismisses, since a chat-tab pick adds nothing
        // to selectedContacts.
        if (chatRoom != null) {
            AlertDialog.Builder builder = ElvavoDialogFactory.createIconTextDialogBuilder(getActivity(),
                    getString(R.string.reminder), ElvavoEmoticonUtils.toSpannable(String.format(getString(R.string.FORWARD), chatRoom.getRoomName()), mEmojiGetter16sp), 0);
            builder.setPositiveButton(getResources().getString(R.string.ALERT_POPUP_OK), new ForwardMessageAction(chatRoom));
            builder.setNegativeButton(getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    @Override
    public void cancelSearch() {
        Log.d(DEBUG_TAG, "cancel search");
        filterKey = null;
        if (mSearchView != null) {
            mSearchView.clearFocus();
        }
        if (mSearchButton != null) {
            mSearchButton.collapseActionView();
        }
    }

    /**
     * Reaches mElvavoMessage only for SMS rooms, and getElvavoChatData asks this only when
     * isTextMessage is true, which needs a non-null message. So the null message case never gets
     * here. Returns true when the source room is itself SMS, so SMS-to-SMS forwards are not
     * offered.
     */
    private boolean isFromSmsToSms(DBChatRoomView info) {
        // Reads mElvavoMessage only inside the SMS branch, and looks up the source room only when
        // the message has a room id.
        boolean result = false;
        if (info.getChatRoom().getType() == ElvavoChatType.SMS) {
            String roomId = mElvavoMessage.getRoomId();
            final ElvavoChatRoom room = roomId == null ? null : ElvavoChatRoom.getChatRoom(roomId);
            if (room != null && room.getType() == IM800Room.RoomType.SMS) {
                result = true;
            }
        }

        return result;
    }

    /**
     * OK action for a chat-tab pick, holding the room chosen when the dialog was built.
     */
    private class ForwardMessageAction implements DialogInterface.OnClickListener {

        private ElvavoChatRoom mChatRoom;

        public ForwardMessageAction(ElvavoChatRoom chatRoom) {
            mChatRoom = chatRoom;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mChatRoom != null) {
                // Mirrors forwardMessagesStep2 for one room. When the listener handles the room,
                // this does nothing else, and there is no navigation either.
                boolean isHandled = false;
                if (mEventListener != null) {
                    isHandled = mEventListener.onElvavoChatRoomSelected(mChatRoom);
                }
                if (mElvavoMessage != null && !isHandled) {
                    mChatRoom.forwardMessage(mElvavoMessage);
                    final Activity activity = getActivity();
                    if (activity instanceof MainActivity) {
                        MainActivity mainActivity = (MainActivity) activity;
                        ChatRoomFragment chatRoomFragment = (ChatRoomFragment) mainActivity.getFragment(ChatRoomFragment.class);

                        // The room is resolved through the factory before the try block. Only the
                        // back-stack clear and the switch fall back to the chats menu item on
                        // failure.
                        chatRoomFragment.setChatRoom(ElvavoChatRoomFactory.findChatRoom(mChatRoom.getRoomId(), new ManagedObjectContext(), ApplicationClass.getInstance().getConnection()));
                        try {
                            mainActivity.clearBackStack();
                            mainActivity.switchContent(chatRoomFragment, true);
                        } catch (Exception e) {
                            Log.d(DEBUG_TAG, "ERROR Creating ChatRoom");
                            mainActivity.switchContent(MainActivity.ElvavoMenuItem.chats);
                        }

                    } else {
                        Log.wtf("MainActivity has been released!");
                    }
                }
            }
        }
    }

    /**
     * One-shot receiver for the chat list load. It refreshes mData and the current tab, then
     * unregisters itself and clears mDataListener.
     */
    private class ChatListDataLoadListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignored while the activity is gone or finishing; the receiver then stays registered
            // until onDestroy.
            if (intent.getAction().equals("com.elvavo.elvavo.event.chat_list_updated") && getActivity() != null && !getActivity().isFinishing()) {
                mData = ApplicationClass.getInstance().getChatRoomViews();
                updateAdapter();
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this);
                mDataListener = null;
            }
        }
    }

    private class ContactOptionsMenuListener implements DialogInterface.OnClickListener {

        private WeakReference<CheckBox> wk = null;

        public void setCheckBoxReference(WeakReference<CheckBox> wk) {
            this.wk = wk;
        }

        /**
         * which is the chosen row in the chooser and indexes selectedUsers. Larger indexes
         * are logged and ignored. wk is null if no checkbox reference was set before the chooser
         * opened.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (selectedUsers == null || selectedUsers.isEmpty()) {
                Log.e("mSelectElvavoUserList is null or empty!");
                return;
            }

            // which must be less than the list size. For example, with three users and which 2,
            // the third user's jid is selected and confirmed.
            if (selectedUsers.size() > which) {
                DBElvavoUser viewContact = selectedUsers.get(which);
                final List<String> list = new ArrayList<>();
                list.add(viewContact.getJid());
                addSelectedContact(viewContact.getContactId(), list, ContactType.ELVAVO, wk);
                forwardMessagesStep1((new ElvavoChatMember(viewContact.getJid())).getDisplayName());
            } else {
                Log.e("mSelectElvavoUserList is smaller than the selection item!!!");
            }
        }
    }

    /**
     * Lets the host take over a chosen room. Returning true skips the default forward and the
     * navigation that follows it.
     */
    public interface EventListener {

        boolean onElvavoChatRoomSelected(ElvavoChatRoom chatRoom);
    }
}
