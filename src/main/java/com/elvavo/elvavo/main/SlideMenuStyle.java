/*
 * Marks the menu entry whose id equals selectedId as selected and clears the rest, looking up each
 * id in menuItems under the given view; a null view is logged and ignored.
 */
package com.elvavo.elvavo.main;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.elvavo.Log;

import java.util.List;

public class SlideMenuStyle implements MenuListFragment.Style {

	@Override
	public void applyStyle(Context context, int selectedId, View view, List<Integer> menuItems) {
		if (view == null) {
			Log.warn("Given view for menu list selection is null.");
			return;
		}
		
		for (int menuItem : menuItems) {
			ViewGroup item = (ViewGroup) view.findViewById(menuItem);
			for (int total = 0; total <= 1; total++) {
				if (menuItem == selectedId) {
					item.setSelected(true);
				} else {
					item.setSelected(false);
				}
			}
		}
	}

}
