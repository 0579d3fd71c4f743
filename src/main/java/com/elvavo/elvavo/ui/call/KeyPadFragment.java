/*
 * Runs a phone dial pad: key presses and deletions rebuild a plain number string (mNumber), and
 * processNumber formats it into the number field and resolves its country, calling code, flag and
 * rate. The call button first checks the connection, account verification and self-calls, then
 * starts an on-net call, an off-net call or a dialog choosing between them. mNumber holds the
 * number without formatting, and the field's input filter copies typed text into it except while
 * processNumber writes the field, which the mModifyingText flag marks. Balance and rate broadcasts
 * are received from onElvavoServiceResume until onPause. The typed number and country survive a
 * trip to the contacts screen through two PrefStore keys that onResume reads once and clears, and
 * the local part of the number survives a pause through mTempPhoneNumber.
 */
package com.elvavo.elvavo.ui.call;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoJsonResponseIQ;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.IElvavoUser;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.CallManager;
import com.elvavo.elvavo.calllog.ElvavoCallLogHelper;
import com.elvavo.elvavo.debug.DebugUtils;
import com.elvavo.elvavo.debug.ElvavoTestMode;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.dialog.ElvavoProgressDialog;
import com.elvavo.elvavo.maaiipath.IElvavoPath;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.ui.contacts.ContactType;
import com.elvavo.elvavo.ui.fragmentbase.IDrawerAnimationCallbacks;
import com.elvavo.elvavo.ui.fragmentbase.ElvavoFragmentBase;
import com.elvavo.elvavo.ui.profile.AccountVerificationFragment;
import com.elvavo.elvavo.utils.BalanceUtils;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.ContactUtils;
import com.elvavo.elvavo.utils.LanguageUtil;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.elvavo.utils.ResourcesUtil;
import com.elvavo.elvavo.utils.analytics.GoogleAnalyticsEventCatagories;
import com.elvavo.elvavo.utils.analytics.GoogleAnalyticsManager;
import com.elvavo.elvavo.utils.call.PhoneUtil;
import com.elvavo.elvavo.widget.AutoResizeEditText;
import com.elvavo.management.messages.MUSSFindSingleUserRequest;
import com.elvavo.management.messages.MUSSFindSingleUserResponse;
import com.elvavo.management.messages.dto.UserDetails;
import com.elvavo.notification.ElvavoPushNotificationType;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.RateTableManager;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Acts as the click and long-click listener for every key, gets the chosen country back from
 * CallRateTableFragment through onCountrySelected, and keeps the query and action passed through
 * IElvavoPath.
 */
