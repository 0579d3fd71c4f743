/*
 * Screen that shows friend-finding pages as tabs in a CustomFragmentTabHost, one child fragment
 * per tab, each added only when its config flag is on. The tab tag is the Tab enum name, so the
 * selected tab saved in onSaveInstanceState can be read back with Tab.valueOf in onCreate.
 * Activity results go to the child fragment of the current tab, and changing tabs dismisses any
 * progress dialog and asks the activity to rebuild the options menu. It also keeps a copy of a
 * friends list and the params and path given through IElvavoPath.
 */
package com.elvavo.elvavo.ui.addfriends;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;

import com.google.common.base.Strings;
import com.elvavo.Log;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoProgressDialog;
import com.elvavo.elvavo.maaiipath.IElvavoPath;
import com.elvavo.elvavo.ui.fragmentbase.ElvavoFragmentBase;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.ImageUtils;
import com.elvavo.elvavo.widget.CustomFragmentTabHost;
import com.elvavo.elvavo.widget.CustomSwipeRefreshLayout;
import com.elvavo.management.messages.dto.UserDetailsWithLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AddFriendsFragment extends ElvavoFragmentBase implements IElvavoPath
{
	/**
	 * Names are used as tab tags and saved state values, so renaming a constant changes which
	 * saved tab can be restored.
	 */
	protected enum Tab
	{
		RecommendationFriends,
		NearByFriends,
		SearchFriends,
		SocialFriends
	}

	protected CustomFragmentTabHost tabHost;
	protected Tab currentTab = null;
	private List<UserDetailsWithLocation> friends = null;
	protected Map<String, String> parameters = null;
	protected String path = null;

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// Runs again after each tab change because onTabChanged calls invalidateOptionsMenu.
		Log.d("AddFriendsFragment", "OnCreateOptionsMenu");
		if (isActiveFragment()) {
			// Clears items added elsewhere so this screen shows only its title and the menu icon.
			menu.clear();

			ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_menu);
			actionBar.setTitle(R.string.add_friends_title);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
		if (savedInstanceState != null)
		{
			// A missing, empty or unknown name falls back to the recommendation tab; valueOf
			// throws for a string that is not a Tab name.
			String tabId = savedInstanceState.getString("tabId");
			if (!Strings.isNullOrEmpty(tabId))
			{
				try
				{
					currentTab = Tab.valueOf(tabId);
				}
				catch (Exception ignored)
				{
					currentTab = Tab.RecommendationFriends;
				}
			}
			else
			{
				currentTab = Tab.RecommendationFriends;
			}
		}
		else
		{
			currentTab = Tab.RecommendationFriends;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		tabHost = (CustomFragmentTabHost) inflater.inflate(R.layout.custom_fragment_tab_host, container, false);
		// Setup must come before addTabs, which creates specs and adds tabs through this host.
		tabHost.setup(this);

		addTabs();

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{
			@Override
			public void onTabChanged(String s)
			{
				// A progress dialog started by the previous tab is closed so it does not stay over
				// the new one.
				ElvavoProgressDialog.forceDismiss(getFragmentManager());

				if (getActivity() != null)
				{
					getActivity().invalidateOptionsMenu();
				}
			}
		});
		return tabHost;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// Listener and host are released so the destroyed view is not kept; later calls check
		// tabHost for null.
		tabHost.removeAllViews();
		tabHost.setOnTabChangedListener(null);
		tabHost = null;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		friends = null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("AddFriendsFragment", "onActivityResult");
		if (tabHost != null && tabHost.getTabCount() > 0)
		{
			// The current tab's tag finds its child fragment, which receives the result.
			Fragment f = tabHost.getFragmentByTag(tabHost.getCurrentTabTag());
			if (f != null)
				f.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		if (tabHost != null && tabHost.getTabCount() > 0)
		{
			// The tag equals Tab.name() from createTabSpec, which onCreate reads back.
			state.putString("tabId", tabHost.getCurrentTabTag());
		}
	}

	/**
	 * Tabs appear in this fixed order, skipping any whose flag is off; with every flag off the
	 * host has no tabs.
	 */
	protected void addTabs()
	{
		// If tab page is enabled
		// Recommendation Friends
		if (ConfigUtils.isRecommendationFriendsEnabled())
		{
			addTab(Tab.RecommendationFriends, RecommendationFriendsFragment.class, null);

		}

		// Find Nearby Friends
		if (ConfigUtils.isFindNearbyFriendsEnabled())
		{
			addTab(Tab.NearByFriends, NearByFriendsFragment.class, null);
		}

		// Search friends by name
		if (ConfigUtils.isSearchFriendsEnabled())
		{
			addTab(Tab.SearchFriends, SearchFriendsFragment.class, null);
		}

		// Social friends
		if (ConfigUtils.isFacebookInviteEnabled())
		{
			addTab(Tab.SocialFriends, SocialFriendsFragment.class, null);
		}
	}

	public CustomSwipeRefreshLayout getSwipeRefreshLayout()
	{
		return tabHost.getCustomSwipeRefreshLayout();
	}

	public ViewGroup getHeaderSection()
	{
		// Null when the find-friends setting button is turned off in config.
		return ConfigUtils.isFindFriendsSettingButtonEnabled() ? tabHost.getHeaderSection() : null;
	}

	protected void addTab(Tab tab, Class<? extends Fragment> fragmentClass, Bundle args)
	{
		tabHost.addTab(createTabSpec(tab), fragmentClass, args);
	}

	protected TabHost.TabSpec createTabSpec(Tab tab)
	{
		// The tag is the enum name, linking tabs to saved state and to getFragmentByTag.
		TabHost.TabSpec spec = tabHost.newTabSpec(tab.name());
		spec.setIndicator(createTabIndicator(tab));
		return spec;
	}

	protected View createTabIndicator(Tab tab)
	{
		LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.custom_tab_widget, null);

		View tabDiv = view.findViewById(R.id.tab_divider);

		// With text shown in tabs, the divider is hidden.
		if (ConfigUtils.isTextInTabEnabled())
		{
			tabDiv.setVisibility(View.GONE);
		}

		int resourceId = 0;
		// All four Tab values have a case, so resourceId is never left at 0.
		switch (tab)
		{
			case RecommendationFriends:
				resourceId = R.drawable.tab_fnd1;
				break;
			case NearByFriends:
				resourceId = R.drawable.tab_fnd2;
				break;
			case SearchFriends:
				resourceId = R.drawable.tab_fnd3;
				break;
			case SocialFriends:
				resourceId = R.drawable.tab_contacts_facebook;
				break;
		}

		ImageView tabIndicator = (ImageView) view.findViewById(R.id.tabIndicator);
		// Compound assignment casts back to int, e.g. a height of 41 becomes 61 (61.5 truncated).
		tabIndicator.getLayoutParams().height *= 1.5;
		tabIndicator.getLayoutParams().width *= 1.5;

		tabIndicator.setImageDrawable(ImageUtils.createTabStateDrawable(getActivity(), resourceId));
		return view;
	}

	public void setFriends(List<UserDetailsWithLocation> friends)
	{
		// A null list is ignored and keeps the previous list; any other list is copied so later
		// changes by the caller do not show here.
		if (friends != null)
		{
			this.friends = new ArrayList<UserDetailsWithLocation>(friends);
		}
	}

	public List<UserDetailsWithLocation> getFriends()
	{
		return friends;
	}

	@Override
	public void handleParams(Map<String, String> params)
	{
		// Stored only; nothing in this class reads parameters or path.
		this.parameters = params;
	}

	@Override
	public void handlePath(String path)
	{
		this.path = path;
	}

	@Override
	public void navigate()
	{

	}
}
