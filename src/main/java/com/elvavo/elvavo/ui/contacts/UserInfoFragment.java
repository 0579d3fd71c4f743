/*
 * Shows the profile screen for one contact, which can be a native address-book entry with one or
 * more numbers, a social contact or a call-history item. The setters are called before the view
 * exists; they set contactType, the selected numbers and the contact objects. onViewCreated then
 * binds the views and runs refreshContactInfo. That method matches the contact to an Elvavo user,
 * fills the header and name rows, loads the profile and cover images, reads the blocked state and
 * builds one phone-number Info per number with chat, call and SMS flags and rates. Profile data
 * missing from the local store is requested over the connection, and that callback, call events
 * and add-contact results post numbered messages to MHandler, which updates the views. The contact
 * id, social id and selected numbers are saved in onSaveInstanceState, and onCreate restores them
 * through the same setters.
 */
package com.elvavo.elvavo.ui.contacts;

import android.annotation.SuppressLint;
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
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.M800CallSessionManager;
import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoResponse;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.DBElvavoUser;
import com.elvavo.database.DBNativeContact;
import com.elvavo.database.DBSocialContact;
import com.elvavo.database.DBUserProfile;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.im.emoticon.ElvavoEmoticonUtils;
import com.elvavo.elvavo.im.fragment.chatRoom.ChatRoomFragment;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.mediagallery.ViewElvavoMeVideoActivity;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.ContactUtils;
import com.elvavo.elvavo.utils.DateUtil;
import com.elvavo.elvavo.utils.TempFixUtils;
import com.elvavo.elvavo.utils.call.PhoneUtil;
import com.elvavo.utils.ElvavoPhoneUtil;
import com.elvavo.elvavo.utils.media.MediaUrl;
import com.elvavo.elvavo.utils.media.image.ContactThumbnail;
import com.elvavo.elvavo.utils.media.image.Gender;
import com.elvavo.elvavo.utils.media.image.ImageDownloader;
import com.elvavo.elvavo.utils.media.image.ImageHolder;
import com.elvavo.elvavo.utils.media.image.ImageRadius;
import com.elvavo.elvavo.utils.media.image.ElvavoRoundedBitmapDisplayer;
import com.elvavo.elvavo.utils.media.image.MemberType;
import com.elvavo.elvavo.widget.OverScrollListView;
import com.elvavo.management.messages.MUMSGetUserProfileResponse;
import com.elvavo.management.messages.dto.MUMSAttribute;
import com.elvavo.management.messages.dto.MUMSProfileQueryResponse;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.type.ElvavoError;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.RateTableManager;
import com.elvavo.utils.UserProfileManager;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Profile screen whose content is a single list row placed under an over-scroll header. Click
 * handling for every button is routed through onClick.
 */
public class UserInfoFragment extends UnitedUserFragment implements View.OnClickListener {

	private static final String TAG = UserInfoFragment.class.getSimpleName();

	private View headerView;
	private View contentView;

	// Header View
	private TextView statusText;
	private TextView userNameText;
	private ContactThumbnail thumbnail;
	private ImageView elvavoMeImage;
	private ImageView coverImage;

	// Content View
	private ViewGroup userNameContainer;
	private TextView myNumberText;
	private TextView userNameText2;
	private TextView ageText;
	private ImageView genderIcon;
	private View genderContainer;
	private View birthdayContainer;

	private Button blockButton;
	private View moreButton;

	// Static items
	private View addButton;
	private TextView showRateButton;
	private View headerCoverPicture;

	private UserProfile userProfile;

	// State
	private String selectedPhoneNum;
	private String[] selectedPhoneNums;
	private String currentUserJid;
	private String currentUserNumber = null;
	private M800CallSessionManager callSessionManager;

	private ImageDownloader imageDownloader;

	private boolean isContactAddable = true;
	private boolean profileLoaded;
	private ExtraUserControlHelper.UserControlOptions extraControls;
	private ListView numberListView;
	private final Map<String, DBElvavoUser> usersByJid = new HashMap<>();

	/**
	 * Default image for the cover. refreshContactInfo switches it to default_cover_page when no
	 * Elvavo user matches and to cover_facebook for social contacts. updateProfileImages then uses
	 * it as the fallback for the downloaded cover.
	 */
	private int coverResId = R.drawable.cover_elvavo;

