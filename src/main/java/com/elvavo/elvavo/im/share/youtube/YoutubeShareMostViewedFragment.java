/*
 * Pages through YouTube's most popular videos, 10 per request, and shows them in a list that grows
 * as pages arrive. Each result updates the next page token and either creates the adapter on the
 * first page or appends to it. Tapping a row records it in history and opens
 * YoutubeVideoDetailsActivity with chat room and location data taken from the parent
 * YoutubeShareFragment.
 */
package com.elvavo.elvavo.im.share.youtube;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.elvavo.Log;
import com.elvavo.elvavo.im.share.utility.ShareMostViewedMediaBaseFragment;
import com.elvavo.elvavo.im.share.utility.YoutubeUtils;

import java.util.List;

public class YoutubeShareMostViewedFragment extends ShareMostViewedMediaBaseFragment {

	private final String TAG = YoutubeShareMostViewedFragment.class
			.getSimpleName();
	private AdapterView.OnItemClickListener itemClickListener;
	private String nextPageToken;

	@Override
	protected String getFirstKeyword() {
		return YoutubeUtils.buildMostPopularUrl(getActivity(), 10);
	}

	@Override
	protected String getNextKeyword() {
		// Paging continues while a token is present and the list holds at most 90 items, so with
		// 10 per page it stops at 100.
		if (nextPageToken != null && getListAdapter() != null
				&& getListAdapter().getCount() <= 90) {
			return YoutubeUtils.buildMostPopularPageUrl(getActivity(), 10,
					nextPageToken);
		}
		return null;
	}

	@Override
	public void onQueryResult(String rawData) {
		// The base class handles the raw result first. After that, any exception while parsing or
		// updating is logged and treated as no result.
		super.onQueryResult(rawData);

		try {
			// A null token from the last page makes getNextKeyword return null, which ends paging.
			nextPageToken = YoutubeUtils.parseNextPageToken(rawData);
			List<YoutubeItem> items = YoutubeUtils
					.parseMostPopularItems(rawData);

			// An empty page is reported as no result even when earlier pages are already shown.
			if (!items.isEmpty()) {
				if (getListAdapter() == null) {
					showResults(items);
				} else {
					((YoutubeListAdapter) getListAdapter()).addItems(items);
					((YoutubeListAdapter) getListAdapter()).notifyDataSetChanged();
				}
			} else {
				onQueryNoResult();
			}
		} catch (Exception e) {
			Log.warn(TAG, "Error onPostQuery", e);
			onQueryNoResult();
		}
	}

	@Override
	protected AdapterView.OnItemClickListener createItemClickListener() {
		// Created once and reused, so every call returns the same listener instance.
		if (itemClickListener == null) {
			itemClickListener = new YoutubeOnItemClickListener();
		}
		return itemClickListener;
	}

	private void showResults(List<YoutubeItem> items) {
		if (getActivity() != null) {
			YoutubeListAdapter adapter = new YoutubeListAdapter(getActivity(),
					items);
			setListAdapter(adapter);
			getListView().setOnItemClickListener(createItemClickListener());
		}
	}

	private class YoutubeOnItemClickListener implements
			AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {

			// Reads the item from this fragment's adapter, which holds every page appended so far,
			// so position indexes the combined list.
			final YoutubeItem youtubeItem = (YoutubeItem) getListAdapter().getItem(
					position);
			YoutubeListViewItem.recordHistory(youtubeItem);
			Intent intent = new Intent(getActivity(),
					YoutubeVideoDetailsActivity.class);
			Bundle bundle = new Bundle();

			YoutubeItem rawItem = (YoutubeItem) youtubeItem;
			bundle.putSerializable("youtubeItem", rawItem);

			// The parent must be a YoutubeShareFragment. It supplies the room id and, only when
			// location sharing is on, the coordinates.
			YoutubeShareFragment parentFragment = (YoutubeShareFragment) getParentFragment();
			bundle.putString("chatroomId", parentFragment.getChatRoomId());
			bundle.putString("youtubeID", youtubeItem.getYoutubeID());
			if (parentFragment.isLocationShared()) {
				Double latitude = parentFragment.getLatitude();
				Double longitude = parentFragment.getLongitude();
				bundle.putDouble("latitude", latitude);
				bundle.putDouble("longitude", longitude);
			}

			intent.putExtras(bundle);

			startActivity(intent);
		}
	}
}
