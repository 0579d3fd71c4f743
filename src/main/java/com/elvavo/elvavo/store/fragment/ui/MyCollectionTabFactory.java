/*
 * Builds and caches one collection tab view per category tag for a multi-tab host.
 * createTabContent returns a cached view while it is still alive; otherwise it inflates a new one,
 * wires its OK button, sets the empty-state text, loads the category and caches it. The cache
 * holds views weakly so it never keeps them alive. refreshAll reloads every view that is still
 * reachable, and release drops the context, listener and cache.
 */
package com.elvavo.elvavo.store.fragment.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.common.collect.Maps;
import com.elvavo.Log;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.ui.MultiTabHost;

import java.lang.ref.WeakReference;
import java.util.Map;

public class MyCollectionTabFactory implements MultiTabHost.MultiTabHostTabContentFactory {
	/**
	 * Keyed by tag.
	 */
	private final Map<String, WeakReference<MyCollectionTabView>> tabViews = Maps
			.newConcurrentMap();

	private Context context;
	private MyCollectionOkButtonListener okListener;

	public interface MyCollectionOkButtonListener {
		void onOkClicked();
	}

	public MyCollectionTabFactory(Context context, MyCollectionOkButtonListener okListener) {
		this.context = context;
		this.okListener = okListener;
	}

	@Override
	public View createTabContent(String tag) {
		MyCollectionTabView tabView = getTabView(tag);

		if (tabView == null) {
			// Not found. Create a new one.
			tabView = (MyCollectionTabView) MyCollectionTabView.inflate(
					context, R.layout.store_my_collection, null);

			View okButton = tabView.findViewById(R.id.my_collection_ok);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// After release the listener is null, so clicks then do nothing.
					if (okListener != null) {
						okListener.onOkClicked();
					}
				}
			});

            TextView emptyView = (TextView) tabView.findViewById(R.id.collection_empty);
            // The empty-state message takes the app name as its format argument.
            emptyView.setText(context.getString(R.string.COLLECTION_EMPTY, context.getString(R.string.app_name)));

			tabView.loadCategory(tag);
			tabViews.put(tag, new WeakReference<>(tabView));
		}

		return tabView;
	}

	public MyCollectionTabView getTabView(String category) {
		// Answers null both for an unknown category and for a view already collected; a stale
		// entry is removed here, lazily.
		WeakReference<MyCollectionTabView> wrView = tabViews.get(category);
		if (wrView != null) {
			MyCollectionTabView tabView = wrView.get();
			if (tabView == null) {
				// WR is no longer valid. Remove and return null;
				tabViews.remove(category);
			}
			return tabView;
		}
		return null;
	}

	public void refreshAll() {
		for (WeakReference<MyCollectionTabView> wrView : tabViews.values()) {
			if (wrView != null) {
				MyCollectionTabView tabView = wrView.get();
				if (tabView != null) {
					tabView.reloadData();
				}
			}
		}
	}

	@Override
	public void release() {
		Log.verbose(MyCollectionTabFactory.class.getCanonicalName(), "onDestroy");

        this.context = null;
        this.okListener = null;
        tabViews.clear();
	}
}
