/*
 * Shows the recent-calls list with an all/missed tab pair, a search box and an edit mode for
 * deleting entries. onCreate loads the unfiltered list from the application and registers local
 * receivers; each later change (tab click, search text, reload broadcast) goes through
 * updateAdapterData, which runs filterCallLogs over callLogInfos, hands the result to the adapter
 * and toggles the empty view. Call start and end broadcasts suspend and resume tap-to-dial. The
 * action bar items switch the adapter in and out of selection mode, and leaving it deletes the
 * selected rows from the call log provider. Tapping a row dials it, while the adapter's more
 * callback opens a contact or unknown-user screen chosen by whether the number contains "@".
 */
package com.elvavo.elvavo.ui.calllog;

import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.m800.sdk.call.IM800CallControl;
import com.elvavo.Log;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.database.DBElvavoUser;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.helper.CallHelper;
import com.elvavo.elvavo.calllog.CallResult;
import com.elvavo.elvavo.calllog.ElvavoCallLogHelper;
import com.elvavo.elvavo.calllog.ElvavoCallLogProvider;
import com.elvavo.elvavo.im.fragment.chatRoom.ChatRoomInfoFragment;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.store.fragment.ui.ResponsiveUiHelper;
import com.elvavo.elvavo.ui.contacts.ContactType;
import com.elvavo.elvavo.ui.contacts.UnitedUserFragment;
import com.elvavo.elvavo.ui.contacts.UnknownUserInfoFragment;
import com.elvavo.elvavo.ui.contacts.UserInfoCallHistory;
import com.elvavo.elvavo.ui.contacts.UserInfoFragment;
import com.elvavo.elvavo.ui.fragmentbase.ElvavoFragmentBase;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.ContactUtils;
import com.elvavo.elvavo.utils.NavigationHelper;
import com.elvavo.elvavo.utils.media.image.ImageHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.functions.Func1;

