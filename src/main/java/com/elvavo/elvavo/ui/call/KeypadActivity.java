/*
 * Runs a dial pad. Keys and a filtered text field build a raw number in inputNumber, and
 * refreshPhoneNumberView formats it and parses it to pick the destination country, its flag, its
 * calling code and its per-minute rate. The call button hands the normalized number to a
 * MakeCallTask, which looks up a matching account JID, first locally and then on the server with a
 * timeout. It then returns the number and JID to the caller, places an on-net or off-net call, or
 * offers a choice. The chosen country and partial number survive pause and resume through
 * countryCallCode, pendingNumber and two PrefStore keys. The balance receiver and rate listener
 * are active only between onResume and onPause.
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
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.m800.sdk.call.IM800CallControl;
import com.m800.sdk.common.M800ManagementImpl;
import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoResponse;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.DBElvavoUser;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.helper.CallHelper;
import com.elvavo.elvavo.calllog.ElvavoCallLogHelper;
import com.elvavo.elvavo.debug.DebugUtils;
import com.elvavo.elvavo.debug.ElvavoTestMode;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.dialog.ElvavoProgressDialog;
import com.elvavo.elvavo.maaiipath.IElvavoPath;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.BaseActivity;
import com.elvavo.elvavo.rateTable.RateTableActivity;
import com.elvavo.elvavo.ui.fragmentbase.IDrawerAnimationCallbacks;
import com.elvavo.elvavo.utils.BalanceUtils;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.ContactUtils;
import com.elvavo.elvavo.utils.LanguageUtil;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.elvavo.utils.ResourcesUtil;
import com.elvavo.elvavo.utils.TempFixUtils;
import com.elvavo.elvavo.utils.call.PhoneUtil;
import com.elvavo.management.messages.MUSSFindSingleUserRequest;
import com.elvavo.management.messages.MUSSFindSingleUserResponse;
import com.elvavo.management.messages.dto.UserDetails;
import com.elvavo.notification.ElvavoPushNotificationType;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.RateTableManager;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.jivesoftware.smack.util.StringUtils;

/**
 * The activity is its own click and long-click listener for every key and link view; the path and
 * drawer interfaces are met by the storing or logging methods further down.
 */
public class KeypadActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener, IElvavoPath, IDrawerAnimationCallbacks {
    private final static String logTag = "KeypadActivity";

    /**
     * Request code for the country picker started from onClick; onActivityResult matches on it to
     * apply the picked country.
     */
    private final static int RESULT_COUNTRY_CODE = 1001;

    /**
     * Intent extra read in onCreate; when true, a finished lookup returns the number and JID as
     * this screen's result instead of placing a call.
     */
    private static final String EXTRA_REQUEST_PHONE_NUMBER = "extra_request_phone_number";
    /**
     * Result extras written by MakeCallTask.completeLookup only when requestPhoneNumber is set;
     * the JID extra may be null when no account matched.
     */
    private static final String EXTRA_PHONE_NUMBER = "extra_phone_number";
    private static final String EXTRA_JID = "extra_jid";

    private boolean requestPhoneNumber;

    private ImageView creditStatusView = null;
    private TextView balanceView = null;
    private TextView elvavoOutView = null;
    private ImageView countryFlagView = null;
    private TextView rateView = null;
    private TextView rateLocalView = null;
    private TextView roamingView = null;
    private EditText phoneNumberView;
    private View preFindCountryLayout;

