/*
 * Runs the app's slide-out navigation menu. It inflates the menu rows and hides the ones
 * ConfigUtils turns off. Row clicks are turned into ElvavoMenuItem values that MainActivity opens.
 * The badges, the user account row and the in-call icon are kept current from local broadcasts and
 * a database listener. It is also the responder for in-app links, turning a list of page names
 * into fragment navigation. Each row's "ClassName|pagename" tag stores a view id and fragment
 * class on a ClickedPage constant, and link handling reads these back later. The call receiver
 * lives from onViewCreated to onDestroyView; the badge listener and UI receiver live from onResume
 * to onPause.
 */
package com.elvavo.elvavo.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.elvavo.Log;
import com.elvavo.database.DBStoreTransaction;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObject;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.helper.CallHelper;
import com.elvavo.elvavo.calllog.ElvavoCallLogHelper;
import com.elvavo.elvavo.im.emoticon.EmojiImageGetter;
import com.elvavo.elvavo.im.emoticon.ElvavoEmoticonUtils;
import com.elvavo.elvavo.im.json.IElvavoURLSpanResponder;
import com.elvavo.elvavo.im.json.ElvavoURLSpan;
import com.elvavo.elvavo.main.MainActivity.ElvavoFragmentHelper;
import com.elvavo.elvavo.main.MainActivity.ElvavoMenuItem;
import com.elvavo.elvavo.maaiipath.ClickedPage;
import com.elvavo.elvavo.maaiipath.IElvavoPath;
import com.elvavo.elvavo.rateTable.RateTableActivity;
import com.elvavo.elvavo.ui.fragmentbase.IDrawerAnimationCallbacks;
import com.elvavo.elvavo.ui.fragmentbase.ElvavoFragmentBase;
import com.elvavo.elvavo.ui.profile.AccountActivity;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.NavigationHelper;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.elvavo.utils.media.MediaUrl;
import com.elvavo.elvavo.utils.media.image.Gender;
import com.elvavo.elvavo.utils.media.image.GlideLoader;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.ElvavoServiceExecutor;
import com.thefinestartist.finestwebview.FinestWebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MenuListFragment extends ElvavoFragmentBase implements View.OnClickListener, IDrawerAnimationCallbacks {

    private static final String TAG = "MenuListFragment";

    private TextView callCounterText;
    private TextView giftCounterText;
    private TextView imCounterText;
    private ImageView havingCallIcon;

    private ImageView userAccountIcon;
    private TextView userNameText;
    private TextView userStatusText;

    /**
     * Handles the profile, badge and content-switch broadcasts. It is registered only between
     * onResume and onPause, so broadcasts sent while the fragment is paused are not seen.
     */
    private UIUpdateEventListener uiUpdateListener = new UIUpdateEventListener();
    /**
     * Created in onCreate and dropped in onDestroy. It holds this fragment only through a weak
     * reference.
     */
    private BadgeChangedListener badgeListener;

    private TextView storeText;
    private ImageView storeIcon;

    private View browserRow;

    /**
     * Ids of rows whose tag split into exactly two parts, in child order. They are handed to
     * Style.applyStyle so the style knows which rows take part in highlighting.
     */
    private List<Integer> menuItemIds;

    /**
     * The item last passed to highlightMenuItem. It may be null when the content fragment maps to
     * no menu item.
     */
    private ElvavoMenuItem selectedMenuItem;
    private EmojiImageGetter smallEmojiGetter;
    private EmojiImageGetter largeEmojiGetter;

    private SlideMenuBanner banner;

    private ElvavoFragmentHelper fragmentHelper;

    /**
     * Registered on the application-context LocalBroadcastManager in onViewCreated and removed in
     * onDestroyView.
     */
    private CallSessionReceiver callSessionReceiver = new CallSessionReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.info(TAG, "onCreate");
        // A retained instance keeps its fields, such as badgeListener and fragmentHelper, across
        // configuration changes. onCreate does not run again for it; only the views are rebuilt in
        // onCreateView.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        badgeListener = new BadgeChangedListener(this);
        fragmentHelper = new ElvavoFragmentHelperImp();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.info(TAG, "onCreateView");
        // A new style is made for each view. highlightMenuItem skips styling while this is still
        // null.
        style = new SlideMenuStyle();

        View v = inflater.inflate(R.layout.menu_list, container, false);
        giftCounterText = (TextView) v.findViewById(R.id.gift_counter_text);
        callCounterText = (TextView) v.findViewById(R.id.call_counter_text);
        imCounterText = (TextView) v.findViewById(R.id.im_counter_text);
        havingCallIcon = (ImageView) v.findViewById(R.id.having_call_icon);
        userAccountIcon = (ImageView) v.findViewById(R.id.user_account_row_icon);
        userNameText = (TextView) v.findViewById(R.id.tv_user_name);
        userStatusText = (TextView) v.findViewById(R.id.user_status);
        storeText = (TextView) v.findViewById(R.id.menu_row_store_text);
        storeIcon = (ImageView) v.findViewById(R.id.menu_row_store_icon);
        browserRow = v.findViewById(R.id.browser_row);

        // The store label has the app name filled in, and the same text serves as the icon's
        // content description.
        String label = getString(R.string.STORE, getString(R.string.app_name));
        storeText.setText(label);
        storeIcon.setContentDescription(label);

        // A row turned off by ConfigUtils is only set to GONE. It stays a child of the menu group,
        // so initMenuItems still registers it and adds its click listener.
        if (!ConfigUtils.isMenuItemAvailable(ElvavoMenuItem.setting)) {
            v.findViewById(R.id.settings_row).setVisibility(View.GONE);
        }

        if (!ConfigUtils.isMenuItemAvailable(ElvavoMenuItem.calls)) {
            v.findViewById(R.id.call_log_row).setVisibility(View.GONE);
        }

        if (!ConfigUtils.isMenuItemAvailable(ElvavoMenuItem.contacts)) {
            v.findViewById(R.id.contacts_row).setVisibility(View.GONE);
        }

        if (!ConfigUtils.isMenuItemAvailable(ElvavoMenuItem.find_friends)) {
            v.findViewById(R.id.add_friends_row).setVisibility(View.GONE);
        }

        if (!ConfigUtils.isMenuItemAvailable(ElvavoMenuItem.dial_pad)) {
            v.findViewById(R.id.keypad_row).setVisibility(View.GONE);
        }

        if (!ConfigUtils.isMenuItemAvailable(ElvavoMenuItem.chats)) {
            v.findViewById(R.id.chats_row).setVisibility(View.GONE);
        }

        if (!ConfigUtils.isMenuItemAvailable(ElvavoMenuItem.store)) {
            v.findViewById(R.id.store_row).setVisibility(View.GONE);
        }

        // The browser row is shown only when debug options are enabled, although onClick still
        // maps it to ElvavoMenuItem.browser.
        if (!ConfigUtils.isDebugOptionEnabled()) {
            browserRow.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.info(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        // Emoji sizes are 14 for the status line and 22 for the name. Both getters must exist
        // before onResume calls updateUserInfo, which builds spans with them.
        smallEmojiGetter = new EmojiImageGetter(14, ApplicationClass.getInstance());
        largeEmojiGetter = new EmojiImageGetter(22, ApplicationClass.getInstance());

        setupBanner(view);

        initMenuItems(view);

        // The initial state is read directly because any start or end call broadcast sent before
        // the receiver below is registered would otherwise be missed.
        setCallIconVisible(CallHelper.isCallInProgress());

        // The responder is set statically, so only one responder is active at a time;
        // onDestroyView clears it.
        ElvavoURLSpan.setResponder(urlSpanResponder);

        // The application context keeps this registration independent of the activity.
        // onDestroyView must unregister through the same application-context manager.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ApplicationClass.getInstance());

        IntentFilter filter = new IntentFilter();
        filter.addAction("action_start_call_event");
        filter.addAction("action_end_call_event");

        manager.registerReceiver(callSessionReceiver, filter);
    }

    private Style style;

    /**
     * Every child of the menu group goes through registerMenuItem. The user account row gets a
     * click listener only: its tag is not parsed and its id is not added to menuItemIds.
     */
    private void initMenuItems(View v) {
        ViewGroup menuItemsViewGroup = (ViewGroup) v.findViewById(R.id.slide_menu_items_view);
        // The child count is only a capacity hint; rows whose tags do not parse are left out of
        // the list.
        menuItemIds = new ArrayList<Integer>(menuItemsViewGroup.getChildCount());

        View view = v.findViewById(R.id.user_account_row);
        view.setOnClickListener(this);

        for (int i = 0; i < menuItemsViewGroup.getChildCount(); i++) {
            View menuRow = menuItemsViewGroup.getChildAt(i);
            registerMenuItem(menuRow);
        }
    }

    /**
     * Every non-null row gets the click listener whatever its tag. A tag such as
     * "a.b.SomeFragment|Chats" splits on the literal pipe into two parts. The second part is
     * lowercased to "chats" and looked up with ClickedPage.valueOf. That constant then stores the
     * row id and the loaded class.
     */
    private void registerMenuItem(View rowView) {
        if (rowView != null) {
            rowView.setOnClickListener(this);
            Object object = rowView.getTag();
            if (object instanceof String) {
                String[] tagInfo = ((String) object).split("\\|");
                if (tagInfo.length == 2) {
                    try {
                        String pathName = tagInfo[1].toLowerCase();
                        int id = rowView.getId();
                        // The class is loaded before the enum lookup, so a ClassNotFoundException
                        // leaves both the view id and the fragment class unset on that page. An
                        // unknown page name makes valueOf throw IllegalArgumentException, which
                        // this catch does not handle.
                        Class clazz = Class.forName(tagInfo[0]);
                        ClickedPage page = ClickedPage.valueOf(pathName);
                        // These values are stored on a shared enum constant. handleSinglePage
                        // reads the view id back and onInAppLink reads the fragment class back.
                        page.setViewId(id);
                        page.setFragmentClass(clazz);
                    } catch (ClassNotFoundException e) {
                        Log.error("ClassNotFound for [" + tagInfo[0] + "]", e);
                    }
                    // The row id is added whenever the tag had two parts, even after a
                    // ClassNotFoundException was logged.
                    menuItemIds.add(rowView.getId());
                }
            }
        }
    }

    @Override
    public void onDrawerDragging() {
        // The banner is paused while the drawer moves and resumed once it is idle. setBannerActive
        // does nothing unless the web banner is configured.
        setBannerActive(false);
    }

    @Override
    public void onDrawerIdle() {
        setBannerActive(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Log.info(TAG, "onPrepareOptionsMenu");

        // The action bar is reset only while this fragment is the active one. The cast requires
        // the host to be an AppCompatActivity.
        if (isActiveFragment()) {
            Log.info(TAG, "onPrepareOptionsMenu Displaying options Menu");

            ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_menu);
            actionBar.setTitle(R.string.app_name);
        }
    }

    @Override
    public void onResume() {
        Log.info(TAG, "onResume");
        super.onResume();

        // The banner is started only when canProceed allows it. Badge and profile registration
        // below happen either way.
        if(canProceed()) {
            setBannerActive(true);
        }

        // The listener is added for the StoreTransaction table only. onPause removes it from all
        // tables, which covers this one.
        ManagedObjectContext.addListener(ElvavoTable.StoreTransaction, badgeListener);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.elvavo.elvavo.event.content_switched");
        filter.addAction("com.elvavo.elvavo.event.user_profile_updated");
        filter.addAction("com.elvavo.elvavo.main.broadcast.update.miss.call.badge");
        filter.addAction("com.elvavo.elvavo.main.broadcast.update.msg.count.notification");
        // The receiver is registered through the activity's context here, and onPause unregisters
        // it through getActivity again.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(uiUpdateListener, filter);

        final FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {

            final Fragment targetFragment =  ((MainActivity) activity).getContentFragment();

            // The menu item that maps to the current content fragment's class is highlighted. If
            // there is no content fragment or no mapping, null is passed and the style receives
            // row id 0.
            highlightMenuItem(targetFragment != null && fragmentHelper.getMenuItemFor(targetFragment.getClass()) != null?fragmentHelper
                    .getMenuItemFor(targetFragment.getClass()) : null);
        } else {
            highlightMenuItem(null);
        }
        // Counting unread rooms is submitted to ElvavoServiceExecutor. The badge is set from a task
        // handed to post rather than inside the submitted task.
        ElvavoServiceExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final int chatCount = ManagedObjectFactory.ChatMessage.countUnreadRooms();
                ElvavoServiceExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        updateMissedMessageBadge(chatCount);
                    }
                });
            }
        });
        // Type 0 refreshes the avatar, name, status, gift badge and missed-call badge together.
        updateUserInfo(0);
    }

    @Override
    public void onPause() {
        Log.info(TAG, "onPause");
        super.onPause();

        setBannerActive(false);
        // This undoes the addListener call in onResume, so store changes do not reach the fragment
        // while it is paused.
        ManagedObjectContext.removeListenerFromAllTables(badgeListener);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(uiUpdateListener);
    }

    @Override
    public void onDestroyView() {
        Log.info(TAG, "onDestroyView");
        super.onDestroyView();

        // Clearing the static responder stops in-app links from reaching this fragment once its
        // view is gone.
        ElvavoURLSpan.setResponder(null);

        //Unregister call session receiver
        LocalBroadcastManager.getInstance(ApplicationClass.getInstance()).unregisterReceiver(callSessionReceiver);
    }

    @Override
    public void onDestroy() {
        Log.info(TAG, "onDestroy");
        super.onDestroy();
        // The listener was already removed in onPause; only the reference is dropped here.
        badgeListener = null;
    }

    /* View.OnClickListener Interface */

    @Override
    public void onClick(View v) {
        onClick(v.getId());
    }

    /**
     * handleSinglePage also uses this private overload, passing view ids stored on ClickedPage, so
     * links and taps share one path.
     */
    private void onClick(int viewId) {
        final FragmentActivity activity = getActivity();

        // A host other than MainActivity, or none at all, makes clicks do nothing.
        if (!(activity instanceof MainActivity)) {
            Log.warn(TAG, "ApplicationClass or MainActivity was released!!!");
            return;
        }

        MainActivity mainActivity = (MainActivity) activity;
        ElvavoMenuItem menuItem = null;

        switch (viewId) {
            case R.id.chats_row:
                menuItem = ElvavoMenuItem.chats;
                break;
            case R.id.store_row:
                menuItem = ElvavoMenuItem.store;
                break;
            case R.id.call_log_row:
                menuItem = ElvavoMenuItem.calls;
                break;
            case R.id.contacts_row:
                menuItem = ElvavoMenuItem.contacts;
                break;
            case R.id.settings_row:
                menuItem = ElvavoMenuItem.setting;
                break;
            case R.id.browser_row:
                menuItem = ElvavoMenuItem.browser;
                break;
            case R.id.add_friends_row:
                menuItem = ElvavoMenuItem.find_friends;
                break;
            case R.id.keypad_row:
                // During a call the keypad row reopens the existing call screen and returns.
                // Otherwise the keypad opens directly and menuItem stays null. The user account
                // row works the same way, so openMenuItem is skipped for both. Unknown ids also
                // leave menuItem null and do nothing.
                if (CallHelper.isCallInProgress()) {
                    CallHelper.startExistedCallScreen(mainActivity);
                    return;
                } else {
                    NavigationHelper.openKeypad(mainActivity);
                }
                break;
            case R.id.user_account_row:
                NavigationHelper.openUserAccount(mainActivity);
                break;
        }

        if (menuItem != null) {
            mainActivity.openMenuItem(menuItem);
        }
    }

    /**
     * Maps an item back to its row id, the reverse of onClick's switch. An item with no case here,
     * or null, leaves the id at 0.
     */
    private void highlightMenuItem(ElvavoMenuItem menuItem) {
        selectedMenuItem = menuItem;
        int menuItemId = 0;
        if (menuItem != null) {
            switch (menuItem) {
                case chats:
                    menuItemId = R.id.chats_row;
                    break;
                case store:
                    menuItemId = R.id.store_row;
                    break;
                case calls:
                    menuItemId = R.id.call_log_row;
                    break;
                case contacts:
                    menuItemId = R.id.contacts_row;
                    break;
                case setting:
                    menuItemId = R.id.settings_row;
                    break;
                case browser:
                    menuItemId = R.id.browser_row;
                    break;
                case find_friends:
                    menuItemId = R.id.add_friends_row;
                    break;
                case dial_pad:
                    menuItemId = R.id.keypad_row;
                    break;
            }
        }

        // style is null until onCreateView has run, and highlighting is skipped then.
        if (style != null) {
            style.applyStyle(getActivity(), menuItemId, getView(), menuItemIds);
        }
    }

    private void setupBanner(View view) {
        banner = (SlideMenuBanner) view.findViewById(R.id.slide_menu_web_view);
        ImageView customBanner = (ImageView) view.findViewById(R.id.slide_menu_custom_banner);

        // When the "menu_banner" preference is false, neither banner view changes visibility and
        // both keep their layout defaults.
        if (PrefStore.getBoolean("menu_banner", true)) {
            if (getResources().getBoolean(R.bool.slide_menu_banner)) {

                // The custom banner is a static image. Tapping it opens the URL from resources in
                // FinestWebView, and an empty URL only logs an error.
                if (getResources().getBoolean(R.bool.conf_slide_menu_custom_banner)) {

                    banner.setVisibility(View.GONE);
                    customBanner.setVisibility(View.VISIBLE);

                    customBanner.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String clientCmd = getResources().getString(R.string.conf_sliding_menu_banner_url);

                            if (TextUtils.isEmpty(clientCmd))
                                Log.error(TAG, "Custom banner url is not provided, do nth.");
                            else {
                                FinestWebView.Builder builder = new FinestWebView.Builder(getContext());
                                builder.show(clientCmd);
                            }
                        }
                    });

                } else {

                    // The web banner is started with a query pattern holding three %s
                    // placeholders, for the language, country and appId keys.
                    banner.initialize(getString(R.string.banner_base_url) + "/banner.php?language=%s&country=%s&os=android&appId=%s");
                    customBanner.setVisibility(View.GONE);

                }

            } else {
                banner.setVisibility(View.GONE);
                customBanner.setVisibility(View.GONE);
            }
        }
    }

    private void setBannerActive(boolean active) {
        // This checks the same two resource flags as setupBanner and acts only for the web banner.
        // It does not read the "menu_banner" preference.
        if (getResources().getBoolean(R.bool.slide_menu_banner) && !getResources().getBoolean(R.bool.conf_slide_menu_custom_banner)) {
            if (active) {
                banner.show();
            } else {
                banner.hide();
            }
        }
    }

    private final IElvavoURLSpanResponder urlSpanResponder = new IElvavoURLSpanResponder() {
        @Override
        public void onInAppLink(String path, Map<String, String> params, List<String> pageNames) {
            try {
                // A single page name with no path and no params is handled like a row tap through
                // handleSinglePage. Anything else goes through the full page walk below.
                if (pageNames.size() == 1 && TextUtils.isEmpty(path) && params.isEmpty()) {
                    handleSinglePage(pageNames.get(0));

                } else {
                    final MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity == null) {
                        com.elvavo.Log.error(TAG, "MenuListFragment has been released.");
                        return;
                    }

                    // keep_content is true only when its value is exactly "0". show_content and
                    // retain_back_stack default to true and become false only with "0". A missing
                    // key gives null from get, which "0".equals rejects. For example, params of
                    // only keep_content=0 gives keepContent true, showContent true and retainBack
                    // true.
                    final boolean keepContent = "0".equals(params.get("keep_content"));
                    final boolean showContent = !"0".equals(params.get("show_content"));
                    final boolean retainBack = !"0".equals(params.get("retain_back_stack"));

                    // Each "break" inside this switch leaves only the switch, so the loop still
                    // goes on to the next page name. Any exception, such as an unknown page name
                    // or a fragment that does not implement IElvavoPath, drops the remaining pages
                    // and is logged with the page list only.
                    for (int i = 0; i < pageNames.size(); i++) {
                        String pathName = pageNames.get(i).toLowerCase();
                        // ClickedPage path names are lowercase
                        final ClickedPage clickedPage = ClickedPage.valueOf(pathName);

                        switch (clickedPage) {
                            // The rate table opens as its own activity. The SMS-tab extra is added
                            // only when path is non-empty, and it is true when path equals "sms"
                            // in any case.
                            case rate_table:
                                Intent intent = new Intent(getContext(), RateTableActivity.class);
                                if (!TextUtils.isEmpty(path))
                                    intent.putExtra("extra_jump_to_sms_tab", path.equalsIgnoreCase("sms"));
                                startActivity(intent);
                                break;
                            default:
                                // The fragment class is the one registerMenuItem stored. It is
                                // null when no row registered this page or its class failed to
                                // load.
                                Class<?> clazz = clickedPage.getFragmentClass();
                                if (clazz == null) {
                                    com.elvavo.Log.error(TAG, "No definition for path : " + pathName);
                                    break;

                                } else {
                                    Fragment fragment = mainActivity.findOrCreateFragment(clazz, true);
                                    // For the first page, when it is also the last, path and
                                    // params go to the fragment. If that page is navigable and
                                    // already the content fragment, it navigates in place and
                                    // showFragment is skipped. Otherwise a navigable page with a
                                    // menu item opens through showFragmentForMenuItem, and any
                                    // other page through showFragment. For pages A and B, A is
                                    // shown first, then B receives path and params and is shown.
                                    if (i == 0) {
                                        if (i == pageNames.size() - 1) {
                                            IElvavoPath elvavoPath = (IElvavoPath) fragment;
                                            elvavoPath.handlePath(path);
                                            elvavoPath.handleParams(params);

                                            //  If there is no successive path to navigate to, use navigate() to trigger
                                            //  navigation into the specified path if this fragment can be directly
                                            //  found in content frame.
                                            if (ClickedPage.isNavigablePage(pathName)
                                                    && clazz.isInstance(mainActivity.getContentFragment())) {
                                                elvavoPath.navigate();
                                                mainActivity.showDrawer(1);
                                                break;
                                            }
                                        }

                                        if (ClickedPage.isNavigablePage(pathName)
                                                && fragmentHelper.getMenuItemFor(fragment.getClass()) != null) {
                                            mainActivity.showFragmentForMenuItem(fragmentHelper
                                                    .getMenuItemFor(fragment.getClass()), fragment);
                                            break;
                                        }
                                    } else if (i == pageNames.size() - 1) {
                                        // Only the last of several pages receives the path and
                                        // params; middle pages are only shown.
                                        IElvavoPath elvavoPath = (IElvavoPath) fragment;
                                        elvavoPath.handlePath(path);
                                        elvavoPath.handleParams(params);
                                    }
                                    mainActivity.showFragment(fragment, retainBack, showContent, keepContent);
                                    break;
                                }
                        }
                    }
                }
            } catch (Exception e) {
                Log.error(TAG, "Handle ElvavoPath error. " + pageNames.toString());
            }
        }

        // A page whose view id was stored by registerMenuItem is opened as if its row were tapped.
        // Without an id, only chats, call_history and contacts are opened, and any other page is
        // ignored.
        public void handleSinglePage(String name) {
            // An unknown name makes valueOf throw. When this is called from onInAppLink, the outer
            // catch logs it.
            ClickedPage clickedPage = ClickedPage.valueOf(name.toLowerCase());
            Integer id = clickedPage.getViewId();

            if (id != null) {
                onClick(id);
            } else if (getActivity() instanceof MainActivity) {
                final MainActivity mainActivity = (MainActivity) getActivity();
                switch (clickedPage) {
                    case chats:
                        mainActivity.openMenuItem(ElvavoMenuItem.chats);
                        break;
                    case call_history:
                        mainActivity.openMenuItem(ElvavoMenuItem.calls);
                        break;
                    case contacts:
                        mainActivity.openMenuItem(ElvavoMenuItem.contacts);
                        break;
                }
            }

        }
    };

    private void updateUserInfo(int updateType) {
        // Returns before touching any view or reading the profile when the fragment is not
        // attached.
        if (!isAdded()) {
            Log.debug(TAG, "MenuListFragment is not added");
            return;
        }

        // The profile is read again on each call, so each refresh shows the stored values.
        final UserProfile userProfile = ElvavoDatabase.UserProfile.getProfile();
        // 33: avatar, 22: name, 11: status
        switch (updateType) {
            case 33:
                loadUserAvatar(userProfile.getSex());
                break;

            case 22:
                userNameText.setText(ElvavoEmoticonUtils.toSpannable(userProfile.getName(), largeEmojiGetter));
                break;

            case 11:
                // A single status update shows an empty status as is. Only the full refresh below
                // replaces it with the placeholder string.
                userStatusText.setText(ElvavoEmoticonUtils.toSpannable(userProfile.getStatus(), smallEmojiGetter));
                break;
        }

        // Update all Account Info if updateType equal to 0 (default value)
        if (updateType == 0) {
            Log.info(TAG, "Update User Account row");

            loadUserAvatar(userProfile.getSex());

            String status = userProfile.getStatus();
            if(Strings.isNullOrEmpty(status)) {
                status = getString(R.string.ss_status_state);
            }
            userNameText.setText(ElvavoEmoticonUtils.toSpannable(userProfile.getName(), largeEmojiGetter));
            userStatusText.setText(ElvavoEmoticonUtils.toSpannable(status, smallEmojiGetter));
        }

        // Badges refresh for type 0 or when the type equals a row id. The profile codes 33, 22 and
        // 11 never refresh badges; updateUserInfo(22) sets only the name.
        if (updateType == 0 || updateType == R.id.store_row) {
            updateChatsBadge();
        }

        if (updateType == 0 || updateType == R.id.call_log_row) {
            updateMissedCallBadge();
        }
    }

    /**
     * The gift counter shows the count of unviewed claims over all store transactions, since the
     * filter argument is null. At zero it is set to GONE, whereas the other two badges use
     * INVISIBLE and keep their space.
     */
    private void updateChatsBadge() {
        Log.debug(TAG, "Update Chats row");

        int count = ManagedObjectFactory.StoreTransaction.countUnviewedClaims(null);
        if(count > 0) {
            giftCounterText.setVisibility(View.VISIBLE);
            giftCounterText.setText(String.valueOf(count));
        } else {
            giftCounterText.setVisibility(View.GONE);
        }
    }

    /**
     * Counts are capped in the text: 5 shows "5", 99 shows "99", and 100 or more shows "99+". Zero
     * and negative counts hide the badge.
     */
    private void updateMissedMessageBadge(int count) {
        Log.info(TAG, "Update missed msg badge count to " + count);
        if (count <= 0) {
            imCounterText.setVisibility(View.INVISIBLE);
        } else {
            imCounterText.setVisibility(View.VISIBLE);
            if(count < 100) {
                imCounterText.setText(String.valueOf(count));
            } else {
                imCounterText.setText("99+");
            }
        }
    }

    private void updateMissedCallBadge() {
        // The missed-call count is read on the calling thread. The badge uses the same 99+ cap and
        // the same hiding rule as the message badge.
        int count = ElvavoCallLogHelper.getMissedCallCount(getContext());
        Log.info(TAG, "Update missed call badge count to " + count);
        if (count <= 0) {
            callCounterText.setVisibility(View.INVISIBLE);
        } else {
            callCounterText.setVisibility(View.VISIBLE);
            if(count < 100) {
                callCounterText.setText(String.valueOf(count));
            } else {
                callCounterText.setText("99+");
            }
        }
    }

    /* Load user avatar image
     */
    private void loadUserAvatar(String gender) {
        // Returns when the fragment is detached, before any database read or image load.
        if (getActivity() == null) {
            return;
        }

        String userId = ElvavoDatabase.User.getCurrentUser();
        // The URL depends only on the current user id. The gender argument only chooses the
        // placeholder icon shown by the loader.
        String url = new MediaUrl(userId).getImageUrl(UserProfile.ProfileImageType.profile_thumbnail);
        GlideLoader.getInstance().loadImageAdaptive(getContext(),
                url,
                userAccountIcon,
                true,
                Gender.fromName(gender).getIcon(),
                -1.0);
    }

    /**
     * A static class holding the fragment weakly, so the ManagedObjectContext registration does
     * not keep a destroyed fragment alive.
     */
    private static class BadgeChangedListener implements ManagedObjectContext.ManagedObjectListener {

        private final WeakReference<MenuListFragment> fragmentRef;

        public BadgeChangedListener(MenuListFragment menuListFragment) {
            fragmentRef = new WeakReference<MenuListFragment>(menuListFragment);
        }

        @Override
        public void onChanged(ManagedObject managedObject) {
            final MenuListFragment menuListFragment = fragmentRef.get();
            if (menuListFragment == null) {
                Log.debug(TAG, "menuListFragment has been released.");
                return;
            }

            FragmentActivity activity = menuListFragment.getActivity();
            if (activity == null) {
                Log.debug(TAG, "menuListFragment has been released from activity.");
                return;
            }

            // Only store transaction changes update the badge. runOnUiThread makes the view update
            // happen on the main thread, whatever thread delivered the change.
            if (managedObject instanceof DBStoreTransaction) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        menuListFragment.updateChatsBadge();
                    }
                });
            }
        }
    }

    /**
     * An inner receiver that calls the fragment's methods directly. It only receives broadcasts
     * while registered between onResume and onPause.
     */
    private class UIUpdateEventListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.elvavo.elvavo.event.user_profile_updated":
                    AccountActivity.ProfileItem profileItem =
                            (AccountActivity.ProfileItem) intent.getSerializableExtra("updated_item");

                    // Each profile item refreshes only its own part. Any other item refreshes the
                    // avatar, name and status in three separate calls.
                    switch (profileItem) {
                        case ProfileImage:
                            updateUserInfo(33);
                            break;
                        case Name:
                            updateUserInfo(22);
                            break;
                        case Status:
                            updateUserInfo(11);
                            break;
                        default:
                            updateUserInfo(33);
                            updateUserInfo(22);
                            updateUserInfo(11);
                    }
                    break;

                case "com.elvavo.elvavo.main.broadcast.update.miss.call.badge":
                    Log.info(TAG, "Receive intent BROADCAST_UPDATE_MISS_CALL_BADGE");
                    updateMissedCallBadge();
                    break;

                case "com.elvavo.elvavo.main.broadcast.update.msg.count.notification":
                    Log.info(TAG, "Receive intent BROADCAST_UPDATE_MSG_COUNT_NOTIFICATION");
                    // A missing count extra reads as 0, which hides the message badge.
                    updateMissedMessageBadge(intent.getIntExtra("count", 0));
                    break;

                case "com.elvavo.elvavo.event.content_switched":
                    // The instanceof check also rules out a missing extra. An item turned off by
                    // ConfigUtils is not highlighted.
                    if(intent.getSerializableExtra("menu_item") instanceof ElvavoMenuItem) {
                        ElvavoMenuItem menuItem = (ElvavoMenuItem) intent.getSerializableExtra("menu_item");
                        Log.info(TAG, "Receive intent ACTION_SWITCH_CONTENT, ElvavoMenuItem=" + menuItem.name());
                        if (ConfigUtils.isMenuItemAvailable(menuItem)) {
                            highlightMenuItem(menuItem);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Called with the row id to highlight, or 0 for none, along with the fragment's root view and
     * the ids of the registered rows.
     */
    public static interface Style {
        void applyStyle(Context context, int menuItemId, View view, List<Integer> menuItemIds);
    }

    /**
     * Returns null when nothing is highlighted.
     */
    public ElvavoMenuItem getSelectedMenuItem() {
        return selectedMenuItem;
    }

    /**
     * The action strings must match the filter built in onViewCreated, or call events will not
     * reach this receiver.
     */
    private class CallSessionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "action_start_call_event":
                    Log.info(TAG, "Received CallManager.ACTION_START_CALL_EVENT");
                    setCallIconVisible(true);
                    break;
                case "action_end_call_event":
                    Log.info(TAG, "Received CallManager.ACTION_END_CALL_EVENT");
                    setCallIconVisible(false);
                    break;
            }
        }
    }

    /**
     * GONE removes the icon from layout, unlike the INVISIBLE used by the message and missed-call
     * badges.
     */
    private void setCallIconVisible(boolean visible) {
        if (visible) {
            havingCallIcon.setVisibility(View.VISIBLE);
        } else {
            havingCallIcon.setVisibility(View.GONE);
        }
    }
}