public class CallLogFragment extends ElvavoFragmentBase implements
		View.OnClickListener,
		AdapterView.OnItemClickListener,
		MainActivity.IOnBackPressedInterceptor,
		CallLogAdapter.CallLogListener {
	private static final String TAG = CallLogFragment.class.getSimpleName();

	/**
	 * Which tab is active; ALL keeps every loaded entry and MISS_CALL keeps only entries whose
	 * call result is Missed.
	 */
	enum CallLogType {
		ALL,
		MISS_CALL
	}

	/**
	 * One row of the list as handed to the adapter; this class reads user, callHistory and
	 * phoneNumber, and treats a phoneNumber containing "@" as an in-app JID and anything else as a
	 * plain phone number.
	 */
	public static class CallLogInfo {
		public DBElvavoUser user;
		public UserInfoCallHistory callHistory;
		public ImageHolder avatar;
		public long timestamp;
		public String phoneNumber;
		public boolean selected;
		public boolean hidden;
		public boolean isPhoneNumber;
		public boolean isRegistered;
	}

	/**
	 * Inflated into emptyView the first time the filtered list is empty.
	 */
	private ViewStub emptyViewStub;
	private ViewGroup emptyView;
	private ListView callLogList;
	private View callHistoryButton;
	private View missCallHistoryButton;
	private SearchView searchView;
	private MenuItem editMenuItem;
	private MenuItem searchMenuItem;
	private MenuItem removeMenuItem;
	private FloatingActionButton fabNav;

	private CallLogAdapter adapter;
	/**
	 * Starts on ALL, matching the call history tab that onCreateView marks as selected.
	 */
	private CallLogType callLogType = CallLogType.ALL;
	/**
	 * Current search text; null or empty means no name filter, and onFragmentStop resets it to
	 * null.
	 */
	private String searchQuery;

	/**
	 * Unfiltered list with video calls removed, or null when the application holds none; each
	 * reload broadcast replaces it wholesale, and filtering never changes it.
	 */
	private List<CallLogInfo> callLogInfos;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// Needs getActivity, so it runs after super.onCreate; a null result leaves the list blank
		// until the update broadcast delivers data.
		callLogInfos = loadCallLogs();

		// All three receivers are unregistered in onDestroy, so they live for the whole fragment
		// lifetime rather than the view's.
		LocalBroadcastManager localBroadcast = LocalBroadcastManager.getInstance(getContext());
		localBroadcast.registerReceiver(startCallReceiver, new IntentFilter("action_start_call_event"));
		localBroadcast.registerReceiver(endCallReceiver, new IntentFilter("action_end_call_event"));
		localBroadcast.registerReceiver(callLogUpdatedReceiver, new IntentFilter("com.elvavo.elvavo.event.call_log_updated"));
		// The list is rebuilt from the call history in the background; callLogUpdatedReceiver picks
		// it up when it is ready.
		UpdateCallLogService.enqueueCallLogUpdate(getContext(), new Intent());

		// Opening the list counts as seeing the missed calls, so they are marked read and the
		// app-level missed call notification is cleared.
		ElvavoCallLogHelper.markMissedCallsAsRead(getContext());

		//reset the missed call counter
		((ApplicationClass) getActivity().getApplication()).clearMissedCallNotification();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		
		View view = inflater.inflate(R.layout.call_log_list, container, false);

		ResponsiveUiHelper.layoutCallHistoryButtons(view);

		emptyViewStub = (ViewStub) view.findViewById(R.id.stub);
		callLogList = (ListView) view.findViewById(R.id.call_log_list);
		callHistoryButton = view.findViewById(R.id.call_history_button);
		callHistoryButton.setOnClickListener(this);
		// The initial tab selection matches callLogType ALL.
		callHistoryButton.setSelected(true);

		missCallHistoryButton = view.findViewById(R.id.miss_call_history_button);
		missCallHistoryButton.setOnClickListener(this);
		missCallHistoryButton.setSelected(false);

		final ImageView callHistoryIndicator =
				(ImageView) callHistoryButton.findViewById(R.id.tabIndicator);
		final ImageView missCallHistoryIndicator =
				(ImageView) missCallHistoryButton.findViewById(R.id.tabIndicator);

		// The tabs show text labels when the config enables it, and the recent and missed icon
		// drawables otherwise.
		if (ConfigUtils.isTextInTabEnabled()) {
			callHistoryIndicator.setVisibility(View.GONE);
			final TextView callHistoryTextView = (TextView) callHistoryButton.findViewById(R.id.textIndicator);
			callHistoryTextView.setText(getResources().getString(R.string.CONTACT_SELECT_ALL));
			callHistoryTextView.setVisibility(View.VISIBLE);

			missCallHistoryIndicator.setVisibility(View.GONE);
			final TextView missCallHistoryTextView = (TextView) missCallHistoryButton.findViewById(R.id.textIndicator);
			missCallHistoryTextView.setText(getResources().getString(R.string.ss_missed_calls));
			missCallHistoryTextView.setVisibility(View.VISIBLE);
		} else {
			callHistoryIndicator.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.tab_call_history_recent));
			missCallHistoryIndicator.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.tab_call_history_missed));
		}

		fabNav = (FloatingActionButton) view.findViewById(R.id.fab_nav);
		fabNav.setOnClickListener(this);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i(TAG, "onViewCreated");
		
		callLogList.setOnItemClickListener(this);

		adapter = new CallLogAdapter(getContext());
		// Taps are blocked from the start if a call is already running, because startCallReceiver
		// ignores broadcasts that arrive before the adapter exists.
		adapter.setSuspended(CallHelper.isCallInProgress());
		adapter.setListener(this);

		callLogList.setAdapter(adapter);

		ApplicationClass.getInstance().broadcastMissedCallBadgeUpdate();

		// Fills the list right away from any data loaded in onCreate.
		updateAdapterData();
	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume");
		
		super.onResume();

		// Tells listeners that the calls section is now the one showing.
		if (getActivity() != null) {
			Intent intent = new Intent();
			intent.setAction("com.elvavo.elvavo.event.content_switched");
			intent.putExtra("menu_item", MainActivity.ElvavoMenuItem.calls);
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
		}
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		
		super.onDestroy();

		LocalBroadcastManager localBroadcast = LocalBroadcastManager.getInstance(getContext());
		localBroadcast.unregisterReceiver(startCallReceiver);
		localBroadcast.unregisterReceiver(endCallReceiver);
		localBroadcast.unregisterReceiver(callLogUpdatedReceiver);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		Log.i(TAG, "onPrepareOptionsMenu");
		
		// The action bar and items are rebuilt only while this fragment is active; otherwise any
		// open search is cancelled and the list is refiltered without a query.
		if (isActiveFragment() && (getActivity() != null)) {
			ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_menu);
			actionBar.setTitle(R.string.Recents);

			// Item ids 1, 2 and 3 in group 101 are the ids that onOptionsItemSelected switches on.
			menu.clear();

			editMenuItem = menu.add(101, 1, 0, "edit")
					.setIcon(R.drawable.bar_edit_history)
					.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
			removeMenuItem = menu.add(101, 2, 0, "back")
					.setIcon(R.drawable.bar_btn_remove)
					.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
			// Exactly one of edit and remove is visible, depending on the adapter's selection
			// mode.
			updateMenuVisibility();

			searchMenuItem = menu.add(101, 3, 1, R.string.ss_placeholder_search)
					.setIcon(R.drawable.bar_icon_search)
					.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

			searchView = new SearchView(getActivity());
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					Log.i(TAG, "onQueryTextChange, newText = " + newText);
					// Every keystroke refilters the whole list, so submit has nothing extra to do.
					searchQuery = newText;
					updateAdapterData();
					return true;
				}
			});

			searchMenuItem.setActionView(searchView);
			searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					editMenuItem.setVisible(false);
					removeMenuItem.setVisible(false);
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					updateMenuVisibility();
					return true;
				}
			});
		} else {
			onFragmentStop();
			updateAdapterData();
		}
	}

	@Override
	public void onFragmentStop() {
		Log.i(TAG, "cancelSearch");
		
		// Clearing the query before collapsing means no filter is left behind; the caller
		// refilters afterwards.
		searchQuery = null;
		if (searchView != null) {
			searchView.clearFocus();
		}

		if (searchMenuItem != null) {
			searchMenuItem.collapseActionView();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Edit enters selection mode, so rows toggle their checkbox instead of dialing.
			case 1:
				adapter.setSelectionMode(true);
				adapter.notifyDataSetChanged();
				break;
			// Remove leaves selection mode, deletes the checked rows through the provider, then
			// clears the selection. callLogInfos is not touched here, so it changes only when
			// loadCallLogs runs again.
			case 2:
				adapter.setSelectionMode(false);
				deleteSelectedCallLogs();
				adapter.clearSelection();
				adapter.notifyDataSetChanged();
				break;

			default:
				break;
		}

		updateMenuVisibility();
		// Returning false lets normal menu processing continue after these changes.
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The view holder comes from the row's tag; a row without one is ignored.
		CallLogAdapter.ViewHolder viewHolder = (CallLogAdapter.ViewHolder) view.getTag();
		if (viewHolder == null) {
			Log.d(TAG, "<onItemClick> position=" + position + " viewHolder is null!!!");
			return;
		}

		CallLogInfo callLogInfo = (CallLogInfo) adapter.getItem(position);
		if (callLogInfo == null) {
			Log.d(TAG, "<onItemClick> position=" + position + " callLogInfo is null!!!");
			return;
		}

		if (adapter.isSelectionMode()) {
			// In selection mode a tap acts as a checkbox click, so the adapter's own selection
			// handling runs.
			viewHolder.checkBox.performClick();
		} else {
			// Taps do nothing while the adapter is suspended for a call in progress.
			if (!adapter.isSuspended()) {
				makeCall(callLogInfo);
			}
		}
	}
	
	/**
	 * Nothing is dialed for an empty number. A number containing "@" goes out as an on-net call
	 * carrying the logged call's free-call flag; any other string goes out as off-net with the
	 * flag false.
	 */
	private void makeCall(CallLogInfo callLogInfo) {
		FragmentActivity activity = getActivity();
		if (activity == null)
			return;
		
		if (!TextUtils.isEmpty(callLogInfo.phoneNumber)) {
			Log.i(TAG, "makeCall phoneNumber = " + callLogInfo.phoneNumber);
			if (callLogInfo.phoneNumber.contains("@")) {
				boolean isFreeCall = callLogInfo.callHistory.isFreeCall();
				CallHelper.startOutgoingCallScreen(activity, IM800CallControl.CallType.Onnet, isFreeCall, callLogInfo.phoneNumber);
			} else {
				CallHelper.startOutgoingCallScreen(activity, IM800CallControl.CallType.Offnet, false, callLogInfo.phoneNumber);
			}
		}
	}

	@Override
	public void onMoreClicked(CallLogInfo callLogInfo) {
		// With a user, the choice depends on whether the user's contact id resolves to a native
		// contact. Without a user, a JID opens the unknown-user screen and a plain number opens
		// the full user info screen.
		DBElvavoUser user = callLogInfo.user;

		if (user != null) {
			if (ManagedObjectFactory.NativeContact.getNativeContact(user.getContactId()) != null) {
				showUserInfo(callLogInfo);
			} else {
				showUnknownUserInfo(callLogInfo);
			}
		} else {
			if (callLogInfo.phoneNumber.contains("@")) {
				showUnknownUserInfo(callLogInfo);
			} else {
				showUserInfo(callLogInfo);
			}
		}
	}
	
	private void updateEmptyView() {
		// Counts the filtered rows the adapter holds, not callLogInfos.
		boolean isEmpty = adapter.getCount() <= 0;
		
		if (!isEmpty) {
			if (emptyView != null) {
				emptyView.setVisibility(View.GONE);
			}
			callLogList.setVisibility(View.VISIBLE);
		} else {
			callLogList.setVisibility(View.INVISIBLE);
			// A ViewStub can be inflated only once, so the inflated group is kept and reused.
			if (emptyView == null) {
				emptyView = (ViewGroup) emptyViewStub.inflate();
			}
			emptyView.setVisibility(View.VISIBLE);
			TextView emptyStr =
					(TextView) emptyView.findViewById(R.id.no_call_history_text_view);
			// Without a query the text names the active tab's empty state; with a query it reports
			// no result.
			if (TextUtils.isEmpty(searchQuery)) {
				if (callLogType == CallLogType.MISS_CALL) {
					emptyStr.setText(R.string.TABLE_EMPTY_CALL_HISTORY_MISSED);
				} else if (callLogType == CallLogType.ALL) {
					emptyStr.setText(R.string.TABLE_EMPTY_CALL_HISTORY);
				}
			} else {
				emptyStr.setText(R.string.No_result);
			}
		}
	}

	private void showUserInfo(CallLogInfo callLogInfo) {
		// Video calls open the chat room info screen for the display number; if setting the room
		// or showing the screen fails, the error is logged and nothing opens.
		if (callLogInfo.callHistory.isVideoCall()) {
			ElvavoChatRoom chatRoom = ElvavoChatRoomFactory.findChatRoom(
					callLogInfo.callHistory.getDisplayNumber(),
					new ManagedObjectContext(),
					getConnection());

			MainActivity activity = (MainActivity) getActivity();
			ChatRoomInfoFragment fragment = (ChatRoomInfoFragment) activity.findOrCreateFragment(ChatRoomInfoFragment.class);

			try {
				fragment.setChatRoom(chatRoom);
				activity.showFragment(fragment, true);
			} catch (Exception e) {
				Log.e(TAG, "ERROR Creating ChatRoomInfoFragment");
			}
		} else {
			UnitedUserFragment userInfoFragment = new UserInfoFragment();

			UserInfoCallHistory callHistory = callLogInfo.callHistory;
			String sourceJid = callLogInfo.phoneNumber;

			// A source without "@" is a native phone number, which selects the NATIVE contact
			// type.
			boolean contactFromNativeContact = !sourceJid.contains("@");

			ContactType contactType = contactFromNativeContact ? ContactType.NATIVE : ContactType.ELVAVO;
			userInfoFragment.setContactType(contactType);

			// The call history's getCount value is used as the contact id; only a positive value
			// triggers a phone label lookup.
			int contactId = callHistory.getCount();
			if (contactId > 0) {
				Map phoneLabelMap = ContactUtils.getContactPhoneLabels(contactId);

				// No phone labels: a JID swaps in the unknown-user screen with ELVAVO type, while a
				// plain number keeps the native contact with only that number.
				if (phoneLabelMap.size() == 0) {
					if (sourceJid.contains("@")) {
						String displayNumber = ContactUtils.getElvavoUserIdentifier(sourceJid);
						UnknownUserInfoFragment unknownUserInfoFragment = new UnknownUserInfoFragment();
						unknownUserInfoFragment.setPhoneNumber(displayNumber);
						unknownUserInfoFragment.setDisplayName(callHistory.getName());
						unknownUserInfoFragment.setJid(sourceJid);
						unknownUserInfoFragment.setContactType(ContactType.ELVAVO);
						unknownUserInfoFragment.setCallHistory(callHistory);

						userInfoFragment = unknownUserInfoFragment;
					} else {
						((UserInfoFragment) userInfoFragment).setNativeContact(contactId, sourceJid);
						((UserInfoFragment) userInfoFragment).setCallHistory(callHistory);
					}
				} else {
					// When labels are found, the label map's keys are passed as the contact's
					// phones in place of the logged number.
					String[] foundContactPhones = new String[phoneLabelMap.keySet().size()];
					phoneLabelMap.keySet().toArray(foundContactPhones);

					((UserInfoFragment) userInfoFragment).setNativeContact(contactId, foundContactPhones);
					((UserInfoFragment) userInfoFragment).setCallHistory(callHistory);
				}
			} else {
				// With no contact id, a JID is shown by the identifier from
				// getElvavoUserIdentifier and a plain number as it is.
				String displayNumber = sourceJid;
				if (sourceJid.contains("@")) {
					displayNumber = ContactUtils.getElvavoUserIdentifier(sourceJid);
				}

				((UserInfoFragment) userInfoFragment).setNativeContact(contactId, displayNumber);
				((UserInfoFragment) userInfoFragment).setCallHistory(callHistory);
			}

			// The fragment shown may be the UnknownUserInfoFragment swapped in above.
			showFragment(userInfoFragment);
		}
	}

	private void showUnknownUserInfo(CallLogInfo callLogInfo) {
		String sourceJid = callLogInfo.phoneNumber;
		// The contact type comes from the "@" test alone, as in showUserInfo.
		ContactType contactType = sourceJid.contains("@") ? ContactType.ELVAVO : ContactType.NATIVE;
		UserInfoCallHistory callHistory = callLogInfo.callHistory;

		UnknownUserInfoFragment unknownUserInfoFragment = new UnknownUserInfoFragment();
		unknownUserInfoFragment.setDisplayName(callHistory.getName());
		unknownUserInfoFragment.setContactType(contactType);
		unknownUserInfoFragment.setJid(sourceJid);
		unknownUserInfoFragment.setCallHistory(callHistory);

		showFragment(unknownUserInfoFragment);
	}

	private void showFragment(Fragment fragment) {
		MainActivity mainActivity = (MainActivity) getActivity();
		// Nothing is shown once the fragment is detached from its activity.
		if (mainActivity != null) {
			mainActivity.showFragment(fragment, true);
		}
	}

	private void deleteSelectedCallLogs() {
		final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		// Builds one delete operation per selected id, matching the provider's _id column with the
		// id passed as a selection argument.
		for (long id : adapter.getSelectedIds()) {
			operations.add(ContentProviderOperation.newDelete(
					ElvavoCallLogProvider.ElvavoCallHistoryColumn.getHistoryUri().buildUpon()
					.build())
					.withSelection("_id=?", new String[] { String.valueOf(id) })
					.build());
		}

		// Nothing is sent when no row is selected. The batch is applied in one call; any exception
		// is logged and no toast shows.
		if (!operations.isEmpty()) {
			try {
				getContext().getContentResolver().applyBatch(ElvavoCallLogProvider.ElvavoCallHistoryColumn.getAuthority(), operations);
				Toast.makeText(getContext(), getContext().getString(R.string.calllog_deleted), Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				Log.d(TAG, "error on delete call log: ", e);
			}
		}
	}

	/**
	 * The start and end broadcasts flip the adapter's suspended flag, which onItemClick checks
	 * before dialing; both do nothing until onViewCreated builds the adapter.
	 */
	private BroadcastReceiver startCallReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "Received start call event.");

			if (adapter != null) {
				adapter.setSuspended(true);
				adapter.notifyDataSetChanged();
			}
		}
	};

	private BroadcastReceiver endCallReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "Received end call event.");

			if (adapter != null) {
				adapter.setSuspended(false);
				adapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Reloads from the application only once the adapter exists; before that, the
	 * updateAdapterData call in onViewCreated covers data loaded in onCreate.
	 */
	private BroadcastReceiver callLogUpdatedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "Received call log data event.");

			if (adapter != null) {
				callLogInfos = loadCallLogs();
				updateAdapterData();
			}
		}
	};

	/**
	 * The selected tab is also disabled, so clicking the current tab again fires no click.
	 */
	private void setTabSelected(View tab, boolean selected) {
		tab.setSelected(selected);
		tab.setEnabled(!selected);
	}

	@Override
	public void onClick(View v) {
		MainActivity mainActivity = (MainActivity) getActivity();
		if (mainActivity == null) {
			Log.e(TAG, "MainActivity is null");
			return;
		}

		switch (v.getId()) {
			case R.id.call_history_button:
				setTabSelected(callHistoryButton, true);
				setTabSelected(missCallHistoryButton, false);

				callLogType = CallLogType.ALL;
				Log.i(TAG, "onClick, updateAdapterData, optionType = " + callLogType);
				updateAdapterData();
				break;

			case R.id.miss_call_history_button:
				setTabSelected(callHistoryButton, false);
				setTabSelected(missCallHistoryButton, true);

				callLogType = CallLogType.MISS_CALL;
				Log.i(TAG, "onClick, updateAdapterData, optionType = " + callLogType);
				updateAdapterData();
				break;

			// The floating button returns to the running call screen if there is one, and opens
			// the keypad otherwise.
			case R.id.fab_nav:
				if (CallHelper.isCallInProgress()) {
					CallHelper.startExistedCallScreen(getContext());
				} else {
					NavigationHelper.openKeypad(mainActivity);
				}
				break;

			default:
				break;
		}
	}

	private void updateAdapterData() {
		// While nothing is loaded (null list), the adapter and empty view are left as they are.
		if (callLogInfos != null) {
			adapter.setCallLogs(filterCallLogs());
			adapter.notifyDataSetChanged();

			updateEmptyView();
		}
	}

	/**
	 * Builds a fresh list each time, so callLogInfos keeps every entry across tab and search
	 * changes.
	 */
	private List<CallLogInfo> filterCallLogs() {
		List<CallLogInfo> filteredCallLogs = new ArrayList<>();

		// Apply call type filter
		if (callLogType == CallLogType.ALL) {
			filteredCallLogs.addAll(callLogInfos);
		} else if (callLogType == CallLogType.MISS_CALL) {
			for (CallLogInfo item : callLogInfos) {
				if (item.callHistory.getResult() == CallResult.Missed) {
					filteredCallLogs.add(item);
				}
			}
		}

		// Matching is a lowercase substring test on the call history name. For query "Ann",
		// "Joanna" stays and "Bob" is removed; an entry with an empty or null name always stays.
		String query = TextUtils.isEmpty(searchQuery) ? null : searchQuery.toLowerCase();

		// Apply search query
		if (query != null) {
			Iterator<CallLogInfo> iterator = filteredCallLogs.iterator();
			while (iterator.hasNext()) {
				CallLogInfo item = iterator.next();
				String callLogName = item.callHistory.getName();

				if (!TextUtils.isEmpty(callLogName) && !callLogName.toLowerCase().contains(query)) {
					iterator.remove();
				}
			}
		}

		return filteredCallLogs;
	}

	@Override
	public boolean handleBackPress() {
		// In selection mode, back leaves the mode and drops the selection instead of leaving the
		// screen; returning true marks the press as consumed.
		if (adapter.isSelectionMode()) {
			adapter.setSelectionMode(false);
			updateMenuVisibility();
			adapter.clearSelection();
			adapter.notifyDataSetChanged();
			return true;
		}
		return false;
	}

	private void updateMenuVisibility() {
		// editMenuItem stays null until the menu is first prepared, and adapter until
		// onViewCreated; removeMenuItem is set together with editMenuItem.
		if (editMenuItem != null && adapter != null) {
			editMenuItem.setVisible(!adapter.isSelectionMode());
			removeMenuItem.setVisible(adapter.isSelectionMode());
		}
	}

	private List<CallLogInfo> loadCallLogs() {
		List<CallLogInfo> callLogInfos = ((ApplicationClass) getActivity().getApplication()).getCallLogInfos();
		if (callLogInfos != null) {
			// Drops video call entries. With no scheduler, the Rx chain runs synchronously on the
			// caller's thread and yields a new list.
			return Observable.from(callLogInfos).filter(new Func1<CallLogInfo, Boolean>() {
				@Override
				public Boolean call(CallLogInfo callLogInfo) {
					// filter out video call logs
					return !callLogInfo.callHistory.isVideoCall();
				}
			}).toList().toBlocking().single();
		}
		return null;
	}
}