    /**
     * Refreshes the balance line whenever the balance-info local broadcast arrives; registered in
     * onResume and removed in onPause, so it never fires while paused.
     */
    private BroadcastReceiver balanceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateBalance();
            return;
        }
    };

    /**
     * Calling code of the country currently shown. It is null until a country is first resolved
     * and empty after resetCountry. It usually has no leading plus, but restoreLastNumber prepends
     * one.
     */
    private String countryCallCode = null;
    /**
     * Calling code of the user's own number, set only while still empty by loadUserCountry;
     * refreshPhoneNumberView prefixes it to input that has neither a plus nor a star.
     */
    private String defaultCountryCode = "";
    /**
     * It can be resource id or a fake id (-1)
     */
    private int countryFlagId = -2;
    /**
     * The unformatted number as entered (digits, plus, star, hash). It is the single source
     * refreshPhoneNumberView formats into the text field, so edits must change this and then call
     * updateNumberText.
     */
    private String inputNumber = "";
    /**
     * Digits after "+countryCallCode" saved by onPause and re-appended by restoreLastNumber; null
     * means only the country code is restored, and it is cleared after one use.
     */
    private String pendingNumber = null;
    /**
     * ISO region code of the shown country, used as the key for rate lookups in updateRateDisplay.
     */
    private String countryIsoCode = null;

    private boolean drawerAnimationDrawn = false;
    /**
     * True while this class rewrites the field itself, so the input filter lets that text through
     * without overwriting inputNumber.
     */
    private boolean updatingText = false;
    /**
     * Checked by onResume before rebuilding the number; set again when the country picker returns.
     */
    private boolean refreshOnResume = true;

    /**
     * The latest call attempt; onDestroy cancels it so its dialog is dismissed and any late server
     * reply or timeout does nothing.
     */
    private MakeCallTask makeCallTask = null;

    /**
     * Closes the keypad when the "action_dismiss_keypad_event" local broadcast arrives; unlike the
     * balance receiver, it stays registered from onCreate to onDestroy.
     */
    private BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Stored by handleParams and handlePath respectively.
     */
    protected Map<String,String> callbackExtras=null;
    protected String callbackString=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Defaults to false, so a plain launch places calls rather than returning a result.
        requestPhoneNumber = intent.getBooleanExtra(EXTRA_REQUEST_PHONE_NUMBER, false);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_back);
            actionBar.setTitle(R.string.Keypad);
        }
        setContentView(R.layout.key_pad_2);
        balanceView = (TextView) findViewById(R.id.tv_balance);
        creditStatusView = (ImageView) findViewById(R.id.iv_credit_status);

        // The balance and rate areas are hidden up front by configuration; updateRateDisplay can
        // later show the rate views again.
        if (!ConfigUtils.isBalanceShown()) {
            findViewById(R.id.balance_layout).setVisibility(View.GONE);
        }

        countryFlagView = (ImageView) findViewById(R.id.country_flag);
        rateView = (TextView) findViewById(R.id.tv_rate);
        rateLocalView = (TextView) findViewById(R.id.tv_rate_local);
        if (ConfigUtils.isRateHidden()) {
            rateView.setVisibility(View.GONE);
            rateLocalView.setVisibility(View.GONE);
        }
        elvavoOutView = (TextView) findViewById(R.id.tv_maaiiout);
        roamingView = (TextView) findViewById(R.id.tv_roaming);
        // Label text is a resource string followed by a colon; its visibility is decided by
        // updateRoamingVisibility.
        roamingView.setText(getString(R.string.roaming_shatel) + ":");

        preFindCountryLayout = findViewById(R.id.layout_pre_find_country);

        findViewById(R.id.keypad1).setOnClickListener(this);
        findViewById(R.id.keypad2).setOnClickListener(this);
        findViewById(R.id.keypad3).setOnClickListener(this);
        findViewById(R.id.keypad4).setOnClickListener(this);
        findViewById(R.id.keypad5).setOnClickListener(this);
        findViewById(R.id.keypad6).setOnClickListener(this);
        findViewById(R.id.keypad7).setOnClickListener(this);
        findViewById(R.id.keypad8).setOnClickListener(this);
        findViewById(R.id.keypad9).setOnClickListener(this);
        // keypad11 is the 0 key; its long press types a plus (see onLongClick).
        findViewById(R.id.keypad11).setOnClickListener(this);
        findViewById(R.id.keypad11).setOnLongClickListener(this);
        findViewById(R.id.keypad10).setOnClickListener(this);
        findViewById(R.id.keypad12).setOnClickListener(this);
        findViewById(R.id.keypad_delete).setOnClickListener(this);
        // A long press on delete clears the whole number instead of one character.
        findViewById(R.id.keypad_delete).setOnLongClickListener(this);
        findViewById(R.id.iv_keypad_call).setOnClickListener(this);
        findViewById(R.id.flag_frame).setOnClickListener(this);
        elvavoOutView.setOnClickListener(this);
        rateView.setOnClickListener(this);
        rateLocalView.setOnClickListener(this);

        // Removes every character except digits, #, + and * from typed or pasted text and copies
        // the resulting full field text into inputNumber. Example: pasting "12-34" after "5"
        // inserts "1234" and sets inputNumber to "51234". Pure deletions (start equals end) and
        // text set while updatingText is true pass through unchanged and leave inputNumber alone.
        InputFilter filter = new InputFilter() {
            private final Pattern pattern = Pattern.compile("[^0-9#+*]");

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (!updatingText && start != end) {
                    String s = pattern.matcher(source.subSequence(start, end)).replaceAll("");
                    // Rebuilds what the whole field will hold after this edit: the text before the
                    // replaced range, the filtered insert, and the text after it.
                    CharSequence result = TextUtils.concat(dest.subSequence(0, dstart), s,
                            dest.subSequence(dend, dest.length()));
                    inputNumber = result.toString();
                    return s;
                }
                return null; // keep the original text
            }
        };
        phoneNumberView = (EditText) findViewById(R.id.dialer_number);
        phoneNumberView.setFilters(new InputFilter[]{filter});

        // Registered once for the activity's life and removed in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(dismissReceiver, new IntentFilter(
                "action_dismiss_keypad_event"));
    }

    /**
     * Takes the default calling code and the country from the user's own stored phone number. If
     * that number is missing or cannot be parsed, this only logs and leaves the current country as
     * it is.
     */
    private void loadUserCountry() {
        final String phoneNumber = ElvavoDatabase.User.getPhoneNumber();
        if (phoneNumber != null) {
            Phonenumber.PhoneNumber phoneNumberInstance = PhoneUtil.parsePhoneNumber(phoneNumber);
            if (phoneNumberInstance != null) {
                // The default code is fixed the first time only; countryCallCode is set together
                // with it.
                if (TextUtils.isEmpty(defaultCountryCode)) {
                    defaultCountryCode = countryCallCode = String.valueOf(phoneNumberInstance.getCountryCode());
                }

                // Can be null for numbers the library cannot tie to a single region, in which case
                // the flag and name stay unchanged.
                String countryCode = PhoneNumberUtil.getInstance().getRegionCodeForNumber(phoneNumberInstance);
                if (countryCode != null) {
                    applyCountryCode(countryCode);
                }
                return;
            }
        }
        Log.i("phoneNumber = null");
    }

    /**
     * Shows the flag, the localized country name and the rate for an ISO region code. A null code
     * resets the display and then loads the user's own country; that reload calls back here only
     * with a non-null code, so it does not recurse.
     */
    private void applyCountryCode(String countryCode) {
        if (countryCode == null) {
            Log.i("countryCode = null");
            resetCountry();
            loadUserCountry();
            return;
        }

        // Flag resources and country names are looked up with the lower-case code, e.g. "HK"
        // becomes "hk".
        final String lowerCaseCode = countryCode.toLowerCase(Locale.ENGLISH);

        final Context context = ApplicationClass.getInstance();
        countryFlagId = ResourcesUtil.getFlagResourceId(context, lowerCaseCode);
        countryIsoCode = countryCode;

        LanguageUtil.AVAILABLE_LOCALE availableLocale = LanguageUtil.getCurrentLocale(this, getConnectMassMarket());
        // Brazilian Portuguese maps to "pt" and other locales use their enum name. A device
        // default locale of zh_CN then overrides this with "zh_cn", whatever the app language is.
        String lang = availableLocale == LanguageUtil.AVAILABLE_LOCALE.pt_br ? "pt" : availableLocale.name();
        lang = "zh_cn".equalsIgnoreCase(Locale.getDefault().toString()) ? "zh_cn" : lang;
        elvavoOutView.setText(ManagedObjectFactory.Country.getCountryName(lang, lowerCaseCode));

        updateRateDisplay();
    }

    /**
     * Null-safe: a missing connection object counts as not connected.
     */
    private boolean isConnected(IElvavoConnect connect) {
        return connect != null && connect.isConnected();
    }

    private void showConnectionRequired() {
        Toast.makeText(this, getString(R.string.CONNECTION_REQUIRED_MESSAGE), Toast.LENGTH_LONG).show();
    }

    /**
     * The order matters. The number is first rebuilt from the saved country and pending digits. A
     * country or number stashed in PrefStore then overrides it and is cleared, so each applies
     * only once. Finally the balance, rate and listeners are refreshed.
     */
    @Override
    public void onResume() {
        Log.i(logTag, "onResume");
        super.onResume();

        if (refreshOnResume) {
            restoreLastNumber();
        }

        final String lastSelectedCountryCode = PrefStore.getString("dialPad_last_selected_country_code", "");
        if (!TextUtils.isEmpty(lastSelectedCountryCode)) {
            applyCountryCode(lastSelectedCountryCode);
            // Writing null removes the key, so the stored country is applied on this resume only.
            PrefStore.putString("dialPad_last_selected_country_code", (String) null);
        }

        final String lastInputNumber = PrefStore.getString("dialPad_last_input_number", "");
        if (!TextUtils.isEmpty(lastInputNumber)) {
            inputNumber = lastInputNumber;
            updateNumberText();
            PrefStore.putString("dialPad_last_input_number", (String) null);
        }

        // Puts the caret at the end of whatever number was restored.
        phoneNumberView.setSelection(phoneNumberView.length());

        updateBalance();
        updateRoamingVisibility();
        updateRateDisplay();

        LocalBroadcastManager.getInstance(this).registerReceiver(balanceReceiver, new IntentFilter(ElvavoPushNotificationType.BalanceInfo.getAlias()));

        // Uses a weak-reference wrapper so the static rate listener does not keep the activity
        // alive; onPause replaces it with null.
        RateTableManager.setListener(new RateTableUpdateListener(this));
    }

    /**
     * Keeps only the local part after "+countryCallCode" in pendingNumber, so restoreLastNumber
     * can rebuild it against the same or a newly picked country. Example: code "852" with input
     * "+85291234567" leaves "91234567". With no known code, pendingNumber becomes "". Input
     * without that prefix leaves it unchanged.
     */
    @Override
    public void onPause() {
        Log.i(logTag, "onPause");
        super.onPause();

        String phone = inputNumber;
        if (Strings.isNullOrEmpty(countryCallCode)) {
            pendingNumber = "";
        } else {
            if (countryCallCode != null && phone != null) {
                if (phone.length() > 0 && phone.startsWith("+" + countryCallCode) && !countryCallCode.isEmpty()) {
                    pendingNumber = phone.substring(countryCallCode.length() + 1);
                }
            }
        }

        // Any exception from unregistering is swallowed so pausing always completes.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(balanceReceiver);
        } catch (Exception e) {
        }

        RateTableManager.setListener((RateTableManager.RateListener) null);

        // Reset so that the next onDrawerIdle logs as a first draw.
        drawerAnimationDrawn = false;
    }

    /**
     * Cancels any pending lookup so completeLookup becomes a no-op, detaches the filter and click
     * listeners, and clears both PrefStore keys so a later keypad starts without stale input.
     */
    @Override
    public void onDestroy() {
        Log.i(logTag, "onDestroy");
        super.onDestroy();

        if (makeCallTask != null) {
            makeCallTask.cancelLookup();
        }

        if (phoneNumberView != null) {
            phoneNumberView.setFilters(new InputFilter[0]);
        }

        if (elvavoOutView != null) {
            elvavoOutView.setOnClickListener(null);
        }
        if (rateView != null) {
            rateView.setOnClickListener(null);
        }
        if (rateLocalView != null) {
            rateLocalView.setOnClickListener(null);
        }

        PrefStore.putString("dialPad_last_input_number", (String) null);
        PrefStore.putString("dialPad_last_selected_country_code", (String) null);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(dismissReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        switch (id) {
            // The action-bar home arrow behaves exactly like the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void navigate() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The flag and the country name both open the rate table as a country picker; the
            // result comes back through onActivityResult.
            case R.id.flag_frame:
            case R.id.tv_maaiiout: {
                Intent intent = new Intent(this, RateTableActivity.class);
                intent.putExtra("extra_mode", 1);
                startActivityForResult(intent, RESULT_COUNTRY_CODE);
                break;
            }

            case R.id.keypad1:
                appendDigit("1");
                break;
            case R.id.keypad2:
                appendDigit("2");
                break;
            case R.id.keypad3:
                appendDigit("3");
                break;
            case R.id.keypad4:
                appendDigit("4");
                break;
            case R.id.keypad5:
                appendDigit("5");
                break;
            case R.id.keypad6:
                appendDigit("6");
                break;
            case R.id.keypad7:
                appendDigit("7");
                break;
            case R.id.keypad8:
                appendDigit("8");
                break;
            case R.id.keypad9:
                appendDigit("9");
                break;
            // The key ids are not in dial order: keypad10 types star, keypad11 types zero and
            // keypad12 types hash.
            case R.id.keypad10:
                appendDigit("*");
                break;
            case R.id.keypad11:
                appendDigit("0");
                break;
            case R.id.keypad12:
                appendDigit("#");
                break;
            case R.id.keypad_delete:
                deleteDigit();
                break;
            case R.id.iv_keypad_call:
                // A connection is required first. An empty field, or one holding only the user's
                // own "+code", is filled from the last dialed number instead of calling. A field
                // holding only the current country's "+code" does nothing. Anything else is
                // dialed.
                if (!isConnected(getConnectMassMarket())) {
                    showConnectionRequired();
                } else if (phoneNumberView == null) {
                    Log.d("Keypad phoneNumberView has been released.");
                } else {
                    final String number = phoneNumberView.getText().toString();
                    if ("".equals(number) || ("+" + defaultCountryCode).equals(number)) {
                        fillFromCallLog();
                    } else if (number.equals("+" + countryCallCode)) {
                        // only the country code has been entered, nothing to call
                    } else {
                        makeCall();
                    }
                }
                break;
        }
    }

    /**
     * Both handled cases return true to consume the press, so no short click follows; other views
     * return false.
     */
    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.keypad_delete: {
                if (phoneNumberView != null) {
                    inputNumber = "";
                    updateNumberText();
                }
                return true;
            }

            case R.id.keypad11:
                // The plus is typed only when no country code is known or the field is empty, so
                // it cannot land in the middle of a number that already has a country.
                if (Strings.isNullOrEmpty(countryCallCode) || "".equals(phoneNumberView.getText().toString())) {
                    appendDigit("+");
                }
                return true;
        }

        return false;
    }

    /**
     * Refills the field with the most recent outgoing number from the call log, with the caret at
     * the end; nothing happens when there is none.
     */
    private void fillFromCallLog() {
        final String lastDialedNumber = ElvavoCallLogHelper.getLastDialedNumber(this);
        if (!TextUtils.isEmpty(lastDialedNumber)) {
            // Smack's parseName keeps the name part before "@", so a logged "user@host" entry
            // becomes "user".
            inputNumber = StringUtils.parseName(lastDialedNumber);
            updateNumberText();
            phoneNumberView.setSelection(phoneNumberView.getText().length());
        }
    }

    /**
     * formatCreditAmounts yields the main amount first and, when present, a second amount that is
     * appended in approximate form after a space.
     */
    private void updateBalance() {
        float balance = (float) BalanceUtils.getBalance();
        String[] balanceStrings = RateTableManager.formatCreditAmounts(this, balance);
        String balanceText = balanceStrings[0];
        if (balanceStrings.length >= 2) {
            balanceText += " " + RateTableManager.formatApproximate(balanceStrings[1]);
        }
        balanceView.setText(balanceText);
        Log.i(logTag, "Balance update to =" + balanceView.getText());

        // The status icon only reflects whether credit is available, independent of the amount
        // shown.
        if (TempFixUtils.isUserCreditAvailable()) {
            creditStatusView.setImageResource(R.drawable.icon_credit_activated);
        } else {
            creditStatusView.setImageResource(R.drawable.icon_credit_expired);
        }
    }

    /**
     * The roaming label is shown exactly when the rate table reports more than one currency.
     */
    private void updateRoamingVisibility() {
        boolean isRoaming = RateTableManager.hasDifferentCurrencies();
        Log.v(logTag, "isRoaming:" + isRoaming);
        if (isRoaming) {
            roamingView.setVisibility(View.VISIBLE);
        } else {
            roamingView.setVisibility(View.GONE);
        }
    }

    /**
     * Inserts the digit at the caret, replacing any selection, into the unformatted number,
     * reformats it, then restores the caret. Separator characters (space, dash, ideographic space,
     * tab, parentheses and the others in the list) before the caret are subtracted before the edit
     * and added back after. Example: "12 34" with the caret at 5 counts one space (-1). Typing "5"
     * gives "12345"; if that is shown as "12 345", one space is counted back (+1), so the caret
     * goes to 5+1+0=6.
     */
    private synchronized void appendDigit(String digit) {
        if (phoneNumberView == null || TextUtils.isEmpty(digit)) {
            return;
        }

        int selectionStart = 0;
        int selectionEndChange = 0; // offset caused by formatting characters before the cursor

        // Typing 0 when the number is just "0" turns it into "+". The caret math then starts from
        // 0 and puts the caret right after the plus.
        if ("0".equals(inputNumber) && "0".equals(digit)) {
            inputNumber = "+";
        } else {
            final Editable editable = phoneNumberView.getText();
            selectionStart = phoneNumberView.getSelectionStart();
            final int selectionEnd = phoneNumberView.getSelectionEnd();

            // track the associated index before replacement e.g. insert
            // "+852" into "+8 52", possibly require move 4 and not 3 position
            for (int i = 0; i < selectionStart; i++) {
                for (char ch : " -\u3000\t\\(\\)".toCharArray()) {
                    if (editable.charAt(i) == ch) {
                        selectionEndChange--;
                    }
                }
            }

            // Formatting separators are dropped here, so inputNumber never holds anything but
            // digits, *, # and +.
            inputNumber = TextUtils.concat(editable.subSequence(0, selectionStart), digit,
                    editable.subSequence(selectionEnd, editable.length())).toString().replaceAll("[^*#+\\d]+", "");
        }
        updateNumberText();

        // determine new associated index after edit string
        final Editable editable = phoneNumberView.getText();
        // Capped at the new text length so the count cannot run past the end when formatting
        // shortened the text.
        int end = Math.min(digit.length() + selectionStart, editable.length());

        for (int i = 0; i < end; i++) {
            for (char ch : " -\u3000\t\\(\\)".toCharArray()) {
                if (editable.charAt(i) == ch) {
                    selectionEndChange++;
                }
            }
        }

        // The final position is also capped to the field length.
        selectionStart = Math.min(selectionStart + digit.length() + selectionEndChange, phoneNumberView.length());
        phoneNumberView.setSelection(selectionStart);
    }

    /**
     * Deletes the selection, or the one character before a collapsed caret, then reformats and
     * places the caret with the same separator bookkeeping as appendDigit. It does nothing when
     * the number is empty or the caret is at position 0.
     */
    private void deleteDigit() {
        if (phoneNumberView == null) return;

        if (inputNumber.length() > 0) {
            final Editable editable = phoneNumberView.getText();
            int selectionStart = phoneNumberView.getSelectionStart();
            int selectionEnd = phoneNumberView.getSelectionEnd();

            if (selectionEnd == 0) {
                return;
            } else if (selectionStart == selectionEnd) {
                // With no selection, the range is widened to cover the single character before the
                // caret.
                selectionStart = selectionEnd - 1;
            }

            // track the associated index before replacement e.g. insert
            // "+852" into "+8 52", possibly require move 4 and not 3 position
            int newSelectionStart = 0;
            for (int i = 0; i < selectionStart; i++) {
                for (char ch : " -\u3000\t\\(\\)".toCharArray()) {
                    if (editable.charAt(i) == ch) {
                        newSelectionStart--;
                    }
                }
            }

            inputNumber = TextUtils.concat(editable.subSequence(0, selectionStart),
                    editable.subSequence(selectionEnd, editable.length())).toString().replaceAll("[^*#+\\d]+", "");
            updateNumberText();

            // determine new associated index after edit string
            final Editable editable2 = phoneNumberView.getText();
            // The new caret belongs where the removed range started, so separators are counted up
            // to that point in the reformatted text.
            final int end = Math.min(selectionStart, editable2.length());

            for (int i = 0; i < end; i++) {
                for (char ch : " -\u3000\t\\(\\)".toCharArray()) {
                    if (editable2.charAt(i) == ch) {
                        newSelectionStart++;
                    }
                }
            }

            newSelectionStart = Math.min(selectionStart + newSelectionStart, phoneNumberView.length());
            phoneNumberView.setSelection(newSelectionStart);
        }
    }

    /**
     * Sets updatingText while reformatting so the input filter ignores these programmatic setText
     * calls; finally clears it even if formatting throws.
     */
    private void updateNumberText() {
        try {
            updatingText = true;
            refreshPhoneNumberView();
        } finally {
            updatingText = false;
        }
    }

    /**
     * Formats inputNumber into the field and resolves the country from it. Input without a leading
     * plus or any star is parsed as national: with default code "852", "91234567" is parsed as
     * "+85291234567". In that case the formatted text is shown only if it has exactly the same
     * digits, *, # and + as inputNumber; otherwise the raw input is shown.
     */
    private void refreshPhoneNumberView() {
        String input = inputNumber;

        boolean containsPlus = false;
        if (input.startsWith("+") || input.contains("*")) {
            containsPlus = true;
        } else {
            input = "+" + defaultCountryCode + input;
        }

        // The country area stays laid out but invisible for star codes, which have no destination
        // country.
        preFindCountryLayout.setVisibility(input.startsWith("*") ? View.INVISIBLE : View.VISIBLE);

        Log.i(logTag, "mPhoneNumberView: " + input);

        Phonenumber.PhoneNumber phoneNumberInstance = PhoneUtil.parsePhoneNumber(input);
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

        String[] countryCodeAndCallCode = null;

        if (phoneNumberInstance != null) {
            String countryCode = null;
            // Star codes skip region detection; only the rate-table path below can give them a
            // country.
            if (!input.contains("*")) {
                countryCode = phoneNumberUtil.getRegionCodeForNumber(phoneNumberInstance);
                // If the library finds no region, the rate table's prefix match is tried; its
                // first element is the ISO code.
                if (countryCode == null) {
                    String[] s = RateTableManager.resolveCountryFromNumber(input);
                    if (!TextUtils.isEmpty(s[0])) {
                        countryCode = s[0];
                    }
                }
                // The rate table may map the number to a different country; in that case its pair
                // (ISO code, calling code) overrides the library's answer and also supplies the
                // calling code below.
                String[] internationalMobile = RateTableManager.resolveCountryCodes(input, countryCode);
                if (!TextUtils.isEmpty(internationalMobile[0]) && !internationalMobile[0].equals(countryCode)) {
                    countryCode = internationalMobile[0];
                    countryCodeAndCallCode = internationalMobile;
                }
            }

            PhoneNumberUtil.PhoneNumberType phoneNumberType = PhoneUtil.getPhoneNumberType(input);
            Log.i(logTag, "phoneNumberType: " + phoneNumberType);
            Log.i(logTag, "getRegionCode: " + countryCode);

            String formatIncomingPhone = PhoneUtil.formatPhoneNumber(input, containsPlus);

            if (!containsPlus && !inputNumber.replaceAll("[^*#+\\d]+", "").equals(formatIncomingPhone.replaceAll("[^*#+\\d]+", ""))) {
                Log.d("After format, some digit is missing or added. " +
                        "Use input number instead. Formatted : " + formatIncomingPhone);
                formatIncomingPhone = inputNumber;
            }

            phoneNumberView.setText(formatIncomingPhone);

            // The calling code comes from the parsed number unless the rate table override
            // supplied one; with no country found, the previous country stays displayed.
            if (countryCode != null) {
                if (countryCodeAndCallCode == null) {
                    countryCallCode = String.valueOf(phoneNumberInstance.getCountryCode());
                } else {
                    countryCallCode = countryCodeAndCallCode[1];
                }
                applyCountryCode(countryCode);
            }
        } else {
            // For unparsable input, a plus followed by one to four digits (e.g. "+44") or any star
            // code is matched against rate-table prefixes. A match sets the country and calling
            // code; anything else resets the country.
            if (input.matches("\\+[0-9]{1,4}") || input.contains("*")) {
                String[] s = RateTableManager.resolveCountryFromNumber(input);
                if (!TextUtils.isEmpty(s[0])) {
                    String countryCode = s[0];
                    countryCallCode = s[1];
                    applyCountryCode(countryCode);
                } else {
                    resetCountry();
                }
            } else {
                resetCountry();
            }
            // Unparsable input is shown exactly as entered, without formatting.
            phoneNumberView.setText(inputNumber);
        }
    }

    /**
     * Unless the log level equals 100, the dialed text is first offered to test-mode and debug
     * command handlers, and a match consumes it. Otherwise the number is normalized against the
     * user's ISO country and dialed through a MakeCallTask with a 3000 ms server lookup timeout.
     */
    private void makeCall() {
        if (phoneNumberView == null) {
            Log.d("Views are released cannot make call.");
            return;
        }

        final String phoneNumber = phoneNumberView.getText().toString();
        boolean handled = false;

        if (Log.getLogLevel() != 100) {
            if (ElvavoTestMode.runTestCode(phoneNumber)) {
                Log.i(logTag, "run the test case for:" + phoneNumber);
                handled = true;
            } else {
                handled = DebugUtils.handleDebugCommand(phoneNumber);
            }
        }

        if (!handled) {
            final String formattedPhone = PhoneUtil.normalizePhoneNumber(phoneNumber, ElvavoDatabase.User.getIsoCountryCode());
            String rateText = rateView.getText().toString();
            // Counts as rated only if the rate is visible, non-empty and not the free-calls-only
            // text. Star numbers are always treated as rated; together with configuration this
            // gates off-net calls.
            boolean hasRate = rateView.getVisibility() == View.VISIBLE && !rateText.isEmpty()
                    && !rateText.equals(getString(R.string.FREE_CALL_ONLY));

            // The check runs on the normalized form; it matches only if that equals the stored own
            // number exactly.
            if (isOwnNumber(formattedPhone)) {
                showCallToSelfError();
                return;
            }

            makeCallTask = new MakeCallTask(formattedPhone, formattedPhone.startsWith("*") || hasRate, 3000L);
            makeCallTask.start();
        }
    }

    /**
     * Skipped once the activity is finishing; posted to the UI thread because it is reached from
     * the lookup's completion path.
     */
    protected void showCallNotSupportedDialog() {
        if (this.isFinishing()) {
            return;
        }

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alert = ElvavoDialogFactory.createTextDialogBuilder(
                        KeypadActivity.this, "", getString(R.string.VOIP_ERROR_503_NOT_SUPPORTED));
                if (alert == null) {
                    Log.e("Cannot create alert dialog!");
                    return;
                }
                alert.show();
            }
        });
    }

    /**
     * An exact string comparison, so the same number in another format does not match.
     */
    public boolean isOwnNumber(String phoneNumber) {
        String localPhoneNumber = ElvavoDatabase.User.getPhoneNumber();
        return phoneNumber.equals(localPhoneNumber);
    }

    protected void showCallToSelfError() {
        AlertDialog.Builder alert = ElvavoDialogFactory.createTextDialogBuilder(this, "", getString(R.string.CALL_TO_SELF_ERROR));
        if (alert == null) {
            Log.e("Cannot create alert dialog!");
            return;
        }
        alert.show();
    }


    /**
     * The JID is only logged; the off-net call screen receives just the phone number.
     */
    protected void callOffnet(final String phoneNumber, String jid) {
        Log.i(logTag, "Normal Phone:" + phoneNumber + "RemoteJID" + jid);
        CallHelper.startOutgoingCallScreen(this, IM800CallControl.CallType.Offnet, false, phoneNumber);
    }

    /**
     * On-net calls are addressed by JID rather than by phone number.
     */
    protected void callOnnet(final String jid) {
        CallHelper.startOutgoingCallScreen(this, IM800CallControl.CallType.Onnet, false, jid);
    }

    /**
     * Offers on-net (item 0) or off-net (item 1); item 2, cancel, falls to default and does
     * nothing.
     */
    private void showCallOptions(final String jid, final String phoneNumber) {
        final String[] callOptions = {getString(R.string.ss_free_call), getString(R.string.offnet_name),
                getString(R.string.CANCEL)};

        final AlertDialog.Builder builder = ElvavoDialogFactory.createIconDialogBuilder(this, R.string.SELECT_ACTION, 0, 0);

        builder.setItems(callOptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        callOnnet(jid);
                        break;

                    case 1:
                        callOffnet(phoneNumber, jid);
                        break;

                    default:
                        break;
                }
            }
        });

        // Shown via runOnUiThread because this is reached from completeLookup.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.show();
            }
        });
    }

    @Override
    public void handleParams(Map<String, String> params) {
        // Both path callbacks only store their argument in the matching field.
        callbackExtras=params;
    }
    @Override
    public void handlePath(String path) {
        callbackString=path;
    }

    /**
     * Applies the country picked in the rate table. If the field has no leading plus, the calling
     * code is prefixed to the existing text; if it has one, the field is replaced by the calling
     * code alone. These setText calls run with updatingText false, so the input filter copies the
     * new text into inputNumber.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RESULT_COUNTRY_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    countryIsoCode = data.getStringExtra("key_country_iso_code");
                    countryCallCode = data.getStringExtra("key_country_call_code");
                    // Defaults to -1 when the picker sends no flag; updateRateDisplay treats any
                    // non-positive id as having no flag.
                    countryFlagId = data.getIntExtra("key_country_flag_id", -1);
                    refreshOnResume = true;
                    if (!phoneNumberView.getText().toString().startsWith("+")) {
                        phoneNumberView.setText(countryCallCode + phoneNumberView.getText());
                    } else {
                        phoneNumberView.setText(countryCallCode);
                    }
                    phoneNumberView.setSelection(phoneNumberView.getText().length());
                    applyCountryCode(countryIsoCode);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Shows the flag and the first off-net rate for countryIsoCode. A missing rate list, or an
     * entry with no display strings, shows the free-calls-only text and hides the local and
     * roaming views. A second display string, when present, appears in approximate form in the
     * local rate view.
     */
    private void updateRateDisplay() {
        if (rateView != null && rateLocalView != null) {
            // Non-positive ids, such as -1 from the picker or the initial -2, clear the flag
            // image.
            if (countryFlagId <= 0) {
                countryFlagView.setImageDrawable(null);
            } else {
                countryFlagView.setImageResource(countryFlagId);
            }

            if (countryFlagView == null) {
                roamingView.setVisibility(View.GONE);
                rateView.setVisibility(View.GONE);
                rateLocalView.setVisibility(View.GONE);
                return;
            }

            List<RateTableManager.RateInfoItem> chargingRateInfoList = RateTableManager.getRateInfoItems(this, countryIsoCode, RateTableManager.ChargingRateType.OFFNET_CALL);
            if (chargingRateInfoList == null || chargingRateInfoList.isEmpty()) {
                setTextAndShow(rateView, getString(R.string.FREE_CALL_ONLY));
                rateLocalView.setVisibility(View.GONE);
                roamingView.setVisibility(View.GONE);
            } else {

                RateTableManager.RateInfoItem chargingRateInfoItem = chargingRateInfoList.get(0);
                String[] rates = chargingRateInfoItem.getDisplays();

                if (rates == null || rates.length <= 0) {
                    setTextAndShow(rateView, getString(R.string.FREE_CALL_ONLY));
                    rateLocalView.setVisibility(View.GONE);
                    roamingView.setVisibility(View.GONE);
                } else {
                    updateRoamingVisibility();

                    // Example: "0.05/min" keeps the amount and replaces "min" with the localized
                    // minute word.
                    String minText = rates[0].replace("/min", "/" + getString(R.string.ss_min));
                    setTextAndShow(rateView, minText);

                    if (rates.length >= 2 && !TextUtils.isEmpty(rates[1])) {
                        String rateText = RateTableManager.formatApproximate(rates[1]);
                        setTextAndShow(rateLocalView, rateText);
                    } else {
                        rateLocalView.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            resetCountry();
        }
    }

    /**
     * Returns to the select-country placeholder with rates hidden and the name unknown.
     * countryCallCode becomes empty rather than null, so onPause empties pendingNumber and
     * restoreLastNumber falls back to the user's own country.
     */
    private void resetCountry() {
        countryFlagView.setImageResource(R.drawable.select_country);
        roamingView.setVisibility(View.GONE);
        rateView.setVisibility(View.GONE);
        rateLocalView.setVisibility(View.GONE);
        elvavoOutView.setText(R.string.UNKNOWN);
        countryCallCode = "";
        countryIsoCode = null;
    }

    private void setTextAndShow(TextView textView, String s) {
        textView.setText(s);
        textView.setVisibility(View.VISIBLE);
    }

    /**
     * Only records and logs whether the drawer has been drawn since the last pause.
     */
    @Override
    public void onDrawerIdle() {
        if (drawerAnimationDrawn) {
            Log.i("onDrawerAnimationComplete already draw before");
        } else {
            Log.i("onDrawerAnimationComplete draw");
            drawerAnimationDrawn = true;
        }
    }

    @Override
    public void onDrawerDragging() {

    }

    /**
     * Holds the activity weakly so the static listener in RateTableManager cannot keep a destroyed
     * screen in memory.
     */
    private static class RateTableUpdateListener implements RateTableManager.RateListener {

        private WeakReference<KeypadActivity> activityRef;

        RateTableUpdateListener(KeypadActivity keypadActivity) {
            this.activityRef = new WeakReference<KeypadActivity>(keypadActivity);
        }

        @Override
        public void onRateUpdated() {
            KeypadActivity keypadActivity = activityRef.get();
            // Updates only a live, non-finishing activity; otherwise a rate update is dropped.
            if (keypadActivity != null && !keypadActivity.isFinishing()) {
                keypadActivity.updateRoamingVisibility();
                keypadActivity.updateRateDisplay();
            }
        }
    }

    /**
     * Rebuilds the number from the current country, but only once one was resolved: non-empty call
     * code and countryFlagId no longer the initial -2. A plus is added to the code and any pending
     * digits are appended, e.g. "852" with "9123" gives "+8529123". Otherwise the user's own
     * country is loaded.
     */
    private void restoreLastNumber() {
        if (countryFlagView != null && rateView != null && phoneNumberView != null && countryCallCode != null && !countryCallCode.isEmpty() && countryFlagId != -2) {
            if (!countryCallCode.startsWith("+")) {
                countryCallCode = "+" + countryCallCode;
            }
            inputNumber = (pendingNumber == null) ? countryCallCode : (countryCallCode + pendingNumber);
            updateNumberText();
            // Cleared so the same pending digits are not appended again on a later resume.
            pendingNumber = null;
        } else {//Load own country code
            loadUserCountry();
        }

    }

    /**
     * One call attempt: finds whether the number belongs to an account JID, then completeLookup
     * routes the call. finished and cancelled make completeLookup act at most once, whichever
     * comes first: local hit, server reply, server error or timeout.
     */
    private class MakeCallTask implements ElvavoIQCallback {
        private final String logTag = MakeCallTask.class.getSimpleName();

        private String phoneNumber;
        private long timeoutMillis;
        private CountDownTimer timeoutTimer = null;

        private String jid;
        private boolean isLocalContact;
        private boolean started, finished, cancelled, offnetAllowed;
        private ElvavoProgressDialog progressDialog; // main thread use only

        MakeCallTask(String phoneNumber, boolean hasRate, long timeoutMillis) {
            this.phoneNumber = phoneNumber;
            // Off-net calling needs both a visible paid rate (or a star code) and the off-net
            // audio setting.
            this.offnetAllowed = hasRate && ConfigUtils.isOffnetAudioCallEnabled();
            this.timeoutMillis = timeoutMillis;

            progressDialog = new ElvavoProgressDialog();
        }

        /**
         * Runs at most once, and does nothing for an empty number. Star codes skip all lookups and
         * complete at once with no JID.
         */
        public void start() {
            if (started || TextUtils.isEmpty(phoneNumber)) {
                return;
            }

            started = true;

            if (phoneNumber.startsWith("*")) {
                completeLookup();
                return;
            }

            Log.i(logTag, "Look up local user by phone num " + phoneNumber);

            DBElvavoUser user = ContactUtils.getElvavoUserByPhoneNumber(phoneNumber, null);
            if (user != null) {
                jid = user.getJid();
                // A positive contact id marks the account as a device contact; this flag is only
                // logged.
                isLocalContact = user.getContactId() > 0;

                Log.i(logTag, "Locally find JID : " + jid + " for " + phoneNumber);
                completeLookup();

            } else {
                Log.i(logTag, "phone num " + phoneNumber + " not found in local");

                // The progress dialog and timeout start only while the activity is alive; if it is
                // finishing, the attempt is abandoned before any server query.
                Activity activity = getActivityOrNull();
                if (activity != null) {
                    showProgressDialog();
                    if (timeoutMillis > 0) {
                        timeoutTimer = new MyCountDownTimer(timeoutMillis);
                        timeoutTimer.start();
                    }
                } else {
                    Log.i(logTag, "This activity has been finished");
                    return;
                }

                Log.i(logTag, "Query JID from server, phone num:" + phoneNumber);
                ElvavoConnectMassMarket massClient = getConnectMassMarket();
                if (massClient != null) {
                    // Any code other than NO_ERROR completes right away without a JID; otherwise
                    // the answer arrives through onIQResultForId or onIQError.
                    int errorCode = massClient.searchUser(
                            MUSSFindSingleUserRequest.SearchAttributeType.PHONE_NUMBER, phoneNumber, this);
                    if (errorCode != ElvavoError.NO_ERROR.getCode()) {
                        Log.i(logTag, "Query JID from server failure (errorCode:" + errorCode + ")");
                        completeLookup();
                    }
                } else {
                    Log.i(logTag, "Query JID from server failure (massMarket is null?)");
                    completeLookup();
                }
            }
        }

        /**
         * Only a user on the same carrier as this client yields a JID, built as username@carrier;
         * a user on another carrier is treated as not found. If the reply is not a readable
         * find-user response, nothing completes here and the timeout timer finishes the attempt.
         */
        @Override
        public void onIQResultForId(String s, ElvavoIQ elvavoIQ) {
            if (elvavoIQ instanceof ElvavoResponse) {
                final MUSSFindSingleUserResponse response = ((ElvavoResponse) elvavoIQ).getBodyAs(MUSSFindSingleUserResponse.class);
                if (response != null) {
                    final UserDetails userDetails = response.getResult();
                    if (userDetails != null) {
                        Log.i(logTag, "Query JID from server success (elvavo user found)");
                        if (userDetails.getCarrierName().equals(M800ManagementImpl.getInstance().getCarrier())) {
                            jid = userDetails.getUsername() + "@" + userDetails.getCarrierName();
                        } else {
                            Log.i(logTag, "Query JID from server success (elvavo user found but carrier is different)");
                        }
                    } else {
                        Log.i(logTag, "Query JID from server success (elvavo user not found)");
                    }
                    completeLookup();
                }
            }
        }

        @Override
        public void onIQError(ElvavoIQ elvavoIQ) {
            // A server error completes without a JID, so the call may still go off-net.
            Log.i(logTag, "Query JID from server failure (error:" + elvavoIQ.getError() + ")");
            completeLookup();
        }

        /**
         * With requestPhoneNumber, the number and JID are returned and the screen closes.
         * Otherwise, a JID with off-net allowed shows the choice if on-net keypad calling is
         * enabled, and calls off-net if not. A JID without off-net calls on-net. No JID calls
         * off-net if allowed, else shows the not-supported dialog.
         */
        private synchronized void completeLookup() {
            if (!finished && !cancelled) {
                // This dismisses the progress dialog. It also sets cancelled, which together with
                // finished turns every later callback into a no-op.
                cancelLookup();
                finished = true;

                // Stops the countdown so onFinish does not call back after the lookup is already
                // done.
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                }
                timeoutTimer = null;

                if (!TextUtils.isEmpty(jid)) {
                    Log.i(logTag, phoneNumber + " is elvavo user, " + jid);
                } else {
                    Log.i(logTag, phoneNumber + " is not a elvavo user");
                }

                Log.i(logTag, phoneNumber + " in native contact: " + isLocalContact);
                Log.i(logTag, "off-net call allow: " + offnetAllowed);

                if (requestPhoneNumber) {//Return result
                    Intent intent = new Intent();
                    intent.putExtra(KeypadActivity.EXTRA_PHONE_NUMBER, phoneNumber);
                    intent.putExtra(KeypadActivity.EXTRA_JID, jid);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    if (!TextUtils.isEmpty(jid)) {
                        if (offnetAllowed && ConfigUtils.isOnnetCallInKeypadEnabled()) {
                            showCallOptions(jid, phoneNumber);
                        } else if (offnetAllowed && !ConfigUtils.isOnnetCallInKeypadEnabled()) {
                            callOffnet(phoneNumber, null);
                        } else {
                            callOnnet(jid);
                        }
                    } else {
                        if (offnetAllowed) {
                            callOffnet(phoneNumber, null);
                        } else {
                            showCallNotSupportedDialog();
                        }
                    }
                }
            }
        }

        /**
         * Idempotent. After it runs, completeLookup does nothing, so cancelling from onDestroy
         * stops any call from being placed.
         */
        public void cancelLookup() {
            if (!cancelled) {
                cancelled = true;
                dismissProgressDialog();
            }
        }

        /**
         * Null once the activity is finishing, so dialogs are never shown on a closing screen.
         */
        private Activity getActivityOrNull() {
            return isFinishing() ? null : KeypadActivity.this;
        }

        /**
         * Posted to the UI thread; does nothing if the dialog is already showing, so repeated
         * calls do not stack dialogs.
         */
        private synchronized void showProgressDialog() {
            final Activity activity = getActivityOrNull();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            return;
                        }

                        // The dialog is a fragment and needs this activity's fragment manager
                        // before it can show.
                        progressDialog.setFragmentManager(KeypadActivity.this.getSupportFragmentManager());
                        progressDialog.setMessageRes(R.string.PLEASE_WAIT);
                        progressDialog.showProgress();
                    }
                });
            } else {
                Log.i(logTag, "This activity has been finished");
            }
        }

        /**
         * Posted to the UI thread and skipped if the activity is finishing.
         */
        private synchronized void dismissProgressDialog() {
            final Activity activity = getActivityOrNull();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
            } else {
                Log.i(logTag, "This activity has been finished");
            }
        }

        /**
         * Ticks every second, but only onFinish matters. It forces completion with whatever JID is
         * known so far, usually none if the server has not answered, so the call goes ahead
         * without waiting.
         */
        private class MyCountDownTimer extends CountDownTimer {

            MyCountDownTimer(long millisInFuture) {
                super(millisInFuture, 1000);
            }

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                Log.i(logTag, "User wait over " + timeoutMillis + ", start make call now, ignore the query response");
                completeLookup();
            }
        }
    }
}
