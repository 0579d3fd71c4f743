/*
 * Lists the supported languages, marks the current one, and applies a tapped language after an OK
 * in a confirmation dialog. Applying it clears the storefront and chat theme caches. It then
 * detaches and reattaches MainActivity's drawer, content and bottom fragments in one transaction
 * so that their views are rebuilt. The adapter reads the locale list once. On each getView it
 * compares the row with LanguageUtil.getCurrentLocale and records the match in the row's
 * ViewHolder. onItemClick uses that record to ignore taps on the current language.
 * isLanguageChanged reports whether a change has been applied.
 */
package com.elvavo.elvavo.ui.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvavo.Log;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.utils.ChatRoomThemeManager;
import com.elvavo.elvavo.utils.LanguageUtil;
import com.elvavo.store.ElvavoStorefrontManager;

import java.util.List;

public class SettingLanguageFragment extends SettingBaseFragment implements AdapterView.OnItemClickListener {

	private LanguageAdapter adapter;
	/**
	 * Set after the first language change that is applied. This instance never resets it.
	 */
	private volatile boolean languageChanged;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.settings_language, container, false);
		
		setupListView(view);
		
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setHasOptionsMenu(true);
        iconResId = R.drawable.bar_icon_back;
        titleResId = R.string.ss_language;
	}
	
	private void setupListView(View view) {
        adapter = new LanguageAdapter(getActivity());
		ListView listView = (ListView) view.findViewById(R.id.language_list_view);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		
		// The dialog needs an activity, so taps while detached are ignored.
		if (getActivity() == null) 
			return;

        // Only unselected languages can be chosen
        if (!(view.getTag() instanceof ViewHolder) || ((ViewHolder) view.getTag()).selected) {
            return;
        }
		
		ElvavoDialogFactory.createAlertDialogBuilder(getActivity())
				.setTitle(R.string.ss_language)
				.setMessage(R.string.change_language)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
                        // position is captured as final. The locale is looked up in the adapter's
                        // list only when OK is pressed.
                        changeLanguage(adapter.getLocale(position));
					}
				})
				.show();
	}

    private void changeLanguage(LanguageUtil.AVAILABLE_LOCALE locale) {
        // The storefront cache is cleared before the host check, so it is cleared even when the
        // language cannot be applied.
        ElvavoStorefrontManager manager = ElvavoStorefrontManager.getInstance();

        if (manager != null) {
            manager.clearCache();
        }

        FragmentActivity activity = getActivity();

        // The language is applied only when the host is MainActivity. Otherwise an error is logged
        // and languageChanged stays false.
        if (activity instanceof MainActivity) {
            // Change Language
            LanguageUtil.applyLanguage(activity, locale, getConnection());

            // Refresh MainActivity
            MainActivity mainActivity = (MainActivity) activity;

            Fragment leftDrawerFragment = mainActivity.getLeftDrawerFragment();
            Fragment contentFragment = mainActivity.getContentFragment();
            Fragment bottomFragment = mainActivity.getBottomMenuFragment();
            FragmentTransaction fragmentTransaction = mainActivity.getSupportFragmentManager().beginTransaction();

            // Detaching and reattaching in the same transaction makes the fragment manager destroy
            // the fragment's view and create it again, so its layout is inflated with the new
            // language's resources. A null fragment is skipped.
            if (leftDrawerFragment != null) {
                fragmentTransaction.detach(leftDrawerFragment);
                fragmentTransaction.attach(leftDrawerFragment);
            }

            if (contentFragment != null) {
                fragmentTransaction.detach(contentFragment);
                fragmentTransaction.attach(contentFragment);
            }

            if (bottomFragment != null) {
                fragmentTransaction.detach(bottomFragment);
                fragmentTransaction.attach(bottomFragment);
            }

            fragmentTransaction.commit();

            ChatRoomThemeManager.clearCache();

            // UI change completed
            languageChanged = true;
            // Redraws the rows so the checkmark moves to the new current locale.
            adapter.notifyDataSetChanged();
        } else {
            Log.error("Cannot change language as Fragment is not attached to MainActivity!");
        }
    }
	
	private class LanguageAdapter extends BaseAdapter {
		private final List<LanguageUtil.AVAILABLE_LOCALE> locales;
		private Context context;
		
		public LanguageAdapter(Context context) {
			locales = LanguageUtil.getSupportedLocales();
			this.context = context; 
		}
		
		@Override
		public int getCount() {
			return locales.size();
		}

		@Override
		public Object getItem(int position) {
			return getLocale(position);
		}
		
		public LanguageUtil.AVAILABLE_LOCALE getLocale(int position) {
		    return locales.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so item ids carry no meaning for this list.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows reuse their holder. selected and the image are set again on every
			// bind, so no state from an earlier position carries over.
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.language_item, parent, false);
				holder = new ViewHolder();
				holder.nameView = (TextView)convertView.findViewById(R.id.language_name);
				holder.selectImage = (ImageView) convertView.findViewById(R.id.language_select_image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			holder.nameView.setText(locales.get(position).getDisplayName());
			if (locales.get(position).equals(LanguageUtil.getCurrentLocale(getActivity(), getConnection()))) {
				holder.selected = true;
				holder.selectImage.setImageResource(R.drawable.icon_credit_activated);
			} else {
				holder.selected = false;
				holder.selectImage.setImageDrawable(null);
			}
			return convertView;
		}
	}
	
	private static class ViewHolder {
		private TextView nameView;
		private ImageView selectImage;
		private boolean selected;
	}

	public boolean isLanguageChanged() {
		return languageChanged;
	}
}
