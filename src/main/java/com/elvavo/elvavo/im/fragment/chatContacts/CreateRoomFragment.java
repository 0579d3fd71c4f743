/*
 * Lets the user pick contacts, either to start a chat or to invite them into an existing group
 * room, and shows each pick as a thumbnail in a horizontal strip at the bottom. setAction must run
 * before the fragment is shown: it clears the selection and seeds contactUtils with either the
 * current room members or the current user, and the participant count adds those entries to the
 * number of selected jids. A list tap goes through setContactChecked, which adds a contact through
 * addSelectedContact or drops it through removeSelectedContact. The onContactSelected override
 * puts thumbnails into the strip, and the removal and deselect overrides take them out again. The
 * start button then opens a one-to-one room for a single pick, asks for a subject and a theme
 * before creating a group room, or invites the picks into the room whose id was given. An instance
 * restored from saved state builds no view and pops itself off the back stack on resume.
 */
package com.elvavo.elvavo.im.fragment.chatContacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.elvavo.Log;
import com.elvavo.chat.ElvavoChatMember;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.chat.ElvavoMUC;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.database.DBElvavoUser;
import com.elvavo.database.DBUserProfile;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.im.activity.ThemePickerActivity;
import com.elvavo.elvavo.im.emoticon.EmojiImageGetter;
import com.elvavo.elvavo.im.emoticon.EmojiInputFilter;
import com.elvavo.elvavo.im.emoticon.LengthInputFilter;
import com.elvavo.elvavo.im.emoticon.ElvavoEmoticonUtils;
import com.elvavo.elvavo.im.fragment.chatRoom.ChatRoomFragment;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.ui.chatlist.ChatsListFragment;
import com.elvavo.elvavo.ui.contacts.ContactType;
import com.elvavo.elvavo.utils.ChatRoomThemeManager;
import com.elvavo.elvavo.utils.ChatRoomUtil;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.ImageUtils;
import com.elvavo.elvavo.utils.analytics.GoogleAnalyticsEventCatagories;
import com.elvavo.elvavo.utils.analytics.GoogleAnalyticsManager;
import com.elvavo.elvavo.utils.media.MediaUrl;
import com.elvavo.elvavo.utils.media.image.ContactThumbnail;
import com.elvavo.elvavo.utils.media.image.ElvavoRoundedBitmapDisplayer;
import com.elvavo.elvavo.utils.media.image.Gender;
import com.elvavo.elvavo.utils.media.image.ImageDownloader;
import com.elvavo.elvavo.utils.media.image.ImageHolder;
import com.elvavo.elvavo.utils.media.image.ImageRadius;
import com.elvavo.elvavo.utils.media.image.MemberType;
import com.elvavo.elvavo.widget.extended.InterceptRelativeLayout;
import com.elvavo.type.ElvavoError;
import com.elvavo.type.UserProfile;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fragment for choosing contacts for group chat
 */
public class CreateRoomFragment extends MemberSelectBase implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener {

	private static final String DEBUG_TAG = CreateRoomFragment.class.getSimpleName();

	private ImageButton mCreateButton;
	private TextView mParticipantsTextView;
	private LinearLayout mParticipantsScrollContentView;
	private HorizontalScrollView mParticipantsScrollView;
	private ImageDownloader mImageDownloader;
	/**
	 * Holds 20 only until onCreate replaces it with the value from ChatRoomUtil. It then caps the
	 * subject text and feeds the character counter in the subject dialog.
	 */
	private int mChatRoomNameMaxLength = 20;
	private MenuItem mSearchButton;
	/**
	 * Built once by createMUCStep1 and kept. Later calls only show it again, so text typed earlier
	 * is still there.
	 */
	private AlertDialog mDialog = null;
	private EmojiImageGetter mEmojiGetter13sp;
	/**
	 * Set to true whenever onCreate receives a saved state. onCreateView then returns no view,
	 * onViewCreated and onPrepareOptionsMenu do nothing, onResume pops this fragment, and
	 * onDestroyView leaves the fields alone.
	 */
	private boolean mGetMeOutOfHere;
	/**
	 * Set only by setAction. onClick switches on it for the start button, so it must be set before
	 * the button can be pressed.
	 */
	private Action mAction;
	/**
	 * The room that INVITE_MEMBER invites into. It is saved under "chat_room_id", and onCreate
	 * restores it only when setAction has not already filled it.
	 */
	private String mChatroomId;
	/**
	 * The room style picked in ThemePickerActivity. It is stored by onActivityResult and then put
	 * under "theme" in the room settings.
	 */
	private String themeId;
	/**
	 * One listener instance serves every account-choice dialog. setContactChecked points it at the
	 * tapped row's checkbox before each dialog is shown, and onDestroy drops it.
	 */
	private DialogInterface.OnClickListener mContactOptionsMenuListener;
	private Handler mInviteResultHandler;
	private SearchView mSearchView;
	private View mElvavoContactButton;
	private View mFacebookContactButton;
	/**
	 * Filled by the subject dialog's save button and read later by createMultipleChatStep2, after
	 * the theme picker has returned.
	 */
	String mSubject;

    /**
     * Chooses what the start button does: create a new room, or invite into the room given by
     * mChatroomId.
     */
    public enum Action {
		CREATE_ROOM, INVITE_MEMBER;
	}

