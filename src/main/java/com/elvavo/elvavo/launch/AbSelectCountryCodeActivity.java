/*
 * Lets a user pick a country and keeps the choice as an index into three parallel arrays of names,
 * calling codes and ISO codes, loaded from the country database in the current language. onCreate
 * loads the list, which presets the index from the network country or a resource default, then
 * applies any index passed in the intent, binds the views and shows the choice. Tapping the
 * country field opens a picker whose ISO-code result is mapped back to an index, and subclasses
 * supply the continue action.
 */
package com.elvavo.elvavo.launch;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elvavo.Log;
import com.elvavo.database.DBCountry;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.utils.LanguageUtil;
import com.elvavo.elvavo.utils.analytics.trackedclasses.TrackedBaseActivity;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

/**
 * A base class for Activities used for selecting country code
 */
public abstract class AbSelectCountryCodeActivity extends TrackedBaseActivity {

    protected ProgressDialog mProgressDialog;
    private View mContinueBut;
    /**
     * The three arrays are filled together with the same length and share one index; an
     * mCountryIndex of -1 means no country has been resolved yet.
     */
    protected String[] mCountryName;
    protected String[] mCountryCodes;
    protected String[] mCountryIsoCode;
    protected int mCountryIndex = -1;
    protected MyOnClickListener mOnClickListener;
    protected TextView mCountryCodeTextView;

    private String mCountryCode;

    {
        // The listener is built when the object is constructed, before onCreate, so initUI can
        // attach it straight away.
        mCountryCode = "";
        mOnClickListener = new MyOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list must load first, because it fills the arrays that the intent index and
        // setCountryName read, and it presets the index from the network.
        loadCountryList();
        final Intent intent = getIntent();
        final Bundle bundle = intent.getExtras();
        // A bundle without "countryIndex" yields -1, so the network-derived country is kept.
        if (bundle != null && bundle.getInt("countryIndex", -1) != -1) {
            // The index is used directly on mCountryIsoCode, so it must be a position in the list
            // just loaded.
            mCountryIndex = bundle.getInt("countryIndex");
            mCountryCode = mCountryIsoCode[mCountryIndex].toLowerCase();
        }

        initUI();
        setCountryName();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 2000:
                    // The picker returns an ISO code, and the loop finds its position while
                    // ignoring case, so "de" matches a stored "DE". If there is no match the
                    // previous index stays, and setCountryName then resets mCountryCode to that
                    // index's code.
                    mCountryCode = data.getExtras().getString("CountryCode");
                    for (int i = 0; i < mCountryCodes.length; i++) {
                        if (mCountryCode.equalsIgnoreCase(mCountryIsoCode[i])) {
                            mCountryIndex = i;
                            break;
                        }
                    }
                    setCountryName();
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the button reference is cleared, so the button is
        // re-enabled and no dialog window is left showing.
        dismissProgressDialog();

        mContinueBut = null;

        super.onDestroy();
    }

    protected synchronized void startProgressDialog() {
        // Any earlier dialog is closed first, so only one is shown and mProgressDialog always
        // points to the one that is showing.
        dismissProgressDialog();

        mProgressDialog = ProgressDialog.show(this, "", getString(R.string.PLEASE_WAIT));

        // The continue button stays disabled until dismissProgressDialog runs, which blocks
        // repeated taps while work is pending.
        if (mContinueBut != null) {
            mContinueBut.setEnabled(false);
        }
    }

