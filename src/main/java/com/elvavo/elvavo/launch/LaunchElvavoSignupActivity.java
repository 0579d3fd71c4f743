/*
 * Runs the sign-up screen, which collects a user name, a phone number and, in sign-up flow type
 * one, a company name, and then sends the user on to phone verification by SMS or by call.
 * initViews loads the country list in the background, picks a default country from the network or
 * SIM, and requests sign-up permissions; a granted permission result triggers a user name prefill
 * from the device profile or Google account. Text watchers enable Continue only when the inputs
 * for the active flow are filled. Continue calls validateAndContinue, which either fetches carrier
 * settings first (flow one, answered through retrieveCarrierSettingsCallback and the handler) or
 * calls startSignUp directly. startSignUp then chooses between the option and confirm dialogs, and
 * the confirm dialog starts LaunchElvavoVerifyActivity. The country fields, phoneNumber and
 * validationType are shared by all of these steps and must be set before the confirm dialog reads
 * them.
 */
package com.elvavo.elvavo.launch;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.constraint.Group;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.m800.sdk.IM800Management;
import com.m800.sdk.M800Error;
import com.m800.sdk.common.M800ManagementImpl;
import com.m800.verification.M800VerificationClient;
import com.elvavo.Log;
import com.elvavo.connect.carriersettings.M800CarrierSettings;
import com.elvavo.database.DBCountry;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.dialog.ElvavoProgressDialog;
import com.elvavo.elvavo.im.emoticon.LengthInputFilter;
import com.elvavo.elvavo.main.BaseActivity;
import com.elvavo.elvavo.service.M800ComponentsInitHelper;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.LanguageUtil;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.elvavo.utils.ResourcesUtil;
import com.elvavo.elvavo.utils.SettingUtil;
import com.elvavo.elvavo.utils.ToastUtil;
import com.elvavo.elvavo.utils.permissions.PermissionRequestAction;
import com.elvavo.utils.ElvavoNetworkUtil;
import com.elvavo.utils.ElvavoServiceExecutor;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class LaunchElvavoSignupActivity extends BaseActivity implements View.OnClickListener
{
    private static final String logTag = "LaunchElvavoSignupActivity";

    /**
     * National digits without the call code, as sent to the verify screen; set by parsePhoneNumber
     * and again in showVerifyConfirmDialog, and null until the first parse.
     */
    private String phoneNumber;
    /**
     * Holds either "validation_type_sms" or "validation_type_ivr"; it is always assigned before a
     * confirm dialog is shown and is forwarded unchanged to the verify screen.
     */
    private String validationType;
    private String actionBarTitle;
    /**
     * Drawable id of the selected country's flag, set together with the country fields below.
     */
    private int countryFlagId;

    private TextView countryTextView;
    private TextView countryCallCodeTextView;
    private TextView continueTextView;
    private ImageView countryFlagView;
    private EditText usernameInput;
    private EditText phoneNumberInput;
    private EditText companyNameInput;
    private Group companyGroup;
    private ElvavoProgressDialog progressDialog;

    /**
     * countryName, countryCallCode and countryIsoCode are written together by selectDefaultCountry
     * and onActivityResult; countryCallCode keeps its leading "+" (for example "+852"), and it
     * stays null while no country is selected, which makes the Continue click do nothing.
     */
    private String countryName;
    private String countryCallCode;
    private String countryIsoCode;
    /**
     * Kept so the confirm dialog's buttons and onDestroy can close it; it is null until
     * showVerifyOptionDialog runs.
     */
    private Dialog verifyOptionDialog;

    /**
     * The no-argument Handler constructor binds to the looper of the thread that builds the
     * activity, so the carrier callback's results are processed there instead of on the callback's
     * thread.
     */
    private final Handler handler = new MyHandler(this);

    /**
     * volatile because InitCountryTask replaces it from another task; loadCountryList assigns a
     * fully built list in one step, so readers see either the initial empty list or the complete
     * one, never a partial list.
     */
    private volatile ArrayList<CountryAdapter.Country> countries = new ArrayList<CountryAdapter.Country>();
    /**
     * Both tasks are created once per activity; initUserNameTask is submitted only when permission
     * request 1200 reports success.
     */
    private InitCountryTask initCountryTask = new InitCountryTask(this);
    private InitUserNameTask initUserNameTask = new InitUserNameTask(this);

    /**
     * Holds the activity weakly so queued messages do not keep it reachable; a message that
     * arrives after the activity is collected is logged and dropped.
     */
    private static class MyHandler extends Handler
    {
        private final WeakReference<LaunchElvavoSignupActivity> activityRef;

        public MyHandler(LaunchElvavoSignupActivity activity)
        {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            final LaunchElvavoSignupActivity activity = activityRef.get();
            if (activity == null)
            {
                Log.info(logTag, "LaunchElvavoSignupActivity has been released.");
                return;
            }

            activity.onHandlerMessage(msg);
        }
    }

    /**
     * Receives the carrier-settings result and hands it to the activity through the handler as
     * message 1001 or 1002; the weak reference lets a finished activity be collected while the
     * request is still pending.
     */
    private static class retrieveCarrierSettingsCallback implements IM800Management.M800ManagementCallback
    {
        private WeakReference<LaunchElvavoSignupActivity> activityRef;

        private retrieveCarrierSettingsCallback(LaunchElvavoSignupActivity activity)
        {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void complete(boolean isSuccess, M800Error m800Error, Bundle bundle)
        {
            Log.info(logTag, "M800SDK retrieve carrier settings complete, isSuccess = " + isSuccess);
            final LaunchElvavoSignupActivity activity = activityRef.get();
            if (activity == null)
            {
                return;
            }

            if(isSuccess)
            {
                // The settings object is read from the bundle under its fully qualified class
                // name; on success it must be present, because it is passed straight to component
                // initialisation.
                M800CarrierSettings settings = (M800CarrierSettings)bundle.getSerializable("com.elvavo.connect.carriersettings.M800CarrierSettings");
                M800ComponentsInitHelper.initComponents(activity.getApplicationContext(), settings);

                // After the components are re-initialised with the new carrier, any phone
                // verification already in progress is aborted so the next one starts fresh.
                M800VerificationClient.getVerificationManager(activity.getApplicationContext()).abortPhoneVerification();
                activity.handler.sendEmptyMessage(1001);
            }
            else
            {
                Log.info(logTag,
                        "Retrieve carrier settings error, code = " + m800Error.getCode() +
                                " msg = " + m800Error.getMessage());
                // The failure carries the error code and message into the handler so the dialog is
                // chosen on the handler's thread.
                activity.postHandlerMessage(1002, m800Error.getCode(), m800Error.getMessage());
            }
        }
    }

    /**
     * Dispatches the carrier results: 1001 continues sign-up and 1002 shows an error, and both
     * first close the progress dialog opened by requestCarrierSettings; messages reaching a
     * finishing activity are dropped so no dialog is shown on it.
     */
    private void onHandlerMessage(Message message)
    {
        if (isFinishing())
        {
            Log.warn(logTag, "LaunchElvavoSignupActivity has been released. Handler message dropped - " + message.what);
            return;
        }

        switch (message.what)
        {
            // carrier settings retrieved
            case 1001:
            {
                dismissProgressDialog();
                startSignUp();
                break;
            }
            // carrier settings retrieval failed
            case 1002:
            {
                dismissProgressDialog();
                Bundle data = message.getData();
                showCarrierError(data.getInt("errorCode"), data.getString("errorMessage"));
                break;
            }
        }
    }

    /**
     * Codes 40001, 40002 and 21001 each get their own title and description resources; any other
     * code falls back to a titled dialog showing the error's own message.
     */
    private void showCarrierError(int errorCode, String errorMessage)
    {
        switch (errorCode)
        {
            case 40001:
            {
                ElvavoDialogFactory.createTextDialogBuilder(this,
                        getString(R.string.get_carrier_request_expired_title),
                        getString(R.string.get_carrier_request_expired_description)).show();
                break;
            }
            case 40002:
            {
                ElvavoDialogFactory.createTextDialogBuilder(this,
                        getString(R.string.get_carrier_platform_not_found_title),
                        getString(R.string.get_carrier_platform_not_found_description)).show();
                break;
            }
            case 21001:
            {
                ElvavoDialogFactory.createTextDialogBuilder(this,
                        getString(R.string.get_carrier_invalid_carrier_title),
                        getString(R.string.get_carrier_invalid_carrier_description)).show();
                break;
            }
            default:
            {
                showAlertDialog(this, errorMessage);
                break;
            }

        }
    }

    /**
     * Builds a dialog whose title is the error message, with a single OK button that only
     * dismisses it.
     */
    private void showAlertDialog(Context context, String errorMessage)
    {
        AlertDialog.Builder dialogBuilder = ElvavoDialogFactory.createTitledDialogBuilder(context, errorMessage);
        dialogBuilder.setNeutralButton(R.string.ALERT_POPUP_OK, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        dialogBuilder.show();
    }

    /**
     * Used only in sign-up flow type one: it sends the typed company name to
     * retrieveCarrierSettings and shows a progress dialog until the callback answers; with no
     * network it shows a toast and no request or progress dialog is made.
     */
    private void requestCarrierSettings()
    {
        if (ElvavoNetworkUtil.isNetworkConnected(this))
        {
            showProgressDialog();
            final String companyName = companyNameInput.getText().toString();
            IM800Management m800Management = M800ManagementImpl.getInstance();
            m800Management.retrieveCarrierSettings(companyName, false, new retrieveCarrierSettingsCallback(this));
        }
        else
        {
            ToastUtil.showToast(this, getString(R.string.CONNECTION_REQUIRED_MESSAGE));
        }
    }

    /**
     * Packs the code and message under "errorCode" and "errorMessage", the exact keys the 1002
     * branch of onHandlerMessage reads back.
     */
    private void postHandlerMessage(int message, int errorCode, String errorMessage)
    {
        Message msg = new Message();
        msg.what = message;

        Bundle data = new Bundle();
        data.putInt("errorCode", errorCode);
        data.putString("errorMessage", errorMessage);
        msg.setData(data);

        handler.sendMessage(msg);
    }

    /**
     * The receiver registered here is unregistered in onDestroy; initViews also starts the country
     * load and the permission request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LanguageUtil.initLanguage(this, getConnectMassMarket());

        LocalBroadcastManager.getInstance(this).registerReceiver(permissionResultReceiver, new IntentFilter("com.elvavo.elvavo.broadcast.permission_result"));

        setupActionBar();
        initViews();
    }

    /**
     * Handles the two clickable views set up in initViews: the country row opens the picker and
     * Continue starts validation.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.tv_country:
            {
                Intent countryIntent = new Intent(this, LaunchElvavoSetupAreaCodeActivity.class);
                // Passes whatever list is loaded at that moment, which is still empty if the
                // background load has not finished.
                countryIntent.putExtra("extra_countrylist", countries);
                // Request code 2000 is the one onActivityResult checks to read the picked country.
                startActivityForResult(countryIntent, 2000);
                break;
            }
            case R.id.tv_continue:
            {
                // Re-checks phone, user name and country call code, because a null countryCallCode
                // (no default country found) would break the number parsing and the confirm
                // message further on.
                if (!TextUtils.isEmpty(phoneNumberInput.getText()) && !TextUtils.isEmpty(usernameInput.getText()) && !TextUtils.isEmpty(countryCallCode))
                {
                    validateAndContinue();
                }
                break;
            }
        }
    }

    private void setupActionBar()
    {
        // The title string is formatted with the app name and is reused as the title of the
        // retry-limit dialog in validateAndContinue.
        actionBarTitle = getString(R.string.PHONENUMBER_TITLE, getResources().getString(R.string.app_name));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_back);
        actionBar.setTitle(actionBarTitle);
    }

    /**
     * Inflates the layout and wires the views; it runs from onCreate, so every view field used
     * elsewhere is set before any listener or task can fire.
     */
    private void initViews()
    {
        setContentView(R.layout.launch_input_phone_number);

        countryTextView = (TextView) findViewById(R.id.tv_country);
        countryCallCodeTextView = (TextView) findViewById(R.id.tv_country_call_code);
        phoneNumberInput = (EditText) findViewById(R.id.et_phone_number);
        usernameInput = (EditText) findViewById(R.id.et_username);
        countryFlagView = (ImageView) findViewById(R.id.iv_country_flag);
        continueTextView = (TextView) findViewById(R.id.tv_continue);
        companyNameInput = (EditText) findViewById(R.id.et_companyname);
        companyGroup = (Group) findViewById(R.id.group_company);

        // The company row is shown only for flow type one, the same flow in which the watcher
        // requires a company name and Continue fetches carrier settings.
        if (ConfigUtils.isSignUpFlowTypeOne())
        {
            companyGroup.setVisibility(View.VISIBLE);
        }
        else
        {
            companyGroup.setVisibility(View.GONE);
        }

        // Each field has one filter that replaces any default filters: phone takes digits only,
        // the user name goes through LengthInputFilter with 25, and the company name takes letters
        // and digits only.
        phoneNumberInput.setFilters(new InputFilter[] { new InputFilterForPhoneNumber() });
        usernameInput.setFilters(new InputFilter[] { new LengthInputFilter(25) });
        companyNameInput.setFilters(new InputFilter[] { new InputFilterForCompany() });

        // Separate watcher instances on all three fields re-run the same full check, so editing
        // any one field updates the Continue state.
        phoneNumberInput.addTextChangedListener(new InputValidationTextWatcher(this));
        usernameInput.addTextChangedListener(new InputValidationTextWatcher(this));
        companyNameInput.addTextChangedListener(new InputValidationTextWatcher(this));

        countryTextView.setOnClickListener(this);
        continueTextView.setOnClickListener(this);

        // Continue starts disabled and is enabled only by InputValidationTextWatcher.
        setContinueEnabled(false);

        // The country list loads in the background; the permission request uses code 1200, the
        // only code permissionResultReceiver reacts to.
        ElvavoServiceExecutor.submit(initCountryTask);
        requestAppPermissions(PermissionRequestAction.SIGN_UP_PERMISSIONS, 1200);
    }

    /**
     * After each edit, recomputes whether Continue may be pressed from all three fields at once,
     * not only the one that changed.
     */
    private static class InputValidationTextWatcher implements TextWatcher
    {
        private final WeakReference<LaunchElvavoSignupActivity> activityRef;

        public InputValidationTextWatcher(LaunchElvavoSignupActivity activity)
        {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            // do nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // do nothing
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            final LaunchElvavoSignupActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing())
            {
                Log.info(logTag, "LaunchElvavoSignupActivity has released.");
                return;
            }

            String companyName = activity.companyNameInput.getText().toString();
            String phoneNumber = activity.phoneNumberInput.getText().toString();
            String userName = activity.usernameInput.getText().toString();

            if (ConfigUtils.isSignUpFlowTypeZero())
            {
                // Flow zero needs a phone number of at least five digits and a user name; for
                // example "1234" with a name stays disabled, and "12345" enables Continue.
                activity.setContinueEnabled(!(TextUtils.isEmpty(phoneNumber) || phoneNumber.length() < 5 || TextUtils.isEmpty(userName)));
            }
            else if (ConfigUtils.isSignUpFlowTypeOne())
            {
                // Flow one adds a non-empty company name to the same rule; if neither flow type
                // matches, the button is left in its current state.
                activity.setContinueEnabled(!(TextUtils.isEmpty(phoneNumber) || phoneNumber.length() < 5 || TextUtils.isEmpty(companyName) || TextUtils.isEmpty(userName)));
            }
        }
    }

    /**
     * Loads countries off the calling thread, then posts selectDefaultCountry so the view updates
     * run separately from the load; both steps give up if the activity has been collected.
     */
    private static class InitCountryTask implements Runnable
    {
        private WeakReference<LaunchElvavoSignupActivity> activityRef;

        private InitCountryTask(LaunchElvavoSignupActivity activity)
        {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run()
        {
            final LaunchElvavoSignupActivity activity = activityRef.get();
            if (activity == null)
            {
                return;
            }

            activity.loadCountryList();
            ElvavoServiceExecutor.post(new Runnable() {
                @Override
                public void run()
                {
                    LaunchElvavoSignupActivity activity = activityRef.get();
                    if (activity != null)
                    {
                        activity.selectDefaultCountry();
                    }
                }
            });
        }
    }

    /**
     * Looks up a user name in the background and posts it into the user name field; a null or
     * empty result leaves whatever the user has already typed.
     */
    private static class InitUserNameTask implements Runnable
    {
        private WeakReference<LaunchElvavoSignupActivity> activityRef;

        private InitUserNameTask(LaunchElvavoSignupActivity activity)
        {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run()
        {
            final LaunchElvavoSignupActivity activity = activityRef.get();
            if (activity == null)
            {
                return;
            }

            final String username = activity.retrieveUsername();
            ElvavoServiceExecutor.post(new Runnable() {
                @Override
                public void run()
                {
                    LaunchElvavoSignupActivity activity = activityRef.get();
                    if (activity != null && !TextUtils.isEmpty(username))
                    {
                        activity.usernameInput.setText(username);
                    }
                }
            });
        }
    }

    /**
     * Builds the list of countries for the picker from the database in the app's current language,
     * with two fallbacks when that language has no rows.
     */
    private void loadCountryList()
    {
        Log.info(logTag, "loadCountryList");
        LanguageUtil.AVAILABLE_LOCALE availableLocale = LanguageUtil.getCurrentLocale(this, getConnectMassMarket());
        // Brazilian Portuguese uses the "pt" rows and every other locale uses its enum name; a
        // device default of zh_CN overrides both with "zh_cn".
        String lang = availableLocale == LanguageUtil.AVAILABLE_LOCALE.pt_br ? "pt" : availableLocale.name();
        if("zh_cn".equalsIgnoreCase(Locale.getDefault().toString()))
            lang = "zh_cn";

        Log.info(logTag, "lang : " + lang);
        List<DBCountry> list = ManagedObjectFactory.Country.listCountries(lang);
        // An empty result first triggers a reload of the default countries into the database and
        // one retry in the same language.
        if (list.isEmpty())
        {
            Log.warn(logTag, "Reload country list to DB as we cannot get country list for lang : " + lang);
            ManagedObjectFactory.Country.loadDefaultCountries(this);
            list = ManagedObjectFactory.Country.listCountries(lang);
        }

        // If the retry is still empty, the English list is used instead.
        if (list.isEmpty())
        {
            Log.error(logTag, "Use default 'en' country list as cannot get it for lang : " + lang);
            list = ManagedObjectFactory.Country.listCountries("en");
        }

        ArrayList<CountryAdapter.Country> loaded = new ArrayList<CountryAdapter.Country>();
        for (DBCountry dbCountry : list)
        {
            CountryAdapter.Country country = new CountryAdapter.Country();
            country.countrySection = dbCountry.getSectionName();
            country.countryName = dbCountry.getName();
            // Call codes get a leading "+", so later code strips countryCallCode.length() - 1
            // digits to skip the code without the plus.
            country.countryCallCode = "+" + dbCountry.getCallCode();
            country.countryIsoCode = dbCountry.getCountyCode();
            // Flag resources are looked up by the lower-cased ISO code, using the English locale
            // so case conversion does not depend on the device language.
            country.countryFlagId = ResourcesUtil.getFlagResourceId(this, dbCountry.getCountyCode().toLowerCase(Locale.ENGLISH));

            loaded.add(country);
        }
        countries = loaded;
    }

    /**
     * Chooses the initial country: the network country first, then the SIM country, otherwise the
     * index from the default_country_index resource; with an empty list it does nothing and the
     * country fields stay null.
     */
    private void selectDefaultCountry()
    {
        if (!countries.isEmpty())
        {
            TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            // Upper-cased because the loop below compares ISO codes with case-sensitive equals.
            String countryCode = manager.getNetworkCountryIso().toUpperCase();
            Log.info(logTag, " Device getNetworkCountryIso " + countryCode);

            if (TextUtils.isEmpty(countryCode))
            {
                countryCode = manager.getSimCountryIso().toUpperCase();
                Log.info(logTag, " Device getSimCountryIso " + countryCode);
            }

            // This index applies when neither ISO code is available or when no listed country
            // matches it.
            int defaultIndex = getResources().getInteger(R.integer.default_country_index);
            if (!TextUtils.isEmpty(countryCode))
            {
                for (int i = 0; i < countries.size(); i++)
                {
                    if (countries.get(i).countryIsoCode.equals(countryCode))
                    {
                        defaultIndex = i;
                        break;
                    }
                }
            }

            CountryAdapter.Country country = countries.get(defaultIndex);
            countryName = country.countryName;
            countryCallCode = country.countryCallCode;
            countryIsoCode = country.countryIsoCode;
            countryFlagId = country.countryFlagId;

            countryTextView.setText(countryName);
            countryCallCodeTextView.setText(countryCallCode);
            countryFlagView.setImageResource(countryFlagId);

            // Get the phone number by removing the country call code from the old Elvavo username
            String oldElvavoUsername = PrefStore.getString("oldmaaiiusername", "");
            if (!TextUtils.isEmpty(oldElvavoUsername))
            {
                // String.replace removes every occurrence of the call code; for example
                // "+85291234567" with "+852" leaves "91234567" in the phone field.
                String number = oldElvavoUsername.replace(countryCallCode, "");

                Log.info(logTag, "Get phone number [" + number + "] from oldElvavoUsername");

                phoneNumberInput.setText(number);
            }
        }
    }

    /**
     * Applies the country picked in LaunchElvavoSetupAreaCodeActivity; if no country in the list
     * matches the returned ISO code, the previous selection stays and the views are redrawn with
     * it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 2000:
            {
                if (RESULT_OK == resultCode)
                {
                    // Matched case-insensitively against the loaded list, so the picker may return
                    // the code in either case.
                    String selectedCountryIsoCode = data.getExtras().getString("extra_countryisocode");
                    for (CountryAdapter.Country country : countries)
                    {
                        if (selectedCountryIsoCode.equalsIgnoreCase(country.countryIsoCode))
                        {
                            countryName = country.countryName;
                            countryCallCode = country.countryCallCode;
                            countryIsoCode = country.countryIsoCode;
                            countryFlagId = country.countryFlagId;
                            break;
                        }
                    }

                    countryTextView.setText(countryName);
                    countryCallCodeTextView.setText(countryCallCode);
                    countryFlagView.setImageResource(countryFlagId);
                }
                break;
            }
        }
    }

    /**
     * Returns the device owner's profile display name, otherwise the part before "@" of the first
     * Google account name, otherwise null; query errors are logged and fall through to the account
     * lookup.
     */
    private String retrieveUsername()
    {
        Log.info(logTag, "Attempting to retrieve username from ContactContracts.Profile");
        Uri uri = ContactsContract.Profile.CONTENT_URI;
        String[] projection = new String[] {
                ContactsContract.Profile.DISPLAY_NAME
        };
        Cursor cursor = null;

        try
        {
            cursor = getContentResolver().query(uri, projection, null, null, null);

            // Only the first profile row is read.
            if (cursor != null && !cursor.isClosed() && cursor.moveToFirst())
            {
                return cursor.getString(cursor.getColumnIndex(ContactsContract.Profile.DISPLAY_NAME));
            }
        }
        catch (Exception ex)
        {
            Log.debug(logTag, "error retrieve username from ContactContracts.Profile", ex);
        }
        finally
        {
            // The cursor is closed in finally, so it is released even when the method returns the
            // display name from inside try.
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        Log.info(logTag, "Attempting to retrieve username from google account");
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");

        List<String> possibleEmails = new LinkedList<>();
        for (Account account : accounts)
        {
            possibleEmails.add(account.name);
        }

        if (!possibleEmails.isEmpty() && possibleEmails.get(0) != null)
        {
            String[] parts = possibleEmails.get(0).split("@");

            if (parts.length > 0 && parts[0] != null)
            {
                return parts[0];
            }
        }

        return null;
    }

    /**
     * Checks the connection on every resume, so the warning appears again each time the screen
     * returns without a network, then puts the cursor and keyboard in the phone field.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        if (!ElvavoNetworkUtil.isNetworkConnected(this))
        {
            showNoConnectionDialog();
        }

        phoneNumberInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(phoneNumberInput, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Listens for permission results over the local broadcast; only request code 1200 with a
     * granted result starts the user name prefill, and any other code is ignored.
     */
    private final BroadcastReceiver permissionResultReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            int requestCode = intent.getIntExtra("com.elvavo.elvavo.broadcast.extra.request_code", -1);
            boolean result = intent.getBooleanExtra("com.elvavo.elvavo.broadcast.extra.permissions_result", false);

            switch (requestCode)
            {
                case 1200:
                {
                    if (result)
                    {
                        ElvavoServiceExecutor.submit(initUserNameTask);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Closes the option dialog if one exists and removes the receiver registered in onCreate.
     */
    @Override
    protected void onDestroy()
    {
        dismissVerifyOptionDialog();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(permissionResultReceiver);

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        Log.info(logTag, "onOptionsItemSelected");

        int itemId = item.getItemId();
        // The up arrow behaves like the back button; the event still goes on to the superclass.
        if (itemId == android.R.id.home)
        {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Besides enabling or disabling the view, it sets the background alpha to full (255) or dimmed
     * (80 of 255) to show the state.
     */
    private void setContinueEnabled(boolean isEnabled)
    {
        if (isEnabled)
        {
            continueTextView.setEnabled(true);
            continueTextView.getBackground().setAlpha(255);
        }
        else
        {
            continueTextView.setEnabled(false);
            continueTextView.getBackground().setAlpha(80);
        }
    }

    /**
     * Hides the keyboard, then checks whether another verification attempt is allowed; if so, flow
     * one fetches carrier settings first and sign-up continues only through handler message 1001,
     * while other flows go straight to startSignUp.
     */
    private void validateAndContinue()
    {
        usernameInput.clearFocus();
        phoneNumberInput.clearFocus();
        companyNameInput.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(usernameInput.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(phoneNumberInput.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(companyNameInput.getWindowToken(), 0);

        if (SettingUtil.canRetryVerification())
        {
            if (ConfigUtils.isSignUpFlowTypeOne())
                requestCarrierSettings();
            else
                startSignUp();
        }
        else
        {
            AlertDialog.Builder builder = ElvavoDialogFactory.createAlertDialogBuilder(this);
            builder.setTitle(actionBarTitle);
            // When no retry is allowed, the dialog shows the configured access-code verification
            // limit and sign-up goes no further.
            builder.setMessage(getString(R.string.PHONENUMBER_CLOSE, ConfigUtils.getAccessCodeVerifyLimit()));
            builder.setPositiveButton(R.string.ALERT_POPUP_OK, null);

            final AlertDialog alertDialog = builder.create();
            // AlertDialog buttons only exist once the dialog is shown, so the OK listener is
            // attached in onShow; it replaces the default handler and dismisses explicitly.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener()
            {
                @Override
                public void onShow(final DialogInterface dialogInterface)
                {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            dialogInterface.dismiss();
                        }
                    });
                }
            });

            alertDialog.show();
        }
    }

    /**
     * Chooses the verification route from configuration: with both SMS and call enabled the user
     * picks in the option dialog, with only one enabled the number is parsed and that type is
     * confirmed directly, and with neither nothing happens.
     */
    private void startSignUp()
    {
        Log.info(logTag, "startSignUp isSMSEnable: " + ConfigUtils.isSmsVerificationEnabled() + " isIVREnable: " + ConfigUtils.isIvrVerificationEnabled());

        if (ConfigUtils.isSmsVerificationEnabled() && ConfigUtils.isIvrVerificationEnabled())
        {
            showVerifyOptionDialog();
        }
        else if (ConfigUtils.isSmsVerificationEnabled() && !ConfigUtils.isIvrVerificationEnabled())
        {
            parsePhoneNumber();
            validationType = "validation_type_sms";
            showVerifyConfirmDialog();
        }
        else if (!ConfigUtils.isSmsVerificationEnabled() && ConfigUtils.isIvrVerificationEnabled())
        {
            parsePhoneNumber();
            validationType = "validation_type_ivr";
            showVerifyConfirmDialog();
        }
    }

    /**
     * The builder can come back null, in which case only a warning is logged and no dialog is
     * shown.
     */
    private void showNoConnectionDialog()
    {
        final AlertDialog.Builder builder = ElvavoDialogFactory.createOkDialogBuilder(this, R.string.ERROR, R.string.CONNECTION_REQUIRED_MESSAGE);
        if (builder != null)
        {
            AlertDialog b = builder.create();
            b.show();
        }
        else
        {
            Log.warn(logTag, "Cannot create alert dialog!");
        }
    }

    /**
     * Turns the typed digits into the national number stored in phoneNumber; it relies on the
     * field being non-empty and digits only, which the phone filter and the Continue check ensure.
     */
    private void parsePhoneNumber()
    {
        // Round-tripping through BigInteger drops leading zeros, so "0912345678" becomes
        // "912345678".
        String inputPhoneNumber = new BigInteger(phoneNumberInput.getText().toString()).toString();
        if (startsWithCallCode(inputPhoneNumber))
        {
            // Strips the call code's digits (its length minus the "+"); for "+852" and input
            // "85291234567" this takes the substring from index 3, giving "91234567".
            phoneNumber = inputPhoneNumber.substring(countryCallCode.length() - 1);
        }
        else
        {
            phoneNumber = inputPhoneNumber;
        }
    }

    /** Whether the typed digits begin with the call code (without its "+") as libphonenumber reads them for the country. */
    private boolean startsWithCallCode(String inputPhoneNumber)
    {
        try
        {
            return PhoneNumberUtil.getInstance().parseAndKeepRawInput(inputPhoneNumber, countryIsoCode).getCountryCodeSource() == Phonenumber.PhoneNumber.CountryCodeSource.FROM_NUMBER_WITHOUT_PLUS_SIGN;
        }
        catch (NumberParseException e)
        {
            return false;
        }
    }

    /**
     * Parses the number, presets SMS so that pressing OK without touching the radio group still
     * proceeds by SMS, and lets the radio buttons switch validationType between SMS and call.
     */
    private void showVerifyOptionDialog()
    {
        parsePhoneNumber();

        validationType = "validation_type_sms";

        verifyOptionDialog = ElvavoDialogFactory.createLayoutDialog(this, R.layout.custom_verify_option_dialog);
        RadioGroup group = (RadioGroup) verifyOptionDialog.findViewById(R.id.rg_verify_option);
        TextView okView = (TextView) verifyOptionDialog.findViewById(R.id.tv_ok);
        TextView cancelView = (TextView) verifyOptionDialog.findViewById(R.id.tv_cancel);

        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                switch (checkedId)
                {
                    case R.id.rb_sms:
                    {
                        validationType = "validation_type_sms";
                        break;
                    }
                    case R.id.rb_phone:
                    {
                        validationType = "validation_type_ivr";
                        break;
                    }
                }
            }
        });

        okView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The confirm dialog is shown before the option dialog is closed; both confirm
                // buttons also call dismissVerifyOptionDialog.
                showVerifyConfirmDialog();
                dismissVerifyOptionDialog();
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismissVerifyOptionDialog();
            }
        });

        verifyOptionDialog.show();
    }

    /**
     * Asks the user to approve the number and, on approval, checks the per-channel allowance,
     * records the request and opens the verify screen, or shows the limit dialog when the
     * allowance is used up.
     */
    private void showVerifyConfirmDialog()
    {
        String messageText = "";

        if (validationType.equals("validation_type_sms"))
        {
            // The message shows countryCallCode followed by phoneNumber as it stands at this
            // point, for example "+852" and "91234567".
            messageText = getString(R.string.PHONENUMBER_VERTIFICATION, countryCallCode + phoneNumber);
        }
        else if (validationType.equals("validation_type_ivr"))
        {
            messageText = getString(R.string.ELVAVO_CALL_NUMBER, countryCallCode + phoneNumber);
        }

        // phoneNumber is then recomputed from the field by the same rule as parsePhoneNumber, and
        // it is this value that startVerifyActivity sends.
        String inputPhoneNumber = new BigInteger(phoneNumberInput.getText().toString()).toString();
        if (startsWithCallCode(inputPhoneNumber))
        {
            phoneNumber = inputPhoneNumber.substring(countryCallCode.length() - 1);
        }
        else
        {
            phoneNumber = inputPhoneNumber;
        }

        AlertDialog.Builder builder = ElvavoDialogFactory.createAlertDialogBuilder(this);
        // Not cancelable, so the dialog closes only through its two buttons, both of which also
        // close the option dialog.
        builder.setCancelable(false);
        builder.setTitle(R.string.VERIFICATION_PHONE_NUMBER);
        builder.setMessage(messageText);
        builder.setPositiveButton(R.string.PHONENUMBER_APPROVE, null);
        builder.setNegativeButton(R.string.CANCEL, null);

        final AlertDialog confirmDialog = builder.create();
        confirmDialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(final DialogInterface dialogInterface)
            {
                AlertDialog dialog = (AlertDialog) dialogInterface;
                // Attached in onShow for the same reason as in validateAndContinue: the buttons
                // exist only after show, and setting the listener replaces the default
                // auto-dismiss.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (validationType == "validation_type_sms")
                        {
                            // The SMS allowance is checked first and the request is recorded
                            // before the verify screen starts, so the next check counts this
                            // attempt.
                            if (SettingUtil.canVerifyBySms())
                            {
                                SettingUtil.recordSmsRequest();
                                startVerifyActivity();
                            }
                            else
                            {
                                showVerificationLimitDialog();
                            }
                        }
                        else if (validationType == "validation_type_ivr")
                        {
                            if (SettingUtil.canVerifyByIvr())
                            {
                                SettingUtil.recordIvrRequest();
                                startVerifyActivity();
                            }
                            else
                            {
                                showVerificationLimitDialog();
                            }
                        }

                        dismissVerifyOptionDialog();
                        dialogInterface.dismiss();
                    }
                });

                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        dismissVerifyOptionDialog();
                        dialogInterface.dismiss();
                    }
                });
            }
        });

        confirmDialog.show();
    }

    /**
     * Hands the typed user name, the parsed national number, the ISO code, the call code with its
     * "+", and the chosen validation type to LaunchElvavoVerifyActivity.
     */
    private void startVerifyActivity()
    {
        Intent startVerifyIntent = new Intent(LaunchElvavoSignupActivity.this, LaunchElvavoVerifyActivity.class);
        startVerifyIntent.putExtra("extra_username", usernameInput.getText().toString());
        startVerifyIntent.putExtra("extra_phonenumber", phoneNumber);
        startVerifyIntent.putExtra("extra_countrycode", countryIsoCode);
        startVerifyIntent.putExtra("extra_countrycallcode", countryCallCode);
        startVerifyIntent.putExtra("extra_selected_validation_type", validationType);
        startActivity(startVerifyIntent);
    }

    /**
     * Safe to call when the dialog was never created or is already closed.
     */
    private void dismissVerifyOptionDialog()
    {
        if (verifyOptionDialog != null)
        {
            verifyOptionDialog.dismiss();
        }
    }

    /**
     * Skipped when the activity is finishing, so no dialog is shown on a closing screen; the OK
     * button only dismisses.
     */
    private void showVerificationLimitDialog()
    {
        if (!isFinishing())
        {
            AlertDialog.Builder builder = ElvavoDialogFactory.createAlertDialogBuilder(this);
            builder.setTitle(R.string.VERIFICATION);
            builder.setMessage(getString(R.string.PHONENUMBER_CLOSE, ConfigUtils.getAccessCodeVerifyLimit()));
            builder.setPositiveButton(R.string.ALERT_POPUP_OK, null);

            final AlertDialog alertDialog = builder.create();
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener()
            {
                @Override
                public void onShow(final DialogInterface dialogInterface)
                {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            dialogInterface.dismiss();
                        }
                    });
                }
            });

            alertDialog.show();
        }
    }

    /**
     * Any earlier progress dialog is dismissed first, so repeated requests never stack two
     * dialogs.
     */
    private void showProgressDialog()
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }

        progressDialog = new ElvavoProgressDialog();
        progressDialog.setFragmentManager(getSupportFragmentManager());
        progressDialog.setMessageRes(R.string.PLEASE_WAIT);
        progressDialog.showProgress();
    }

    /**
     * Leaves the field set, so a later call dismisses the same dialog again.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Rejects the whole inserted text if any character is not a letter or digit (returning ""
     * inserts nothing); returning null keeps the input unchanged, so pasting "AB-1" adds nothing
     * while "AB1" is accepted.
     */
    private class InputFilterForCompany implements InputFilter
    {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            for (int i = start; i < end; i++)
            {
                if (!Character.isLetterOrDigit(source.charAt(i)))
                {
                    return "";
                }
            }
            return null;
        }
    }

    /**
     * Same rule with digits only: a paste such as "12-34" inserts nothing, which keeps the field
     * parseable by BigInteger in parsePhoneNumber.
     */
    private class InputFilterForPhoneNumber implements InputFilter
    {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            for (int i = start; i < end; i++)
            {
                if (!Character.isDigit(source.charAt(i)))
                {
                    return "";
                }
            }
            return null;
        }
    }
}
