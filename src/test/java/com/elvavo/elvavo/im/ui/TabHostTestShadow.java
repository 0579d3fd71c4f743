package com.elvavo.elvavo.im.ui;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's TabHost shadow keeps its own tab list: it looks the tab widget up through the activity (nothing
 * while a view such as MultiTabHost is still being built), tells the listener of a change on an empty host and
 * never builds a tab's content. This one, with TabSpecShadow, lets the platform's TabHost and TabSpec run.
 */
@Implements(TabHost.class)
public class TabHostTestShadow extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}
}
