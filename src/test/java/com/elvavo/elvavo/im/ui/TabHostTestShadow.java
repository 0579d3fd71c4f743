package com.elvavo.elvavo.im.ui;

import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Robolectric's TabHost shadow looks the tab widget up through the activity, which finds nothing while a view
 * such as MultiTabHost is still being built; the platform's TabHost answers the widget that setup() found in it.
 */
@Implements(TabHost.class)
public class TabHostTestShadow extends ShadowTabHost {
	@RealObject
	private TabHost realTabHost;

	@Implementation
	protected TabWidget getTabWidget() {
		return (TabWidget) realTabHost.findViewById(android.R.id.tabs);
	}
}
