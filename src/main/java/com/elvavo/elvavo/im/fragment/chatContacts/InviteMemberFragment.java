/*
 * Lets the user pick contacts to invite into an existing multi-user chat room, then sends the
 * invitation and leaves. configure supplies the action, room id, already-present members and a
 * result handler, and is expected before onCreate, because loadParticipants adds to the
 * subscription set that configure creates. Row taps go through setContactChecked to the base-class
 * selection state (selectedNumbers, selectedContacts). onContactSelected, deselectNumber and
 * removeSelectedContact keep the thumbnail strip and the participant count in step with that
 * state. The start button calls inviteMembers, and the two conference actions also attach a
 * presenter and send back presses to a conference screen.
 */
package com.elvavo.elvavo.im.fragment.chatContacts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant;
import com.m800.sdk.conference.M800ConferenceError;
import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.chat.muc.ElvavoMUC;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.DBElvavoUser;
import com.elvavo.database.DBUserProfile;
import com.elvavo.database.ElvavoCursorFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.helper.CallHelper;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.ui.conference.ConferenceOngoingActivity;
import com.elvavo.elvavo.ui.conference.ParticipantsActivity;
import com.elvavo.elvavo.ui.conference.presenter.ConferenceCallPresenterImpl;
import com.elvavo.elvavo.ui.conference.view.ConferenceView;
import com.elvavo.elvavo.ui.contacts.ContactType;
import com.elvavo.elvavo.utils.media.MediaUrl;
import com.elvavo.elvavo.utils.media.image.ContactThumbnail;
import com.elvavo.elvavo.utils.media.image.Gender;
import com.elvavo.elvavo.utils.media.image.ImageHolder;
import com.elvavo.elvavo.utils.media.image.ImageRadius;
import com.elvavo.elvavo.utils.media.image.ElvavoRoundedBitmapDisplayer;
import com.elvavo.elvavo.utils.media.image.MemberType;
import com.elvavo.elvavo.widget.extended.InterceptRelativeLayout;
import com.elvavo.type.ElvavoError;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.ElvavoServiceExecutor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * A fragment to show the available contacts to help the user invite members to a group chat.
 */