	/**
	 * Registered in onCreateView for "action_start_call_event" and unregistered in onDestroyView.
	 * It ignores the intent's contents and reads the active call from the session manager
	 * singleton.
	 */
	private BroadcastReceiver callEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			IM800CallSession activeCall = M800CallSessionManager.getInstance().getActiveCall();
			updateCallState(activeCall);
		}
	};

	/**
	 * Looks the native contact up by id. A null result is handled by the array overload, which
	 * then keeps the previous contact.
	 */
	public void setNativeContact(long nativeContactId, String[] phoneNums) {
		DBNativeContact nativeContact = ManagedObjectFactory.NativeContact.getNativeContact(nativeContactId);
		setNativeContact(nativeContact, phoneNums);
	}

	/**
	 * Wraps one number in an array. A null number becomes an empty array, so no number ends up
	 * selected.
	 */
	public void setNativeContact(long nativeContactId, String selectedPhoneNum) {
		DBNativeContact nativeContact = ManagedObjectFactory.NativeContact.getNativeContact(nativeContactId);
		setNativeContact(nativeContact, selectedPhoneNum != null ? new String[]{selectedPhoneNum} : new String[0]);
	}

	/**
	 * Same wrapping as the id-based overload, for a contact object that is already loaded.
	 */
	public void setNativeContact(DBNativeContact nativeContact, String number){
		setNativeContact(nativeContact, number != null ? new String[]{number} : new String[0]);
	}

	/**
	 * Picks the first number that belongs to a Elvavo user as the selected number; every match is
	 * still cached in usersByJid. numbers must not be null. The array is kept as given, not
	 * copied.
	 */
	public void setNativeContact(DBNativeContact nativeContact, String[] numbers){
		// Cleared first so the isEmpty check in the loop picks the first match from this call and
		// not one left from an earlier call. With {"A","B"} where only B is an Elvavo user, B is
		// selected; if neither matches, A is.
		selectedPhoneNum = null;
		selectedPhoneNums = numbers;

		if (numbers.length == 0) {
			selectedPhoneNum = null;
		} else {
			for (String num : selectedPhoneNums) {
				// Looks each number up with null as the second argument, and keeps every user
				// found, not only the first.
				DBElvavoUser user = ContactUtils.getElvavoUserByPhoneNumber(num, null);
				if (user != null) {
					usersByJid.put(user.getJid(), user);
					if (TextUtils.isEmpty(selectedPhoneNum)) {
						selectedPhoneNum = num;
					}
				}
			}

			if (TextUtils.isEmpty(selectedPhoneNum)) {
				// If no number matches a Elvavo user, the first entry is selected anyway.
				selectedPhoneNum = selectedPhoneNums[0];
			}
		}

		// The type is set to NATIVE even when the contact is null. It is raised to ELVAVO only for
		// a contact flagged as a Elvavo user.
		contactType = ContactType.NATIVE;

		// A null contact returns here with the type already set to NATIVE, and the previously
		// stored nativeContact field is left unchanged.
		if (nativeContact == null) {
			Log.debug("Set native contact with null contact number.");
			return;
		}

		this.nativeContact = nativeContact;
		if (this.nativeContact.isElvavoUser()) {
			contactType = ContactType.ELVAVO;
		}
	}

	/**
	 * Fills an empty social contact from a Facebook query cursor and closes the cursor after
	 * loading. A null or closed cursor only logs, so the contact type and fields stay as they
	 * were.
	 */
	public void setSocialContactId(String socialContactId) {
		DBSocialContact socialContact = ManagedObjectFactory.newSocialContact();
		Cursor fbcursor = TempFixUtils.querySocialContact(socialContactId, SocialNetworkType.FACEBOOK);
		if (fbcursor != null && !fbcursor.isClosed()) {
			socialContact.loadFromCursor(fbcursor);
			fbcursor.close();
			setSocialContact(socialContact);
		}else{
			Log.error(TAG, "You Passed an invalid social ID!");
		}

	}

	/**
	 * A null contact is ignored. Otherwise the type becomes SOCIAL and the jid comes from the
	 * contact. Marking the contact as not addable is what lets refreshContactInfo show the add
	 * button, since that button needs no native contact and isContactAddable false.
	 */
	public void setSocialContact(DBSocialContact socialContact){
		if (socialContact == null) return;
		this.socialContact = socialContact;
		contactType = ContactType.SOCIAL;
		userJid = socialContact.getJid();
		isContactAddable=false;
	}

	/**
	 * The display number of the call item becomes the selected number. The native-contact setter
	 * is called only when getCount() is above zero.
	 */
	public void setCallHistory(UserInfoCallHistory callItem){
		this.callHistory = callItem;
		selectedPhoneNum = callHistory.getDisplayNumber();
		if (callHistory.getCount() > 0) {
			setNativeContact(callHistory.getCount(), selectedPhoneNum);
		}
	}

	/**
	 * Restores state from the keys written by onSaveInstanceState. A non-zero contact id takes
	 * priority over a social id, and a saved number array over the single saved number.
	 * currentUserJid is read here because refreshContactInfo compares it with each number's user
	 * to turn off chat and call to oneself.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.debug(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		currentUserJid = ElvavoDatabase.User.getCurrentUser();
		if (savedInstanceState != null) {
			long contactId = savedInstanceState.getLong("CONTACTID");
			String selectedPhone = savedInstanceState.getString("SELECTED_PHONE_NUM_ID");
			// The array key is checked first because onSaveInstanceState writes it only when the
			// first entry is non-empty.
			String[] selectedPhoneNums = savedInstanceState.containsKey("SELECTED_PHONE_NUM_IDS") ? savedInstanceState.getStringArray("SELECTED_PHONE_NUM_IDS") : null;

			if (contactId != 0) {
				if (selectedPhoneNums != null) {
					setNativeContact(contactId, selectedPhoneNums);
				} else {
					setNativeContact(contactId, selectedPhone);
				}
			} else {
				String socialId = savedInstanceState.getString("SOCIALID");
				if (socialId != null){
					setSocialContactId(socialId);
				}else{
					Log.debug(TAG, "could not restore state. Bad Things are gonna happen");
				}
			}
		}
		// The downloader must be set before onViewCreated, because refreshContactInfo loads images
		// through it.
		imageDownloader = ImageDownloader.getInstance();
		setHasOptionsMenu(true);
	}

	/**
	 * Inflates three layouts without a parent. The header and content views are kept in fields and
	 * attached in onViewCreated. The receiver registered here must be unregistered in
	 * onDestroyView, and that is the only place that does it.
	 */
	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.debug(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.enhached_profile, null);
		headerView = inflater.inflate(R.layout.enhanced_profile_listview_header, null);
		contentView = inflater.inflate(R.layout.contact_profile_content, null);
		callSessionManager = M800CallSessionManager.getInstance();

		LocalBroadcastManager.getInstance(getContext())
				.registerReceiver(callEventReceiver,
						new IntentFilter("action_start_call_event"));
		return view;
	}

	@Override
	@SuppressLint("InflateParams")
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The header becomes the list's foreground, and the content view is the single row served
		// by ContentAdapter.
		OverScrollListView listView = (OverScrollListView) view.findViewById(R.id.overScrollListView1);
		coverImage = (ImageView) listView.getHeaderView().findViewById(R.id.overScrollListView_background);
		listView.setHeaderForeground(headerView);
		listView.setVerticalScrollBarEnabled(false);
		listView.setAdapter(new ContentAdapter());

		userNameText = (TextView) headerView.findViewById(R.id.userName);
		statusText = (TextView) headerView.findViewById(R.id.status);

		thumbnail = (ContactThumbnail) headerView.findViewById(R.id.contact_thumbnail_layout);
		headerCoverPicture = headerView.findViewById(R.id.header_cover_picture);
		headerCoverPicture.setOnClickListener(this);

		thumbnail.setBlockedIcon(false);
		thumbnail.clearImages();

		// videoView and elvavoMeImage are bound only in this branch. Otherwise elvavoMeImage stays
		// null, which makes updateProfile skip the ElvavoMe thumbnail.
		if (ConfigUtils.isMaaiimeEnabled()) {
			videoView = headerView.findViewById(R.id.maaiime_container);
			videoView.setOnClickListener(this);
			elvavoMeImage = (ImageView) headerView.findViewById(R.id.elvavo_me_imageview);
		} else {
			headerView.findViewById(R.id.maaiime_container).setVisibility(View.GONE);
		}

		userNameText2 = (TextView) contentView.findViewById(R.id.userName2);
		myNumberText = (TextView) contentView.findViewById(R.id.tv_myNumber);
		userNameContainer = (ViewGroup) contentView.findViewById(R.id.user_name_container);
		// The same list is stored in both the base-class field and numberListView. Item clicks are
		// turned off at list level, so any actions must come from the row views.
		this.listView = numberListView = (ListView) contentView.findViewById(R.id.number_list_container);
		numberListView.setItemsCanFocus(false);
		numberListView.setOnItemClickListener(null);
		numberListView.setClickable(false);

		ageText = (TextView) contentView.findViewById(R.id.tv_age);
		genderIcon = (ImageView) contentView.findViewById(R.id.imageViewGender);
		genderContainer = contentView.findViewById(R.id.gender_container);
		birthdayContainer = contentView.findViewById(R.id.birthday_container);

		showRateButton = (TextView) headerView.findViewById(R.id.btn_show_rate);
        showRateButton.setOnClickListener(this);

		addButton = contentView.findViewById(R.id.btn_add);
		addButton.setOnClickListener(this);

		// Only one of blockButton and moreButton is bound, and the other stays null.
		// refreshContactInfo and updateBlockedState check for null before using them.
		if (ConfigUtils.isProfileBlockButtonEnabled()) {
			blockButton = (Button) contentView.findViewById(R.id.btn_block);
			blockButton.setOnClickListener(this);
		} else {
			moreButton = contentView.findViewById(R.id.btn_more);
			moreButton.setOnClickListener(this);
		}

		// Only logs. refreshContactInfo then returns early, before the number list is built.
		if (contactType == null) {
			Log.wtf("call setContactType() first");
		}

		// Every view field used by refreshContactInfo is bound above this line, so this call must
		// stay after the findViewById block and before super.onViewCreated.
		refreshContactInfo();
		updateVideoViewVisibility();
		super.onViewCreated(view, savedInstanceState);

		// A call already running when the view is built triggers the same number-list rebuild as a
		// live call event.
		IM800CallSession activeCall = callSessionManager.getActiveCall();
		if (activeCall != null) {
			updateCallState(activeCall);
		}

		if (!ConfigUtils.isRateHidden()) {

			// Stops at the first number that supports an outgoing call or SMS, and sets the label
			// from that number's callEnabled flag. If no number qualifies, the button keeps its
			// layout visibility.
			for(int i = 0; i < phoneNumberInfos.size(); i++) {
				UserPhoneNumberAdapter.Info info = phoneNumberInfos.get(i);
				if (info.elvavoOut || info.elvavoSms) {
					if (info.callEnabled) {
						showRateButton.setText(R.string.HIDE_RATES);
					} else {
						showRateButton.setText(R.string.SHOW_RATES);
					}
					showRateButton.setVisibility(View.VISIBLE);
					break;
				}
			}
		} else {
			showRateButton.setVisibility(View.GONE);
		}
	}


	/**
	 * The contact id and the social id can both be written, and onCreate then prefers the contact
	 * id.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (nativeContact != null) {
			outState.putLong("CONTACTID", nativeContact.getContactId());
		}

		if (socialContact != null) {
			outState.putString("SOCIALID", socialContact.getSocialId());
		}

		if (selectedPhoneNum != null) {
			outState.putString("SELECTED_PHONE_NUM_ID", selectedPhoneNum);
		}

		// The array is skipped when its first entry is empty. For example, the {null} array
		// created by refreshContactInfo when no number was selected is not saved, and restore
		// falls back to the single-number key.
		if (selectedPhoneNums != null && selectedPhoneNums.length > 0 && !TextUtils.isEmpty(selectedPhoneNums[0])) {
			outState.putStringArray("SELECTED_PHONE_NUM_IDS", selectedPhoneNums);
		}
	}

	/**
	 * Resets the image views to transparent and drops the references. With thumbnail set to null,
	 * a later showProfileImage call returns without loading anything.
	 */
	@Override
	public void onDestroyView() {
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(callEventReceiver);
		if (elvavoMeImage != null) {
			elvavoMeImage.setImageResource(android.R.color.transparent);
			elvavoMeImage = null;
		}

		if (coverImage != null) {
			coverImage.setImageResource(android.R.color.transparent);
			coverImage = null;
		}

		if (genderIcon != null) {
			genderIcon.setImageResource(android.R.color.transparent);
			genderIcon = null;
		}

		if (thumbnail != null) {
			thumbnail.photoView.setImageResource(android.R.color.transparent);
			thumbnail = null;
		}

		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		// Every branch below assumes a MainActivity host. Any other activity, or none, stops here.
		final FragmentActivity activity = getActivity();

		if (!(activity instanceof MainActivity)) {
			Log.error("getActivity() = null!");
			return;
		}

		final MainActivity mainActivity = (MainActivity) activity;

		// Shown later through the handler, so it checks again that the fragment still has an
		// activity before building the dialog.
		final Runnable errorRunnable = new Runnable() {
			@Override
			public void run() {
				if (getActivity() == null) return;
				AlertDialog.Builder builder = ElvavoDialogFactory.createOkDialogBuilder(getActivity(), R.string.reminder, R.string.error_generic);
				if (builder == null) Log.error("Cannot create a dialog!");
				else builder.show();
			}
		};

		switch (v.getId()) {
			// Gets or creates the one-to-one room in a new ManagedObjectContext and saves that
			// context before handing the room to the chat fragment.
			case R.id.btn_free_chat:
				if (userJid == null) {
					Log.wtf("Check your code mUserJid should not be null here!");
					return;
				}
				ChatRoomFragment chatRoomFragment = new ChatRoomFragment();

				ManagedObjectContext objectContext = new ManagedObjectContext();
				ElvavoChatRoom chatRoom = ElvavoChatRoomFactory.getOneToOneChatRoom(userJid, ElvavoChatType.NATIVE, objectContext, getConnection());
				objectContext.save();

				chatRoomFragment.setChatRoom2(chatRoom);

				showFragment(chatRoomFragment);
				break;
			// Only logs, so a free call is not started from this screen.
			case R.id.btn_freecall:
				Log.debug(TAG, "free call");
				if (userJid == null) Log.wtf("Check your code mUserJid should not be null here!");
			 	break;
			case R.id.btn_elvavoOut:
				// Refuses empty numbers and a number equal to "+" followed by currentUserNumber.
				// The call target is the selected number, together with the known jid.
				if (Strings.isNullOrEmpty(selectedPhoneNum) || selectedPhoneNum.equals("+" + currentUserNumber)) {
					Log.error("Offnet to empty number!!");
					return;
				}
				startCall(false, userJid, selectedPhoneNum);
				break;
			// The SMS chat opens to the jid when one is known, otherwise to the selected number.
			// Nothing happens when myNumberText is empty or shows the user's own number.
			case R.id.btn_elvavoSms:
				if (userJid == null && selectedPhoneNum == null) Log.wtf("Check your code mUserJid, mSelectedPhoneNum should not be null here!");
				else {
					if (Strings.isNullOrEmpty(myNumberText.getText().toString()) || myNumberText.getText().toString().equals("+" + currentUserNumber)){
						return;
					}
					openSmsChat(userJid == null ? selectedPhoneNum : userJid, mainActivity);
				}
				break;
			// The button is disabled before the request so it cannot be tapped twice. subscribe
			// returns its code directly: success sends 1100, which hides the button, and failure
			// sends 1101, which re-enables it. With no connection, the error dialog is posted and
			// the button stays disabled.
			case R.id.btn_add:
				addButton.setEnabled(false);
				ElvavoConnectMassMarket connection = getConnection();
				if (connection == null) {
					handler.post(errorRunnable);
					return;
				}
				if (connection.subscribe(userJid, (String) null) == ElvavoError.NO_ERROR.getCode()) {
					handler.sendEmptyMessage(1100);
				} else {
					handler.sendEmptyMessage(1101);
				}
				break;
			case R.id.btn_more:
				// The dialog is given the current number infos and the addable, blocked and type
				// flags, and calls back into the block, report and remove actions.
				ExtraUserControlHelper.showUserControlsForType(activity, phoneNumberInfos, isContactAddable, blocked, contactType, new ExtraUserControlHelper.EventListener() {
					@Override
					public void onBlockOrUnblock() {
						blockUser();
					}

					@Override
					public void onReport() {
						reportUser();
					}

					@Override
					public void onRemove() {
						removeContact(errorRunnable);
					}
				});
				break;
			default:
				// The header cover picture is matched by view, not by id
				if (v == headerCoverPicture) {
					Object tag = thumbnail.photoView.getTag(R.id.TAG_IMAGE_HOLDER);
					if(tag instanceof ImageHolder){
						ImageHolder imageHolder = (ImageHolder) tag;
						openImageAlbum(imageHolder);
					} else {
						Log.debug(TAG, "Cannot show profile picture!, imageHolder is not ready.");
					}
				}
				break;
			case R.id.overScrollListView_background:
				// The holder tag is set by loadCoverImage. The click listener on the cover is
				// added only when a cover URL exists.
				Object tag2 = coverImage.getTag(R.id.TAG_IMAGE_HOLDER);
				if(tag2 instanceof ImageHolder){
					ImageHolder imageHolder2 = (ImageHolder) tag2;
					openImageAlbum(imageHolder2);
				} else {
					Log.debug(TAG, "Cannot show profile picture!, imageHolder is not ready.");
				}
				break;
			case R.id.maaiime_container:
				// The viewer opens only when checkCallRestricted(true) returns false.
				if (!checkCallRestricted(true)){
					Log.debug(TAG, "View User Elvavo me " + userJid);
					if (getActivity() != null) {
						Intent intent = new Intent();
						intent.setClass(this.getActivity(), ViewElvavoMeVideoActivity.class);
						intent.putExtra("com.elvavo.elvavo.ViewElvavoMeVideoActivity.JID", userJid);
						startActivity(intent);
					}
				}
				break;
            case R.id.btn_show_rate:
                // The label follows phoneNumbersExpanded as it is after the toggle.
                togglePhoneNumbers();
				if (phoneNumbersExpanded) {
					showRateButton.setText(R.string.HIDE_RATES);
				} else {
					showRateButton.setText(R.string.SHOW_RATES);
				}
                break;
			case R.id.btn_block:
				blockUser();
				break;
		}
	}

	/**
	 * unsubscribe returns its code directly. Only when it succeeds and the fragment is still added
	 * does the posted runnable broadcast the removal and go back. A failed unsubscribe shows
	 * nothing, and errorRunnable is used only when there is no connection.
	 */
	protected void removeContact(final Runnable errorRunnable) {

		ElvavoConnectMassMarket connection = getConnection();
		if (connection == null) {
			handler.post(errorRunnable);
			return;
		}
		if (connection.unsubscribe(userJid) == ElvavoError.NO_ERROR.getCode() && isAdded()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (getActivity() == null) return;
					Intent intent = new Intent("com.elvavo.elvavo.event.contact_removed");
					intent.putExtra("contact_jid", userJid);
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
					getActivity().onBackPressed();
				}
			});
		}
	}

	/**
	 * Rebuilds the whole screen from the current contact state. It runs from onViewCreated and
	 * again from MHandler after a profile arrives, so every step must be safe to repeat.
	 */
	private void refreshContactInfo() {
		String displayName = "";
		String displayNumber = null;
		String count = null;
		DBElvavoUser tmpElvavoUser = null;
		boolean showMyNumber = false;

        // Hidden first on every run, then shown only when there is no native contact, the
        // find_friends menu item is available and the contact is not addable. A social contact
        // meets all three.
        addButton.setVisibility(View.GONE);

        if (nativeContact == null && ConfigUtils.isMenuItemAvailable(MainActivity.ElvavoMenuItem.find_friends) && !isContactAddable) {
			addButton.setVisibility(View.VISIBLE);
		}

		if (contactType == null) {
			Log.warn("mContactType == null");
			return;
		}

		switch (contactType) {
			case NATIVE:
			case ELVAVO:
				if (nativeContact != null) {
					displayName = nativeContact.getDisplayName();

					// Normalizes the selected number and each linked Elvavo user's phone with the
					// user's ISO country code. A user matches by the same number, or through the
					// additional-identity table. The loop does not break, so the last match in the
					// list wins.
					List<DBElvavoUser> elvavoUserList = ManagedObjectFactory.ElvavoUser.listElvavoUsers(nativeContact.getContactId(), null, null);
					String elvavoCC = ElvavoDatabase.User.getIsoCountryCode();
                    String pn;
                    if (selectedPhoneNum == null) {
                        pn = null;
                    } else {
                        pn = PhoneUtil.normalizePhoneNumber(selectedPhoneNum, elvavoCC);
                    }
                    for (DBElvavoUser tmp : elvavoUserList) {
						if (Strings.isNullOrEmpty(tmp.getPhone())) {
							continue;
						}

						String spn = PhoneUtil.normalizePhoneNumber(tmp.getPhone(), elvavoCC);
						if (PhoneUtil.isSamePhoneNumber(spn, pn)){
							tmpElvavoUser = tmp;
						} else if (pn != null){
							if(ManagedObjectFactory.AdditionalIdentity.findAdditionalIdentity(tmp.getJid(), pn) != null){
								Log.debug("Matched by additional table matching : " + tmp.getJid() );
								tmpElvavoUser = tmp;
							}
						}
					}
				} else if (callHistory != null) {
                    displayName = callHistory.getName();
                    String callerId = callHistory.getEmailAddress();
                    if (callerId != null) {
                        tmpElvavoUser = ManagedObjectFactory.ElvavoUser.findElvavoUserByJid(callerId);
                    }
                }

				DBElvavoUser mElvavoUser = tmpElvavoUser;

				// Without a matched Elvavo user, the default cover and hidden gender, birthday and
				// block/more controls are used. Breaking here leaves displayNumber null, so the
				// second name row is hidden below.
				if (mElvavoUser == null) {
					coverResId = R.drawable.default_cover_page;
					profileLoaded = false;
					// For an ELVAVO contact reached from call history, the jid from the history
					// entry is used to request the profile even though no local user matched.
					if (contactType == ContactType.ELVAVO) {
						if (callHistory != null) {
							userJid = callHistory.getEmailAddress();
							if (userJid != null) fetchUserProfile(userJid);
						}
					}
					genderContainer.setVisibility(View.GONE);
					birthdayContainer.setVisibility(View.GONE);

					if (moreButton != null) moreButton.setVisibility(View.GONE);
					if (blockButton != null) blockButton.setVisibility(View.GONE);

					break;
				}

				// The contact counts as addable only when the Elvavo user is linked to a native
				// contact id above zero.
				isContactAddable = mElvavoUser.getContactId() > 0;
				showMyNumber = true;
				// The user's status text is kept in count and shown in the header. displayNumber
				// is set to the resolved name so the second name row shows it.
				count = mElvavoUser.getStatus();
				userJid = mElvavoUser.getJid();
				displayName = ContactUtils.resolveDisplayName(mElvavoUser.getContactId(), mElvavoUser.getPhone(), mElvavoUser.getJid(), getString(R.string.UNKNOWN));
				displayNumber = displayName;

				break;
			// socialContact is not null here, because setSocialContact sets the SOCIAL type only
			// after its null check.
			case SOCIAL:
				coverResId = R.drawable.cover_facebook;
				userJid = socialContact.getJid();
				displayName = socialContact.getName();
				displayNumber = socialContact.getName();
				count = null;
				showMyNumber = false;
				break;
			default:
				break;
		}

		// The fallback cover is shown at once. updateProfileImages later loads the real cover over
		// it with the same fallback.
		coverImage.setImageResource(coverResId);
		userNameText.setText(ElvavoEmoticonUtils.toSpannable(displayName, largeEmojiImageGetter));

		if (displayNumber == null) {
			// Nothing in this class sets the container visible again, so once hidden it stays
			// hidden for the life of the view.
			userNameContainer.setVisibility(View.GONE);
		} else {
			userNameText2.setText(ElvavoEmoticonUtils.toSpannable(displayNumber, smallEmojiImageGetter));
		}

		// INVISIBLE keeps the status line's space in the header layout.
		if (!showMyNumber || count == null) {
			statusText.setVisibility(View.INVISIBLE);
		} else {
			statusText.setText(ElvavoEmoticonUtils.toSpannable(count, smallEmojiImageGetter));
		}

		// With neither a social contact nor a Elvavo user, only default images are shown.
		if (socialContact == null && tmpElvavoUser == null) {
			updateProfileImages(null, null);
			headerCoverPicture.setOnClickListener(this);
		} else {
			// This local shadows the userProfile field, which holds only the network result. A
			// profile missing from the store triggers a fetch, and updateProfile still runs with
			// null so the gender and birthday rows get hidden.
			DBUserProfile userProfile = null;
			if (userJid == null) {
				userProfile = null;
			} else {
				userProfile = ManagedObjectFactory.UserProfile.getUserProfile(userJid);
			}

			if (userProfile == null) {
				fetchUserProfile(userJid);
			}

			updateProfile(userProfile, socialContact);
		}

		if (userJid != null) {
			// Try to sync data with local storage
			blocked = ManagedObjectFactory.BlockedUser.isBlocked(userJid);
			updateBlockedState(blocked);
		}

		// The infos are rebuilt from scratch on every refresh, so repeat calls do not pile up
		// rows.
		phoneNumberInfos.clear();
		// Without a number array, the single selected number, which may be null, becomes the
		// array. A social contact gets one Info with chat on and SMS and outgoing calls off. It
		// returns early, skipping updateExtraControls and the profile-manager queue.
		if (selectedPhoneNums == null) {
			selectedPhoneNums = new String[] { selectedPhoneNum };
			UserPhoneNumberAdapter.Info info = new UserPhoneNumberAdapter.Info();
			if (socialContact != null) {
				info.freeCall = ConfigUtils.isOnnetCallButtonInProfileEnabled();
				info.freeChat = true;
				info.elvavoOut = false;
				info.elvavoSms = false;
				info.accountId = socialContact.getSocialId();
				info.userId = userJid;
				info.blocked = blocked;
				info.hasBadge = false;

				phoneNumberInfos.add(info);
				setupPhoneNumberList();
				return;
			}
		}

		String currentCC = ElvavoDatabase.User.getIsoCountryCode();
		// Null entries are skipped. Each number may replace userJid with its preferred jid, so
		// when several numbers match, the jid from the last match is kept for the rest of the
		// method.
		for (String selectedPhoneNum2 : selectedPhoneNums) {
			if (selectedPhoneNum2 == null) {
				Log.debug("Why is this number null? - Alex");
				continue;
			}
			UserPhoneNumberAdapter.Info info = new UserPhoneNumberAdapter.Info();

			String currentNumber = PhoneUtil.normalizePhoneNumber(selectedPhoneNum2, currentCC);
			String preferredJid = getPreferredJid(currentNumber);
			if (!TextUtils.isEmpty(preferredJid)) {
				this.userJid = preferredJid;
			}

			DBElvavoUser elvavoUser = ContactUtils.getElvavoUserByPhoneNumber(currentNumber, this.userJid);

			info.phoneNumber = selectedPhoneNum2;
			info.displayNumber = currentNumber;
			info.accountId = null;

			// Numbers with no Elvavo user get no badge and no free chat or call. They can still
			// qualify for SMS and outgoing calls below.
			if (elvavoUser == null) {
				info.freeCall = false;
				info.freeChat = false;
				info.verified = false;
				info.hasBadge = false;
				info.blocked = false;

			} else {
				info.hasBadge = true;
				info.verified = !elvavoUser.isUnverified();
				info.userId = elvavoUser.getJid();

				// For the user's own account, chat and call are turned off and the blocked lookup
				// is skipped.
				if (currentUserJid.equals(elvavoUser.getJid())) {
					info.freeChat = false;
					info.freeCall = false;
				} else {
					info.freeCall = ConfigUtils.isOnnetCallButtonInProfileEnabled();
					info.freeChat = true;
					info.blocked = ManagedObjectFactory.UserProfile.isBlockedUser(info.userId);
				}
			}

			// A number whose region cannot be found gets no outgoing call, no SMS and no rates,
			// and is still listed.
			Phonenumber.PhoneNumber GMSPhoneNum = ElvavoPhoneUtil.parsePhoneNumber(currentNumber);
			String deductedCC = GMSPhoneNum == null ? null : PhoneNumberUtil.getInstance().getRegionCodeForNumber(GMSPhoneNum);
			if (deductedCC == null) {
				Log.debug("countryCode = null");
				info.elvavoOut = false;
				info.elvavoSms = false;
				phoneNumberInfos.add(info);
				continue;
			}

			info.smsRates = RateTableManager.getRateValues(currentNumber, RateTableManager.ChargingRateType.SMS);
			info.outRates = RateTableManager.getRateValues(currentNumber, RateTableManager.ChargingRateType.OFFNET_CALL);
			// With rate checking on, SMS is offered only when the first SMS rate value is 0 or
			// more, so a value of -1 turns it off. With checking off it is always offered.
			info.elvavoSms = ConfigUtils.isRateCheckEnabled() ? (info.smsRates[0] >= 0) : true;

			// The same rate rule applies to outgoing calls, except that calls to the user's own
			// account are always off.
			if (elvavoUser != null&& currentUserJid.equals(elvavoUser.getJid())){
				info.elvavoOut = false;
			} else {
				info.elvavoOut = ConfigUtils.isRateCheckEnabled() ? (info.outRates[0] >= 0) : true;
			}

			phoneNumberInfos.add(info);
		}

		setupPhoneNumberList();
		updateExtraControls();

		// The jid is queued with high priority in a new UserProfileManager on each refresh.
		if (!TextUtils.isEmpty(userJid)) {
			new UserProfileManager(getConnection()).addUserId(userJid, UserProfileManager.Priority.HIGH);
		}
	}

	/**
	 * Rebuilt after the number list is built and again after a contact is added, because both the
	 * Info list and isContactAddable feed the options.
	 */
	private void updateExtraControls() {
		extraControls = ExtraUserControlHelper.buildOptionsForType(phoneNumberInfos, isContactAddable, blocked, contactType);
	}

	/**
	 * Returns the jid of the contact's Elvavo user whose normalized phone equals currentNumber, or
	 * an empty string, which the caller treats as no preference. The loop breaks at the first
	 * equal number even when neither check returns.
	 */
	private String getPreferredJid(String currentNumber) {
		Log.debug(TAG, "getPreferredJid currentNumber: " + currentNumber);
		if (nativeContact == null)
			return "";

		long rawContactId = nativeContact.getContactId();
		List<DBElvavoUser> elvavoUserList = ManagedObjectFactory.ElvavoUser.listElvavoUsers(rawContactId, null, null);

        String cc = ElvavoDatabase.User.getIsoCountryCode();
        String currentCC = null;
        // currentNumber is already normalized by the caller, and it is normalized again here with
        // the same country code.
        if (currentNumber != null) {
            currentCC = PhoneUtil.normalizePhoneNumber(currentNumber, cc);
        }
        for (DBElvavoUser tmp : elvavoUserList) {
			if (TextUtils.isEmpty(tmp.getPhone())) {
				continue;
			}

			String number = PhoneUtil.normalizePhoneNumber(tmp.getPhone(), cc);
            Log.debug(TAG, "getPreferredJid number: " + number + " currentNumber: " + currentNumber);
            if (number.equals(currentNumber)) {
                if (PhoneUtil.isSamePhoneNumber(number, currentCC)) {
                    return tmp.getJid();
                } else {
                    // fall back to checking whether the additional identity table links this jid to the number
                    if (currentCC != null && ManagedObjectFactory.AdditionalIdentity.findAdditionalIdentity(tmp.getJid(), currentCC) != null) {
                        Log.debug(TAG, "Matched by additional table matching : " + tmp.getJid());
                        return tmp.getJid();
                    }
                }
                break;
			}
		}

		return "";
	}


	/**
	 * Needs userJid and returns before touching any view when it is null. The cover and header
	 * listeners are set only when a stored profile or social contact exists, and the cover
	 * listener only when a cover URL is present.
	 */
	private void updateProfile(DBUserProfile profile, DBSocialContact socialProfile) {
		if (userJid == null) {
			Log.wtf("Check your code mUserJid should not be null here!");
			return;
		}

		Gender gender = Gender.fromIndex(profile == null ? null : profile.getGender());
		updateGenderIcon(gender);

		if (socialProfile == null) {
			if (profile != null) {
				if(!Strings.isNullOrEmpty(profile.getCoverImage())){
					coverImage.setOnClickListener(this);
				}
				headerCoverPicture.setOnClickListener(this);
			}
		} else {
			if(!Strings.isNullOrEmpty(socialProfile.getCoverUrl())){
				coverImage.setOnClickListener(this);
			}
			headerCoverPicture.setOnClickListener(this);
		}

		// Age is shown only while ageText is not GONE. For example, a stored birthday gives
		// DateUtil.getAge's result as text and shows the birthday row, and an empty birthday hides
		// the row.
		if (ageText.getVisibility() != View.GONE) {
			if (profile != null && !Strings.isNullOrEmpty(profile.getBirthday())) {
				int age = DateUtil.getAge(profile.getBirthday());
				ageText.setText(String.valueOf(age));
				ageText.setVisibility(View.VISIBLE);
				setViewVisible(birthdayContainer, true);
			} else {
				setViewVisible(birthdayContainer, false);
			}
		}

		// A stored profile name replaces the resolved name set by refreshContactInfo in the second
		// row.
		if (profile != null && !Strings.isNullOrEmpty(profile.getName())){
			userNameText2.setText(profile.getName());
		}

		// elvavoMeImage is bound only when ElvavoMe is enabled and is nulled in onDestroyView.
		if (elvavoMeImage != null) {
			ElvavoRoundedBitmapDisplayer rounder = new ElvavoRoundedBitmapDisplayer(ImageRadius.ProfileIcon.getRadius(getActivity()));
			MediaUrl mediaUrl = new MediaUrl(userJid);
			String url = mediaUrl.getImageUrl(UserProfile.ProfileImageType.maaiime_thumbnail);
			imageDownloader.display(url, elvavoMeImage, true, rounder, R.drawable.maaiime_default, -1.0);
			updateVideoViewVisibility();
		}

		updateProfileImages(profile, socialProfile);
	}

	/**
	 * Builds one holder for the thumbnail and one for the cover. Social contacts use URLs built
	 * from the social id with a Facebook icon. Everyone else uses an image URL from the jid and
	 * contact id, with -1 when there is no native contact. The cover URL and gender icon apply
	 * only when a jid exists, and the landline icon otherwise.
	 */
	private void updateProfileImages(DBUserProfile profile, DBSocialContact socialProfile) {
		Gender gender = Gender.fromIndex(profile == null ? null : profile.getGender());

		ImageHolder thumbnailImage = new ImageHolder(null, null, true, null, -1);
		ImageHolder coverImageHolder = new ImageHolder(null, null, false, null, -1);

		String socialId = socialProfile == null ? null : socialProfile.getSocialId();

		int defaultResId = -1;

		MemberType memberType = MemberType.NULL;

		if (contactType == ContactType.SOCIAL) {
			thumbnailImage.setUri(ImageDownloader.getInstance().getProfilePictureUrl(socialId, ImageDownloader.DisplayType.PROFILE));
			defaultResId = R.drawable.ico_facebook_user;
			coverImageHolder.setUri(ImageDownloader.getInstance().getProfilePictureUrl(socialId, ImageDownloader.DisplayType.COVER_PHOTO));
			memberType = MemberType.FACEBOOK;
		}
		else {
			thumbnailImage.setUri(ContactUtils.getProfileImageUrl(userJid, nativeContact != null ? nativeContact.getContactId() : -1));
			if (!TextUtils.isEmpty(userJid)) {
				MediaUrl mediaUrl = new MediaUrl(userJid);
				String coverPhoto = mediaUrl.getImageUrl(UserProfile.ProfileImageType.profile_cover);
				coverImageHolder.setUri(coverPhoto);
				defaultResId = gender.getIcon();
			}
			else {
				defaultResId = R.drawable.ico_landline;
			}
		}

		thumbnailImage.setDefaultImage(defaultResId);

		showProfileImage(thumbnailImage, memberType);

		coverImageHolder.setDefaultImage(coverResId);
		loadCoverImage(coverImageHolder);
	}

	/**
	 * Returns when the fragment is detached or the thumbnail was cleared in onDestroyView. The
	 * holder is stored as a tag so the header click can open it in the album.
	 */
	private void showProfileImage(ImageHolder imageHolder, MemberType memberType) {
		if (getActivity() == null || thumbnail == null || thumbnail.photoView == null) {
			return;
		}

		imageHolder.setImageView(thumbnail.photoView);
		thumbnail.photoView.setTag(R.id.TAG_IMAGE_HOLDER, imageHolder);
		imageHolder.setBitmapDisplayer(new ElvavoRoundedBitmapDisplayer(ImageRadius.ProfileIcon.getRadius(getActivity())));
		thumbnail.setProfileImage(imageHolder);
		thumbnail.setSocialIcon(memberType);
	}

	/**
	 * Uses the same tag key that the cover click in onClick reads.
	 */
	private void loadCoverImage(ImageHolder imageHolder) {
		imageHolder.setImageView(coverImage);
		coverImage.setTag(R.id.TAG_IMAGE_HOLDER, imageHolder);
		imageDownloader.display(imageHolder);

	}

	/**
	 * Fragments are shown only through MainActivity. Under any other host the request does
	 * nothing.
	 */
	private void showFragment(Fragment fragment) {
		FragmentActivity fragmentActivity = getActivity();
		if (fragmentActivity instanceof MainActivity) {
			((MainActivity) fragmentActivity).showFragment(fragment, true, true, true);
		}
	}

	/**
	 * Null views are ignored. Hidden means GONE, so the row takes no space.
	 */
	private void setViewVisible(View view, boolean visible) {
		if (view != null) {
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * UNDEFINED, or an unbound icon, hides the container. A defined gender shows its button image.
	 */
	private void updateGenderIcon(Gender gender) {
		if (gender == Gender.UNDEFINED || genderIcon == null || genderContainer == null) {
			if (genderContainer != null) {
				genderContainer.setVisibility(View.GONE);
			}
			return;
		}

		genderIcon.setImageResource(gender.getButton());
		genderIcon.setVisibility(View.VISIBLE);
		genderContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Sends the profile query and returns without waiting. The callback only stores attributes in
	 * the userProfile field and posts 130 or 150, so all view changes happen in MHandler. A
	 * non-success return code is only logged.
	 */
	private void fetchUserProfile(String to) {
		// If no network can not request
		Log.debug("start get profile info.");
		ElvavoConnectMassMarket elvavoConnect = getConnection();
		if (elvavoConnect == null) {
			Log.debug("No connection can not request user profile.");
			return;
		}
		int code = elvavoConnect.queryUser(to, new ElvavoIQCallback() {
			@Override
			public void onIQError(ElvavoIQ iq) {
				Log.error(getClass().getName(), iq.getError().toString());
			}

			@Override
			public void onIQResultForId(String packetId, ElvavoIQ iq) {
				try {
					ElvavoResponse response = (ElvavoResponse) iq;
					MUMSGetUserProfileResponse mumsGetUserProfileResponse = response.getBodyAs(MUMSGetUserProfileResponse.class);
					if (mumsGetUserProfileResponse != null) {
						Collection<MUMSProfileQueryResponse> profileResponses = mumsGetUserProfileResponse.getQueryResponses();
						if (profileResponses != null) {
							// Only the first query response is read. On an empty collection, next
							// throws NoSuchElementException, which the catch below logs, and no
							// message is sent.
							MUMSProfileQueryResponse profileResponse = profileResponses.iterator().next();
							Collection<MUMSAttribute> profile = profileResponse.getAttributes();
							if (profile != null && !profile.isEmpty()) {
								// render user profile info
								if (userProfile == null) {
									userProfile = new UserProfile();
								}

								userProfile.addAttributes(profile);

								Message msg = new Message();
								msg.what = 130;
								Bundle bundle = new Bundle();
								bundle.putBoolean("verify", profileResponse.isVerified());
								msg.setData(bundle);
								handler.sendMessage(msg);
							} else {
								Log.error("profile is null, can not init user profile");
								handler.sendEmptyMessage(150);
							}
						} else {
							Log.error("profileResponse is null, can not init user profile");
							handler.sendEmptyMessage(150);
						}
					} else {
						Log.error("userProfileResponse is null, can not init user profile");
						handler.sendEmptyMessage(150);
					}
				} catch (Exception e) {
					Log.warn(getClass().getName(), "An exception occur", e);
				}
			}
		});

		if (ElvavoError.NO_ERROR.getCode() != code) {
			Log.debug("No network can not request user profile.");
		}
	}

    /**
     * Shows the blocked badge on the thumbnail and, when the block button is bound, switches its
     * label between block and unblock.
     */
    @Override
	public void updateBlockedState(boolean isBlocked) {
		thumbnail.setBlockedIcon(isBlocked);
        if (blockButton != null) {
            blockButton.setText(isBlocked ? R.string.profile_unblock : R.string.profile_block);
        }
	}

	/**
	 * A call starting or ending changes whether the call buttons can be used, so the number list
	 * is rebuilt through message 1250.
	 */
	private void updateCallState(IM800CallSession call) {
		handler.sendEmptyMessage(1250);
	}

	/**
	 * Work posted by the base class runs on this fragment's handler.
	 */
	@Override
	protected void postRunnable(Runnable runnable) {
		handler.post(runnable);
	}

	/**
	 * Creates the handler only once. Later calls keep the existing one, so queued messages are not
	 * lost.
	 */
	@Override
	protected void initComponents() {
		if (handler != null) {
			Log.verbose("mUiHandler initialized already.");
			return;
		}
		handler = new MHandler(this);
	}

	/**
	 * Holds the fragment through a weak reference so queued messages do not keep it alive.
	 * Messages that arrive after the fragment is detached are dropped.
	 */
	private static class MHandler extends Handler {
		private final WeakReference<UserInfoFragment> fragmentRef;

		private MHandler(UserInfoFragment fragment) {
			fragmentRef = new WeakReference<UserInfoFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			UserInfoFragment fragment = fragmentRef.get();
			if (fragment == null || !fragment.isAdded() || fragment.getActivity() == null) {
				Log.warn("Fragment has been released.");
				return;
			}

			switch (msg.what) {
				// Fills age, gender, name and click listeners from the fetched profile, then
				// reloads images from the stored profile and runs a full refreshContactInfo.
				case 130: // user profile received
					Log.debug("handler start update.");
					if (fragment.userProfile != null) {
						Log.verbose("start fill data");
						if (fragment.ageText.getVisibility() != View.GONE) {
							if (!Strings.isNullOrEmpty(fragment.userProfile.getBirthday())) {
								int age = DateUtil.getAge(fragment.userProfile.getBirthday());
								fragment.ageText.setText(String.valueOf(age));
								fragment.ageText.setVisibility(View.VISIBLE);
								fragment.setViewVisible(fragment.birthdayContainer, true);
							} else {
								fragment.setViewVisible(fragment.birthdayContainer, false);
							}
						}

						fragment.updateGenderIcon(Gender.fromName(fragment.userProfile.getSex()));

						if (!Strings.isNullOrEmpty(fragment.userProfile.getName())) {
							fragment.userNameText.setText(ElvavoEmoticonUtils.toSpannable(fragment.userProfile.getName(), fragment.largeEmojiImageGetter));
							fragment.userNameText2.setText(ElvavoEmoticonUtils.toSpannable(fragment.userProfile.getName(), fragment.smallEmojiImageGetter));
						}

						if(!TextUtils.isEmpty(fragment.userProfile.getCoverUrl())){
							fragment.coverImage.setOnClickListener(fragment);
						}
						if(!TextUtils.isEmpty(fragment.userProfile.getImageUrl())){
							fragment.headerCoverPicture.setOnClickListener(fragment);
						}
					}

					DBUserProfile userProfile = fragment.userJid != null ? ManagedObjectFactory.UserProfile.getUserProfile(fragment.userJid) : null;
					fragment.updateProfileImages(userProfile, fragment.socialContact);
					fragment.refreshContactInfo();
				    break;

				// No profile data came back, so the birthday and gender rows are hidden.
				case 150: // no profile data
					fragment.setViewVisible(fragment.birthdayContainer, false);
					fragment.setViewVisible(fragment.genderContainer, false);
					break;

				case 100: // error event
					Bundle bundle = msg.getData();
					// The dialog text comes from the "errorMessage" key in the message's bundle.
					AlertDialog.Builder builder = ElvavoDialogFactory.createTextDialogBuilder(fragment.getActivity(), null, bundle.getString("errorMessage"));
					if (builder == null) Log.error("Cannot create a dialog!!!");
					else builder.create().show();
					break;


				// Broadcasts the added jid, hides the add button, rebuilds the extra controls and
				// asks the activity to redraw its options menu.
				case 1100: // contact added
					Intent intent1 = new Intent("com.elvavo.elvavo.event.contact_added");
					intent1.putExtra("contact_jid", fragment.userJid);
					LocalBroadcastManager.getInstance(fragment.getActivity()).sendBroadcast(intent1);
					fragment.addButton.setVisibility(View.GONE);
					fragment.updateExtraControls();
					fragment.getActivity().invalidateOptionsMenu();
					break;

				// Adding failed, so the add button is enabled again for another try.
				case 1101: // adding contact failed
					fragment.addButton.setEnabled(true);
					break;

				// Sent by updateCallState; rebuilds the number list so the call buttons follow the
				// current call.
				case 1250: // phone numbers changed
					fragment.setupPhoneNumberList();
					break;

				// msg.obj must be a String; it becomes the header status text.
				case 1240: // status changed
					String status = (String) msg.obj;
					fragment.statusText.setText(ElvavoEmoticonUtils.toSpannable(status, fragment.smallEmojiImageGetter));
					break;

				// msg.obj must be a DBUserProfile; a null profile is ignored.
				case 1230: // stored user profile changed
					DBUserProfile profile = (DBUserProfile) msg.obj;
					if (profile != null)
						fragment.updateProfile(profile, fragment.socialContact);
					break;

			}
		}
	}

	/**
	 * Serves exactly one row and always returns the same contentView, ignoring convertView, so the
	 * whole content layout scrolls as a single item under the header.
	 */
	private class ContentAdapter extends BaseAdapter {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return contentView;
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
	}

}
