/*
 * Shows a list of countries passed in by the launching intent and returns the ISO code of the
 * tapped one as this activity's result. onCreate reads the list from the "extra_countrylist" extra
 * and hands it to a CountryAdapter in a vertical RecyclerView. onCreateOptionsMenu adds a
 * collapsible search action, and each change to its text is passed to the adapter's filter.
 * onItemClick maps the tapped row back to a Country and finishes with RESULT_OK.
 */
package com.elvavo.elvavo.launch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class LaunchElvavoSetupAreaCodeActivity extends BaseActivity implements CountryAdapter.OnItemClickListener {
	private final static String logTag = LaunchElvavoSetupAreaCodeActivity.class.getSimpleName();

	private CountryAdapter countryAdapter;
	private RecyclerView recyclerView;
	private List<CountryAdapter.Country> countryList = new ArrayList<CountryAdapter.Country>();
	private SearchView searchView;

	public LaunchElvavoSetupAreaCodeActivity() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The caller must put an ArrayList of Country under this key, because the cast fails for
		// any other serializable type. The result replaces the empty list the field started with.
		countryList = (ArrayList<CountryAdapter.Country>) getIntent().getSerializableExtra("extra_countrylist");
		
        setContentView(R.layout.launch_setup_area_code_list);
        recyclerView = (RecyclerView) findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        countryAdapter = new CountryAdapter();
        recyclerView.setAdapter(countryAdapter);
        countryAdapter.setOnItemClickListener(this);
        countryAdapter.setCountries(countryList);
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		super.onCreateOptionsMenu(menu);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_back);
		actionBar.setTitle(R.string.YOUR_COUNTRY);

		// The search view is only created when the menu is built, so searchView stays null until
		// then.
		searchView = new SearchView(this);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submitting is consumed without doing anything, because filtering already runs on
				// every text change.
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				com.elvavo.Log.debug(logTag, "onQueryTextChanged");
				// The list is filtered again on every keystroke, so clearing the text passes an
				// empty query back to the filter.
				countryAdapter.getFilter().filter(newText);
				return true;
			}
		});

		MenuItem searchMenuItem =  menu.add(R.string.ss_placeholder_search_media).setIcon(R.drawable.bar_icon_search);
		// COLLAPSE_ACTION_VIEW keeps only the icon visible until it is tapped, then expands it
		// into the search view.
		searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		searchMenuItem.setActionView(searchView);
		return true;
	}

	@Override
	public void onItemClick(View view) {
		// The clicked position is resolved through the adapter rather than through countryList.
		int itemPosition = recyclerView.getChildAdapterPosition(view);
		CountryAdapter.Country country = countryAdapter.getCountry(itemPosition);

		Intent intent = new Intent();
		// The caller reads the chosen code from this extra in its activity result.
		intent.putExtra("extra_countryisocode", country.countryIsoCode);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The up arrow acts like back, so the activity finishes without setResult and the
                // caller gets the default RESULT_CANCELED.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
