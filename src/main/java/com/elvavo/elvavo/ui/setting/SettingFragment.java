/*
 * Builds and runs a settings screen. onCreateView shows or hides rows according to ConfigUtils
 * flags and fills in the saved video quality and font size, onViewCreated wires each tagged row to
 * onClick, and onResume refreshes the account header from the stored profile. A click either opens
 * a dialog that writes a preference and updates its summary, starts another activity, or passes a
 * fragment to MainActivity.showFragment; rows without their own case are opened by the class name
 * in their tag. When Facebook is enabled, onCreate registers a local broadcast receiver whose
 * results go through messageHandler, so the connect row is redrawn only while the fragment is
 * attached.
 */
package com.elvavo.elvavo.ui.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Keep;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvavo.Log;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.camera.videocompress.BitRate;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.im.emoticon.EmojiImageGetter;
import com.elvavo.elvavo.im.emoticon.ElvavoEmoticonUtils;
import com.elvavo.elvavo.maaiipath.IElvavoPath;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.rateTable.RateTableActivity;
import com.elvavo.elvavo.social.FacebookHelper;
import com.elvavo.elvavo.ui.debug.DebugMenuFragment;
import com.elvavo.elvavo.ui.fragmentbase.ElvavoFragmentBase;
import com.elvavo.elvavo.ui.profile.RedeemVoucherFragment;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.LanguageUtil;
import com.elvavo.elvavo.utils.NavigationHelper;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.elvavo.utils.SettingUtil;
import com.elvavo.elvavo.utils.SystemTools;
import com.elvavo.elvavo.utils.media.MediaUrl;
import com.elvavo.elvavo.utils.media.image.Gender;
import com.elvavo.elvavo.utils.media.image.GlideLoader;
import com.elvavo.type.UserProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Kept from code shrinking. Acts as the click listener for the account header and for every tagged
 * row, and accepts a path and parameters through IElvavoPath.
 */
@Keep
public class SettingFragment extends ElvavoFragmentBase implements View.OnClickListener, IElvavoPath {
    /**
     * Holds the settings rows. It is set in onViewCreated and set to null in onDestroyView once
     * its children's listeners are cleared.
     */
    private ViewGroup settingLayout;
    private Dialog settingsDialog;
    @SuppressWarnings("unused")
    private ListView settingsListView;
    /**
     * Summary labels beside the video quality and font size rows; the selection dialogs write the
     * new label into them directly.
     */
    private TextView videoQualityText;
    private TextView fontSizeText;
    /**
     * Both stay null when ConfigUtils.isFacebookEnabled() is false, and each Facebook code path
     * checks for that before use.
     */
    private FacebookHelper facebookHelper;
    private BroadcastReceiver facebookReceiver;
    private String logTag = SettingFragment.class.getSimpleName();
    /**
     * Created in onCreateView with different size arguments, one for the status line and one for
     * the name line.
     */
    private EmojiImageGetter statusEmojiGetter;
    private EmojiImageGetter nameEmojiGetter;
    /**
     * Account header views, filled by updateProfile on every resume.
     */
    private ImageView userAccountIcon;
    private TextView userAccountNameText;
    private TextView userAccountStatusText;

