/*
 * Shows one location on a Google map, taken from the intent extras "lat" and "lon", with a marker
 * titled by "userName". The action bar shows that name and the "date" extra. onCreate wires three
 * map-type buttons to one click listener, and onResume requests the map asynchronously until
 * onMapReady stores it; until then the listener ignores taps. The buttons and their tab indicators
 * act as a single choice: the current type's button is disabled and selected with its tab visible,
 * while the others are enabled with their tabs hidden. If Google Play services are unavailable,
 * all three buttons start disabled.
 */
package com.elvavo.elvavo.im.fragment.chatRoom;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.common.base.Strings;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.BaseActivity;
import com.elvavo.elvavo.utils.LanguageUtil;

public class BasicMapActivity extends BaseActivity implements OnMapReadyCallback {

    private GoogleMap googleMap;
    private String userName;
    private View standardTab;
    private View satelliteTab;
    private View hybridTab;
    private View standardButton = null;
    private View satelliteButton = null;
    private View hybridButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so the layout is inflated after the
        // language is set.
        LanguageUtil.initLanguage(this, getConnectMassMarket());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_layout);

        userName = getIntent().getStringExtra("userName");
        String datetime = getIntent().getStringExtra("date");

        // Each button's textIndicator child gets its label and is made visible; the same listener
        // handles all three buttons.
        standardButton = findViewById(R.id.btn_standard);
        standardButton.setOnClickListener(mapTypeClickListener);
        TextView text = (TextView) standardButton.findViewById(R.id.textIndicator);
        text.setText(R.string.MAP_STANDARD);
        text.setVisibility(View.VISIBLE);

        satelliteButton = findViewById(R.id.btn_satellite);
        satelliteButton.setOnClickListener(mapTypeClickListener);
        text = (TextView) satelliteButton.findViewById(R.id.textIndicator);
        text.setText(R.string.MAP_SATELLITE);
        text.setVisibility(View.VISIBLE);


        hybridButton = findViewById(R.id.btn_hybrid);
        hybridButton.setOnClickListener(mapTypeClickListener);
        text = (TextView) hybridButton.findViewById(R.id.textIndicator);
        text.setText(R.string.MAP_HYBRID);
        text.setVisibility(View.VISIBLE);


        standardTab = findViewById(R.id.standard_tab);
        satelliteTab = findViewById(R.id.satellite_tab);
        hybridTab = findViewById(R.id.hybrid_tab);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_close);

        // Title and subtitle are set only when the extras are non-empty; otherwise the action bar
        // keeps its default.
        if (!Strings.isNullOrEmpty(userName)) {
            actionBar.setTitle(userName);
        }

        if (!Strings.isNullOrEmpty(datetime)) {
            actionBar.setSubtitle(datetime);
        }

        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int apiStatus = api.isGooglePlayServicesAvailable(this);

        // Without a successful Play services status, every type button is disabled. Otherwise
        // standard is marked current, to match the map's default normal type.
        if (apiStatus != ConnectionResult.SUCCESS) {
            setMapTypeButtonsEnabled(false);
        } else {
            standardButton.setEnabled(false);
            standardButton.setSelected(true);
        }
    }

    private View.OnClickListener mapTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps before onMapReady are ignored, since there is no map to change yet.
            if (googleMap == null) {
                return;
            }
            // Each case disables and selects the tapped button, re-enables the other two, shows
            // only its own tab indicator and sets the matching map type. The current button cannot
            // be tapped again while it is disabled.
            switch (v.getId()) {
                case R.id.btn_standard:
                    standardButton.setEnabled(false);
                    satelliteButton.setEnabled(true);
                    hybridButton.setEnabled(true);
                    standardButton.setSelected(true);
                    satelliteButton.setSelected(false);
                    hybridButton.setSelected(false);
                    standardTab.setVisibility(View.VISIBLE);
                    satelliteTab.setVisibility(View.INVISIBLE);
                    hybridTab.setVisibility(View.INVISIBLE);
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    break;
                case R.id.btn_satellite:
                    standardButton.setEnabled(true);
                    satelliteButton.setEnabled(false);
                    hybridButton.setEnabled(true);
                    standardButton.setSelected(false);
                    satelliteButton.setSelected(true);
                    hybridButton.setSelected(false);
                    standardTab.setVisibility(View.INVISIBLE);
                    satelliteTab.setVisibility(View.VISIBLE);
                    hybridTab.setVisibility(View.INVISIBLE);
                    googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    break;
                case R.id.btn_hybrid:
                    standardButton.setEnabled(true);
                    satelliteButton.setEnabled(true);
                    hybridButton.setEnabled(false);
                    standardButton.setSelected(false);
                    satelliteButton.setSelected(false);
                    hybridButton.setSelected(true);
                    standardTab.setVisibility(View.INVISIBLE);
                    satelliteTab.setVisibility(View.INVISIBLE);
                    hybridTab.setVisibility(View.VISIBLE);
                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    break;
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button shows a close icon and acts as back.
        if (android.R.id.home == item.getItemId()) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on every resume; the null check means the async request is repeated only while
        // onMapReady has not run.
        setUpMapIfNeeded();
    }

    private void setUpMapIfNeeded() {
        if (googleMap == null) {
            MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
            // onMapReady is invoked later with the ready map.
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        // Missing extras default to 0.0, which places the marker at latitude 0, longitude 0; the
        // camera centres there at zoom 15.
        double lat = getIntent().getDoubleExtra("lat", 0.0);
        double lng = getIntent().getDoubleExtra("lon", 0.0);
        LatLng position = new LatLng(lat, lng);

        this.googleMap.addMarker(new MarkerOptions().position(position).title(userName));
        this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
    }

    /**
     * Called in this class only with false, when Play services are unavailable.
     */
    private void setMapTypeButtonsEnabled(boolean enabled) {
        if (enabled) {
            standardButton.setEnabled(true);
            satelliteButton.setEnabled(true);
            hybridButton.setEnabled(true);
        } else {
            standardButton.setEnabled(false);
            satelliteButton.setEnabled(false);
            hybridButton.setEnabled(false);
        }
    }
}
