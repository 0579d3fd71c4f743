/*
 * Hosts the chat room's share panel: a tab host with one tab per enabled share type, a sub-tab for
 * each downloaded package of an asset type, optional store home buttons and a settings button. The
 * panel does nothing until attach runs. attach creates the presenter and subscriptions, builds the
 * tab list on an IO thread, installs it on the main thread and listens for asset change
 * broadcasts. Each such broadcast rebuilds the tabs and reselects the previous upper tab. Tab
 * changes and item clicks go to the presenter, which calls back into the View methods at the end
 * to reach the chat room fragment. cleanup releases the tab host, cancels pending builds and
 * unregisters the receiver.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.share;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elvavo.asset.dto.IAssetPackage;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.fragment.chatRoom.ChatRoomFragment;
import com.elvavo.elvavo.im.ui.MultiTabHost;
import com.elvavo.elvavo.im.ui.sharepanel.ChatRoomSharePanelTabFactory;
import com.elvavo.elvavo.im.ui.sharepanel.IChatRoomSharePanelOnItemClickListener;
import com.elvavo.elvavo.im.ui.sharepanel.SharePanelType;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.store.fragment.EditModeFragment;
import com.elvavo.elvavo.store.fragment.StorefrontTabObject;
import com.elvavo.elvavo.store.fragment.TabObjectBase;
import com.elvavo.elvavo.store.fragment.ui.ResponsiveUiHelper;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.ImageUtils;
import com.elvavo.elvavo.utils.LocationUtil;
import com.elvavo.elvavo.utils.asset.AssetUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class SharePanelView extends FrameLayout implements SharePanelPresenter.View {

    private static final String TAG = "SharePanelView";

    /**
     * Owning fragment; the View callbacks act on its activity, input panel and message list.
     */
    private ChatRoomFragment chatRoomFragment;
    private SharePanelPresenter presenter;

    private MultiTabHost tabHost;

    private View upperHomeTab;
    private View lowerSettingsTab;
    private View lowerHomeTab;
    /**
     * Holds the tab-building subscriptions so cleanup can cancel a build still in flight; created
     * in attach.
     */
    private CompositeSubscription subscriptions;

    public SharePanelView(Context context) {
        super(context);

        initView(context);
    }

    public SharePanelView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    public SharePanelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context);
    }

    /**
     * Every constructor runs this, so tabHost is set before attach or the background setters are
     * called.
     */
    private void initView(Context context) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.chat_room_share_panel, this);

        tabHost = (MultiTabHost) view.findViewById(R.id.share_panel);
        tabHost.setBgColor(getResources().getColor(R.color.chatroom_share_panel_bg));
    }

    /**
     * Must run before the panel is used: subscriptions must exist before updateTabs adds to it,
     * and the presenter must exist before any tab or item event arrives.
     */
    public void attach(ChatRoomFragment chatRoomFragment, ElvavoChatRoom chatRoom) {
        this.chatRoomFragment = chatRoomFragment;

        this.subscriptions = new CompositeSubscription();
        this.presenter = new SharePanelPresenterImpl(this,
                getContext(),
                chatRoom,
                LocationUtil.getInstance(getContext()));

        // This is the first build, so its result goes to setupShareViewPanel rather than the
        // refresh path.
        updateTabs(false);

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(assetChangedReceiver,
                new IntentFilter("com.elvavo.elvavo.event.asset_changed"));
    }

    public void setShareViewPanelBgDrawable(Drawable bgDrawable) {
        tabHost.setBgDrawable(bgDrawable);
    }

    public void setShareViewPanelBgColor(int color) {
        tabHost.setBgColor(color);
    }

    /**
     * Can be called before attach, since each step checks that its object exists; the receiver is
     * unregistered only if attach ran, because attach sets chatRoomFragment before registering it.
     */
    public void cleanup() {
        if (tabHost != null) {
            tabHost.release();
        }
        if (subscriptions != null) {
            // Cancels a tab build still running, so its result never reaches the released tab
            // host.
            subscriptions.unsubscribe();
        }
        if (chatRoomFragment != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(assetChangedReceiver);
        }
    }

    /**
     * Builds the tab list off the main thread and installs it on the main thread; updateContent
     * chooses between refresh (true) and first setup (false).
     */
    private void updateTabs(final boolean updateContent) {

        // Column count used to size the top-level tabs: e.g. the store button plus four enabled
        // share types gives five columns.
        final int tabsCount = (ConfigUtils.isStoreMenuItemEnabled() ? 1 : 0) +
                ConfigUtils.countEnabledSharePanelTypes();

        Subscription subscription = Observable.fromCallable(new Callable<List<TabObjectBase>>() {
            @Override
            public List<TabObjectBase> call() throws Exception {

                final ChatRoomSharePanelTabFactory tabFactory = new ChatRoomSharePanelTabFactory(
                        getContext(), itemClickListener);

                final List<TabObjectBase> tabContech = new ArrayList<>();

                // Tabs follow the enum's declaration order and skip the types disabled in config.
                for (SharePanelType sharePanelType : SharePanelType.values()) {

                    if (ConfigUtils.isSharePanelTypeEnabled(sharePanelType)) {
                        final TabObjectBase tab = new TabObjectBase();
                        tab.setTabContentFactory(tabFactory);
                        tab.setView(createTabView(sharePanelType, tabsCount));

                        // The emoticon tab gets a string with a fixed second part, which the
                        // presenter's onTabChanged cuts back to the part before the bar; asset
                        // tabs keep the enum as their data.
                        if (sharePanelType == SharePanelType.emoticon) {
                            tab.setData(sharePanelType + "|emoticon_preinstalled");
                        } else {
                            tab.setData(sharePanelType);

                            // Every packages under VoiceSticker, Sticker and Animations
                            // will be a sub tab to the tabs
                            final List<IAssetPackage> downloadedPackages = AssetUtils
                                    .getPackagesForCategory(sharePanelType.name());

                            if (!downloadedPackages.isEmpty()) {

                                final List<TabObjectBase> subTabs = new ArrayList<>();

                                for (IAssetPackage iapp : downloadedPackages) {
                                    final TabObjectBase subTab = new TabObjectBase();
                                    final String packageId = iapp.getPackageId();
                                    // Sub-tab data has the form type name, bar, package id, e.g.
                                    // "sticker|pkg1", so the presenter can recover the parent type
                                    // from it.
                                    subTab.setData(sharePanelType.name() + "|" + packageId);
                                    subTab.setTabContentFactory(tabFactory);

                                    final View subTabView =
                                            createAssetTabView(iapp.getPackageTabIconPath());
                                    subTab.setView(subTabView);

                                    subTabs.add(subTab);
                                }

                                tab.setSubTabs(subTabs);
                            }
                        }

                        tabContech.add(tab);
                    }
                }

                return tabContech;
            }

        }).subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Action1<List<TabObjectBase>>() {

              @Override
              public void call(List<TabObjectBase> tabContent) {

                  // This runs on the main thread because of observeOn, so the tab host can be
                  // changed here.
                  if (updateContent) {
                      updateTabs(tabContent);
                  } else {
                      setupShareViewPanel(tabContent);
                  }
              }
          });

        subscriptions.add(subscription);
    }

    @SuppressLint("InflateParams")
    private View createTabView(SharePanelType sharePanelType, int tabCount) {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without a parent, which is why the InflateParams lint warning is suppressed.
        View view = inflater.inflate(R.layout.custom_tab_widget_bottom, null);
        view.setBackgroundColor(Color.TRANSPARENT);
        // Top-level tabs split the width by column count, while package sub-tabs and the lower
        // buttons use the default tile width.
        ResponsiveUiHelper.setColumnWidth(view, tabCount);

        ImageView iconView = (ImageView) view.findViewById(R.id.tabIndicator);

        int drawableResId = 0;
        switch (sharePanelType) {
            case emoticon:
                drawableResId = R.drawable.store_tab_emoticon;
                break;
            case voice_sticker:
                drawableResId = R.drawable.store_tab_audioeffect;
                break;
            case animation:
                drawableResId = R.drawable.store_tab_animation;
                break;
            case sticker:
                drawableResId = R.drawable.store_tab_sticker;
                break;
        }

        Drawable tabDrawable = ImageUtils.createStoreTabDrawable(getContext(), drawableResId);
        iconView.setImageDrawable(tabDrawable);

        return view;
    }

    @SuppressLint("InflateParams")
    private View createAssetTabView(String tabIconPath) {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.custom_tab_widget_bottom, null);
        view.setBackgroundColor(Color.TRANSPARENT);
        ResponsiveUiHelper.setDefaultTileWidth(view);

        ImageView iconView = (ImageView) view.findViewById(R.id.tabIndicator);

        // The icon is loaded from the downloaded package's file path, not from a bundled resource.
        Drawable tabDrawable = ImageUtils.createStateDrawableFromPath(tabIconPath);
        iconView.setImageDrawable(tabDrawable);

        return view;
    }

    private BroadcastReceiver assetChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // Broadcasts with no action are ignored; the asset changed action rebuilds the tabs
            // through the refresh path.
            if (action != null) {
                switch (action) {
                    case "com.elvavo.elvavo.event.asset_changed":
                        updateTabs(true);
                        break;
                }
            }
        }
    };

    private void updateTabs(List<TabObjectBase> tabContents) {

        // The upper tab index is saved before the content is replaced so the same position can be
        // reselected; it points at the same tab only if the upper tab order is unchanged.
        int prevTabIndex = tabHost.getCurrentUpperTab();

        tabHost.setupContent(tabContents);

        View backButton = tabHost.getBackButton();
        // If the host has a back button, it is clicked from code before the saved index is
        // reselected; without one, the selection stays as setupContent left it.
        if (backButton != null) {
            backButton.callOnClick();

            tabHost.setCurrentTab(prevTabIndex);
        }
    }

    private void setupShareViewPanel(List<TabObjectBase> tabContents) {

        tabHost.setupContent(tabContents);

        // The same background color serves every extra button and the tab widget below.
        int tabWidgetBgColor = getResources().getColor(R.color.chatroom_share_panel_bg);

        View hueMenuButton = tabHost.getBackButton();
        // The back button gets the narrow width instead of a tile width.
        ResponsiveUiHelper.setNarrowWidth(hueMenuButton);

        if (ConfigUtils.isStoreMenuItemEnabled()) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            upperHomeTab = inflater.inflate(R.layout.custom_tab_widget_bottom, null);
            upperHomeTab.setBackgroundColor(Color.TRANSPARENT);
            // Same column count as in updateTabs, so this home button is as wide as the type tabs.
            final int tabCount = (ConfigUtils.isStoreMenuItemEnabled() ? 1 : 0) +
                    ConfigUtils.countEnabledSharePanelTypes();
            ResponsiveUiHelper.setColumnWidth(upperHomeTab, tabCount);

            upperHomeTab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fragment's activity is cast to MainActivity; a null activity, as when
                    // the fragment is detached, skips the navigation.
                    MainActivity mainActivity = (MainActivity) chatRoomFragment.getActivity();
                    if (mainActivity != null) {
                        mainActivity.openMenuItem(MainActivity.ElvavoMenuItem.store);
                    }
                }
            });

            final View divider = upperHomeTab.findViewById(R.id.tab_divider);
            divider.setVisibility(View.GONE);

            ImageView iconView = (ImageView) upperHomeTab.findViewById(R.id.tabIndicator);
            Drawable tabDrawable = ImageUtils.createStoreTabDrawable(getContext(),
                    R.drawable.store_tab_home);
            iconView.setImageDrawable(tabDrawable);

            tabHost.addViewToContainer(R.id.upper_tab_scroll_linear, upperHomeTab, tabWidgetBgColor);
        }

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        lowerSettingsTab = inflater.inflate(R.layout.custom_tab_widget, null);
        lowerSettingsTab.setBackgroundColor(Color.TRANSPARENT);
        ResponsiveUiHelper.setDefaultTileWidth(lowerSettingsTab);

        // Opens the storefront through the presenter, which picks the storefront tab from the last
        // selected share tab.
        lowerSettingsTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.openStoreTab();
            }
        });

        final View divider = lowerSettingsTab.findViewById(R.id.tab_divider);
        divider.setVisibility(View.VISIBLE);

        ImageView iconView = (ImageView) lowerSettingsTab.findViewById(R.id.tabIndicator);
        Drawable tabDrawable = ImageUtils.createStoreTabDrawable(getContext(),
                R.drawable.tab_setting);
        iconView.setImageDrawable(tabDrawable);

        tabHost.addViewToContainer(R.id.lower_tab_scroll_linear, lowerSettingsTab,
                tabWidgetBgColor);

        // A second home button in the lower strip, sized to the default tile width like the
        // settings button.
        if (ConfigUtils.isStoreMenuItemEnabled()) {
            lowerHomeTab = inflater.inflate(R.layout.custom_tab_widget_bottom, null);
            lowerHomeTab.setBackgroundColor(Color.TRANSPARENT);
            ResponsiveUiHelper.setDefaultTileWidth(lowerHomeTab);

            lowerHomeTab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity mainActivity = (MainActivity) chatRoomFragment.getActivity();
                    if (mainActivity != null) {
                        mainActivity.openMenuItem(MainActivity.ElvavoMenuItem.store);
                    }
                }
            });

            final View divider2 = lowerHomeTab.findViewById(R.id.tab_divider);
            divider2.setVisibility(View.GONE);

            ImageView iconView2 = (ImageView) lowerHomeTab.findViewById(R.id.tabIndicator);
            Drawable tabDrawable2 = ImageUtils.createStoreTabDrawable(getContext(),
                    R.drawable.store_tab_home);
            iconView2.setImageDrawable(tabDrawable2);

            tabHost.addViewToContainer(R.id.lower_tab_scroll_linear, lowerHomeTab,
                    tabWidgetBgColor);
        }

        // Each tab selection goes to the presenter so openStoreTab knows the current type; when
        // the tabs are released, the host goes back to the first tab.
        tabHost.setMultiTabHostChangeListener(new MultiTabHost.MultiTabHostOnTabChangeListener() {
            @Override
            public void onTabSelected(TabObjectBase tabObject) {
                presenter.onTabChanged(tabObject);
            }

            @Override
            public void onTabsReleased() {
                tabHost.setCurrentTab(0);
            }
        });

        tabHost.setTabWidgetBgColor(tabWidgetBgColor);

        // Hidden only when exactly one share type is enabled and there is no store button, i.e.
        // when the column count from updateTabs is one.
        if (ConfigUtils.countEnabledSharePanelTypes() == 1 &&
                !ConfigUtils.isStoreMenuItemEnabled()) {
            tabHost.hideUpperTabScroll();
        }
    }

    /**
     * Handed to the tab content factory in updateTabs; passes every item click unchanged to the
     * presenter, which attach creates before any tabs are built.
     */
    private IChatRoomSharePanelOnItemClickListener itemClickListener =
            new IChatRoomSharePanelOnItemClickListener() {
                @Override
                public void onPanelItemClick(SharePanelType sharePanelType,
                                             final String assetId,
                                             final String imageUrl,
                                             final int position,
                                             final ActionType actionType) {

                    presenter.onItemClick(sharePanelType, assetId, imageUrl, position, actionType);
                }
            };

    @Override
    public void openStorefront(StorefrontTabObject.Type tabType) {
        MainActivity mainActivity = (MainActivity) chatRoomFragment.getActivity();
        if (mainActivity != null) {
            // Gets the EditModeFragment from the activity and sets its tab type before showing it.
            EditModeFragment fragment = (EditModeFragment) mainActivity.findOrCreateFragment(
                    EditModeFragment.class, true);
            fragment.setTabType(tabType);

            mainActivity.showFragment(fragment, true);
        }
    }

    @Override
    public void openSettingsPage() {
        // The presenter calls this when playback is blocked by an active call; it shows the call
        // restriction dialog.
        chatRoomFragment.showCallRestrictionDialog();
    }

    @Override
    public void showAsset(AssetUtils.AssetType assetType, String assetId) {
        // Plays the asset in the message list, with null as the third argument.
        chatRoomFragment.messageListView.playAsset(assetType, assetId, null);
    }

    @Override
    public void resetContent() {
        // A delete action from the emoticon panel works as a delete key press in the input panel.
        chatRoomFragment.inputPanel.sendDeleteKey();
    }

    @Override
    public void showEmoticon(String emoticon) {
        // Puts the selected emoticon into the input panel.
        chatRoomFragment.inputPanel.setEmoticon(emoticon);
    }
}