	/**
	 * Both selections are cleared first, so the screen starts with nothing picked. For
	 * INVITE_MEMBER the caller's list of current members is kept as contactUtils itself. For
	 * CREATE_ROOM a single placeholder entry with id -1 holds the current user, so the count
	 * includes the user: with two picks it reads 3.
	 */
	public void setAction(Action action, String chatroomId, List<ContactUtil> currentRoomMembers, Handler inviteResultHandler) {
		mAction = action;

		selectedNumbers.clear();
		selectedContacts.clear();

		if (mAction == Action.INVITE_MEMBER) {
			mChatroomId = chatroomId;
			contactUtils = currentRoomMembers;
			mInviteResultHandler = inviteResultHandler;
		} else {
			List<String> memberList = new ArrayList<String>();
			String currentUser = ElvavoDatabase.User.getCurrentUser();
			memberList.add(currentUser);

			contactUtils = new ArrayList<ContactUtil>();
			contactUtils.add(new ContactUtil(-1L, memberList, ContactType.NATIVE, null));
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////USER INTERFACE FUNCTION//////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.d(DEBUG_TAG, "onCreate");

		super.onCreate(savedInstanceState);

		// A non-null state means the system recreated this fragment. It marks itself to leave in
		// onResume instead of building a view.
		if (savedInstanceState != null) {
			if (mChatroomId == null) {
				mChatroomId = savedInstanceState.getString("chat_room_id");
				savedInstanceState.remove("chat_room_id");
			}
			
			mGetMeOutOfHere = true;
		} else {
			mGetMeOutOfHere = false;
		}

		// With no tab chosen yet, the Elvavo contact list is shown.
		if (contactType == null) {
			contactType = ContactType.ELVAVO;
		}
		mImageDownloader = ImageDownloader.getInstance();
		mContactOptionsMenuListener = new ContactOptionsMenuListener();
		mEmojiGetter13sp = new EmojiImageGetter(13, getActivity());
		mChatRoomNameMaxLength = ChatRoomUtil.getChatRoomNameMaxLength(getActivity());
		// The adapter starts without a cursor. onViewCreated builds a new one if onDestroyView has
		// cleared it.
		adapter = new ChatContactsAdapter(getActivity(), null, true, true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Log.d(DEBUG_TAG, "onCreateView");

		InterceptRelativeLayout layout;

		// Returning a null view here is what keeps the later lifecycle methods on their no-op
		// branches.
		if (mGetMeOutOfHere) {
			Log.d(DEBUG_TAG, "onCreateView getMeOutOfHere!!!");
			
			layout = null;
		} else {
			interceptLayout = (InterceptRelativeLayout) inflater.inflate(R.layout.chat_user_list, container, false);
			listView = (ListView) interceptLayout.findViewById(R.id.contacts_listview);
			headerView = inflater.inflate(R.layout.contact_list_footer, listView, false);
			interceptLayout.findViewById(R.id.bottom_bar_layout).setVisibility(View.VISIBLE);
			final float scale = getResources().getDisplayMetrics().density;
			mParticipantsScrollView = (HorizontalScrollView) interceptLayout.findViewById(R.id.list_horizontal_scroll_view);
			LinearLayout hsvParentView = (LinearLayout) interceptLayout.findViewById(R.id.list_horizontal_scroll_view_root);
			// Posted so the scroll view's hit rect is read after layout. The touch area grows by
			// 25dp at the top and 5dp on the other sides: at density 2 the top moves up 50px and
			// the other edges 10px. Touches in that band are routed to the scroll view.
			hsvParentView.post(new Runnable() {
				@Override
				public void run() {
					Rect delegateArea = new Rect();
					mParticipantsScrollView.getHitRect(delegateArea);
					delegateArea.top -= 25 * scale;
					delegateArea.bottom += 5 * scale;
					delegateArea.left -= 5 * scale;
					delegateArea.right += 5 * scale;
					TouchDelegate expandedArea = new TouchDelegate(delegateArea, mParticipantsScrollView);
					// setTouchDelegate exists only on View, so the delegate is installed only when
					// the parent is a View.
					if(View.class.isInstance(mParticipantsScrollView.getParent())) {
		                ((View)mParticipantsScrollView.getParent()).setTouchDelegate(expandedArea);
		            }
				}
			});

			mParticipantsTextView = (TextView) interceptLayout.findViewById(R.id.participants_string);
			mParticipantsScrollContentView = (LinearLayout) interceptLayout.findViewById(R.id.selected_users_scrollview);
			mCreateButton = (ImageButton) interceptLayout.findViewById(R.id.start_button);
			titleView = (TextView) interceptLayout.findViewById(R.id.search_result_empty);
			emptyStub = (ViewStub) interceptLayout.findViewById(R.id.no_contact_dialog_stub);

			// When inviting into an existing room, the current user is already a member, so the
			// "you" thumbnail is hidden.
			if (mAction == Action.INVITE_MEMBER) {
				ImageView you_image = (ImageView) interceptLayout.findViewById(R.id.you_image);
				TextView you_textview = (TextView) interceptLayout.findViewById(R.id.you_textview);
				FrameLayout you_framelayout = (FrameLayout) interceptLayout.findViewById(R.id.you_framelayout);
				you_image.setVisibility(View.GONE);
				you_textview.setVisibility(View.GONE);
				you_framelayout.setVisibility(View.GONE);
			}

			// The start button stays dimmed and disabled until at least one jid is selected.
			if (selectedNumbers.size() <= 0) {
				setCreateButtonEnable(false);
			}

			mElvavoContactButton = interceptLayout.findViewById(R.id.btn_elvavo_contact);
			mElvavoContactButton.setOnClickListener(this);
			ImageView mcImageView = (ImageView) mElvavoContactButton.findViewById(R.id.tabIndicator);
			
			mFacebookContactButton = interceptLayout.findViewById(R.id.btn_facebook_contact);
			mFacebookContactButton.setOnClickListener(this);
			ImageView fbImageView = (ImageView) mFacebookContactButton.findViewById(R.id.tabIndicator);
			mFacebookContactButton.findViewById(R.id.tab_divider).setVisibility(View.GONE);
			
			// In text-tab mode the icons are hidden and labels shown; otherwise each tab gets its
			// icon drawable.
			if (ConfigUtils.isTextInTabEnabled()) {
				mcImageView.setVisibility(View.GONE);
				TextView mcTextView = (TextView) mElvavoContactButton.findViewById(R.id.textIndicator);
				mcTextView.setText(getResources().getString(R.string.elvavo_app_name));
				mcTextView.setVisibility(View.VISIBLE);
				mElvavoContactButton.findViewById(R.id.tab_divider).setVisibility(View.GONE);
				
				fbImageView.setVisibility(View.GONE);
				TextView fbTextView = (TextView) mFacebookContactButton.findViewById(R.id.textIndicator);
				fbTextView.setText(getResources().getString(R.string.ss_facebook));
				fbTextView.setVisibility(View.VISIBLE);
			} else {
				ImageUtils.setTabIcon(getActivity(), mcImageView);
				fbImageView.setImageDrawable(ImageUtils.createTabStateDrawable(ApplicationClass.getInstance(), R.drawable.tab_contacts_facebook));
			}
	        
			// The active tab is also disabled through updateTabStatus, so tapping it again does
			// nothing.
			if (contactType == ContactType.ELVAVO) {
				updateTabStatus(mElvavoContactButton, true);
				updateTabStatus(mFacebookContactButton, false);
			} else if (contactType == ContactType.SOCIAL) {
				updateTabStatus(mElvavoContactButton, false);
				updateTabStatus(mFacebookContactButton, true);
			}

			// With Facebook off, the Elvavo tab is forced active and the tab strip is collapsed to
			// zero height rather than removed.
			if (!ConfigUtils.isFacebookEnabled()) {
				// performClick runs the Elvavo branch of onClick, which sets contactType, clears
				// the search and reloads the list.
				mElvavoContactButton.performClick();
				View tab = interceptLayout.findViewById(R.id.tab_container);
				RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) tab.getLayoutParams();
				param.height = 0;
				tab.setLayoutParams(param);
			}
			
			
			layout = interceptLayout;
		}
		
		return layout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		Log.d(DEBUG_TAG, "onViewCreated");
		
		if (mGetMeOutOfHere) {
			Log.d(DEBUG_TAG, "onViewCreated getMeOutOfHere!!!");
		} else {
			// onTouch returns true only for the footer's id, so touches on the footer are consumed
			// there.
			headerView.setOnTouchListener(this);
			listView.setOnItemClickListener(this);
			if (adapter == null) {
				adapter = new ChatContactsAdapter(getActivity(), null, true, true);
			}
			adapter.setFunctionsInterface(this);
			// The footer is added before setAdapter, which older ListView releases require.
			listView.addFooterView(headerView);
			listView.setAdapter(adapter);
			mCreateButton.setOnClickListener(this);

			// Shows the starting count before any pick. For CREATE_ROOM with nothing selected it
			// reads 1, the placeholder for the current user.
			updateParticipantsCount();
			setHasOptionsMenu(true);

			// The current user's thumbnail sits inside the strip. It falls back to the default
			// user drawable until its image loads.
			ImageView currentUserProfile = (ImageView) mParticipantsScrollContentView.findViewById(R.id.you_image);
			MediaUrl mediaUrl = new MediaUrl(ElvavoDatabase.User.getCurrentUser());
			ImageHolder imageHolder = new ImageHolder(mediaUrl.getImageUrl(UserProfile.ProfileImageType.profile_thumbnail),
					null, true, null, R.drawable.default_theme_ico_elvavo_user);
			setOwnerProfilePicture(currentUserProfile, imageHolder);

			// super is called only on the branch that built a view.
			super.onViewCreated(view, savedInstanceState);
		}
	}

	public void onElvavoServiceInitializeUI(IElvavoConnect elvavoConnect) {
		Log.d(DEBUG_TAG, "onElvavoServiceInitializeUI");
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		Log.d(DEBUG_TAG, "onPrepareOptionsMenu");
		
		// Nothing is set up while the fragment is leaving or detached.
		if (mGetMeOutOfHere) {
			Log.d(DEBUG_TAG, "onPrepareOptionsMenu getMeOutOfHere!!!");
			return;
		} else if (getActivity() == null) {
			Log.e("Activity is null!!!");
			return;
		}

		// When the menu should not show, the list is reloaded and any search is dropped instead.
		if (shouldDisplayOptionsMenu()) {
			final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_back);
			actionBar.setTitle(R.string.CONTACTS_FRIENDS);

			// Clearing the menu removes items that other parts of the screen added, leaving only
			// the search item below.
			menu.clear();

			// Item id 144 is the one onOptionsItemSelected matches in order to expand the search
			// view.
			mSearchButton = menu.add(
					1000,
					144,
					0, "search").setIcon(R.drawable.btn_friend_search);

			MenuItemCompat.setShowAsAction(mSearchButton,
					MenuItem.SHOW_AS_ACTION_ALWAYS
							| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

			MenuItemCompat.setOnActionExpandListener(mSearchButton,
				new MenuItemCompat.OnActionExpandListener() {

						// Called when the action expands, like when the
						// search icon is clicked.
						@Override
						public boolean onMenuItemActionExpand(MenuItem item) {

							if (mSearchView != null)
								mSearchView.onActionViewExpanded();

							return true;
						}

						// Called when the action collapses, like when the
						// X icon is clicked.
						@Override
						public boolean onMenuItemActionCollapse(MenuItem item) {

							if (mSearchView != null)
								mSearchView.onActionViewCollapsed();

							// Collapsing the search reloads the list.
							reloadData();

							return true;
						}
					});

			// The SearchView is created once and kept across menu rebuilds, so its listener and
			// width are set only the first time.
			if (mSearchButton.getActionView() == null) {

				// Create a search strip
				if (mSearchView == null) {
					mSearchView = new SearchView(getActivity());

					mSearchView
							.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

								@Override
								public boolean onQueryTextSubmit(String query) {
									return true;
								}

								@Override
								public boolean onQueryTextChange(String newText) {
									Log.d(DEBUG_TAG, "onQueryTextChange");
									
									// Non-empty text becomes the filter and hides the footer.
									// Empty text clears both. reloadDataSelectAll gets true only
									// while a filter is set.
									if (!Strings.isNullOrEmpty(newText)) {
										filterKey = newText;
										headerView.setVisibility(View.GONE);
									} else {
										filterKey = null;
										headerView.setVisibility(View.VISIBLE);
									}

									reloadDataSelectAll(!TextUtils
											.isEmpty(filterKey));

									return true;
								}
							});

					// Capping the width at the screen width lets the expanded search span the
					// whole bar.
					WindowManager mWinMgr = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
					Point size = new Point();
					mWinMgr.getDefaultDisplay().getSize(size);
					mSearchView.setMaxWidth(size.x);
				}

				MenuItemCompat.setActionView(mSearchButton, mSearchView);
			}
		} else {
			reloadData();
			cancelSearch();
		}
	}

	@Override
	public void onStart() {
		Log.d(DEBUG_TAG, "onStart");
		
		super.onStart();
		
		if (mGetMeOutOfHere) {
			Log.d(DEBUG_TAG, "onStart getMeOutOfHere!!!");
		}
	}

	@Override
	public void onResume() {
		Log.d(DEBUG_TAG, "onResume");

		super.onResume();

		// A restored instance removes itself as soon as it resumes.
		if (mGetMeOutOfHere) {
			Log.d(DEBUG_TAG, "onResume getMeOutOfHere!!!");
			
			if (getActivity() != null) {
				getActivity().getSupportFragmentManager().popBackStackImmediate();
			}
		} else {
			// Each resume reloads the list, passing whether a filter is active.
			reloadDataSelectAll(!TextUtils.isEmpty(filterKey));
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(DEBUG_TAG, "onActivityResult");

		// Results that arrive while the fragment is being removed are only logged.
		if (isRemoving()) {
			Log.e(DEBUG_TAG, "error in onActivityResult");
		} else {
			super.onActivityResult(requestCode, resultCode, data);

			// 102 is the request code the subject dialog used to start ThemePickerActivity. On
			// RESULT_OK the picked position (default 0) becomes a theme id and group creation
			// continues. Any other result creates nothing, though the subject stays stored.
			if (requestCode == 102) {
				// 1: create MUC
				if (resultCode == Activity.RESULT_OK) {
					int position = data.getIntExtra("com.elvavo.elvavo.im.fragment.ChatRoomInfo.SELECTED_POSITION", 0);
					Activity activity = getActivity();
					if (activity instanceof MainActivity) {
						themeId = ChatRoomThemeManager.getRoomStyle(activity, position);
						createMultipleChatStep2((MainActivity) activity);
					} else {
						Log.e("MainActivity has been released!");
					}
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		Log.d(DEBUG_TAG, "onSaveInstanceState");

		super.onSaveInstanceState(bundle);
		
		// Lets a recreated instance find its room id in onCreate.
		bundle.putString("chat_room_id", mChatroomId);
	}

	@Override
	public void onStop() {
		Log.d(DEBUG_TAG, "onStop");
		
		// Clears the filter and collapses the search whenever the fragment stops.
		cancelSearch();

		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.d(DEBUG_TAG, "onDestroy");

		super.onDestroy();
		// Selections are dropped when the fragment is destroyed.
		selectedNumbers.clear();
		selectedContacts.clear();
		mContactOptionsMenuListener = null;
	}

	@Override
	public void onDestroyView() {
		Log.d(DEBUG_TAG, "onDestroyView");

		super.onDestroyView();
		
		// When no view was built these fields were never set, so they are left as they are.
		// Otherwise the adapter is cleared too, and onViewCreated makes a new one.
		if (!mGetMeOutOfHere) {
			mParticipantsTextView = null;
			listView = null;
			mCreateButton = null;
			mParticipantsScrollContentView = null;
			interceptLayout = null;
			adapter = null;
		}
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Expands the search view for the search item, then lets the superclass handle the item as
		// well.
		if (item != null && item.getItemId() == 144) {
			item.expandActionView();
		}
		return super.onOptionsItemSelected(item);
	}


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consumes touches on the list footer and lets every other view handle its own.
        return (v.getId() == R.id.contact_list_footer);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // For CREATE_ROOM, two or more picks start the group flow and exactly one opens a
        // one-to-one chat, each after an analytics event. Zero picks do nothing. INVITE_MEMBER
        // invites whatever is selected.
        if (id == R.id.start_button) {
            switch (mAction) {
                case CREATE_ROOM:
                    if (selectedNumbers.size() > 1) {
                        GoogleAnalyticsManager.getGoogleAnalyticsManager(ApplicationClass.getInstance())
                                .sendEvent(GoogleAnalyticsEventCatagories.Navigation.SingleEvents.ChatsGroupChatMulti, 1L);
                        //create MUC
                        createMUCStep1();
                    } else if (selectedNumbers.size() == 1) {
                        GoogleAnalyticsManager.getGoogleAnalyticsManager(ApplicationClass.getInstance())
                                .sendEvent(GoogleAnalyticsEventCatagories.Navigation.SingleEvents.ChatsGroupChatSingle, 1L);
                        //create single chat
                        createSingleChat();
                    }
                    break;
                case INVITE_MEMBER:
                    inviteMember();
                    break;
                default:
                    break;
            }
        } else if (id == 673) {
            deselectNumber((String) v.getTag());
        } else if (id == 555) {
            onOptionsItemSelected((MenuItem) v.getTag());
            v.invalidate();
            v.requestLayout();
        } else if (id == R.id.btn_elvavo_contact) {
            updateTabStatus(mElvavoContactButton, true);
            updateTabStatus(mFacebookContactButton, false);
            contactType = ContactType.ELVAVO;
            cancelSearch();
            reloadDataSelectAll(TextUtils.isEmpty(filterKey) ? false : true);
            if(getActivity() != null) getActivity().invalidateOptionsMenu();
        } else if (id == R.id.btn_facebook_contact) {
            updateTabStatus(mElvavoContactButton, false);
            updateTabStatus(mFacebookContactButton, true);
            contactType = ContactType.SOCIAL;
            cancelSearch();
            reloadDataSelectAll(TextUtils.isEmpty(filterKey) ? false : true);
            if(getActivity() != null) getActivity().invalidateOptionsMenu();
        }
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long identifier) {
		// A row without a holder in its tag is ignored.
		ChatContactsAdapter.ChatContactsAdapterViewHolder cache = (ChatContactsAdapter.ChatContactsAdapterViewHolder) view.getTag();
		if (cache != null) {
			setContactChecked(cache.userId, new WeakReference<CheckBox>(cache.checkBox));
			// The start button is re-enabled or dimmed after every tap, according to the selection
			// size.
			setCreateButtonEnable(selectedNumbers.size() > 0);
		}
	}

    @Override
    protected void setContactChecked(final long contactId, final WeakReference<CheckBox> wk) {
        // The current user's own jid is excluded so it is never offered as a pick.
        List<String> excludeJids = new ArrayList<>();
        String currentUserJid = ElvavoDatabase.User.getCurrentUser();
        if (currentUserJid != null) {
            excludeJids.add(currentUserJid);
        }

        List<DBElvavoUser> userList = ManagedObjectFactory.ElvavoUser.listElvavoUsers(contactId, null, excludeJids);

        // A contact with exactly one Elvavo account is added directly. An already selected contact
        // is deselected. Otherwise, with zero or several accounts, a menu lets the user choose.
        if (userList.size() == 1) {
            DBElvavoUser elvavoUser = userList.get(0);
            List<String> list = new ArrayList<>();
            list.add(elvavoUser.getJid());
            addSelectedContact(contactId, list, contactType, wk);
        } else if (getContactUtil(contactId, ContactType.ELVAVO) != null) {
            removeSelectedContact(contactId, ContactType.ELVAVO);
        } else {
            ((ContactOptionsMenuListener)mContactOptionsMenuListener).setCheckBoxReference(wk);
            showSelectDialog(userList, mContactOptionsMenuListener, true);
        }
    }

	//////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////PARTICIPANTS FUNCTION////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////

	private void updateParticipantsCount() {
		// The count is the selected jids plus the entries in contactUtils. For example, inviting
		// with 4 current members and 2 picks shows 6, against maxMembers.
		int hiddenContactCount = contactUtils == null ? 0 : contactUtils.size();
		int numOfSelectedUser = selectedNumbers.size() + hiddenContactCount;
		Log.d(DEBUG_TAG, "updateParticipantsCount, hiddenContactCount = " + hiddenContactCount + "  numOfSelectedUser = " + numOfSelectedUser);

		String participantString = getResources().getString(R.string.CONTACTS_YOU_AND_FRIENDS, numOfSelectedUser, maxMembers);
		mParticipantsTextView.setText(participantString);

	}

	/**
	 * This function is used to remove a participant from the horizontal scroll view
	 * @param mElvavoChatMember
	 */
	private void removeParticipantFromBottomView(String mElvavoChatMember) {

		updateParticipantsCount();

		// Strip thumbnails are found by the jid tag set in onContactSelected. The count does not
		// depend on the strip, so updating it before the removal is harmless.
		View v = (View) mParticipantsScrollContentView.findViewWithTag(mElvavoChatMember);
		if (v != null) {
			mParticipantsScrollContentView.removeView(v);
		}
	}

	/**
	 * This function is used to add a participant to the horizontal scroll view
	 * @param mContactUtil
	 */
	@Override
	protected void onContactSelected(ContactUtil mContactUtil) {
		// Layout params are copied from the strip's first child so each added thumbnail gets the
		// same size and margins.
		LinearLayout.LayoutParams originalLayoutParams = (LinearLayout.LayoutParams) mParticipantsScrollContentView.getChildAt(0).getLayoutParams();
		
		// Each jid of the contact gets its own thumbnail, tagged with that jid.
		for (String mElvavoChatMember : mContactUtil.phoneNumbers) {
			String jidTemp = null;
			Gender gender = Gender.UNDEFINED;
			MemberType memberType = MemberType.NULL;
	
			// Only Elvavo contacts have their jid and gender looked up. Others keep a null jid and
			// UNDEFINED gender, so they show the gender's default icon.
			if (mContactUtil.contactType == ContactType.ELVAVO) {
				
				List<String> memberList = mContactUtil.phoneNumbers; 
				String selectedMember = (memberList != null && !memberList.isEmpty()) ? memberList.get(0) : null;
				jidTemp = mElvavoChatMember;
				
				if (jidTemp != null) {
					DBUserProfile userProfile = ManagedObjectFactory.UserProfile.getUserProfile(jidTemp);
					if (userProfile != null) {
						gender = Gender.fromIndex(userProfile.getGender());
					}
				}
				
			}
						
			ContactThumbnail r_groupMemberProfile = createMemberProfilePicture();
			r_groupMemberProfile.setId(673);
			r_groupMemberProfile.setOnClickListener(this);
						
			LinearLayout.LayoutParams memberLayoutParam = null;
			// The LinearLayout.LayoutParams copy constructor exists from API 19 on. Earlier
			// releases copy through the MarginLayoutParams form.
			if (Build.VERSION.SDK_INT >= 19) {
            	memberLayoutParam = new LinearLayout.LayoutParams(originalLayoutParams);
            } else {
            	memberLayoutParam = new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) originalLayoutParams);
            }
			mParticipantsScrollContentView.addView(r_groupMemberProfile, memberLayoutParam);
			
			r_groupMemberProfile.setVisibility(View.VISIBLE);
	
			// The jid tag is what removeParticipantFromBottomView and onClick use to find and
			// remove this thumbnail.
			r_groupMemberProfile.setTag(mElvavoChatMember);
			
			setProfilePicture(r_groupMemberProfile, jidTemp, gender, memberType);
			
		}
		// scroll to the newly added participant once the layout has settled
		mUpdateHandler.sendEmptyMessageDelayed(MESSAGE_UPDATE_SCROLLING,70);
		
		mParticipantsScrollContentView.requestLayout();
		
		updateParticipantsCount();
	}

	/**
	 * Messages that arrive after the fragment is detached are dropped. MESSAGE_UPDATE_SCROLLING
	 * scrolls to the strip's full width, which is its right end, so the newest thumbnail comes
	 * into view after the 70ms delay.
	 */
	private Handler mUpdateHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (!isAdded()) {
                return true;
            }
            
			switch (msg.what) {
			case MESSAGE_UPDATE_SCROLLING:
				if (mParticipantsScrollView != null) {
					mParticipantsScrollView.computeScroll();
					mParticipantsScrollView.smoothScrollTo(mParticipantsScrollContentView.getWidth(), 0);
				}
				break;

			default:
				break;
			}
			
			return true;
		}
    });

	private void setOwnerProfilePicture(final ImageView ownerThumbnail, final ImageHolder imageHolder) {
	    // The default image is shown at once, so something appears even if loading never happens.
	    ownerThumbnail.setImageResource(imageHolder.getDefaultImage());
	    // addOnLayoutChangeListener exists from API 11 on. On older releases only the default
	    // image is shown.
	    if (Build.VERSION.SDK_INT > 10) {
            ownerThumbnail.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(View v, int left, int top,
                        int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Loading waits until the view has a non-zero size. If loading fails, the
                    // default image is used.
                    if (v.getHeight() > 0 && v.getWidth() > 0) {
                        imageHolder.setImageView(ownerThumbnail);
                        imageHolder.setBitmapDisplayer(new ElvavoRoundedBitmapDisplayer(ImageRadius.ChatRoomIcon.getRadius(ApplicationClass.getInstance())));
                        mImageDownloader.display(imageHolder);
                    }
                }
            });
        }
	}
	
	/**
	 * Returns null when the fragment is not attached. Otherwise it inflates the thumbnail layout
	 * against the strip without attaching it, and sets the room-icon diameter.
	 */
	private ContactThumbnail createMemberProfilePicture() {
		ContactThumbnail mContactThumbnail = null;
		
		if (getActivity() != null) {
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.contact_thumbnail, mParticipantsScrollContentView, false);
			
			if (v != null) {
				mContactThumbnail = (ContactThumbnail) v.findViewById(R.id.thumbnailContainer);
				mContactThumbnail.setThumbnailWidth(ImageRadius.ChatRoomIcon.getDiameter(ApplicationClass.getInstance()));
			}
		}
		
	    return mContactThumbnail;
	}
	
	private void setProfilePicture(ContactThumbnail mContactThumbnail, 
			String jidTemp, 
			Gender gender, 
			MemberType memberType) {
		
		// Sets the social badge from memberType and clears the blocked badge. With a null jid
		// there is no image url, so the gender icon is the image.
		mContactThumbnail.setSocialIcon(memberType);
		mContactThumbnail.setBlockedIcon(false);
		ImageHolder imageHolder = new ImageHolder(jidTemp == null ? null : new MediaUrl(jidTemp).getImageUrl(UserProfile.ProfileImageType.profile_thumbnail),
				mContactThumbnail.photoView, true, new ElvavoRoundedBitmapDisplayer(ImageRadius.ChatRoomIcon.getRadius(ApplicationClass.getInstance())), gender.getIcon());
        mContactThumbnail.setProfileImage(imageHolder);
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////UI UPDATE FUNCTIONS//////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////

	/**
	 * This function is used to create a chatroom with only one chat member
	 */
	private void createSingleChat() {
		String mElvavoChatMember = null;
		// Takes the first jid in the set. onClick calls this only when exactly one is selected.
		if (selectedNumbers.size() > 0) {
			mElvavoChatMember = selectedNumbers.iterator().next();
		}

		if (mElvavoChatMember != null) {
			Log.d(DEBUG_TAG, "create singleChat for " + mElvavoChatMember);

			// The room is obtained through a new context that is saved before the room is handed
			// to ChatRoomFragment.
			ManagedObjectContext managedObjectContext = new ManagedObjectContext();
			com.elvavo.chat.room.ElvavoChatRoom newChatRoom = ElvavoChatRoomFactory.getOneToOneChatRoom(mElvavoChatMember,
					ElvavoChatType.NATIVE, managedObjectContext, ApplicationClass.getInstance().getConnection());
			managedObjectContext.save();
			Activity activity = getActivity();
			if (activity instanceof MainActivity) {
				MainActivity mainActivity = (MainActivity) activity;
				ChatsListFragment chatsFragment = (ChatsListFragment) mainActivity.getFragment(ChatsListFragment.class);
				ChatRoomFragment fragment = new ChatRoomFragment();
				fragment.setChatRoom2(newChatRoom);
				// If the chats list is on the back stack, the stack is popped back to it and the
				// chat is pushed on top. Otherwise the back stack is cleared first, and a failure
				// there is only logged.
				if (mainActivity.backStackHasFragment(chatsFragment)) {
					mainActivity.popBackToFragment(ChatsListFragment.class);
					mainActivity.switchContent(fragment, true);
				} else {
					try {
						mainActivity.clearBackStack();
						mainActivity.switchContent(fragment, true);
					} catch (Exception e) {
						Log.e(e.getLocalizedMessage());
					}
				}
			} else {
				Log.wtf("Cannot get MainActivity!!!");
			}
			
		}
	}

	/**
	 * This function is used to build a dialog for user to specify the subject of the chat room 
	 */
	private void createMUCStep1() {
		// 1: custom dialog layout
		if (mDialog == null) {
		    // A detached fragment cannot inflate or build the dialog, so it returns early.
		    if (getActivity() == null) {
		        return;
		    }
		    
			// 1.1 inflate
			final View groupSettings = View.inflate(getActivity(), R.layout.choose_chat_member_group_settings, null);
			
			//set color for dialog views
			final EditText subjectText = (EditText) groupSettings.findViewById(R.id.groupSettings_edit_text);
			final TextView characterCountText = (TextView) groupSettings.findViewById(R.id.character_count);
			// The counter starts at zero out of the name limit.
			characterCountText.setText(getString(R.string.char_counter, 0, mChatRoomNameMaxLength));
			int colorTextViewWhite 			  = getResources().getColor(R.color.textview_white);

			subjectText.setTextColor(colorTextViewWhite);
			characterCountText.setTextColor(colorTextViewWhite);

			// 1.2 use builder to assemble the dialog
			AlertDialog.Builder builder = ElvavoDialogFactory.createAlertDialogBuilder(getActivity());
			if (builder == null) {
			    Log.wtf("Cannot create a dialog!!!");
			    return;
			}
			builder.setTitle(R.string.ROOM_SUBJECT);
			builder.setView(groupSettings);
			// Save stores the subject and starts the theme picker with request code 102 and
			// starting position 0. Group creation resumes in onActivityResult.
			builder.setPositiveButton(R.string.SAVE, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					mSubject = subjectText.getText().toString();
					Intent intent = new Intent(getActivity(), ThemePickerActivity.class);
					intent.putExtra("com.elvavo.elvavo.im.fragment.ChatRoomInfo.STARTING_POSITION", 0);
					startActivityForResult(intent, 102);
				}
			});
			builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			builder.setCancelable(true);

			// 2: create the dialog
			mDialog = builder.show();
			// getButton returns the button only after show(), which is why it is read here. It
			// stays disabled until the subject has visible text.
			final Button button = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
			button.setEnabled(false);

			// 3: custom some input limit
			subjectText.setFilters(new InputFilter[] {
					new LengthInputFilter(mChatRoomNameMaxLength),
					new EmojiInputFilter(mEmojiGetter13sp) });

			// limit input maxlength and send
			subjectText.addTextChangedListener(new ElvavoEmoticonUtils.TextHandler(subjectText,
					mChatRoomNameMaxLength, new ElvavoEmoticonUtils.TextHandlerCallback() {

						@Override
						public void onTextChecked(Editable s, int charCount,
								int lengthLimit) {
						    if (!isAdded()) {
						        return;
						    }
							characterCountText.setText(getString(R.string.char_counter, charCount, lengthLimit));
							// Text made only of spaces, such as "   ", trims to empty and keeps
							// Save disabled.
							if (s.length() > 0 && !TextUtils.isEmpty(s.toString().trim())) {
								button.setEnabled(true);
							} else {
								button.setEnabled(false);
							}
						}
					}));

		}else if(!mDialog.isShowing()){
			// A dialog that was built earlier is shown again with its earlier text, instead of
			// being rebuilt.
			mDialog.show();
		}
		// Asks for the soft keyboard to stay visible while the dialog's window has focus.
		mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	/**
	 * Handles the choice in the account dialog. Item 0 adds every listed account as one contact,
	 * and item n adds the account at selectedUsers[n - 1].
	 */
	private class ContactOptionsMenuListener implements DialogInterface.OnClickListener {
	    
	    private WeakReference<CheckBox> wk = null;
	    
	    public void setCheckBoxReference(WeakReference<CheckBox> wk) {
            this.wk = wk;
        }

        @Override
        public void onClick(DialogInterface dialog, final int which) {
            if (selectedUsers != null && !selectedUsers.isEmpty()) {
                switch (which) {
                case 0:
                    // Adding all accounts must keep the total at or below maxMembers - 1. For
                    // example, with maxMembers 10, 7 selected and 3 listed, 10 > 9, so nothing is
                    // added.
                    if (selectedNumbers.size() + selectedUsers.size() > maxMembers - 1) {
                        return;
                    } else {
                        DBElvavoUser lastElvavoUser = null;
                        List<String> elvavoChatMemberList = new ArrayList<>();
                        for (DBElvavoUser elvavoUser : selectedUsers) {
                            elvavoChatMemberList.add(elvavoUser.getJid());
                            lastElvavoUser = elvavoUser;
                        }
                        // note here: we make the assumption the contactId of all the user in mSelectElvavoContactList is same.
                        if (lastElvavoUser != null) {
                            addSelectedContact(lastElvavoUser.getContactId(), elvavoChatMemberList, ContactType.ELVAVO, wk);
                        }
                    }
                    break;
                default:
                    // Here which is at least 1, so item 1 selects the first account. An index past
                    // the list is only logged.
                    if (selectedUsers.size() >= which) {
                        DBElvavoUser selectedUser = selectedUsers.get(which - 1);
                        List<String> list = new ArrayList<>();
                        list.add(selectedUser.getJid());
                        addSelectedContact(selectedUser.getContactId(), list, ContactType.ELVAVO, wk);
                    } else {
                        Log.e("mSelectElvavoUserList is smaller than the selection item!!!");
                    }
                    break;
                }
                // The start button is re-enabled or dimmed to match the new selection size.
                setCreateButtonEnable(selectedNumbers.size() > 0);
            } else {
                Log.e("mSelectElvavoUserList is null or empty!");
            }
        }
	}

	/**
	 * Use to create a Multi-User Chat (MUC) 
	 */
	private void createMultipleChatStep2(MainActivity mainActivity) {

		// A detached fragment cannot show dialogs or navigate, so it stops here.
		Activity activity = getActivity();
		if (activity == null) {
			Log.e("CreateRoomFragment has been released.");
			return;
		}

		//set settings
		HashMap<String, String> settings = new HashMap<>();
		// The theme is stored even when no style was found for the picked position.
		settings.put("theme", themeId);

		// With nothing selected, the flow stops before any connection checks.
		if (selectedNumbers.isEmpty()) {
			return;
		}

		Set<ElvavoChatMember> chatMembers = buildChatMembers();

		// A missing connection shows the service-unavailable dialog, and a disconnected one shows
		// the no-network dialog. Both stop the flow.
		IElvavoConnect maaiiconnect = ApplicationClass.getInstance().getConnection();
		if (maaiiconnect == null) {
            ElvavoDialogFactory.createServiceUnavailableDialog(activity).show();
            return;
        }
		
		if (maaiiconnect.isConnected() != true) {
		    ElvavoDialogFactory.createNoNetworkDialog(activity).show();
		    return;
		}

		ChatsListFragment chatsListFragment = (ChatsListFragment) mainActivity.getFragment(ChatsListFragment.class, true);
		// Lightweight state to determine whether Group Chat is being created
		chatsListFragment.setIsCreatingRoom(true);

		// The chats list is brought forward before createChatRoom, which receives that list
		// fragment.
		if (mainActivity.backStackHasFragment(chatsListFragment)) {
			mainActivity.popBackToFragment(ChatsListFragment.class);
		} else {
			mainActivity.switchContent(MainActivity.ElvavoMenuItem.chats, chatsListFragment);
		}

		ElvavoMUC.createChatRoom(chatMembers, settings, mSubject, chatsListFragment);
	}

	private void inviteMember() {
		// Invites only when the id resolves to a group room. The handler gets message 1111
		// carrying selectedNumbers only when inviteToRoom returns NO_ERROR, and the fragment pops
		// itself in every case.
		ElvavoChatRoom chatroom = ElvavoChatRoom.getChatRoom(mChatroomId);
		if(chatroom != null && chatroom instanceof ElvavoMUC){
			int resultCode = ((ElvavoMUC)chatroom).inviteToRoom(buildChatMembers());
			if(resultCode == ElvavoError.NO_ERROR.getCode() && mInviteResultHandler != null){
				mInviteResultHandler.obtainMessage(1111,selectedNumbers).sendToTarget();
			}
		}
		getFragmentManager().popBackStack();
	}

	/**
	 * The selected jids as chat members for the group requests.
	 */
	private Set<ElvavoChatMember> buildChatMembers() {
		// Wraps each selected jid in an ElvavoChatMember for createChatRoom and inviteToRoom.
		Set<ElvavoChatMember> chatMembers = new HashSet<>();
		for (String jid : selectedNumbers) {
			chatMembers.add(new ElvavoChatMember(jid));
		}
		return chatMembers;
	}
	
	@Override
	protected ContactUtil removeSelectedContact(long id, ContactType mContactType) {
		// Each jid of the contact the base class removed loses its strip thumbnail, and the count
		// is refreshed.
		ContactUtil mContactUtil = super.removeSelectedContact(id, mContactType);

		if (mContactUtil != null) {
			for (int i = 0; i < mContactUtil.phoneNumbers.size(); i++) {
				removeParticipantFromBottomView(mContactUtil.phoneNumbers.get(i));
			}
		}

		return null;
	}

	@Override
	protected ContactUtil deselectNumber(String mElvavoChatMember) {
		// The row's checkbox is held weakly, so it is unticked only while that row view is still
		// alive.
		ContactUtil mContactUtil = super.deselectNumber(mElvavoChatMember);
		if (mContactUtil != null) {
			CheckBox cbox = (CheckBox) mContactUtil.checkBox.get();
			if (cbox != null) {
			    cbox.setChecked(false);
			}
		}

		// The thumbnail is removed for any non-null jid, even when the base class returned no
		// contact.
		if (mElvavoChatMember != null) {
			removeParticipantFromBottomView(mElvavoChatMember);
		}

		return null;
	}
	
	@Override
	public void cancelSearch() {
		Log.d(DEBUG_TAG, "cancelSearch");
		// Clears the filter, drops focus and collapses the search item. Collapsing an expanded
		// item runs the collapse listener above, which reloads the list.
		filterKey = null;

        if (mSearchView != null) {
            mSearchView.clearFocus();
        }
        if (mSearchButton != null) {
            mSearchButton.collapseActionView();
        }
		if (titleView != null) {
			titleView.setVisibility(View.INVISIBLE);
		}
	}
	
	private void setCreateButtonEnable(boolean isEnable) {
	    // An alpha of 80 out of 255 dims the button while it is disabled.
	    int alpha = isEnable ? 255 : 80;
	    mCreateButton.getBackground().setAlpha(alpha);
	    mCreateButton.setEnabled(isEnable);
	    Log.i(DEBUG_TAG, "setCreateButtonEnable");
	}

	/**
	 * The selected tab is disabled, so only the other tab responds to taps.
	 */
	private void updateTabStatus(View tab, boolean selected) {
		tab.setSelected(selected);
		tab.setEnabled(!selected);
	}

	/**
	 * The message code mUpdateHandler treats as a request to scroll the strip to its end.
	 */
	private static final int MESSAGE_UPDATE_SCROLLING = 230;
}
