/*
 * Keeps the adapter's rows in an in-memory list that callers replace or extend through
 * updateItems, which notifies attached views after every change. Subclasses only supply getView.
 */
package com.elvavo.elvavo.multiplemediaselect.multimediafolder;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class CommonAdapter<T> extends BaseAdapter {

	protected List<T> items = new ArrayList<T>();

	public void replaceItems(List<T> data) {
		updateItems(data, true, false);
	}

	/**
	 * With reset the list is cleared first, so null data with reset empties it. insertToHead puts
	 * data before the existing rows and keeps its order.
	 */
	public void updateItems(List<T> data, Boolean reset, Boolean insertToHead) {
		if (reset) items.clear();

		if (data != null) {
			if (insertToHead) {
				items.addAll(0, data);
			} else {
				items.addAll(data);
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public T getItem(int position) {
		// Positions outside the list give null rather than throwing. Ids equal positions, so they
		// change whenever rows are inserted at the head.
		return position >= 0 && position < getCount() ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