public class KeyPadFragment extends ElvavoFragmentBase implements View.OnClickListener,
		View.OnLongClickListener, IElvavoPath, CallRateTableFragment.ICountrySelection, IDrawerAnimationCallbacks {

	private static final String DEBUG_TAG = KeyPadFragment.class.getSimpleName();

	/**
	 * The balance notice is broadcast under its alias.
	 */
	private static final String[] ACTION_ELVAVO_BALANCES_UPDATE = new String[]{
			ElvavoPushNotificationType.BalanceInfo.getAlias()};

	/**
	 * Set only by openContacts. While true, onDestroy keeps the saved number and country keys, so
	 * onResume can restore them after the contacts screen.
	 */
	private boolean switchingToContact;

	private ImageView mCreditActiveImageView = null;
	private TextView mBalanceTextView = null;
	private TextView mMaaiiout = null;
	private ImageView mCountryFlag = null;
	private TextView mRate = null;
	private TextView mRateLocal;
	protected View mBtnSms = null;
	private TextView mRoamingLabel;
	/**
	 * System-wide receiver filtered to the balance alias. It refreshes the balance text and the
	 * credit-active icon.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Arrays.binarySearch(ACTION_ELVAVO_BALANCES_UPDATE, action) != -1) {
				updateBalanceMsg();
			}
		}
	};

	/**
	 * Registered through LocalBroadcastManager, so it sees only in-process broadcasts. A rate
	 * table update can change both the roaming label and the displayed rates, so both are
	 * refreshed.
	 */
	private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.elvavo.elvavo.broadcast.shatel.rate.table.updated.notification".equals(action)) {
				updateRoamingStatus();
				updateRateUI();
			}
		}
	};

	/**
	 * Calling code without the plus sign, e.g. "44". null means never set. "" is set by
	 * setUnKnowCountry and means no country; onPause and reloadDefaultNumber treat the two cases
	 * differently.
	 */
	private String mCallCode = null;
	/**
	 * Calling code taken from the user's own number by useCurrentUserPhoneNumber, set only while
	 * it is still empty. processNumberAction prefixes it to numbers that have neither "+" nor "*".
	 */
	private String mDefaultCallCode = "";
	/**
	 * -2 means no country has been applied yet, which makes reloadDefaultNumber fall back to the
	 * user's own number. updateRateUI shows no flag image for any value of zero or less.
	 */
	private int mFlag = -2;
	/**
	 * Both this and mIsPossibleNumber are reset, then set from libphonenumber on every
	 * processNumberAction. The SMS button can only be enabled when both are true.
	 */
	private boolean mIsValidNumber = false;
	private boolean mIsPossibleNumber = false;
	private AutoResizeEditText mPhoneNumberView;

	/**
	 * Number as entered, holding only digits, "*", "#" and "+". The field shows the formatted
	 * form, and every rebuild starts from this string rather than from the field text.
	 */
	private String mNumber = "";
	/**
	 * Local part of the number saved in onPause, without the "+code" prefix. reloadDefaultNumber
	 * consumes it and sets it back to null.
	 */
	private String mTempPhoneNumber = null;

	/**
	 * Region code used for rate lookups and saved by openContacts. processNumberAction clears it
	 * right after applying a country derived from the number, so it then stays null until a
	 * country is set in another way.
	 */
	private String mSelectCountryCode = null;

	/**
	 * Set by the first onDrawerIdle after a resume and reset in onPause; later idle events only
	 * log.
	 */
	private boolean mDrawAfterAnimation = false;

	/**
	 * Non-cancelable wait dialog shown while the server user search runs. It is dismissed by the
	 * search callback, or in onDestroyView.
	 */
	private ElvavoProgressDialog mProgressDialog = null;

	/**
	 * True only while processNumber writes the field. The input filter then returns null, which
	 * accepts the text unchanged, and it leaves mNumber alone.
	 */
	private boolean mModifyingText = false;

	// Indicate the country is updated from CallRateTableFragment
	private boolean mCountrySelectUpdated = true;

	// IElvavoPath info
	protected Map<String, String> mQuery = null;
	protected String mAction = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call onPrepareOptionsMenu is never invoked, and the keypad title and home
		// indicator would not be set.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.key_pad_2, container, false);
        /*credit*/
		mBalanceTextView = (TextView) view.findViewById(R.id.tv_balance);
		/*credit active icon*/
		mCreditActiveImageView = (ImageView) view.findViewById(R.id.iv_creditActive);
		mCountryFlag = (ImageView) view.findViewById(R.id.country_flag);
		mRate = (TextView) view.findViewById(R.id.tv_rate);
		mRateLocal = (TextView) view.findViewById(R.id.tv_rate_local);
		// In credit-in-minutes mode both rate texts are hidden. INVISIBLE keeps their layout
		// space, so the keypad does not shift.
		if (ConfigUtils.isCreditInMinEnabled()) {
			mRate.setVisibility(View.INVISIBLE);
			mRateLocal.setVisibility(View.INVISIBLE);
		}
		mMaaiiout = (TextView) view.findViewById(R.id.tv_maaiiout);
		mBtnSms = view.findViewById(R.id.keyPad_sms);
		mRoamingLabel = (TextView) view.findViewById(R.id.tv_roaming);
		mRoamingLabel.setText(getString(R.string.roaming_shatel) + ":");
		view.findViewById(R.id.keyPad1).setOnClickListener(this);
		view.findViewById(R.id.keyPad2).setOnClickListener(this);
		view.findViewById(R.id.keyPad3).setOnClickListener(this);
		view.findViewById(R.id.keyPad4).setOnClickListener(this);
		view.findViewById(R.id.keyPad5).setOnClickListener(this);
		view.findViewById(R.id.keyPad6).setOnClickListener(this);
		view.findViewById(R.id.keyPad7).setOnClickListener(this);
		view.findViewById(R.id.keyPad8).setOnClickListener(this);
		view.findViewById(R.id.keyPad9).setOnClickListener(this);
		// keyPad11 types "0" (see onClick), and a long press on it types "+".
		view.findViewById(R.id.keyPad11).setOnClickListener(this);
		view.findViewById(R.id.keyPad11).setOnLongClickListener(this);
		view.findViewById(R.id.keyPad10).setOnClickListener(this);
		view.findViewById(R.id.keyPad12).setOnClickListener(this);
		// A tap on the back key deletes one character or the selection, and a long press clears
		// the whole number.
		view.findViewById(R.id.keyPad_back).setOnClickListener(this);
		view.findViewById(R.id.keyPad_back).setOnLongClickListener(this);
		view.findViewById(R.id.keyPad_call).setOnClickListener(this);
		view.findViewById(R.id.keyPad_contacts).setOnClickListener(this);
		view.findViewById(R.id.flag_frame).setOnClickListener(this);
		// When SMS is disabled the button gets no listener and stays invisible but keeps its space
		// in the layout.
		if (ConfigUtils.isElvavoSmsEnabled()) {
			mBtnSms.setOnClickListener(this);
		} else {
			mBtnSms.setVisibility(View.INVISIBLE);
		}
		mMaaiiout.setOnClickListener(this);
		mRate.setOnClickListener(this);
		mRateLocal.setOnClickListener(this);


		// Keeps only digits, "#", "+" and "*" from typed or pasted text, and mirrors the result
		// into mNumber by splicing it into the current text at the edit range. For example,
		// pasting "1-2 3" at the end of "+44" returns "123" and sets mNumber to "+44123". An empty
		// source, such as a deletion, returns null, which keeps the change and leaves mNumber as
		// it was.
		InputFilter filter = new InputFilter() {
			private final Pattern mNonPhoneNumberPattern = Pattern.compile("[^0-9#+*]");

			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				String filterString = null;
				if (!mModifyingText && start != end) {
					filterString = mNonPhoneNumberPattern.matcher(source.subSequence(start, end)).replaceAll("");
					CharSequence updatedNumber = TextUtils.concat(dest.subSequence(0, dstart), filterString,
							dest.subSequence(dend, dest.length()));
					mNumber = updatedNumber.toString();
				}
				return filterString;
			}
		};
		mPhoneNumberView = (AutoResizeEditText) view.findViewById(R.id.dialer_number);
		// setFilters replaces any filters set on the view, so this filter is the only one active.
		mPhoneNumberView.setFilters(new InputFilter[] { filter });

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Derives the default calling code and country from the user's stored number. For
	 * "+85291234567", libphonenumber gives calling code 852, which becomes both mDefaultCallCode
	 * and mCallCode if no default existed, and region "HK", which is passed to setRateInfo. A
	 * missing or unparsable number only logs.
	 */
	private void useCurrentUserPhoneNumber() {
		String mPhoneNumber = ElvavoDatabase.User.getPhoneNumber();
		if (mPhoneNumber == null) {
			Log.d("phoneNumber = " + null);
		} else {
			Phonenumber.PhoneNumber number = PhoneUtil.parsePhoneNumber(mPhoneNumber);
			if (number == null) {
				Log.d("phoneNumber = " + null);
			} else {
				// Only the first successful parse sets the default, and mCallCode is reset only
				// together with it.
				if (TextUtils.isEmpty(mDefaultCallCode)) {
					mDefaultCallCode = String.valueOf(number.getCountryCode());
					mCallCode = mDefaultCallCode;
				}
				String countryCode = PhoneNumberUtil.getInstance().getRegionCodeForNumber(number);
				// A calling code shared by no known region leaves the display on "unknown".
				if (countryCode == null) {
					setUnKnowCountry();
				} else {
					setRateInfo(countryCode);
				}
			}
		}
	}

	/**
	 * Shows the flag and the localized country name for an ISO region code, then refreshes the
	 * rates. A null code marks the country unknown and retries from the user's own number. That
	 * retry calls back here only with a non-null code, so it cannot recurse again.
	 */
	private void setRateInfo(String countryCode) {
		if (countryCode == null) {
			Log.d("countryCode = " + null);
			setUnKnowCountry();

			useCurrentUserPhoneNumber();

		} else {
			String language;
			// Lowercasing with Locale.ENGLISH keeps the flag and name lookups independent of the
			// device locale, e.g. Turkish dotted and dotless i.
			String lowerCaseCountryCode = countryCode.toLowerCase(Locale.ENGLISH);
			mFlag = ResourcesUtil.getFlagResourceId(ApplicationClass.getInstance(), lowerCaseCountryCode);
			LanguageUtil.AVAILABLE_LOCALE locale = LanguageUtil.getCurrentLocale(ApplicationClass.getInstance(), ApplicationClass.getInstance().getConnection());
			/**
			 * Country names are looked up by ISO-639-1 language code,
			 * so Brazilian Portuguese uses pt.
			 */
			language = locale == LanguageUtil.AVAILABLE_LOCALE.pt_br ? "pt" : locale.name();
			/**
			 *	Special logic for the Simplified Chinese locale
			 */
			String currentLocal = Locale.getDefault().toString();
			// Locale.toString() gives forms like "zh_CN", so the comparison ignores case.
			if ("zh_cn".equalsIgnoreCase(currentLocal)) {
				language = "zh_cn";
			}

			// updateRateUI reads mSelectCountryCode, so it must be stored before the rates are
			// refreshed.
			mSelectCountryCode = countryCode;
			mMaaiiout.setText(ManagedObjectFactory.Country.getCountryName(
					language, lowerCaseCountryCode));
			updateRateUI();
		}

	}

	@Override
	public void onElvavoServiceInitializeUI(IElvavoConnect elvavoConnect) {
		Log.d(DEBUG_TAG, "onElvavoServiceInitializeUI");
	}

	private boolean isConnectedToIM(IElvavoConnect elvavoConnect){
		return elvavoConnect.isConnected();
	}

	private void showConnectivityToast(){
		if(getActivity() != null) {
			Toast.makeText(getActivity(), getActivity().getString(R.string.CONNECTION_REQUIRED_MESSAGE), Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Only runs when the base class allows a menu. It then empties the menu so the keypad shows no
	 * action items, and shows a title. The home indicator is a back arrow when the bottom menu is
	 * enabled and a menu icon otherwise.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		Log.d(DEBUG_TAG, "onPrepareOptionsMenu");
		if (shouldDisplayOptionsMenu()) {

			menu.clear();

			// Assumes the host activity is an AppCompatActivity.
			ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);

			if(ConfigUtils.isBottomMenuEnabled()) {
				actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_back);
			}else{
				actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_menu);
			}

			actionBar.setTitle(R.string.Keypad);
		}
	}

	@Override
	public void onStart() {
		Log.d(DEBUG_TAG, "onStart");
		super.onStart();
	}

	/**
	 * Order matters. reloadDefaultNumber first rebuilds the number from the pause state, then any
	 * country and number saved by openContacts override it. Each PrefStore key is cleared right
	 * after use, so it is applied only once.
	 */
	@Override
	public void onResume() {
		Log.d(DEBUG_TAG, "onResume");
		super.onResume();

		if (mCountrySelectUpdated) {
			reloadDefaultNumber();
		}

		// The country is applied before the number. processNumber may then replace it with the
		// country derived from the number itself.
		String savedCountryCode = PrefStore.getString("dialPad_last_selected_country_code", "");
		if (!TextUtils.isEmpty(savedCountryCode)) {
			setRateInfo(savedCountryCode);
			PrefStore.putString("dialPad_last_selected_country_code", null);
		}
		String savedNumber = PrefStore.getString("dialPad_last_input_number", "");
		if (!TextUtils.isEmpty(savedNumber)) {
			mNumber = savedNumber;
			processNumber();
			PrefStore.putString("dialPad_last_input_number", null);
		}

		// Puts the cursor at the end, after the text set above.
		mPhoneNumberView.setSelection(mPhoneNumberView.length());

	}

	/**
	 * Registering here, and not in onResume, ties the receivers to the service connection.
	 * registerBroadcastReceiver also refreshes the display first.
	 */
	@Override
	public void onElvavoServiceResume(IElvavoConnect elvavoConnect) {
		Log.d(DEBUG_TAG, "TestOnElvavoServiceResume");
		registerBroadcastReceiver();
	}

	/**
	 * Saves only the local part of the number, so reloadDefaultNumber can put the current calling
	 * code back in front. Example: mCallCode "44" and mNumber "+447700900123" give startIndex 0
	 * and substring(0 + 2 + 1), i.e. "7700900123". With no calling code the saved part is "", and
	 * a number without the "+44" prefix, such as "*123#", is kept whole.
	 */
	@Override
	public void onPause() {
		Log.d(DEBUG_TAG, "onPause");
		super.onPause();

		String textNumber = mNumber;
		// If empty, then the country is not set
		if (Strings.isNullOrEmpty(mCallCode)) {
			mTempPhoneNumber = "";
		} else if (mCallCode != null && textNumber != null &&textNumber.length() > 0 && textNumber.startsWith("+" + mCallCode) && !mCallCode.equals("")) {
			int startIndex = textNumber.indexOf("+" + mCallCode);
			mTempPhoneNumber = textNumber.substring(startIndex + mCallCode.length() + 1);
		} else {
			mTempPhoneNumber = textNumber;
		}

		// Receivers stop at pause, so balance or rate changes made while away are picked up by the
		// refresh in registerBroadcastReceiver.
		unregisterBroadcastReceiver();
		mDrawAfterAnimation = false;
	}

	/**
	 * Unless the fragment is leaving for the contacts screen, the saved number and country are
	 * dropped, so a new keypad starts from the default number.
	 */
	@Override
	public void onDestroy() {
		Log.d(DEBUG_TAG, "onDestroy");
		super.onDestroy();

		if (!switchingToContact) {
			PrefStore.putString("dialPad_last_input_number", null);
			PrefStore.putString("dialPad_last_selected_country_code", null);
		}
	}

	/**
	 * Drops the listeners and the input filter. The filter's anonymous class writes into this
	 * fragment's mNumber, so removing it also stops field changes after this point from reaching
	 * mNumber.
	 */
	@Override
	public void onDestroyView() {
		Log.d(DEBUG_TAG, "onDestroyView");
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			// Prevent memory leak
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		if (mPhoneNumberView != null) {
			mPhoneNumberView.setFilters(new InputFilter[]{});
		}
		if (mMaaiiout != null) {
			mMaaiiout.setOnClickListener(null);
		}
		if (mBtnSms != null) {
			mBtnSms.setOnClickListener(null);
		}
		if (mRate != null) {
			mRate.setOnClickListener(null);
		}
		if (mRateLocal != null) {
			mRateLocal.setOnClickListener(null);
		}

		super.onDestroyView();
	}

	/**
	 * Digit keys go through addText, so the cursor position and formatting are kept. The call,
	 * flag, SMS and contacts keys start the actions below.
	 */
	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if (id == R.id.keyPad1) {
			addText("1");
		} else if (id == R.id.keyPad2) {
			addText("2");
		} else if (id == R.id.keyPad3) {
			addText("3");
		} else if (id == R.id.keyPad4) {
			addText("4");
		} else if (id == R.id.keyPad5) {
			addText("5");
		} else if (id == R.id.keyPad6) {
			addText("6");
		} else if (id == R.id.keyPad7) {
			addText("7");
		} else if (id == R.id.keyPad8) {
			addText("8");
		} else if (id == R.id.keyPad9) {
			addText("9");
		} else if (id == R.id.keyPad10) {
			// keyPad10, keyPad11 and keyPad12 are the bottom row: "*", "0" and "#".
			addText("*");
		} else if (id == R.id.keyPad11) {
			addText("0");
		} else if (id == R.id.keyPad12) {
			addText("#");
		} else if (id == R.id.keyPad_call) {
			// No call is attempted without a server connection, not even a recall of the last
			// dialed number.
			if(!isConnectedToIM(ApplicationClass.getInstance().getConnection())){
				showConnectivityToast();
				return;
			}
			if (mPhoneNumberView == null) {
				Log.w("Keypad phoneNumberView has been released.");
				return;
			}

			String num = mPhoneNumberView.getText().toString();
			// An empty field, or one holding only the default prefix such as "+44", fills in the
			// last dialed number instead of calling. A field equal to just the current country
			// prefix (e.g. "+1" after choosing that country) does nothing. Anything else is
			// counted for analytics and dialed.
			if ("".equals(num) || ("+" + mDefaultCallCode).equals(num)) {
				assignPhoneNumberFromCallHistory();
			} else if (!num.equals("+" + mCallCode)) {
				if (getActivity() != null) {
					GoogleAnalyticsManager manager = GoogleAnalyticsManager
							.getGoogleAnalyticsManager(getActivity());
					manager.sendEvent(
							GoogleAnalyticsEventCatagories.VoiceCall.SingleEvents.DialCallingCount,
							1L);
				}
				makeCall();
			}

		} else if (id == R.id.keyPad_back) {
			removeCursorPositionChar();
		} else if (id == R.id.flag_frame || id == R.id.tv_maaiiout) {
			// Switch to CallRateTableFragment
			Activity act = getActivity();
			// The rate table fragment gets this instance as its country listener before it is
			// shown, so the chosen country comes back through onCountrySelected.
			if (act instanceof MainActivity) {
				MainActivity mainActivity = (MainActivity) act;
				Fragment found = mainActivity.getFragment(CallRateTableFragment.class, true);
				if (found == null) {
					Log.wtf("Something wrong with the code!!!");
				} else {
					CallRateTableFragment fragment = (CallRateTableFragment) found;
					fragment.setCountrySelectionListener(this);
					mainActivity.switchContent(fragment, true, true, false);
				}
			}
		} else if (id == R.id.keyPad_sms) {
			openSmsChatRoom();
		} else if (id == R.id.keyPad_contacts) {
			openContacts();
		}
	}

	/**
	 * Returning true consumes the long press, so the short-click action does not also fire. A long
	 * press on "0" still returns true when no "+" is added, i.e. when a calling code is set and
	 * the field is not empty.
	 */
	@Override
	public boolean onLongClick(View v) {
		boolean ret = true;
		int id = v.getId();
		if (id == R.id.keyPad_back) {
			// Clearing goes through processNumber, so the empty number resets the country display
			// and the field.
			if (mPhoneNumberView != null) {
				mNumber = "";
				processNumber();
			}
		} else if (id == R.id.keyPad11) {
			if (Strings.isNullOrEmpty(mCallCode) ||
					"".equals(mPhoneNumberView.getText().toString())) {
				addText("+");
			}
		} else {
			ret = false;
		}

		return ret;
	}

	/**
	 * Refreshes balance and rates first, since broadcasts sent while paused were not received.
	 * Registered from onElvavoServiceResume and removed in onPause.
	 */
	private void registerBroadcastReceiver() {
		updateBalanceMsg();
		updateRoamingStatus();
		updateRateUI();
		// With no activity attached, no receiver is registered, but the display refresh above has
		// already run.
		if (getActivity() != null) {
			IntentFilter filter = new IntentFilter();
			for (String action : ACTION_ELVAVO_BALANCES_UPDATE) {
				filter.addAction(action);
			}
			getActivity().registerReceiver(mBroadcastReceiver, filter);

			IntentFilter localFilter = new IntentFilter();
			localFilter.addAction("com.elvavo.elvavo.broadcast.shatel.rate.table.updated.notification");
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mLocalBroadcastReceiver, localFilter);
		}
	}

	/**
	 * Each call has its own try, so a failure on the first one, such as IllegalArgumentException
	 * from Context.unregisterReceiver for a receiver that was never registered, does not skip the
	 * local one.
	 */
	private void unregisterBroadcastReceiver() {
		try {
			if (getActivity() != null) {
				getActivity().unregisterReceiver(mBroadcastReceiver);
			}
		} catch (Exception e) {
		}

		try {
			if (getActivity() != null) {
				LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLocalBroadcastReceiver);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Used when the call key is pressed with nothing to dial. If there is no last dialed number
	 * the field stays as it is.
	 */
	private void assignPhoneNumberFromCallHistory() {
		String number = ElvavoCallLogHelper.getLastDialedNumber(ApplicationClass.getInstance());
		if (number != null) {
			mNumber = number;
			processNumber();
			// Ensure cursor is at the end of the edit text.
			mPhoneNumberView.setSelection(mPhoneNumberView.getText().length());
		}
	}

	/**
	 * formatCreditAmounts returns the main amount first and, when it returns a second entry, that
	 * entry is shown after it as an approximate amount. The icon shows whether the account's
	 * credit is active.
	 */
	private void updateBalanceMsg() {
		String[] balanceString = RateTableManager.formatCreditAmounts(ApplicationClass.getInstance(), (float) BalanceUtils.getBalance());
		String display = balanceString[0];
		if (balanceString.length >= 2) {
			display += (" " + RateTableManager.formatApproximate(balanceString[1]));
		}
		mBalanceTextView.setText(display);
		Log.d(DEBUG_TAG, "Balance update to =" + mBalanceTextView.getText());

		if (ElvavoDatabase.UserCredit.isAccountActive()) {
			mCreditActiveImageView.setImageResource(R.drawable.icon_credit_activated);
		} else {
			mCreditActiveImageView.setImageResource(R.drawable.icon_credit_expired);
		}
	}

	/**
	 * The roaming label is shown only when the rate table reports more than one currency.
	 */
	private void updateRoamingStatus() {
		boolean roamingStatus = RateTableManager.hasDifferentCurrencies();
		Log.i(DEBUG_TAG, "isRoaming:" + roamingStatus);
		mRoamingLabel.setVisibility(roamingStatus ? View.VISIBLE : View.GONE);
	}

	/**
	 * Inserts text at the cursor, replacing any selection, then reformats. The cursor is then
	 * placed right after the inserted text, correcting for separator characters before it in the
	 * old and new formatting. rangeCount starts at minus the separators before the old cursor and
	 * gains one for each separator before the insertion end in the new text. Example: "+44 20"
	 * with the cursor at 6, press "7": rangeCount -1; if the new text is "+44 207" there is one
	 * separator in its first 7 chars, so rangeCount is 0 and the cursor goes to 7.
	 */
	private synchronized void addText(String text) {
		if (mPhoneNumberView != null && !TextUtils.isEmpty(text)) {
			int rangeCount = 0;
			int begin = 0;
			// Typing "0" when the number is exactly "0" turns the pair into "+".
			if ("0".equals(mNumber) && "0".equals(text)) {
				mNumber = "+";
			} else {
				Editable editable = mPhoneNumberView.getText();
				begin = mPhoneNumberView.getSelectionStart();
				int end = mPhoneNumberView.getSelectionEnd();

				//Handle delete range space char
				for (int i = 0; i < begin; i++) {
					// Separator characters that formatting may insert, such as spaces, hyphens,
					// tabs, ideographic spaces and parentheses.
					for (char c : " -　\t\\(\\)".toCharArray()) {
						if (editable.charAt(i) == c) {
							rangeCount--;
						}
					}
				}
				CharSequence seq = TextUtils.concat(editable.subSequence(0, begin), text, editable.subSequence(end, editable.length()));
				// Removes every character except digits, "*", "#" and "+", so only real number
				// characters go into mNumber.
				mNumber = seq.toString().replaceAll("[^*#+\\d]+", "");
			}
			processNumber();
			Editable editable = mPhoneNumberView.getText();
			// The bound keeps the scan inside the new text when formatting made it shorter than
			// the old cursor position plus the inserted text.
			int max = Math.min(text.length() + begin, editable.length());
			for (int i = 0; i < max; i++) {
				for (char c : " -　\t\\(\\)".toCharArray()) {
					if (editable.charAt(i) == c) {
						rangeCount++;
					}
				}
			}
			max = Math.min(text.length() + begin + rangeCount, mPhoneNumberView.length());
			mPhoneNumberView.setSelection(max);
		}
	}

	/**
	 * With no selection, deletes the character before the cursor; with a selection, deletes the
	 * selected range. A cursor at position 0 does nothing. Example: "+44 207" with the cursor at 7
	 * sets begin to 6, removes the "7", and rebuilds from "+4420". The cursor is then corrected
	 * for separators, as in addText.
	 */
	private void removeCursorPositionChar() {
		// An empty number has nothing to delete, whatever the field shows.
		if (mPhoneNumberView != null && mNumber.length() > 0) {
			Editable editable = mPhoneNumberView.getText();
			int rangeCount = 0;
			int begin = mPhoneNumberView.getSelectionStart();
			int end = mPhoneNumberView.getSelectionEnd();
			if (end == 0) {
				return;
			} else if (begin == end) {
				begin = end - 1;
			}

			//Handle delete range space char
			for (int i = 0; i < begin; i++) {
				for (char c : " -　\t\\(\\)".toCharArray()) {
					if (editable.charAt(i) == c) {
						rangeCount--;
					}
				}
			}

			CharSequence seq = TextUtils.concat(editable.subSequence(0, begin), editable.subSequence(end, editable.length()));
			mNumber = seq.toString().replaceAll("[^*#+\\d]+","");
			processNumber();
			editable = mPhoneNumberView.getText();
			int max = Math.min(begin, editable.length());
			for (int i = 0; i < max; i++) {
				for (char c : " -　\t\\(\\)".toCharArray()) {
					if (editable.charAt(i) == c) {
						rangeCount++;
					}
				}
			}
			begin = Math.min(begin + rangeCount, mPhoneNumberView.length());
			mPhoneNumberView.setSelection(begin);
		}
	}

	/**
	 * The flag makes the input filter accept the field text that processNumberAction writes as it
	 * is. The finally block resets the flag even if formatting throws, so later typing is still
	 * filtered.
	 */
	private void processNumber() {
		try {
			mModifyingText = true;
			processNumberAction();
		} finally {
			mModifyingText = false;
		}
	}

	private void processNumberAction() {
		String number = mNumber;
		boolean originalNumberHavePlus = true;

		// A number with neither "+" nor "*" is read as local to the user's own country. Example:
		// default code "44" and "7700" give "+447700". A "*" code is parsed as typed.
		if (!number.startsWith("+") && !number.contains("*")) {
			// Put prefix to the default call code setting (from user's phone number)
			number = "+" + mDefaultCallCode + number;
			originalNumberHavePlus = false;
		}

		Log.d(DEBUG_TAG, "mPhoneNumberView: " + number);
		// A null result goes to the prefix-only and unknown branches below.
		Phonenumber.PhoneNumber phoneNumber = PhoneUtil.parsePhoneNumber(number);
		mIsPossibleNumber = false;
		mIsValidNumber = false;

		String rangeMatchedCountryInfo[] = null;
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		if (phoneNumber != null) {
			String countryCode = null;
			// Region detection is skipped for "*" codes, so countryCode stays null and the country
			// display is left unchanged.
			if (!number.contains("*")) {
				countryCode = phoneUtil.getRegionCodeForNumber(phoneNumber);
				if (countryCode == null) {
					//Try match country code list
					String[] shatelRateInfo = RateTableManager.resolveCountryFromNumber(number);
					if (shatelRateInfo != null && !TextUtils.isEmpty(shatelRateInfo[0])) {
						countryCode = shatelRateInfo[0];
					}
				}
				//Check whether match special big country family list (that will exceed country calling code limit)
				rangeMatchedCountryInfo = RateTableManager.resolveCountryCodes(number, countryCode);
				if (!TextUtils.isEmpty(rangeMatchedCountryInfo[0]) && !rangeMatchedCountryInfo[0].equals(countryCode)) {
					countryCode = rangeMatchedCountryInfo[0];
				} else {
					rangeMatchedCountryInfo = null;
				}
			}

			mIsPossibleNumber = phoneUtil.isPossibleNumber(phoneNumber);
			mIsValidNumber = phoneUtil.isValidNumber(phoneNumber);

			PhoneNumberUtil.PhoneNumberType phoneNumberType = PhoneUtil.getPhoneNumberType(number);
			Log.d(DEBUG_TAG, "phoneNumberType: " + phoneNumberType);
			Log.d(DEBUG_TAG, "getRegionCode: " + countryCode);

			String formattedNumber = PhoneUtil.formatPhoneNumber(number, originalNumberHavePlus);

			// Check backup rules to ensure there is no number lost
			if (!originalNumberHavePlus) {
				String fixedInputNumber = mNumber.replaceAll("[^*#+\\d]+", "");
				String fixedNewNumber = formattedNumber.replaceAll("[^*#+\\d]+", "");
				if (!fixedInputNumber.equals(fixedNewNumber)) {
					Log.w("After format, some digit is missing or added. Use input number instead. Formatted : " + formattedNumber);
					formattedNumber = mNumber;
				}
			}

			// This write passes the input filter unchanged, because processNumber has set
			// mModifyingText.
			mPhoneNumberView.setText(formattedNumber);
			// The calling code is taken from the parsed number unless a range match supplied its
			// own code at index 1. setRateInfo then updates flag, name and rates, and
			// mSelectCountryCode is cleared afterwards.
			if (countryCode != null) {
				if (rangeMatchedCountryInfo == null) {
					mCallCode = String.valueOf(phoneNumber.getCountryCode());
				}else{
					//Have to use the country code from range matched country info
					mCallCode = rangeMatchedCountryInfo[1];
				}
				setRateInfo(countryCode);
				mSelectCountryCode = null;
			}
		} else if (number.matches("\\+[0-9]{1,4}") || number.contains("*")){
			//If there is a country calling code matches
			String[] shatelRateInfo = RateTableManager.resolveCountryFromNumber(number);
			if (!TextUtils.isEmpty(shatelRateInfo[0])) {
				//Check the country information from the rate table for matched country calling code
				String countryCode = shatelRateInfo[0];
				mCallCode = shatelRateInfo[1];
				setRateInfo(countryCode);
			} else {
				setUnKnowCountry();
			}
			mPhoneNumberView.setText(mNumber);
		} else {
			// Any other number that did not parse is shown as typed, with the country unknown.
			setUnKnowCountry();
			mPhoneNumberView.setText(mNumber);
		}
	}

	/**
	 * Decides how to place a call for the number in the field: debug codes first, then
	 * verification, a self-call check, and local and server lookups.
	 */
	private void makeCall() {
		if (mPhoneNumberView == null) {
			Log.w("Views are released cannot make call.");
			return;
		}

		String num = mPhoneNumberView.getText().toString();

		// Check whether the entered number is a test or debug code, and run it if so.
		boolean runDebug = true;
		// Log level 100 disables test and debug codes. Otherwise runDebug stays true after a test
		// case ran, and also when no activity is attached, so no call is placed. Only a false
		// result from handleDebugCommand lets the call go ahead.
		if (Log.getLogLevel() != 100) {
			if (ElvavoTestMode.runTestCode(num)) {
				Log.d(DEBUG_TAG, "run the test case for:" + num);
			} else if (getActivity() != null){
				runDebug = DebugUtils.handleDebugCommand(num);
			}
		} else {
			runDebug = false;
		}

		if (runDebug) {
			return;
		}
		// The number is normalized against the current call region before any comparison or
		// lookup.
		String normalizeNum = PhoneUtil.normalizePhoneNumber(num, CallManager.getCallRegion());
		// An unverified account gets the verification prompt, and no call is placed.
		if (!ElvavoDatabase.User.isVerifiedAccount()) {
			showVerifyDialog();
		} else {
			// Offnet calling is offered only when a rate text other than the free-call-only label
			// is shown; setUnKnowCountry blanks it.
			String rateText = mRate.getText().toString();
			boolean isPhoneCallEnabled = !rateText.isEmpty() && !rateText.equals(getString(R.string.FREE_CALL_ONLY));

			// Compared with the stored user number as an exact string.
			if (isSelfPhoneNumber(normalizeNum)) {
				makeCallToSelfErrorDialog();
			} else {
				// A locally known user skips the server search. A native contact gets the
				// free-or-tariff choice dialog; any other known user is called on-net.
				IElvavoUser elvavoUser = ManagedObjectFactory.ElvavoUser
						.getElvavoUserByPhoneNumber(normalizeNum);
				if (elvavoUser != null) {
					String jid = elvavoUser.getJid();
					Log.d("Locally find JID : " + jid + " for "
							+ normalizeNum);
					if (elvavoUser.isNativeContact()) {
						// Local contact value, provide alert dialog to
						// initiate offnet call
						initPhoneOptionDialog(jid, normalizeNum);
					} else {
						// Make on net call using the local stored JID
						createOnnetCall(jid);
					}
				} else {
					final IElvavoConnect elvavoConnect = ApplicationClass.getInstance().getConnection();

					// Try to find the real JID on the server
					final boolean offnetAllowedForCallback = isPhoneCallEnabled;
					// Both callbacks hand control to the UI thread through runOnUiThread before
					// they touch dialogs or start a call. If the fragment is detached when the
					// answer arrives, it is only logged.
					ElvavoIQCallback callback = new ElvavoIQCallback() {
						@Override
						public void onIQResultForId(String packetId, ElvavoIQ response) {
							String jid = null;
							ElvavoJsonResponseIQ<MUSSFindSingleUserResponse> getRecommendationsResponse = (ElvavoJsonResponseIQ<MUSSFindSingleUserResponse>) response;
							if (getRecommendationsResponse != null) {
								MUSSFindSingleUserResponse userRecommendations = getRecommendationsResponse.getResponseJson();
								UserDetails details = userRecommendations.getResult();
								if (details != null) {
									// The on-net address is built as username@carrierName from the
									// search result. A missing result leaves it null, which makes
									// makeIsElvavoUserCall fall back.
									jid = details.getUsername() + "@" + details.getCarrierName();
								}
							}

							final String s = jid;

							FragmentActivity activity = getActivity();
							if (activity == null) {
								Log.d("This fragment has been released");
							} else {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										makeIsElvavoUserCall(s, offnetAllowedForCallback, normalizeNum);
										if (mProgressDialog != null) {
											mProgressDialog.dismiss();
										}
									}
								});
							}
						}

						@Override
						public void onIQError(ElvavoIQ response) {
							FragmentActivity activity = getActivity();
							if (activity == null) {
								Log.d("This fragment has been released");
							} else {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										makeIsElvavoUserCall(null, offnetAllowedForCallback, normalizeNum);
										if (mProgressDialog != null) {
											mProgressDialog.dismiss();
										}
									}
								});
							}
						}
					};

					int status = elvavoConnect.getAsMassMarket().searchUser(
							MUSSFindSingleUserRequest.SearchAttributeType.PHONE_NUMBER, normalizeNum,
							callback);

					// If the request could not be sent, the fallback runs at once with no server
					// answer. Otherwise a non-cancelable wait dialog is shown until a callback
					// dismisses it.
					if (status != ElvavoError.NO_ERROR.getCode()) {
						Log.w("Error on findSingleUser");
						makeIsElvavoUserCall(null, isPhoneCallEnabled, normalizeNum);
					} else {
						FragmentActivity activity = getActivity();
						if (activity != null) {
							mProgressDialog = ElvavoDialogFactory.createElvavoProgressDialog(activity);
							if (mProgressDialog != null) {
								mProgressDialog.setCancelable(false);
								mProgressDialog.setMessageRes(R.string.PLEASE_WAIT);
								mProgressDialog.showProgress();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Chooses the call type once the server lookup has finished. Off-net calling also needs the
	 * global config switch. A found JID with off-net allowed opens the choice dialog, and a found
	 * JID alone gives an on-net call. Without a JID the local user table is checked as in
	 * makeCall. If the user is unknown there too, an off-net call is placed when allowed, and
	 * onNotAllowOffnetCall runs otherwise.
	 */
	private void makeIsElvavoUserCall(String jid, boolean isPhoneCallEnabled, String normalizeNum) {
		isPhoneCallEnabled = isPhoneCallEnabled && ConfigUtils.isOffnetAudioCallEnabled();
		if (!Strings.isNullOrEmpty(jid)) {
			Log.d("Find JID : " + jid + " for " + normalizeNum);
			if (isPhoneCallEnabled) {
				// Provide alert dialog to initiate offnet call
				initPhoneOptionDialog(jid, normalizeNum);
			} else {
				// Make on net call using the found JID
				createOnnetCall(jid);
			}
		} else {
			// Check whether exist a local JID record
			IElvavoUser elvavoUser = ManagedObjectFactory.ElvavoUser
					.getElvavoUserByPhoneNumber(normalizeNum);
			if (elvavoUser != null) {
				String elvavoUserJid = elvavoUser.getJid();
				Log.d("Locally find JID : " + elvavoUserJid + " for "
						+ normalizeNum);
				if (elvavoUser.isNativeContact()) {
					// Local contact value, provide alert dialog to
					// initiate offnet call
					initPhoneOptionDialog(elvavoUserJid, normalizeNum);
				} else {
					// Make on net call using the local stored JID
					createOnnetCall(elvavoUserJid);
				}
			} else {
				// Try to make offnet call directly if allow
				Log.d("Try to offnet call to : " + normalizeNum);
				if (isPhoneCallEnabled) {
					createOffnetCall(normalizeNum, null);
				} else {
					onNotAllowOffnetCall();
				}
			}
		}
	}

	/**
	 * Callback when should not allow offnet call. By default, a "NOT SUPPORTED" dialog will be prompted.
	 */
	protected void onNotAllowOffnetCall() {
		Activity activity = getActivity();

		if (activity != null) {
			AlertDialog.Builder builder = ElvavoDialogFactory.createTextDialogBuilder(activity, "", getString(R.string.VOIP_ERROR_503_NOT_SUPPORTED));
			if (builder == null) {
				Log.e("Cannot create alert dialog!");
			} else {
				builder.show();
			}
		}
	}

	/**
	 * A plain equals against the stored number, so the argument must not be null. If no number is
	 * stored, the result is false.
	 */
	public boolean isSelfPhoneNumber(String mPhoneNumber) {
		String userPhoneNumber = ElvavoDatabase.User.getPhoneNumber();
		return mPhoneNumber.equals(userPhoneNumber);
	}

	protected void makeCallToSelfErrorDialog() {
		if (getActivity() != null) {
			AlertDialog.Builder builder = ElvavoDialogFactory.createTextDialogBuilder(getActivity(), "", getString(R.string.CALL_TO_SELF_ERROR));
			if (builder == null) {
				Log.e("Cannot create alert dialog!");
			} else {
				builder.show();
			}
		}
	}

	/**
	 * Protected, so a subclass can change how off-net calls are started. The JID is passed along
	 * when the dialed number also belongs to a known user.
	 */
	protected void createOffnetCall(String normalizePhone, String remoteJid) {
		CallManager.getInstance().offNetCallToPhoneNumber(normalizePhone, remoteJid, false);
	}

	protected void createOnnetCall(String jid) {
		CallManager.getInstance().onNetCallToUserWithJID(jid, null, false);
	}

	/**
	 * The only button is the neutral one. It records an analytics event and opens the verification
	 * screen when the host is MainActivity. Dismissing the dialog otherwise leaves the keypad as
	 * it was.
	 */
	private void showVerifyDialog() {
		if (getActivity() == null) {
			Log.e("getActivity() = null!");
			return;
		}

		AlertDialog.Builder alertDialog =
				ElvavoDialogFactory.createAlertDialogBuilder(
						getActivity());

		if (alertDialog == null) {
			Log.e("Cannot create dialog!!!");
			return;
		}

		alertDialog.setMessage(R.string.VERIFICATION_ACCOUNT_POPUP_MESSAGE);
		android.content.DialogInterface.OnClickListener OkClick = new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(android.content.DialogInterface dialog, int which) {
				GoogleAnalyticsManager googleAnalyticsManager = GoogleAnalyticsManager
						.getGoogleAnalyticsManager(getActivity());
				googleAnalyticsManager
						.sendEvent(
								GoogleAnalyticsEventCatagories.Account.SingleEvents.VerifyUser,
								1L);

				Activity activity = getActivity();
				if (activity instanceof MainActivity) {
					MainActivity mainActivity = (MainActivity) activity;
					mainActivity.switchContent(new AccountVerificationFragment(), true);
				} else {
					Log.w("Chatroom fragment has been detattched from Activity");
				}
			}
		};
		alertDialog.setNeutralButton(R.string.VERIFICATION_VERIFY_NOW,
				OkClick);
		alertDialog.show();
	}

	/**
	 * The item index picks the action: 0 is an on-net call to the JID, 1 is a tariff call to the
	 * number with the JID, and 2 (cancel) does nothing. The dialog is shown through runOnUiThread,
	 * so this can also be called from the search callback path.
	 */
	private void initPhoneOptionDialog(final String jid, final String normalizePhoneNumber) {
		final Activity activity = getActivity();
		if (activity == null) {
			Log.e("KeyPadFragment is released.");
			return;
		}

		String[] items = new String[] {
				getString(R.string.ss_free_call),
				getString(R.string.TARIFF_CALL),
				getString(R.string.CANCEL) };

		final AlertDialog.Builder builder = ElvavoDialogFactory.createIconDialogBuilder(
				activity, R.string.SELECT_ACTION, 0, 0);
		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0:
						createOnnetCall(jid);
						break;

					case 1:
						createOffnetCall(normalizePhoneNumber, jid);
						break;

					default:
						break;
				}
			}
		});

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				builder.show();
			}
		});
	}

	@Override
	public void handleParams(Map<String, String> queries) {
		// Only stored; nothing else in this class reads these IElvavoPath values.
		mQuery = queries;
	}

	@Override
	public void handlePath(String action) {
		mAction = action;
	}

	@Override
	public void navigate() {

	}

	/**
	 * Applies a country chosen in the rate table. A field without "+" gets the new prefix in front
	 * of its digits, e.g. "7700" with callCode "44" becomes "+447700". A field that already starts
	 * with "+" is replaced by the bare prefix "+44". This setText is not wrapped in processNumber,
	 * so the input filter copies the new text into mNumber.
	 */
	@Override
	public void onCountrySelected(String countryCode, String callCode, String section,
			RateTableManager.ChargingRateType type, int flagId) {
		mFlag = flagId;

		if (!callCode.equals(mCallCode)) {
			mCallCode = callCode;
		}
		mSelectCountryCode = countryCode;
		// Makes the next onResume rebuild the number through reloadDefaultNumber.
		mCountrySelectUpdated = true;
		if (!mPhoneNumberView.getText().toString().startsWith("+")) {
			mPhoneNumberView.setText("+" + mCallCode + mPhoneNumberView.getText());
		}else{
			mPhoneNumberView.setText("+" + mCallCode);
		}
		mPhoneNumberView.setSelection(mPhoneNumberView.getText().length());

		setRateInfo(mSelectCountryCode);
	}

	/**
	 * Refreshes the flag, the off-net rate texts and the SMS button from mFlag, mNumber and
	 * mSelectCountryCode. If a rate view is missing, the country is marked unknown instead.
	 */
	private void updateRateUI() {
		if (mRate == null || mRateLocal == null) {
			setUnKnowCountry();
			return;
		}

		if(mFlag <= 0) {
			mCountryFlag.setImageDrawable(null);
		}else {
			mCountryFlag.setImageResource(mFlag);
		}

		if (mCountryFlag == null) {
			mRoamingLabel.setVisibility(View.GONE);
			mRate.setText("");
			mRateLocal.setText("");
			mBtnSms.setEnabled(false);
		} else {
			String[] description = RateTableManager
					.getRateDisplaysFor(ApplicationClass.getInstance(), mNumber, mSelectCountryCode, RateTableManager.ChargingRateType.OFFNET_CALL);

			// No off-net rate shows the free-call-only label. makeCall reads that label to refuse
			// off-net calls.
			if (description == null || description.length <= 0) {
				mRate.setText(R.string.FREE_CALL_ONLY);
				mRateLocal.setText("");
				mRoamingLabel.setVisibility(View.GONE);
			} else {
				updateRoamingStatus();

				// The first entry is the main rate. A second entry, when present, is shown as an
				// approximate local-currency amount.
				mRate.setText(description[0]);
				if (description.length >= 2) {
					mRateLocal.setText(RateTableManager.formatApproximate(description[1]));
				} else {
					mRateLocal.setText("");
				}
			}


			// SMS needs a number that is both valid and possible and an SMS rate whose first value
			// is not negative.
			if (!mIsValidNumber || !mIsPossibleNumber) {
				mBtnSms.setEnabled(false);
			} else {
				float[] deliveryValues = RateTableManager.getRateValues(mNumber, RateTableManager.ChargingRateType.SMS);
				mBtnSms.setEnabled((deliveryValues[0] >= 0) ? true : false);
			}
		}
	}

	/**
	 * Unverified accounts get the verification prompt. The number is stripped of formatting, and
	 * an empty number or one equal to just the prefix, e.g. "+44" when mCallCode is "44", opens
	 * nothing.
	 */
	private void openSmsChatRoom() {
		if(!ElvavoDatabase.User.isVerifiedAccount()) {
			showVerifyDialog();
			return;
		}

		String number = mPhoneNumberView.getText().toString().replaceAll("[^*#+\\d]+", "");
		if (!Strings.isNullOrEmpty(number) && !number.equalsIgnoreCase("+" + mCallCode)) {
			createSmsChatRoom(number);
		}
	}

	private void createSmsChatRoom(String number) {
		Activity activity = getActivity();
		// The host has to be MainActivity, which gets the calling code and the full number.
		if (activity instanceof MainActivity) {
			((MainActivity) activity).openSmsChatRoom(mCallCode, number);
		} else {
			Log.e("Cannot find MainActivity");
		}
	}

	/**
	 * Before switching to the contacts tab it sets switchingToContact and saves the number and
	 * country. onDestroy then keeps them, and the next onResume restores them. A null country is
	 * saved as "", which onResume skips.
	 */
	private void openContacts() {
		if (getActivity() != null) {
			switchingToContact = true;
			ContactUtils.setRequestedContactTabState(ContactType.NATIVE);
			PrefStore.putString("dialPad_last_input_number", mNumber);
			PrefStore.putString("dialPad_last_selected_country_code", mSelectCountryCode != null ? mSelectCountryCode : "");
			MainActivity mainActivity = ((MainActivity) getActivity());
			mainActivity.switchContent(MainActivity.ElvavoMenuItem.contacts);
		}
	}

	/**
	 * Resets the display to the country-picker image and "unknown" text with no rates. mCallCode
	 * becomes "", so onPause saves the whole number and reloadDefaultNumber restores it without a
	 * prefix. mFlag is left as it was.
	 */
	private void setUnKnowCountry() {
		mCountryFlag.setImageResource(R.drawable.select_country);
		mRoamingLabel.setVisibility(View.GONE);
		mRate.setText("");
		mRateLocal.setText("");
		mMaaiiout.setText(R.string.UNKNOWN);
		mCallCode = "";
		mSelectCountryCode = null;
	}

	@Override
	public void onDrawerIdle() {
		if (mDrawAfterAnimation) {
			Log.d("onDrawerAnimationComplete already draw before");
		} else {
			Log.d("onDrawerAnimationComplete draw");
			mDrawAfterAnimation = true;
		}
	}

	@Override
	public void onDrawerDragging() {
	}

	/**
	 * With views missing or no country applied yet (mFlag -2), it falls back to the user's own
	 * number. Otherwise it rebuilds the number from the saved local part: none saved gives "+44";
	 * saved "7700900123" gives "+447700900123"; an empty calling code gives the saved part alone.
	 * The saved part is then cleared, so it is applied only once.
	 */
	private void reloadDefaultNumber() {
		if (mCountryFlag == null || mRate == null || mPhoneNumberView == null || mCallCode == null || mFlag == -2) {
			useCurrentUserPhoneNumber();
		} else {
			String mPhoneNumber;

			if (mTempPhoneNumber == null) {
				mPhoneNumber = "+" + mCallCode;
			} else {
				if (!mCallCode.equals("")) {
					mPhoneNumber = "+" + mCallCode + mTempPhoneNumber;
				} else {
					mPhoneNumber = mTempPhoneNumber;
				}

			}
			mNumber = mPhoneNumber;
			processNumber();

			// Clear temp values.
			mTempPhoneNumber = null;
		}
	}
}