    /**
     * Bound to the looper of the thread that constructs the fragment. FacebookOperationReceiver
     * posts its result codes here, so the view work runs as a later message.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {
            // A broadcast can arrive after the fragment is detached; returning true consumes the
            // message without touching views, the activity or resources.
            if (!isAdded()) {
                // fragment is no longer attached to an activity!!!
                return true;
            }

            switch (message.what) {
                // Success and logout both need only the connect row redrawn from the helper's
                // current state.
                case FacebookOperationReceiver.CONNECT_SUCCESS:
                case FacebookOperationReceiver.LOGOUT_SUCCESS:
                    updateFacebookState(getView());
                    break;
                // A failed connect first shows an OK dialog, when an activity exists, and then
                // redraws the row from whatever state the helper now reports.
                case FacebookOperationReceiver.CONNECT_FAILURE:
                    Log.error(logTag, "operationFailed");

                    if (getActivity() != null) {
                        AlertDialog.Builder dialogBuilder = ElvavoDialogFactory.createOkDialogBuilder(
                                getActivity(), R.string.ERROR, R.string.ERROR_14);

                        if (dialogBuilder == null) {
                            Log.error("Cannot create AlertDialog.Builder!");
                        } else {
                            dialogBuilder.create().show();
                        }
                    }
                    updateFacebookState(getView());
                    break;
                // Code 3 expects a data Bundle with an "errorMessage" string;
                // FacebookOperationReceiver sends only the codes 1008 to 1010.
                case 3:
                    if (getActivity() != null) {
                        Bundle b = message.getData();

                        AlertDialog.Builder dialogBuilder = ElvavoDialogFactory
                                .createAlertDialogBuilder(getActivity());

                        if (dialogBuilder == null) {
                            Log.error("Cannot create REQUEST_ERROR_DIALOG!!!");
                        } else {
                            dialogBuilder.setMessage(b.getString("errorMessage"))
                                    .setNeutralButton(R.string.ALERT_POPUP_OK,
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }).create();
                        }
                    }
                    break;
                default:
                    break;
            }

            return true;
        }
    });

    /**
     * The receiver is registered here and unregistered in onDestroy, so it lives as long as the
     * fragment. A result that arrives while no view exists reaches updateFacebookState with a null
     * view and changes nothing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Required so that onPrepareOptionsMenu is called and can set up the action bar.
        setHasOptionsMenu(true);

        if (ConfigUtils.isFacebookEnabled()) {
            facebookHelper = FacebookHelper.getInstance();

            facebookReceiver = new FacebookOperationReceiver();
            IntentFilter intentFilter = new IntentFilter();
            // These three actions match the three cases in FacebookOperationReceiver.onReceive; an
            // action added here without a case there sends no message.
            intentFilter.addAction("com.elvavo.elvavo.social.facebook_login_complete.action");
            intentFilter.addAction("com.elvavo.elvavo.social.facebook_login_failure.action");
            intentFilter.addAction("com.elvavo.elvavo.social.facebook_out.action");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(facebookReceiver, intentFilter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Rows are hidden here, before the view is attached; a row that is GONE cannot be clicked
        // even if onViewCreated gives it a listener.
        View rootView = inflater.inflate(R.layout.settings, container, false);

        statusEmojiGetter = new EmojiImageGetter(14, ApplicationClass.getInstance());
        nameEmojiGetter = new EmojiImageGetter(22, ApplicationClass.getInstance());
        // user info
        {
            // languages
            if (ConfigUtils.isLanguageSettingsEnabled()) {
                // With no supported locales the row is hidden, but the current language name is
                // still written into its label.
                if (LanguageUtil.getSupportedLocales().size() < 1) {
                    // no need to show up language settings if we do not have any localized resources other
                    rootView.findViewById(R.id.setting_language).setVisibility(View.GONE);
                }
                ((TextView) rootView.findViewById(R.id.setting_current_language)).setText(LanguageUtil.getCurrentLocale(getActivity(), getConnection()).getDisplayName());
            } else {
                rootView.findViewById(R.id.setting_language).setVisibility(View.GONE);
            }

            // logout
            if (!Log.isLogEnabled() && !ConfigUtils.isLogoutEnabled())
                rootView.findViewById(R.id.setting_logout).setVisibility(View.GONE);

            // Redeem Voucher Code
            if (!ConfigUtils.isRedeemVoucherEnabled()) {
                rootView.findViewById(R.id.setting_redeem).setVisibility(View.GONE);
            }

            // find friends
            if (!ConfigUtils.isMenuItemAvailable(MainActivity.ElvavoMenuItem.find_friends)) {
                rootView.findViewById(R.id.setting_find_firends).setVisibility(View.GONE);
            }

            // Facebook
            if (!ConfigUtils.isFacebookEnabled()) {
                rootView.findViewById(R.id.setting_facebook).setVisibility(View.GONE);
            }

            // Rate table
            if (!ConfigUtils.isRatesTableInSettingsEnabled()) {
                rootView.findViewById(R.id.setting_rate_table).setVisibility(View.GONE);
            }

            // Rate Elvavo-like Chat
            if (!ConfigUtils.isRateAppInSettingsEnabled()) {
                rootView.findViewById(R.id.setting_rate_elvavo).setVisibility(View.GONE);
            }

            if (!ConfigUtils.isPrivacySettingsEnabled()) {
                rootView.findViewById(R.id.setting_privacy).setVisibility(View.GONE);
            }

            if (!ConfigUtils.isFaqSettingsEnabled()) {
                rootView.findViewById(R.id.setting_faq).setVisibility(View.GONE);
            }

            // The account header is wired here by id; the other rows get their listener in
            // onViewCreated from their tag.
            rootView.findViewById(R.id.cl_user_account).setOnClickListener(this);

            ((TextView) rootView.findViewById(R.id.setting_rate_elvavo))
                    .setText(getString(R.string.SETTING_RATE_ELVAVO, getString(R.string.app_name)));
            ((TextView) rootView.findViewById(R.id.facebook_description)).setText(getString(R.string.ss_facebook_connect_text, getString(R.string.app_name)));
            ((ImageView) rootView.findViewById(R.id.setting_facebook_icon)).setContentDescription(getString(R.string.ss_facebook_connect_text, getString(R.string.app_name)));

            userAccountIcon = (ImageView) rootView.findViewById(R.id.iv_user_account_icon);
            userAccountNameText = (TextView) rootView.findViewById(R.id.tv_user_account_name);
            userAccountStatusText = (TextView) rootView.findViewById(R.id.tv_user_account_status);
        }
        View debugMenuButton = rootView.findViewById(R.id.setting_debug);


        // Only show debug menu if log is enabled.
        if (Log.isLogEnabled()) {
            debugMenuButton.setVisibility(View.VISIBLE);
            debugMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row can still be tapped after the fragment has lost its activity, so the
                    // activity is checked before the dialog is shown.
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        new DebugMenuFragment().show(activity.getSupportFragmentManager(), "DebugMenuFragment");
                    } else {
                        Log.error("Setting fragment is not held by any activity any more.");
                    }
                }
            });
        } else {
            debugMenuButton.setVisibility(View.GONE);
        }

        // The stored value is the toString of a BitRate. A missing key defaults to MEDIUM, and any
        // string matching neither LOW nor HIGH also shows the medium label.
        String currentBitRate = PrefStore.getString("pref_store_video_compression_rate", BitRate.MEDIUM.toString());
        String currentQuality;

        if (BitRate.LOW.toString().equals(currentBitRate)) {
            currentQuality = getString(R.string.settings_video_quality_low);
        } else if (BitRate.HIGH.toString().equals(currentBitRate)) {
            currentQuality = getString(R.string.settings_video_quality_high);
        } else {
            currentQuality = getString(R.string.settings_video_quality_medium);
        }

        videoQualityText = (TextView) rootView.findViewById(R.id.setting_current_video_quality);
        videoQualityText.setText(currentQuality);

        fontSizeText = (TextView) rootView.findViewById(R.id.setting_current_font_size);
        fontSizeText.setText(currentQuality);
        // showFontSizeDialog stores 0, 1 or 2. The default -1, used when nothing is saved, and any
        // other value display as medium.
        int fontSize = PrefStore.getInt("pref_store_font_size", -1);
        switch (fontSize) {
            case 0:
                fontSizeText.setText(R.string.settings_font_size_small);
                break;
            case 1:
                fontSizeText.setText(R.string.settings_font_size_medium);
                break;
            case 2:
                fontSizeText.setText(R.string.settings_font_size_large);
                break;
            default:
                fontSizeText.setText(R.string.settings_font_size_medium);
                break;
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        updateFacebookState(view);

        settingLayout = (ViewGroup) view.findViewById(R.id.setting_layout);

        // Only direct children of setting_layout are scanned, so a row nested deeper never gets
        // this listener, and untagged children are left without one.
        for (int index = 0; index < settingLayout.getChildCount(); ++index) {
            View child = settingLayout.getChildAt(index);

            // The ElvavoMe row is hidden instead of wired, so it gets no listener even if it
            // carries a tag.
            if (child.getId() == R.id.setting_maaiime && !ConfigUtils.isMaaiimeEnabled()) {
                Log.debug("ElvavoMe is disabled.");
                child.setVisibility(View.GONE);

            } else if (child.getTag() != null) {
                // The tag is also the class name that onClick's default branch reads. Rows handled
                // by their own id case still need a tag here to be clickable.
                child.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (facebookHelper != null) {
            facebookHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume picks up profile changes made while another screen was on
        // top.
        updateProfile();
    }

    @Override
    public void onDestroyView() {
        // Listeners are removed before settingLayout is set to null, because the loop needs it;
        // this drops the rows' references to this fragment.
        for (int index = 0; index < settingLayout.getChildCount(); ++index) {
            settingLayout.getChildAt(index).setOnClickListener(null);
        }

        settingLayout = null;

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        settingsListView = null;
        settingsDialog = null;

        // Unregistering needs a Context, which comes from the activity; the field is cleared in
        // either case.
        if (getActivity() != null && facebookReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(facebookReceiver);
        }

        facebookReceiver = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Changes the action bar only when shouldDisplayOptionsMenu() allows it: title instead of
        // custom view, menu icon as home indicator. The cast requires the host to be an
        // AppCompatActivity.
        if (shouldDisplayOptionsMenu()) {
            Log.debug(logTag, "Displaying options Menu");
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_menu);
            actionBar.setTitle(R.string.Settings);
        }
    }

    // NON-INTERFACE METHOD

    private void updateFacebookState(View view) {
        // Takes the view as an argument so callers can pass getView(), which is null once the view
        // is destroyed; in that case it does nothing.
        if (view == null) {
            return;
        }
        View facebookConnectStatus = view.findViewById(R.id.facebook_connect_status);
        View facebookDescription = view.findViewById(R.id.facebook_description);

        // Shows either the connect description or the connected status, never both. Both are left
        // as laid out when Facebook is disabled or no activity exists.
        if (getActivity() != null && facebookHelper != null) {
            if (facebookHelper.isFacebookConnected()) {
                facebookDescription.setVisibility(View.GONE);
                facebookConnectStatus.setVisibility(View.VISIBLE);
            } else {
                facebookDescription.setVisibility(View.VISIBLE);
                facebookConnectStatus.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        FragmentActivity activity = getActivity();
        // Every branch navigates through or depends on a live MainActivity host, so clicks after
        // it is gone are ignored.
        if (!(activity instanceof MainActivity)) {
            Log.debug(logTag, "MainActivity was released!!!");
            return;
        }

        MainActivity mainActivity = (MainActivity) activity;

        switch (v.getId()) {
            case R.id.cl_user_account:
                NavigationHelper.openUserAccount(activity);
                break;
            case R.id.setting_facebook:
                // Tapping while already connected only logs; this row offers no disconnect.
                if (getActivity() != null && facebookHelper != null) {
                    if (facebookHelper.isFacebookConnected()) {
                        Log.debug(logTag, "Facebook already connected");
                    } else {
                        Log.debug(logTag, "Facebook not Connected. ");
                        facebookHelper.login(this);
                    }
                }
                break;
            case R.id.setting_redeem: {
                switchFragment(new RedeemVoucherFragment());
                break;
            }
            case R.id.setting_font_size: {
                showFontSizeDialog();
                break;
            }
            case R.id.setting_video_quality: {
                showVideoQualityDialog();
                break;
            }
            case R.id.setting_language: {
                switchFragment(new SettingLanguageFragment());
                break;
            }
            case R.id.setting_rate_table: {
                Intent rateTableIntent = new Intent(getContext(), RateTableActivity.class);
                startActivity(rateTableIntent);
                break;
            }
            case R.id.setting_rate_elvavo: {
                openRateApp();
                break;
            }
            case R.id.setting_logout:
                SystemTools.logout(getActivity());
                break;
            default:
                String clazz = (String) v.getTag();
                Class<?> fragmentClass = null;

                if (clazz != null) {
                    try {
                        fragmentClass = Class.forName(clazz);
                    } catch (ClassNotFoundException e) {
                        Log.error("Cannot find class: " + clazz);
                    }
                }

                if (fragmentClass != null) {
                    try {
                        switchFragment((Fragment) fragmentClass.newInstance());
                    } catch (Exception e) {
                        Log.error("Error on switching fragment!!!", e);
                    }
                }
                break;
        }
    }

    private void showVideoQualityDialog() {
        // The order low, medium, high sets the indexes 0, 1 and 2 used by the listener's switch;
        // reordering this array requires changing the switch too.
        final String[] items = {getString(R.string.settings_video_quality_low), getString(R.string.settings_video_quality_medium), getString(R.string.settings_video_quality_high)};

        AlertDialog.Builder builder = ElvavoDialogFactory.createAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.settings_video_quality_alert_dialog_title);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                BitRate bitRate;
                // Medium is preset as the label, so index 1 and any unexpected index need no label
                // assignment.
                String quality = getString(R.string.settings_video_quality_medium);

                switch (item) {
                    case 0:
                        bitRate = BitRate.LOW;
                        quality = getString(R.string.settings_video_quality_low);
                        break;
                    case 2:
                        bitRate = BitRate.HIGH;
                        quality = getString(R.string.settings_video_quality_high);
                        break;
                    case 1:
                    default:
                        bitRate = BitRate.MEDIUM;
                        break;
                }

                // Saved as the BitRate's string, the same form onCreateView compares against when
                // showing the current quality.
                PrefStore.putString("pref_store_video_compression_rate", bitRate.toString());
                videoQualityText.setText(quality);
            }
        });
        builder.show();
    }

    private void showFontSizeDialog() {
        Spannable small = new SpannableString(getString(R.string.settings_font_size_small));
        Spannable medium = new SpannableString(getString(R.string.settings_font_size_medium));
        Spannable large = new SpannableString(getString(R.string.settings_font_size_large));
        // Each choice is previewed at its own size relative to the chat message body size.
        // Example: a 20 px base gives 16, 20 and 24 px; the int cast truncates, so a 17 px base
        // gives 13, 17 and 20.
        int defaultTextSize = getResources().getDimensionPixelSize(R.dimen.chat_room_msg_body_size);
        small.setSpan(new AbsoluteSizeSpan((int) (0.8f * defaultTextSize)), 0, small.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        medium.setSpan(new AbsoluteSizeSpan(defaultTextSize), 0, medium.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        large.setSpan(new AbsoluteSizeSpan((int) (1.2f * defaultTextSize)), 0, large.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        final Spannable[] items = {small, medium, large};

        AlertDialog.Builder builder = ElvavoDialogFactory.createAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.ss_font_size);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                int fontSize;
                String name = getString(R.string.settings_font_size_medium);

                switch (item) {
                    case 0:
                        fontSize = 0;
                        name = getString(R.string.settings_font_size_small);
                        break;
                    case 2:
                        fontSize = 2;
                        name = getString(R.string.settings_font_size_large);
                        break;
                    case 1:
                    default:
                        fontSize = 1;
                        break;
                }

                // Stores the index 0 to 2, the same values onCreateView maps back to a label.
                PrefStore.putInt("pref_store_font_size", fontSize);
                fontSizeText.setText(name);
            }
        });
        builder.show();
    }

    private void openRateApp() {
        // Tries up to three ways to show the app's store page, each only if the one before did not
        // start: the market URI in the Play Store's own activity, the web URL in the best browser
        // from priorityList, then a system chooser for the web URL.
        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        // Try Google play
        boolean marketLaunched = false;
        boolean browserLaunched = false;
        // Both URIs use SettingUtil.packageName as the id parameter.
        String urlString = "market://details?id=" + SettingUtil.packageName;
        Uri marketUri = Uri.parse(urlString);
        String uriString = "https://play.google.com/store/apps/details?id=" + SettingUtil.packageName;
        Uri webUri = Uri.parse(uriString);

        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);

        List<ResolveInfo> intentList = activity.getPackageManager().queryIntentActivities(marketIntent, 0);

        ComponentName preferredComponent = null;

        if (intentList != null) {
            // Only the Play Store's activity is accepted, so other handlers of the market URI are
            // not used; if it matches more than once, the last match wins.
            for (ResolveInfo item : intentList) {
                if (item.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                    preferredComponent = new ComponentName(item.activityInfo.applicationInfo.packageName, item.activityInfo.name);
                }
            }
        }

        if (preferredComponent != null) {
            marketIntent.setComponent(preferredComponent);
            try {
                startActivity(marketIntent);
                marketLaunched = true;
            } catch (Exception ex) {
                marketLaunched = false;
            }
        }

        if (!marketLaunched) {
            // A lower index means a higher priority; browsers not in this list are never chosen in
            // this step.
            List<String> priorityList = new ArrayList<>();
            priorityList.add("com.google.android.browser");
            priorityList.add("org.mozilla.firefox");
            priorityList.add("com.android.browser");
            ComponentName bestChoice = null;
            int bestIndex = -1;

            Intent openBrowserIntent = new Intent(Intent.ACTION_VIEW, webUri);

            List<ResolveInfo> browserList = activity.getPackageManager().queryIntentActivities(openBrowserIntent, 0);

            if (browserList != null) {
                for (ResolveInfo browser : browserList) {
                    // Example: if the installed browsers sit at indexes 2 and 0, the first one
                    // found sets bestIndex to 2 and the second replaces it with 0, so the order of
                    // browserList does not affect the result.
                    int index = priorityList.indexOf(browser.activityInfo.applicationInfo.packageName);
                    if (index != -1) {
                        if (bestIndex == -1 || index < bestIndex) {
                            bestIndex = index;
                            bestChoice = new ComponentName(browser.activityInfo.applicationInfo.packageName, browser.activityInfo.name);
                        }
                    }
                }
            }

            if (bestChoice != null) {
                openBrowserIntent.setComponent(bestChoice);
                try {
                    startActivity(openBrowserIntent);
                    browserLaunched = true;
                } catch (Exception ex) {
                    browserLaunched = false;
                }
            }
        }


        if (!marketLaunched && !browserLaunched) {
            // The chooser is the last resort, used only when neither earlier step started an
            // activity; if it also fails, the exception is only logged.
            Intent chooserIntent = Intent.createChooser(new Intent(Intent.ACTION_VIEW, webUri), getString(R.string.SELECT_ACTION));

            try {
                startActivity(chooserIntent);
            } catch (Exception ex) {
                Log.info(logTag, ex.toString(), ex);
            }
        }
    }

    /**
     * Does nothing when the host is not MainActivity; the true flag is passed to showFragment
     * unchanged.
     */
    private void switchFragment(Fragment fragment) {
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).showFragment(fragment, true);
        }
    }

    @Override
    public void navigate() {
    }

    /**
     * Set by handleParams and handlePath respectively.
     */
    protected Map<String, String> pathMap = null;
    protected String pathName = null;

    @Override
    public void handleParams(Map<String, String> paramMap) {
        this.pathMap = paramMap;
    }

    @Override
    public void handlePath(String path) {
        this.pathName = path;
    }

    // SUBCLASSES

    private class FacebookOperationReceiver extends BroadcastReceiver {
        /**
         * Handler message codes, distinct from code 3, which messageHandler also handles.
         */
        public static final int CONNECT_SUCCESS = 1008;
        public static final int CONNECT_FAILURE = 1009;
        public static final int LOGOUT_SUCCESS = 1010;

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.debug(logTag, "<FacebookOperationReceiver> onReceive");
            String receiverIntentAction = intent.getAction();
            int message = -1;

            switch (receiverIntentAction) {
                case "com.elvavo.elvavo.social.facebook_login_complete.action":
                    message = CONNECT_SUCCESS;
                    break;
                case "com.elvavo.elvavo.social.facebook_login_failure.action":
                    message = CONNECT_FAILURE;
                    break;
                case "com.elvavo.elvavo.social.facebook_out.action":
                    message = LOGOUT_SUCCESS;
                    break;
            }

            if (message != -1) {
                // An empty message is enough because the handler redraws from the helper's current
                // state; the handler also checks isAdded() before any view work.
                messageHandler.sendEmptyMessage(message);
            }
        }
    }

    private void updateProfile() {
        // Reads the stored profile on each call and renders status and name with emoji spans from
        // their own getters. The header views are used without a null check, so this must run
        // after onCreateView, as it does from onResume.
        UserProfile profile = ElvavoDatabase.UserProfile.getProfile();
        userAccountStatusText.setText(ElvavoEmoticonUtils.toSpannable(profile.getStatus(), statusEmojiGetter));
        userAccountNameText.setText(ElvavoEmoticonUtils.toSpannable(profile.getName(), nameEmojiGetter));
        updateProfileImage(profile.getSex());
    }

    private void updateProfileImage(String sex) {
        // Needs an attached activity because the loader takes a Context. Loads the current user's
        // profile thumbnail into the header icon and passes the icon for the profile's gender to
        // the loader.
        if (getActivity() == null) {
            return;
        }

        String userId = ElvavoDatabase.User.getCurrentUser();
        String profileImageUrl = new MediaUrl(userId).getImageUrl(UserProfile.ProfileImageType.profile_thumbnail);

        GlideLoader.getInstance().loadImageAdaptive(getContext(), profileImageUrl, userAccountIcon, true, Gender.fromName(sex).getIcon(), -1d
        );
    }
}