    protected synchronized void dismissProgressDialog() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;
        }

        if (mContinueBut != null) {
            mContinueBut.setEnabled(true);
        }
    }

    protected void initUI() {
        // Both views are looked up by id, so the layout must already be set; if the country field
        // is missing, the continue button is not wired either.
        mCountryCodeTextView = (TextView) findViewById(R.id.country_code_field);
        if (mCountryCodeTextView == null) {
            Log.wtf("Check your code to make sure there is TextView with ID, country_code_field, in this activity!");
        } else {
            mCountryCodeTextView.setOnClickListener(mOnClickListener);
            mContinueBut = findViewById(R.id.continue_button);

            if (mContinueBut == null) {
                Log.wtf("Check your code to make sure there is TextView with ID, continue_button, in this activity!");
            } else {
                mContinueBut.setOnClickListener(mOnClickListener);
            }
        }
    }

    protected String getSelectedCountryCode() {
        return mCountryCode;
    }

    protected void loadCountryList() {
        Log.d("loadCountryList");
        String lang;

        final LanguageUtil.AVAILABLE_LOCALE language = LanguageUtil.getCurrentLocale(this, getConnectMassMarket());
        // Brazilian Portuguese maps to plain "pt" and other locales use the enum name, while a
        // device default locale of zh_cn, in any case, overrides both.
        if (language == LanguageUtil.AVAILABLE_LOCALE.pt_br) {
            lang = "pt";
        } else {
            lang = language.name();
        }

        if ("zh_cn".equalsIgnoreCase(Locale.getDefault().toString())) {
            lang = "zh_cn";  //special for zh_cn locale
        }

        Log.d("lang : " + lang);

        List<DBCountry> list = ManagedObjectFactory.Country.listCountries(lang);

        //list is empty, init country list
        if (list.isEmpty()) {
            Log.e("Reload country list to DB as we cannot get country list for lang : " + lang);
            ManagedObjectFactory.Country.loadDefaultCountries(this);
            list = ManagedObjectFactory.Country.listCountries(lang);
        }

        //still empty, fall back to the en list
        if (list.isEmpty()) {
            Log.wtf("Use default 'en' country list as cannot get it for lang : " + lang);
            list = ManagedObjectFactory.Country.listCountries("en");
        }

        // If even the English list is empty, all three arrays have length 0 and no country can be
        // shown.
        mCountryName = new String[list.size()];
        mCountryCodes = new String[list.size()];
        mCountryIsoCode = new String[list.size()];

        for (int i = 0; i < list.size(); i++) {
            mCountryName[i] = list.get(i).getName();
            mCountryCodes[i] = String.valueOf(list.get(i).getCallCode());
            mCountryIsoCode[i] = list.get(i).getCountyCode();
        }
        initCountryCode();
    }

    protected void setCountryName() {
        // The bound check also covers a resource default index that lies beyond the list. A
        // country named Germany with call code 49 shows as "Germany (+49)", and mCountryCode
        // becomes its ISO code in lowercase.
        if (mCountryIndex != -1 && mCountryIndex < mCountryName.length) {
            mCountryCodeTextView.setText(mCountryName[mCountryIndex] + " (+" + mCountryCodes[mCountryIndex] + ")");
            mCountryCode = mCountryIsoCode[mCountryIndex].toLowerCase();
        }
    }

    protected void initCountryCode() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The network ISO code is uppercased and then compared case-sensitively, so it matches
        // only ISO codes stored in uppercase; with no network it is empty and the search is
        // skipped.
        final String deviceCountryIso = tm.getNetworkCountryIso().toUpperCase();

        if (!TextUtils.isEmpty(deviceCountryIso)) {
            for (int i = 0; i < mCountryIsoCode.length; i++) {
                if (mCountryIsoCode[i].equals(deviceCountryIso)) {
                    mCountryIndex = i;
                    mCountryCode = mCountryIsoCode[mCountryIndex].toLowerCase();
                    break;
                }
            }
        }

        // Without a network match the index falls back to a configured default, and mCountryCode
        // is set later by setCountryName.
        if (mCountryIndex == -1) {
            mCountryIndex = getResources().getInteger(R.integer.default_country_index);
        }
    }

    /**
     * onClick handler
     *
     * @param v the clicked view
     */
    protected void onViewClick(final View v) {
        int id = v.getId();
        if (id == R.id.country_code_field) {
            try {
                // Request code 2000 is the code that onActivityResult handles; if the picker fails
                // to start, the error is logged and the tap does not crash.
                final Intent intent = new Intent(this, LaunchElvavoSetupAreaCodeActivity.class);
                startActivityForResult(intent, 2000);
            } catch (Exception e) {
                Log.e("Error on start LaunchElvavoSetupAreaCodeActivity", e);
            }
        } else if (id == R.id.continue_button) {
            onContinueButtonClick();
        }
    }

    /**
     * Called when Continue Button is clicked
     */
    protected abstract void onContinueButtonClick();

    /**
     * onClick listener for this classes Views and own sub-classes
     */
    private static class MyOnClickListener implements View.OnClickListener {

        /**
         * A weak reference lets the activity be collected even while its views still hold this
         * listener; clicks that come after that, or while the activity is finishing, are only
         * logged.
         */
        private final WeakReference<AbSelectCountryCodeActivity> mActivityRef;

        public MyOnClickListener(AbSelectCountryCodeActivity activity) {
            mActivityRef = new WeakReference<AbSelectCountryCodeActivity>(activity);
        }

        @Override
        public void onClick(View v) {
            final AbSelectCountryCodeActivity activity = mActivityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.onViewClick(v);
            } else {
                Log.w("The activity has been released.");
            }
        }
    }
}
