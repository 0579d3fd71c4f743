/*
 * Lets the user pick a destination for the message ids passed in the launching intent, forwards
 * each id there, and then opens that chat room. Two tabs switch contactType. The contacts tab
 * lists contacts through the inherited loader callbacks and contactsAdapter. The recents tab swaps
 * in chatListAdapter over chat room views filtered from the application's cached list. If that
 * cache is not ready, a local broadcast receiver waits for the full-load service and refreshes
 * once. A tapped room goes through showForwardConfirmDialog and forwardToCurrentRoom, while a
 * tapped contact is resolved to a user jid, added to selectedContacts, and sent through
 * showForwardDialog and forwardMessages.
 */
package com.elvavo.elvavo.im.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvavo.Log;
import com.elvavo.chat.outgoing.exception.M800ForwardMessageException;
import com.elvavo.chat.room.ElvavoChatRoom;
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
import com.elvavo.elvavo.im.fragment.chatContacts.ChatContactsAdapter;
import com.elvavo.elvavo.im.fragment.chatContacts.ContactUtil;
import com.elvavo.elvavo.im.service.UpdateChatRoomListService;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.ui.chatlist.TempChatListAdapter;
import com.elvavo.elvavo.ui.contacts.ContactType;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.ContactUtils;
import com.elvavo.elvavo.utils.ImageUtils;
import com.elvavo.elvavo.utils.LanguageUtil;
import com.elvavo.elvavo.utils.NavigationHelper;
import com.elvavo.elvavo.widget.extended.InterceptRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ForwardMessageActivity extends MemberSelectBaseActivity implements DialogInterface.OnClickListener, View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener {

	private static final String TAG = ForwardMessageActivity.class.getSimpleName();

	private MenuItem searchMenuItem;

	/**
	 * Destination of the forward. showForwardConfirmDialog sets it, and forwardMessages sets it
	 * again for each phone number. forwardToCurrentRoom and the final launch read it.
	 */
	protected ElvavoChatRoom chatRoom;

	/**
	 * Snapshot of the application's cached room list. It stays null until the full load finishes,
	 * and refreshList leaves both chat tabs untouched while it is null.
	 */
	private List<DBChatRoomView> chatRoomViews;

	/**
	 * Filter cache built on first use by getElvavoChatRooms and not rebuilt afterwards; search
	 * results are derived from it on each call.
	 */
	private List<DBChatRoomView> filteredChatRoomViews;

	private List<DBChatRoomView> groupChatRoomViews;

	boolean itemClicked;

	private TempChatListAdapter chatListAdapter;

	private ChatListDataLoadListener chatListLoadListener;

	private ContactOptionsMenuListener contactOptionsMenuListener;

	/**
	 * Ids to forward, read from the "extra_message_ids" intent extra. When null, neither forward
	 * path forwards anything.
	 */
	private ArrayList<String> messageIds;

	private View chatTabButton;

	private EmojiImageGetter emojiImageGetter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.debug(TAG, "onCreate");
		// Runs before super.onCreate, so the language is set ahead of any view inflation below.
		LanguageUtil.initLanguage(this, getConnectMassMarket());

		super.onCreate(savedInstanceState);

		final ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeAsUpIndicator(R.drawable.bar_icon_back);
			ab.setTitle(R.string.Contacts);
		}

		// Falls back to the contacts tab when no type was set beforehand.
		if (contactType == null) {
			contactType = ContactType.ELVAVO;
		}

		emojiImageGetter = new EmojiImageGetter(16, ApplicationClass.getInstance());

		contactOptionsMenuListener = new ContactOptionsMenuListener();
		chatListAdapter = new TempChatListAdapter(this);
		final Intent intent = getIntent();
		if (intent != null) {
			messageIds = intent.getStringArrayListExtra("extra_message_ids");
		}

		// Uses the cached room list when present. Otherwise the receiver is registered before the
		// load is started, so the completion broadcast cannot arrive before anyone listens; the
		// chat tabs stay empty until then.
		chatRoomViews = ApplicationClass.getInstance().getChatRoomViews();
		if (chatRoomViews == null) {
			chatListLoadListener = new ChatListDataLoadListener();
			LocalBroadcastManager
					.getInstance(this)
					.registerReceiver(chatListLoadListener, new IntentFilter("com.elvavo.elvavo.event.chat_list_updated"));
			UpdateChatRoomListService.startFullLoadAction(this);
		}

		// Starts without a cursor; rows appear once the loader delivers data through
		// onLoadFinished.
		contactsAdapter = new ChatContactsAdapter(this, null, true, false);
		contactsAdapter.setFunctionsInterface(this);

		setContentView(R.layout.chat_user_list);
		interceptLayout = (InterceptRelativeLayout) findViewById(R.id.intercept_relativelayout);

		contactsListView = (ListView) interceptLayout.findViewById(R.id.contacts_listview);

		searchResultEmptyView = (TextView) interceptLayout.findViewById(R.id.search_result_empty);
		noContactStub = (ViewStub) interceptLayout.findViewById(R.id.no_contact_dialog_stub);

		elvavoContactTab = interceptLayout.findViewById(R.id.btn_elvavo_contact);
		chatTabButton = interceptLayout.findViewById(R.id.btn_elvavo_chat);

		footerView = LayoutInflater.from(this).inflate(R.layout.contact_list_footer, contactsListView, false);
		contactsListView.addFooterView(footerView);

		// The bottom bar and start button are hidden because a single tap here leads straight to a
		// forward dialog instead of building a multi-selection.
		interceptLayout.findViewById(R.id.bottom_bar_layout).setVisibility(View.GONE);
		interceptLayout.findViewById(R.id.start_button).setVisibility(View.GONE);

		// Configuration chooses between text labels and icon drawables for both tab buttons.
		if (ConfigUtils.isTextInTabEnabled()) {
			TextView elvavoContactLabel = (TextView) elvavoContactTab.findViewById(R.id.textIndicator);
			elvavoContactLabel.setText(R.string.Contacts);
			elvavoContactLabel.setVisibility(View.VISIBLE);

			TextView recentsContactLabel = (TextView) chatTabButton.findViewById(R.id.textIndicator);
			recentsContactLabel.setText(R.string.tab_recents_shatel);
			recentsContactLabel.setVisibility(View.VISIBLE);
		} else {
			final ImageView imageElvavoTabIndicator = (ImageView) elvavoContactTab.findViewById(R.id.tabIndicator);
			ImageUtils.setTabIcon(this, imageElvavoTabIndicator);

			final ImageView imageChatTabIndicator = (ImageView) chatTabButton.findViewById(R.id.tabIndicator);
			imageChatTabIndicator.setImageDrawable(ImageUtils.createTabStateDrawable(this, R.drawable.tab_contacts_recent));
		}
		updateTabButtons();

		elvavoContactTab.setOnClickListener(this);
		chatTabButton.setOnClickListener(this);
		contactsListView.setOnItemClickListener(this);
		footerView.setOnTouchListener(this);
		contactsListView.setAdapter(contactsAdapter);

		// With only one tab, the tab container's height is set to zero to collapse it. In this
		// class isChatTabFirst returns true, so getTabCount is 2 and both tabs stay visible.
		updateChatTabVisibility();
		if (getTabCount() == 1) {
			final View tabContainer = interceptLayout.findViewById(R.id.tab_container);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tabContainer.getLayoutParams();
			params.height = 0;
			tabContainer.setLayoutParams(params);
		}

		// performClick runs onClick, which sets contactType, fills the list, marks the tab and
		// refreshes the menu for the starting tab.
		if (isChatTabFirst()) {
			chatTabButton.performClick();
		} else {
			elvavoContactTab.performClick();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_forward_message, menu);

		searchMenuItem = menu.findItem(R.id.menu_item_search);
		SearchView searchView = new SearchView(this);
		searchMenuItem.setActionView(searchView);

		// Filtering follows every keystroke, so submit is consumed without extra work. A non-empty
		// query hides the footer count, and an empty one resets searchQuery to null so the filter
		// methods return their full lists.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				Log.debug(TAG, "onQueryTextChange");
				if (footerView == null) {
					Log.wtf(TAG, "mFooterView = null!!");
					return false;
				}

				if (!TextUtils.isEmpty(newText)) {
					footerView.setVisibility(View.GONE);
					searchQuery = newText;
				} else {
					searchQuery = null;
					footerView.setVisibility(View.VISIBLE);
				}
				refreshList();
				return true;
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Search is hidden only on the recents tab; invalidateOptionsMenu in onClick reruns this
		// on each tab switch.
		searchMenuItem.setVisible(contactType != ContactType.ELVAVO_CHAT);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.menu_item_search:
				item.expandActionView();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		Log.debug(TAG, "onStart");
		super.onStart();
	}

	@Override
	public void onResume() {
		Log.debug(TAG, "onResume");
		super.onResume();
	}

	@Override
	public void onStop() {
		Log.debug(TAG, "onStop");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.debug(TAG, "onDestroy");
		super.onDestroy();
		// Clears shared selection state. The receiver is unregistered here only if it is still
		// pending, since it removes itself and nulls the field after its first update.
		selectedContacts.clear();
		elvavoUserList.clear();
		if (chatListLoadListener != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(chatListLoadListener);
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Returning true for the footer consumes its touches, so tapping the count line does
		// nothing.
		return view.getId() == R.id.contact_list_footer;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();

		// Ids other than the two tab buttons leave contactType unchanged but still refresh.
		if (id == R.id.btn_elvavo_contact) {
			contactType = ContactType.ELVAVO;
		} else if (id == R.id.btn_elvavo_chat) {
			contactType = ContactType.ELVAVO_CHAT;
		}

		// The list is rebuilt first with any current query, then the search view is collapsed and
		// searchQuery cleared; invalidateOptionsMenu makes onPrepareOptionsMenu show or hide the
		// search item for the new tab.
		refreshList();
		updateTabButtons();
		cancelSearch();
		invalidateOptionsMenu();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
		itemClicked = false;
		// On chat tabs the position indexes chatListAdapter, and the room is looked up again by
		// its id in a fresh ManagedObjectContext before confirming. On the contacts tab the row's
		// view holder supplies the contact id and its checkbox.
		if (contactType == ContactType.ELVAVO_CHAT || contactType == ContactType.ELVAVO_GROUP_CHAT) {
			DBChatRoomView chatRoomView = (DBChatRoomView) chatListAdapter.getItem(position);
			showForwardConfirmDialog(ElvavoChatRoomFactory.findChatRoom(
					chatRoomView.getChatRoom().getRoomId(), new ManagedObjectContext(), getConnectMassMarket()),
					chatRoomView.getOverrideName()
			);
		} else {
			final ChatContactsAdapter.ChatContactsAdapterViewHolder viewHolder = (ChatContactsAdapter.ChatContactsAdapterViewHolder) view.getTag();
			if (viewHolder != null) {
				onContactSelected(viewHolder.userId, new WeakReference<>(viewHolder.checkBox));
			}
		}

		// Redraws the visible rows so checkbox states match the selection.
		contactsListView.invalidateViews();
	}

	@Override
	protected void onContactSelected(final long contactId, WeakReference<CheckBox> checkBoxWeakReference) {
		// The current user's jid is excluded, so a contact never resolves to the user themself.
		List<String> excludedRoom = new ArrayList<>();
		String selfJid = ElvavoDatabase.User.getCurrentUser();
		if (selfJid != null) {
			excludedRoom.add(selfJid);
		}

		final List<DBElvavoUser> dbElvavoUsers = ManagedObjectFactory.ElvavoUser.listElvavoUsers(contactId, null, excludedRoom);
		final int size = dbElvavoUsers.size();
		// Exactly one matching Elvavo user is selected and confirmed at once. Zero or several fall
		// through: either the mapped Elvavo contact is shown, or the user picks from a dialog.
		if (size == 1) {
			final DBElvavoUser dbElvavoUser = dbElvavoUsers.get(0);
			List<String> jids = new ArrayList<>();
			jids.add(dbElvavoUser.getJid());
			addContactsToSelection(contactId, jids, contactType, checkBoxWeakReference);
			showForwardDialog(ContactUtils.resolveDisplayName(dbElvavoUser.getContactId(), dbElvavoUser.getPhone(), dbElvavoUser.getJid(),
					getString(R.string.UNKNOWN)));
		} else {
			final ContactUtil mappedElvavoContact = findElvavoContact(contactId, ContactType.ELVAVO);
			if (mappedElvavoContact != null) {
				showElvavoContact(contactId, ContactType.ELVAVO);
			} else {
				// The listener keeps the row's checkbox so that a later pick in the dialog can be
				// added to the selection with it.
				contactOptionsMenuListener.setCheckBox(checkBoxWeakReference);
				showUserSelectionDialog(dbElvavoUsers, contactOptionsMenuListener, false);
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.debug(TAG, "onCreateLoader");
		return super.onCreateLoader(id, args);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		Log.debug(TAG, "onLoadFinished");
		// Cursor results only apply to the contacts tab; while another tab shows they are dropped
		// so chatListAdapter is not replaced. setAdapter restores contactsAdapter, which the chat
		// tabs swap out of the shared list view.
		if (isFinishing() || contactType != ContactType.ELVAVO) {
			return;
		}
		contactsListView.setAdapter(contactsAdapter);
		super.onLoadFinished(loader, data);

		if (contactType == ContactType.ELVAVO && loadingView != null) {
			loadingView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Log.debug(TAG, "onLoaderReset");
		if (contactType == ContactType.ELVAVO_CHAT || contactType == ContactType.ELVAVO_GROUP_CHAT) {
			super.onLoaderReset(loader);
		}
	}

	@Override
	public void onBackPressed() {
		// Back first collapses an open search and only leaves the screen when no search is open.
		if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
			cancelSearch();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Confirmation for the contact path. Both buttons clear selectedContacts and elvavoUserList,
	 * so each pick starts from an empty selection. OK forwards before clearing because
	 * forwardMessages reads selectedContacts.
	 */
	private void showForwardDialog(final String threadName) {
		String content = getString(R.string.FORWARD);
		// R.string.FORWARD takes the destination name as its format argument; emoji codes in the
		// result are rendered as images.
		content = String.format(content, threadName);
		ElvavoDialogFactory.createIconTextDialogBuilder(ForwardMessageActivity.this, getString(R.string.ss_forward),
				ElvavoEmoticonUtils.toSpannable(content, emojiImageGetter), 0)
				.setPositiveButton(getResources().getString(R.string.ALERT_POPUP_OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						forwardMessages();
						selectedContacts.clear();
						elvavoUserList.clear();
					}
				})
				.setNegativeButton(getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						selectedContacts.clear();
						elvavoUserList.clear();
						dialog.dismiss();
					}
				}).create().show();
	}

	/**
	 * For each non-null phone number of every selected contact, gets a native one-to-one room,
	 * saves the context and forwards all message ids to it, logging any failed id and continuing.
	 * chatRoom and confirmNeeded end with the last room's values, and only that room is opened.
	 * Example: a contact with numbers A and null forwards to A only and then opens A's room.
	 */
	private void forwardMessages() {
		boolean confirmNeeded = false;

		for (ContactUtil toUser : selectedContacts) {
			for (int i = 0; i < toUser.phoneNumbers.size(); i++) {
				String phoneNumber = toUser.phoneNumbers.get(i);
				if (phoneNumber == null) {
					continue;
				}

				ManagedObjectContext moc = new ManagedObjectContext();
				chatRoom = ElvavoChatRoomFactory.getOneToOneChatRoom(phoneNumber, ElvavoChatType.NATIVE, moc, getConnectMassMarket());
				// Saves the context that holds the room before any message is forwarded into it.
				moc.save();

				confirmNeeded = shouldConfirmForward(chatRoom);

				if (messageIds == null || confirmNeeded) {
					continue;
				}

				for (String messageId : messageIds) {

					try {
						chatRoom.forwardMessage(messageId);
					} catch (M800ForwardMessageException e) {
						Log.error(TAG, e);
					}
				}
			}
		}

		// chatRoom is still null here only when no number was non-null and no room had been chosen
		// earlier.
		if (chatRoom == null) {
			Log.wtf("chatRoom is null! Check your code!!!!");
			return;
		}
		if (!confirmNeeded) {
			NavigationHelper.launchChatRoom(this, chatRoom.getRoomJid());
		}
	}

	/**
	 * Stores room in chatRoom so that the activity's own DialogInterface onClick, registered as
	 * the positive button, can forward there through forwardToCurrentRoom. Cancel only dismisses
	 * and leaves chatRoom set.
	 */
	private void showForwardConfirmDialog(ElvavoChatRoom room, final String name) {
		chatRoom = room;
		String content = getString(com.elvavo.elvavo.R.string.FORWARD);
		content = String.format(content, name);

		AlertDialog.Builder confirmDialog = ElvavoDialogFactory.createIconTextDialogBuilder(
				this, getString(R.string.ss_forward), ElvavoEmoticonUtils.toSpannable(content, emojiImageGetter), 0
		);

		confirmDialog.setPositiveButton(getResources().getString(
						com.elvavo.elvavo.R.string.ALERT_POPUP_OK),
				this
		);

		confirmDialog.setNegativeButton(
				getResources().getString(com.elvavo.elvavo.R.string.CANCEL),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}
		);
		confirmDialog.create().show();
	}

	/**
	 * onClick from {@link DialogInterface.OnClickListener}
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		forwardToCurrentRoom();

	}

	private void cancelSearch() {
		Log.debug(TAG, "cancel search");
		searchQuery = null;
		if (searchMenuItem != null) {
			searchMenuItem.collapseActionView();
		}
	}

	/**
	 * The group type has no tab button here, so on ELVAVO_GROUP_CHAT neither tab is shown as
	 * selected.
	 */
	protected void updateTabButtons() {
		setTabSelected(elvavoContactTab, contactType == ContactType.ELVAVO);
		setTabSelected(chatTabButton, contactType == ContactType.ELVAVO_CHAT);
	}

	/**
	 * onCreate collapses the tab container when this returns 1.
	 */
	protected int getTabCount() {
		return isChatTabFirst() ? 2 : 1;
	}

	protected void updateChatTabVisibility() {
		if (isChatTabFirst()) {
			chatTabButton.setVisibility(View.VISIBLE);
		} else {
			chatTabButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The chat tabs do nothing until chatRoomViews is loaded; the receiver calls this again at
	 * that point. Any other ContactType leaves the list as it is.
	 */
	private void refreshList() {
		switch (contactType) {
			case ELVAVO_CHAT: {
				if (chatRoomViews != null) {
					chatListAdapter.setChatRooms(getElvavoChatRooms());
					updateChatListView();
				}
			}
			break;
			case ELVAVO_GROUP_CHAT:
				if (chatRoomViews != null) {
					chatListAdapter.setChatRooms(getGroupChatRooms());
					updateGroupListView();
				}
				break;
			case ELVAVO:
				refreshContacts();
				break;
		}
	}

	/**
	 * Built once from chatRoomViews and reused on later calls. Broadcast-invisible, system-team,
	 * SMS and read-only rooms are excluded.
	 */
	private List<DBChatRoomView> getElvavoChatRooms() {
		if (filteredChatRoomViews == null) {
			List<DBChatRoomView> allViews = new ArrayList<>();
			for (DBChatRoomView chatRoomView : chatRoomViews) {
				ElvavoChatType type = chatRoomView.getChatRoom().getType();
				if (type != ElvavoChatType.BROADCAST_INVISIBLE && type != ElvavoChatType.SYSTEM_TEAM && type != ElvavoChatType.SMS && !chatRoomView.getChatRoom().isReadonly()) {
					allViews.add(chatRoomView);
				}
			}

			filteredChatRoomViews = allViews;
		}

		if (TextUtils.isEmpty(searchQuery)) {
			return filteredChatRoomViews;
		} else {
			List<DBChatRoomView> searchResults = new ArrayList<>();
			for (DBChatRoomView chatRoomView : filteredChatRoomViews) {
				// Case-insensitive substring match on the override name, and rooms without one
				// never match. Example: the query "ann" matches "Joanna" but not a room with an
				// empty name.
				if (!TextUtils.isEmpty(chatRoomView.getOverrideName()) && chatRoomView.getOverrideName().toLowerCase().contains(searchQuery.toLowerCase())) {
					searchResults.add(chatRoomView);
				}
			}

			return searchResults;
		}
	}

	/**
	 * Same caching and search rule as getElvavoChatRooms, keeping only GROUP rooms that are not read-only.
	 */
	private List<DBChatRoomView> getGroupChatRooms() {
		// Built only once, like the filter cache in getElvavoChatRooms, and searched with the same
		// name match.
		if (groupChatRoomViews == null) {
			List<DBChatRoomView> allViews = new ArrayList<>();
			for (DBChatRoomView chatRoomView : chatRoomViews) {
				if (chatRoomView.getChatRoom().getType() == ElvavoChatType.GROUP && !chatRoomView.getChatRoom().isReadonly()) {
					allViews.add(chatRoomView);
				}
			}

			groupChatRoomViews = allViews;
		}

		if (TextUtils.isEmpty(searchQuery)) {
			return groupChatRoomViews;
		} else {
			List<DBChatRoomView> searchResults = new ArrayList<>();
			for (DBChatRoomView chatRoomView : groupChatRoomViews) {
				if (!TextUtils.isEmpty(chatRoomView.getOverrideName()) && chatRoomView.getOverrideName().toLowerCase().contains(searchQuery.toLowerCase())) {
					searchResults.add(chatRoomView);
				}
			}

			return searchResults;
		}
	}


	/**
	 * With zero rooms, shows the empty view with a no-result text; otherwise installs
	 * chatListAdapter into the shared list view. Then it hides the loading view and writes the
	 * footer count: blank for 0, the singular chat text for 1, and the formatted plural for more,
	 * so 5 rooms yield the plural string with 5.
	 */
	private void updateChatListView() {
		if (isFinishing()) {
			return;
		}
		if (chatListAdapter.getCount() == 0) {
			contactsListView.setVisibility(View.GONE);
			if (emptyView != null) {
				emptyView.setVisibility(View.VISIBLE);
				emptyTextView.setText(getString(R.string.No_result));
			}
		} else {
			contactsListView.setVisibility(View.VISIBLE);
			if (emptyView != null) {
				emptyView.setVisibility(View.GONE);
			}
			contactsListView.setAdapter(chatListAdapter);
			chatListAdapter.notifyDataSetChanged();
		}

		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
		}

		TextView contactsCount = (TextView) footerView.findViewById(R.id.contacts_count);
		if (contactsCount != null) {
			int count = chatListAdapter.getCount();
			switch (count) {
				case 0:
					contactsCount.setText("");
					break;
				case 1:
					contactsCount.setText(R.string.ss_contact_count_one_elvavo_chat);
					break;
				default:
					contactsCount.setText(getString(R.string.ss_contact_elvavo_chat, count));
					break;
			}
		}

	}

	/**
	 * Same steps as updateChatListView, using the group count strings in the footer.
	 */
	private void updateGroupListView() {
		if (isFinishing()) {
			return;
		}
		if (chatListAdapter.getCount() == 0) {
			contactsListView.setVisibility(View.GONE);
			if (emptyView != null) {
				emptyView.setVisibility(View.VISIBLE);
				emptyTextView.setText(getString(R.string.No_result));
			}
		} else {
			contactsListView.setVisibility(View.VISIBLE);
			if (emptyView != null) {
				emptyView.setVisibility(View.GONE);
			}
			contactsListView.setAdapter(chatListAdapter);
			chatListAdapter.notifyDataSetChanged();
		}

		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
		}

		TextView contactsCount = (TextView) footerView.findViewById(R.id.contacts_count);
		if (contactsCount != null) {
			int count = chatListAdapter.getCount();
			switch (count) {
				case 0:
					contactsCount.setText("");
					break;
				case 1:
					contactsCount.setText(R.string.ss_contact_count_one_elvavo_group);
					break;
				default:
					contactsCount.setText(getString(R.string.ss_contact_elvavo_group, count));
					break;
			}
		}
	}

	/**
	 * Handles a pick from the user selection dialog. which is used as an index into elvavoUserList;
	 * out-of-range picks are logged and ignored.
	 */
	private class ContactOptionsMenuListener implements DialogInterface.OnClickListener {

		/**
		 * Row checkbox from onContactSelected, passed on to addContactsToSelection. It is held
		 * weakly so a recycled or discarded row view is not kept alive.
		 */
		private WeakReference<CheckBox> checkBoxRef = null;

		public void setCheckBox(WeakReference<CheckBox> checkBox) {
			checkBoxRef = checkBox;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (elvavoUserList == null || elvavoUserList.isEmpty()) {
				Log.error("mSelectElvavoUserList is null or empty!");
				return;
			}

			if (elvavoUserList.size() > which) {
				final DBElvavoUser dbElvavoUser = elvavoUserList.get(which);
				List<String> jids = new ArrayList<>();
				jids.add(dbElvavoUser.getJid());
				// The contact id comes from the picked user rather than the tapped row, and the
				// type is fixed to ELVAVO.
				addContactsToSelection(dbElvavoUser.getContactId(), jids, ContactType.ELVAVO, checkBoxRef);
				showForwardDialog(ContactUtils.resolveDisplayName(dbElvavoUser.getContactId(), dbElvavoUser.getPhone(), dbElvavoUser.getJid(),
						getString(R.string.UNKNOWN)));
			} else {
				Log.error("mSelectElvavoUserList is smaller than the selection item!!!");
			}
		}
	}

	/**
	 * Room path of forwarding. It returns without forwarding or navigating when no room was
	 * chosen, no ids were passed, or shouldConfirmForward asks for confirmation. Otherwise it
	 * forwards each id, logs failures, and opens the room.
	 */
	private void forwardToCurrentRoom() {
		if (chatRoom == null) {
			return;
		}

		boolean confirmNeeded = shouldConfirmForward(chatRoom);
		if (messageIds == null || confirmNeeded) {
			return;
		}

		for (String messageId : messageIds) {

			try {
				chatRoom.forwardMessage(messageId);
			} catch (M800ForwardMessageException e) {
				Log.error(TAG, e);
			}
		}
		NavigationHelper.launchChatRoom(this, chatRoom.getRoomJid());
	}

	/**
	 * Returns false in this class, so forwarding never stops for confirmation; being public and
	 * non-final, it can be overridden.
	 */
	public boolean shouldConfirmForward(ElvavoChatRoom room) {
		return false;
	}

	/**
	 * Waits for the chat list load started in onCreate. It picks up the new cache and refreshes
	 * the current tab, then nulls the field so onDestroy does not unregister it a second time.
	 */
	private class ChatListDataLoadListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction() != null && intent.getAction().equals("com.elvavo.elvavo.event.chat_list_updated")
					&& !isFinishing()) {
				chatRoomViews = ApplicationClass.getInstance().getChatRoomViews();
				refreshList();

				/* Unregister once finish loading */
				LocalBroadcastManager.getInstance(ForwardMessageActivity.this).unregisterReceiver(this);
				chatListLoadListener = null;
			}
		}
	}

	/**
	 * Returns true here, so the recents tab is shown and selected first on start.
	 */
	public boolean isChatTabFirst() {
		return true;
	}
}