public class InviteMemberFragment extends MemberSelectBase implements
		View.OnClickListener,
		View.OnTouchListener,
		AdapterView.OnItemClickListener,
        MainActivity.IOnBackPressedInterceptor {

	private static final String TAG = InviteMemberFragment.class.getSimpleName();

    /**
     * Chooses where control goes after inviting: INVITE_MEMBER only closes the fragment, while the
     * two conference variants also reopen a conference activity and get a conference presenter
     * attached.
     */
    public enum Action {
        INVITE_MEMBER,
        INVITE_MEMBER_FROM_PARTICIPANTS,
        INVITE_MEMBER_FROM_CONFERENCE_CALL
    }

	/**
	 * Message 230 scrolls the selected-users strip to its right end so the newest thumbnail is
	 * visible; onContactSelected sends it 70 ms late, giving the added thumbnail time to be laid
	 * out.
	 */
	private Handler scrollHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// The message can arrive after the fragment is detached, so the views are not touched
			// then.
			if (!isAdded()) {
				return true;
			}

			if (msg.what == 230) {
				if (selectedUsersScrollView == null) {
					return true;
				}
				selectedUsersScrollView.computeScroll();
				// Scrolling to the full container width lands on the right end, because the scroll
				// view clamps the target to its largest scroll offset.
				selectedUsersScrollView.smoothScrollTo(selectedUsersContainer.getWidth(),0);
			}
			return true;
		}
	});
	/**
	 * Built once and reused each time the options menu is prepared, so its listener and width are
	 * set only once.
	 */
	private SearchView searchView;

	private Action action;
    /**
     * Room to invite into; when set before onCreate it also drives the load of the room's current
     * active participants.
     */
    private String roomId;
	private TextView participantsText;
	private ImageButton createButton;
	private ViewGroup selectedUsersContainer;
	private HorizontalScrollView selectedUsersScrollView;
	private DialogInterface.OnClickListener optionsMenuListener;
    private MenuItem searchMenuItem;
    /**
     * Only created for the two conference actions, so it stays null for INVITE_MEMBER;
     * onDestroyView checks for that.
     */
    private ConferenceCallPresenterImpl presenter;
    private ConferenceCallView conferenceCallView;
    /**
     * Holds the participant-load subscription so configure and onDestroy can cancel it.
     */
    private CompositeSubscription subscriptions;
    /**
     * Receives message 1111 with the invited numbers once the server confirms the invitation.
     */
    private Handler callbackHandler;

	/**
	 * Clears any earlier selection before storing the new room, so picks from a previous room
	 * don't carry over; contactUtils here are the members already counted but not shown as
	 * selectable.
	 */
	public void configure(Action action, String roomId, List<ContactUtil> contactUtils, Handler handler){
        this.action = action;
		selectedNumbers.clear();
        selectedContacts.clear();

        // The previous composite is unsubscribed before being replaced, so work tied to an earlier room
        // is not left attached.
        if(subscriptions != null) {
            subscriptions.unsubscribe();
        }

        subscriptions = new CompositeSubscription();
        this.roomId = roomId;
        this.contactUtils = contactUtils;
        callbackHandler = handler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.debug(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		optionsMenuListener = new ContactOptionsMenuListener();
		// The adapter starts with no cursor; rows arrive when the base class reloads data.
		adapter = new ChatContactsAdapter(getActivity(), null, true, true);

        if(roomId != null){
            // Without a room id there is nothing to preload, and contactUtils keeps whatever
            // configure passed in.
            loadParticipants();
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.debug(TAG, "onCreateView");

		interceptLayout = (InterceptRelativeLayout) inflater.inflate(R.layout.chat_user_list, container, false);
		listView = (ListView) interceptLayout.findViewById(R.id.contacts_listview);
		// Inflated against the list without attaching, then added as a footer in onViewCreated.
		headerView = inflater.inflate(R.layout.contact_list_footer, listView, false);

		interceptLayout.findViewById(R.id.bottom_bar_layout).setVisibility(View.VISIBLE);
		final float scale = getResources().getDisplayMetrics().density;
		selectedUsersScrollView = (HorizontalScrollView) interceptLayout.findViewById(R.id.list_horizontal_scroll_view);

		final LinearLayout scrollViewRoot = (LinearLayout) interceptLayout.findViewById(R.id.list_horizontal_scroll_view_root);
		// Posted so the scroll view already has its hit rect after layout; the touch area is
		// widened 25 dp upward and 5 dp on the other sides, e.g. at density 2 that is 50 px above
		// and 10 px elsewhere.
		scrollViewRoot.post(new Runnable() {
			@Override
			public void run() {
				Rect bounds = new Rect();
				selectedUsersScrollView.getHitRect(bounds);
				bounds.top -= 25 * scale;
				bounds.bottom += 5 * scale;
				bounds.left -= 5 * scale;
				bounds.right += 5 * scale;
				TouchDelegate touchDelegate = new TouchDelegate(bounds, selectedUsersScrollView);
				// The delegate has to sit on the parent, so it is only installed when the parent
				// is a View.
				if (View.class.isInstance(selectedUsersScrollView.getParent())) {
						((View) selectedUsersScrollView.getParent()).setTouchDelegate(touchDelegate);
				}
			}
		});

		participantsText = (TextView) interceptLayout.findViewById(R.id.participants_string);
		selectedUsersContainer = (ViewGroup) interceptLayout.findViewById(R.id.selected_users_scrollview);
		createButton = (ImageButton) interceptLayout.findViewById(R.id.start_button);
		titleView = (TextView) interceptLayout.findViewById(R.id.search_result_empty);
		emptyStub = (ViewStub) interceptLayout.findViewById(R.id.no_contact_dialog_stub);

		// Hide the tab on top
		final View tabContainer = interceptLayout.findViewById(R.id.tab_container);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tabContainer.getLayoutParams();
		// The tab row is collapsed by zeroing its height instead of hiding it.
		layoutParams.height = 0;
		tabContainer.setLayoutParams(layoutParams);

        // Only conference entry points need the presenter, which watches the call and the user's
        // role in it.
        if(action == Action.INVITE_MEMBER_FROM_CONFERENCE_CALL || action == Action.INVITE_MEMBER_FROM_PARTICIPANTS){
            conferenceCallView = new ConferenceCallView();

            presenter = new ConferenceCallPresenterImpl(getActivity(), roomId, conferenceCallView, ApplicationClass.getInstance().getConnection());
            presenter.attach();
        }
		return interceptLayout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.debug(TAG, "onViewCreated");
		// onTouch consumes touches only for a view whose id is contact_list_footer, so taps on
		// that footer don't reach the list.
		headerView.setOnTouchListener(this);
		listView.setOnItemClickListener(this);
		// onDestroyView nulls the adapter while the fragment instance may live on, so a returning
		// view needs a new one.
		if (adapter == null) {
			adapter = new ChatContactsAdapter(getActivity(), null, true, true);
		}
		adapter.setFunctionsInterface(this);
		listView.addFooterView(headerView);
		listView.setAdapter(adapter);
		createButton.setOnClickListener(this);
		// Run before any tap, so the count already includes existing members and the start button
		// starts disabled.
		updateParticipantsCountAndButton();
		setHasOptionsMenu(true);

		super.onViewCreated(view, savedInstanceState);
	}

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Log.debug(TAG, "onPrepareOptionsMenu");
        if (getActivity() == null) {
            Log.error("Activity is null!!!");
            return;
        }

        // When active, the fragment owns the action bar and replaces the menu with its own search
        // item; otherwise the search is reset and the list reloaded unfiltered.
        if (isFragmentActive()) {
            final ActionBar bar = ((AppCompatActivity)getActivity()).getSupportActionBar();

            bar.setDisplayShowCustomEnabled(false);
            bar.setDisplayShowTitleEnabled(true);
            bar.setHomeAsUpIndicator(R.drawable.bar_icon_back);
            bar.setTitle(R.string.CONTACTS_FRIENDS);

            // Add search menu & action view
            menu.clear();
            // Item id 144 is the one onOptionsItemSelected matches to expand the search field.
            searchMenuItem = menu.add(1000, 144, Menu.NONE, "search");
            searchMenuItem.setIcon(R.drawable.bar_icon_search);
            searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

            // The action view is attached only if the item lacks one, reusing the single
            // SearchView.
            if (searchMenuItem.getActionView() == null) {
                if (searchView == null) {
                    searchView = new SearchView(getActivity());
                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            return true;
                        }

                        @Override
                        public boolean onQueryTextChange(String query) {
                            Log.debug(TAG, "onQueryTextChange");
                            // A non-empty query becomes the filter and hides the footer; clearing
                            // the query restores both, and the reload selects all only while a
                            // filter is active.
                            if (!Strings.isNullOrEmpty(query)) {
                                filterKey = query;
                                headerView.setVisibility(View.GONE);
                            } else {
                                filterKey = null;
                                headerView.setVisibility(View.VISIBLE);
                            }
                            reloadDataSelectAll(!TextUtils.isEmpty(filterKey));
                            return true;
                        }
                    });
                    WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
                    Point size = new Point();
                    wm.getDefaultDisplay().getSize(size);
                    // Max width is the screen width, so the expanded field may span the whole
                    // action bar.
                    searchView.setMaxWidth(size.x);
                }
                searchMenuItem.setActionView(searchView);
            }
        } else {
            reloadData();
            cancelSearch();
        }
    }

	@Override
	public void onResume() {
		Log.debug(TAG, "onResume");
		super.onResume();

        // Reloads with the current filter state; after onStop has cancelled the search this is the
        // unfiltered list.
        reloadDataSelectAll(!TextUtils.isEmpty(filterKey));
	}

	@Override
	public void onStop() {
		Log.debug(TAG, "onStop");
		// Clears the filter, so returning to the fragment shows the full list.
		cancelSearch();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.debug(TAG, "onDestroy");
		super.onDestroy();

		// Drops the selection and cancels a pending participant load so its result is not applied
		// to a destroyed fragment.
		selectedNumbers.clear();
        selectedContacts.clear();
		optionsMenuListener = null;
        if(subscriptions != null) {
            subscriptions.unsubscribe();
        }
	}

	@Override
	public void onDestroyView() {
		Log.debug(TAG, "onDestroyView");
		super.onDestroyView();
		// Views are released here while the fragment may live on; the presenter is destroyed here
		// too, pairing with its attach in onCreateView.
		participantsText = null;
		listView = null;
		createButton = null;
		selectedUsersContainer = null;
		interceptLayout = null;
		adapter = null;

        if(presenter != null){
            presenter.destroy();
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 144) {
			item.expandActionView();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// True only for the footer's id, which consumes its touches; all other views fall through.
		return v.getId() == R.id.contact_list_footer;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.start_button:
				inviteMembers();
				break;
			// Each thumbnail carries this id and its number as tag, so clicking one removes that
			// number from the selection.
			case R.id.select_user_removal_button:
				deselectNumber((String) v.getTag());
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		// Rows without a view-holder tag are ignored.
		ChatContactsAdapter.ChatContactsAdapterViewHolder holder = (ChatContactsAdapter.ChatContactsAdapterViewHolder) v.getTag();
		if (holder != null) {
			setContactChecked(holder.userId, new WeakReference<CheckBox>(holder.checkBox));
		}
	}

    @Override
    protected void setContactChecked(final long contactId,WeakReference<CheckBox> checkBox) {
        List<String> currentPhone = new ArrayList<String>();
        String currentUser = ElvavoDatabase.User.getCurrentUser();

        if (currentUser != null) {
            currentPhone.add(currentUser);
        }

        List<DBElvavoUser> elvavoUsers = ManagedObjectFactory.ElvavoUser.listElvavoUsers(contactId, null, currentPhone);

        // A contact with exactly one account is added directly. Otherwise a contact already
        // selected as ELVAVO is removed again, and any other is offered in a chooser.
        if (elvavoUsers.size() == 1) {
            DBElvavoUser elvavoUser = elvavoUsers.get(0);

            List<String> phoneNumbers = new ArrayList<String>();
            // The account's jid is what gets stored in the selection and later sent in the
            // invitation.
            phoneNumbers.add(elvavoUser.getJid());

            addSelectedContact(contactId, phoneNumbers, contactType, checkBox);
        } else {
            if (getContactUtil(contactId, ContactType.ELVAVO) != null) {
                removeSelectedContact(contactId, ContactType.ELVAVO);
            } else {
                ((ContactOptionsMenuListener)optionsMenuListener).setCheckBox(checkBox);
                showSelectDialog(elvavoUsers, optionsMenuListener, true);
            }
        }
    }

	/**
	 * The shown count is existing members plus newly selected numbers, e.g. 3 members and 2 picks
	 * read as 5 against maxMembers, while the button is enabled only when at least one number is
	 * newly selected.
	 */
	private void updateParticipantsCountAndButton() {
		final int hiddenContactCount = contactUtils == null ? 0 : contactUtils.size();
		final int numOfSelectedUser = hiddenContactCount + selectedNumbers.size();
		Log.debug(TAG, "updateParticipantsCountAndCreateButton, hiddenContactCount = " + hiddenContactCount + "  numOfSelectedUser = " + numOfSelectedUser);
		participantsText.setText(getResources().getString(R.string.CONTACTS_YOU_AND_FRIENDS, numOfSelectedUser, maxMembers));
		setCreateButtonEnabled(selectedNumbers.size() > 0);
	}

	/**
	 * Refreshes the count first, then removes the thumbnail whose tag equals the number; if none
	 * matches, only the count changes.
	 */
	private void unmarkNumber(String phoneNumber) {
		updateParticipantsCountAndButton();
		final View itemView = selectedUsersContainer.findViewWithTag(phoneNumber);
		if (itemView != null) {
			selectedUsersContainer.removeView(itemView);
		}
	}

	@Override
	protected void onContactSelected(ContactUtil contactUtil) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// A 10 dp end margin between thumbnails, converted by screen density.
		int margin = (int) (getResources().getDisplayMetrics().density * 10);
		params.setMarginEnd(margin);

		// One thumbnail per number of the contact, all added to the strip in order.
		for (String number : contactUtil.phoneNumbers) {
			final Gender defaultGender = Gender.UNDEFINED;
			final MemberType memberType = MemberType.NULL;
			final boolean defaultImage = true;
			// Starts as a default image with no URI and the undefined-gender icon; non-ELVAVO
			// contacts and null numbers keep this.
			ImageHolder holder = new ImageHolder(null, null, defaultImage, null, defaultGender.getIcon());

			// For ELVAVO contacts, each thumbnail shows the profile image and gender icon of its
			// own number.
			if (contactUtil.contactType == ContactType.ELVAVO) {
				if (number != null) {
					DBUserProfile elvavoUserProfile = ManagedObjectFactory.UserProfile.getUserProfile(number);
					Gender gender = defaultGender;

					if (elvavoUserProfile != null) {
						// The stored gender index picks the fallback icon shown while the profile
						// thumbnail loads or when it is missing.
						gender = Gender.fromIndex(elvavoUserProfile.getGender());
					}

					MediaUrl mediaUrl = new MediaUrl(number);
					holder.setUri(mediaUrl.getImageUrl(UserProfile.ProfileImageType.profile_thumbnail));
					holder.setDefaultImage(gender.getIcon());
				}
			}

			final ContactThumbnail thumbnail = createThumbnail();
			thumbnail.setId(R.id.select_user_removal_button);
			thumbnail.setOnClickListener(this);
			selectedUsersContainer.addView(thumbnail, params);
			thumbnail.setVisibility(View.VISIBLE);
			// The tag is the number, which deselectNumber receives on click and unmarkNumber uses
			// in findViewWithTag.
			thumbnail.setTag(number);
			bindThumbnail(thumbnail, memberType, holder);
		}
		scrollHandler.sendEmptyMessageDelayed(230, 70);
		// Scroll is queued before the relayout is requested, so it runs once the new thumbnails
		// are measured.
		selectedUsersContainer.requestLayout();
		updateParticipantsCountAndButton();
	}

	/**
	 * Inflates a thumbnail without attaching it and returns its inner ContactThumbnail sized to
	 * the chat-room icon diameter; returns null when detached or when inflation yields nothing.
	 */
	private ContactThumbnail createThumbnail() {
		if (getActivity() == null) return null;
		final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.contact_thumbnail, selectedUsersContainer, false);
		if (view != null) {
			final ContactThumbnail thumbnail = (ContactThumbnail) view.findViewById(R.id.thumbnailContainer);
			thumbnail.setThumbnailWidth(ImageRadius.ChatRoomIcon.getDiameter(ApplicationClass.getInstance()));
			return thumbnail;
		}
		return null;
	}

	/**
	 * Shows the member-type icon, clears the blocked marker and loads the holder's image into the
	 * photo view with rounded corners of the chat-room icon radius.
	 */
	private void bindThumbnail(final ContactThumbnail thumbnail, final MemberType memberType, final ImageHolder holder) {
		thumbnail.setSocialIcon(memberType);
		thumbnail.setBlockedIcon(false);
		holder.setImageView(thumbnail.photoView);
		holder.setBitmapDisplayer(new ElvavoRoundedBitmapDisplayer(ImageRadius.ChatRoomIcon.getRadius(getActivity())));
		thumbnail.setProfileImage(holder);
	}

    private void inviteMembers() {
        // Only a multi-user room accepts invitations; for any other room type the fragment just
        // closes.
        ElvavoChatRoom elvavoChatRoom = ElvavoChatRoomFactory.findChatRoom(roomId, new ManagedObjectContext(), getElvavoConnect());
        if(elvavoChatRoom instanceof ElvavoMUC){
            ElvavoMUC muc = (ElvavoMUC)elvavoChatRoom;
            // Sends every selected number in one request; the returned code only reports whether
            // the request was issued, and the server's answer comes later through the callback.
            int resultCode = muc.inviteMembers(selectedNumbers.toArray(new String[selectedNumbers.size()]), new ElvavoIQCallback() {
                @Override
                public void onIQError(final ElvavoIQ elvavoIQ) {
                    if(elvavoIQ != null && elvavoIQ.getError() != null){
                        Log.debug(TAG, "invite member error " + elvavoIQ.getError().toString());
                    }
                    // Posted through ElvavoServiceExecutor so the dialog is built off the IQ
                    // callback. The error dialog is shown whenever onIQError runs.
                    ElvavoServiceExecutor.post(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder dialogBuilder = ElvavoDialogFactory.createOkDialogBuilder(getContext(), R.string.ERROR, R.string.add_participant_block_error);
                            if (dialogBuilder != null) {
                                AlertDialog alertDialog = dialogBuilder.create();
                                alertDialog.show();
                            }
                        }
                    });
                }

                @Override
                public void onIQResultForId(String id, ElvavoIQ elvavoIQ) {
                    if(callbackHandler != null){
                        // The message object is the fragment's own selectedNumbers collection, not
                        // a copy.
                        callbackHandler.obtainMessage(1111, selectedNumbers).sendToTarget();
                    }

                    // Closing waits for the server's result in the INVITE_MEMBER case; the
                    // conference variants below have already navigated away.
                    ElvavoServiceExecutor.post(new Runnable() {
                        @Override
                        public void run() {
                            closeFragment();
                        }
                    });
                }
            });

            // For conference entry points the user is sent back to the conference screen as soon
            // as the request is issued, without waiting for the server.
            if(resultCode == ElvavoError.NO_ERROR.getCode()){
                switch(action){
                    case INVITE_MEMBER_FROM_CONFERENCE_CALL:
                        openConferenceActivity(ConferenceOngoingActivity.class);
                        closeFragment();
                        break;
                    case INVITE_MEMBER_FROM_PARTICIPANTS:
                        openConferenceActivity(ParticipantsActivity.class);
                        closeFragment();
                        break;
                }
            }
        }else{
            closeFragment();
        }
    }

    /**
     * Opens the given conference screen for this room and broadcasts Back_To_Conference; nothing
     * happens when the fragment has no activity.
     */
    private void openConferenceActivity(Class activityClass){
        final FragmentActivity activity = getActivity();

        if(activity != null){
            final Intent intent = new Intent(activity, activityClass);
            intent.putExtra("IM800ChatRoom.RoomId", roomId);
            // if the conference activity top in activity stack
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            final Intent broadCast = new Intent("action_conference_call_event");
            broadCast.putExtra("action_back_to_conference", CallHelper.CONFERENCE_STATE.Back_To_Conference.toString());
            LocalBroadcastManager.getInstance(activity).sendBroadcast(broadCast);
        }


    }

	@Override
	protected ContactUtil removeSelectedContact(long contactId, ContactType contactType) {
		ContactUtil util = super.removeSelectedContact(contactId, contactType);
		if (util == null) {
			return util;
		}

		for (int i = 0; i < util.phoneNumbers.size(); i++) {
			unmarkNumber(util.phoneNumbers.get(i));
		}

		return null;
	}

	@Override
	protected ContactUtil deselectNumber(String phoneNumber) {
		ContactUtil util = super.deselectNumber(phoneNumber);
		if (util != null) {
			// The row's checkbox is held weakly, so it is only unchecked if that view still
			// exists.
			CheckBox cb = util.checkBox.get();
			if (cb != null) {
				cb.setChecked(false);
			}
		}

		// The thumbnail is removed even if the base class found no matching contact; like
		// removeSelectedContact this returns null in every case.
		if (phoneNumber != null) {
			unmarkNumber(phoneNumber);
		}

		return null;
	}

	@Override
	public void cancelSearch() {
		Log.debug(TAG, "cancelSearch");
		filterKey = null;
		if (searchView != null) {
			searchView.clearFocus();
		}
        if(searchMenuItem != null){
            searchMenuItem.collapseActionView();
        }
		if (titleView != null) {
			titleView.setVisibility(View.INVISIBLE);
		}
	}

	private void setCreateButtonEnabled(boolean enable) {
		// Disabled shows as 0x50 (80 of 255, about a third opaque), enabled as fully opaque.
		final int alpha = enable ? 0xff : 0x50;
		createButton.getBackground().setAlpha(alpha);
		createButton.setEnabled(enable);
		Log.info(TAG, "setCreateButtonEnable");
	}

    public Action getAction(){
        return action;
    }

    /**
     * Handles the account chooser: item 0 selects all offered accounts, item n selects
     * selectedUsers entry n-1, each under type ELVAVO with the stored row checkbox.
     */
    private class ContactOptionsMenuListener implements DialogInterface.OnClickListener {
        private WeakReference<CheckBox> checkBox = null;

        public void setCheckBox(WeakReference<CheckBox> checkBox) {
            this.checkBox = checkBox;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (selectedUsers == null || selectedUsers.isEmpty()) {
                Log.error("mSelectElvavoUserList is null or empty!");
                return;
            }

            if (which == 0) {
                // The whole group is ignored if it would exceed maxMembers - 1, e.g. maxMembers 10
                // with 7 picked and 3 offered gives 10 > 9, so nothing is added.
                if (selectedNumbers.size() + selectedUsers.size() > maxMembers - 1) {
                    return;
                }
                DBElvavoUser selectUser = null;

                List<String> numbers = new ArrayList<String>();
                for (Iterator<DBElvavoUser> i = selectedUsers.iterator(); i.hasNext(); ) {
                    selectUser = i.next();
                    numbers.add(selectUser.getJid());
                }

                // All numbers are filed under the contact id of the last entry iterated.
                if (selectUser != null)
                    addSelectedContact(selectUser.getContactId(), numbers, ContactType.ELVAVO, checkBox);
            } else {
                // Index check for item n, e.g. 3 offered entries and which 3 gives get(2); a
                // larger which is only logged.
                if (selectedUsers.size() >= which) {
                    DBElvavoUser selectElvavoUser = selectedUsers.get(which - 1);
                    ArrayList<String> numbers = new ArrayList<String>();
                    numbers.add(selectElvavoUser.getJid());
                    addSelectedContact(selectElvavoUser.getContactId(), numbers, ContactType.ELVAVO, checkBox);
                } else {
                    Log.error("mSelectElvavoUserList is smaller than the selection item!!!");
                }
            }
        }
    }

    /**
     * Reacts to presenter events: on a conference error it logs the call result, stops the
     * presenter and broadcasts Conference_End_Call; losing the Admin role stops the presenter and
     * returns to the conference screen through handleBackPress.
     */
    private class ConferenceCallView extends ConferenceView {
        @Override
        public void onConferenceError(int error, M800ConferenceError cause) {
            InviteMemberFragment.this.presenter.logCallResult(InviteMemberFragment.this.getElvavoConnect());
            InviteMemberFragment.this.presenter.destroy();

            final Intent broadCast = new Intent("action_conference_call_event");
            broadCast.putExtra("action_back_to_conference", CallHelper.CONFERENCE_STATE.Conference_End_Call.toString());
            LocalBroadcastManager.getInstance(InviteMemberFragment.this.getActivity()).sendBroadcast(broadCast);
        }

        @Override
        public void setRole(IM800MultiUserChatRoomParticipant.Role role){
            if(role != IM800MultiUserChatRoomParticipant.Role.Admin){
                InviteMemberFragment.this.presenter.destroy();
                handleBackPress();
            }
        }
    }

    /**
     * Makes one ELVAVO ContactUtil per jid in input order, with the local contact id from the user
     * table or -1 when the jid has no row; each cursor is closed before the next query.
     */
    private List<ContactUtil> buildContactUtils(List<String> members){
        List<ContactUtil> contactUtils = new ArrayList<>();
        for(String jid:members){
            final String[] projections = new String[] {"contactId", "jid"};
            final String whereClause = "jid=?";
            final String[] args = new String[] {jid};

            Cursor mCursor = ElvavoCursorFactory.queryTable(ElvavoTable.ElvavoUser, projections, whereClause, args, null, null, null, null);

            if (mCursor.getCount() > 0 && mCursor.moveToFirst()) {
                DBElvavoUser elvavoUser = ManagedObjectFactory.newElvavoUser();
                elvavoUser.loadFromCursor(mCursor);
                List<String> users = new ArrayList<>();
                users.add(jid);
                contactUtils.add(new ContactUtil(elvavoUser.getContactId(), users, ContactType.ELVAVO, null));
            }else{
                List<String> users = new ArrayList<>();
                users.add(jid);
                contactUtils.add(new ContactUtil(-1, users, ContactType.ELVAVO, null));
            }

            mCursor.close();
        }

        return contactUtils;
    }

    private void loadParticipants(){
        // Reads the room's participants on an io thread, keeps only active ones, converts them,
        // then stores them as contactUtils and reloads on the main thread, so existing members are
        // counted.
        Subscription subscription = Observable.fromCallable(new Callable<List<ContactUtil>>() {
            @Override
            public List<ContactUtil> call() throws Exception {
                return loadContactUtils();
            }

            private List<ContactUtil> loadContactUtils(){
                List<String> inRoomMembers = new ArrayList<String>();
                List<DBChatParticipant> fullList = ElvavoChatRoomFactory.findChatRoom(roomId, new ManagedObjectContext(), null).getHelper().getAllChatParticipants(roomId, new ManagedObjectContext());
                for (DBChatParticipant participant : fullList) {
                    if (participant.isActive()) {
                        inRoomMembers.add(participant.getJid());
                    }
                }

                return buildContactUtils(inRoomMembers);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<List<ContactUtil>>() {
            @Override
            public void call(List<ContactUtil> contactUtils) {
                applyContactUtils(contactUtils);
            }

            private void applyContactUtils(List<ContactUtil> contactUtils){
                InviteMemberFragment.this.contactUtils = contactUtils;
                reloadData();
            }
        });

        // Added to the shared set so configure and onDestroy can cancel a load still in flight.
        subscriptions.add(subscription);
    }

    @Override
    public boolean handleBackPress() {
        // Conference variants reopen their screen and consume the back press; INVITE_MEMBER
        // returns false so the default back handling runs.
        switch(action){
            case INVITE_MEMBER_FROM_CONFERENCE_CALL:
                openConferenceActivity(ConferenceOngoingActivity.class);
                return true;
            case INVITE_MEMBER_FROM_PARTICIPANTS:
                openConferenceActivity(ParticipantsActivity.class);
                return true;
        }

        return false;
    }
}
