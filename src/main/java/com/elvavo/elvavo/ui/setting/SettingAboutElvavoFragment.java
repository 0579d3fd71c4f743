package com.elvavo.elvavo.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elvavo.Log;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@Keep
public class SettingAboutElvavoFragment extends SettingBaseFragment {
	private static final String TAG = "SettingAboutElvavoFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// All view content is filled in by setupViews before the view is returned, so nothing
		// waits for a later lifecycle call.
		View view = inflater.inflate(R.layout.settings_about_elvavo, container, false);

		setupViews(view);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		iconResId = R.drawable.bar_icon_back;
        titleResId = R.string.ss_about_elvavo;
	}

	private void setupViews(View rootView) {

		// show current version
		TextView tvVersion = (TextView) rootView.findViewById(R.id.about_elvavo_version);
		// Stays empty if the package lookup throws, so the version label still renders, just
		// without a version.
		String version = "";
		try {
			Context context = getContext();
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			version = pi.versionName;
		} catch (Exception e) {
			Log.error(TAG, "get version error ", e);
		}
		// Only when logging is on, a second line is added showing a fixed millisecond value as a
		// date, formatted with a US locale and zone offset; it is not the current time.
		if(Log.isLogEnabled()) {
			version += "\n" + "Build Time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US)
					.format(new Date(1556607957833L));
		}
		Log.debug(TAG, "version " + version);
		tvVersion.setText(getString(R.string.VERSION, version));

		//setup 'Contact Us' button
		Button contactUsBtn = (Button) rootView.findViewById(R.id.about_elvavo_contact);
		contactUsBtn.setText(getResources().getString(R.string.CONTACTUS,
				getResources().getString(R.string.contact_us_link)));
		contactUsBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any failure, such as no app able to handle the VIEW intent, is swallowed, so the
				// click then does nothing.
				try {
					Uri address = Uri.parse(SettingAboutElvavoFragment.this.getString(R.string.contact_us_action));

					Intent browserIntent = new Intent(Intent.ACTION_VIEW,address);
					startActivity(browserIntent);
				}catch (Exception e){
					//Ignore
				}
			}
		});

		//setup license
		TextView licenseTextView = (TextView)rootView.findViewById(R.id.license);
		// Wraps the layout's existing text in underline markup so it looks like a link; the
		// wording is kept as it is.
		String orignalText = licenseTextView.getText().toString();
		licenseTextView.setText(Html.fromHtml("<u>" + orignalText + "</u>"));
		licenseTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentActivity activity = getActivity();
				// Screens can only be switched through MainActivity; if the fragment is detached
				// or hosted elsewhere, it logs and does nothing.
				if(!(activity instanceof MainActivity)) {
					Log.error("This fragment has been released from MainActivity.");
					return;
				}

				MainActivity mainActivity = (MainActivity) activity;
				LicenseFragment licenseFragment = (LicenseFragment) mainActivity
						.findOrCreateFragment(LicenseFragment.class);
				mainActivity.showFragment(licenseFragment, true);
			}
		});

		String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		TextView copyrightTextView = (TextView) rootView.findViewById(R.id.copy_right);
		copyrightTextView.setText(String.format(getResources().getString(R.string.COPYRIGHT),
				year, getResources().getString(R.string.company_name)));
	}
	
	
	

}
