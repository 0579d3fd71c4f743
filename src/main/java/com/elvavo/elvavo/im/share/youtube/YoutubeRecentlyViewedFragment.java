/*
 * Lists the ten most recently viewed YouTube videos from the local history table and opens the
 * details screen for a tapped one. Tapping passes chat room and location data taken from the
 * parent YoutubeShareFragment and records the view again.
 */
package com.elvavo.elvavo.im.share.youtube;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.elvavo.database.DBYouTubeHistory;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObject;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.elvavo.im.share.utility.ShareRecentlyViewedMediaBaseFragment;

import java.util.ArrayList;
import java.util.List;

public class YoutubeRecentlyViewedFragment extends ShareRecentlyViewedMediaBaseFragment {

    private List<YoutubeItem> items;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        hideKeyboard();
    }
    
    private void hideKeyboard(){
    	// Page 0 of size 10, ordered by lastViewTime descending, returns the ten newest rows. They
    	// are converted back into YoutubeItem objects in that order, so list positions match
    	// indexes into items.
    	items = new ArrayList<YoutubeItem>();
		ManagedObjectContext objectContext = new ManagedObjectContext();
		List<ManagedObject> lasts10History = objectContext.queryPage(ElvavoTable.YouTubeHistory, "lastViewTime DESC", 0, 10);
		for (ManagedObject managedObject : lasts10History) {
			DBYouTubeHistory history = (DBYouTubeHistory) managedObject;
			history.getTitle();
			items.add(new YoutubeItem(history.getYoutubeId(), history.getTitle(), history.getNumOfViews(), history.getDuration(), history.getThumbnailUrl()));
		}
		
		// The history query returns its rows directly, so the base class progress bar is hidden as
		// soon as the list is built.
		progressBar.setVisibility(View.GONE);
		
		YoutubeListAdapter adapter = new YoutubeListAdapter(getActivity(), items);
		setListAdapter(adapter);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                openDetails(position);
            }
        });
	
    }
    
    /**
     * Does nothing once the fragment is detached from its activity. Otherwise the parent fragment
     * must be a YoutubeShareFragment, since it supplies the chat room id and, only when location
     * sharing is on, the coordinates.
     */
    private void openDetails(final int position) {
        if (getActivity() == null) {
            return;
        }

        Intent intent = new Intent(getActivity(), YoutubeVideoDetailsActivity.class);
        Bundle bundle = new Bundle();

        YoutubeItem rawItem = items.get(position);
        bundle.putSerializable("youtubeItem", rawItem);
        
        YoutubeShareFragment parentFragment = (YoutubeShareFragment) getParentFragment();
        bundle.putString("chatroomId", parentFragment.getChatRoomId());
        bundle.putString("youtubeID", items.get(position).getYoutubeID());
        if ( parentFragment.isLocationShared() ) {
            Double latitude = parentFragment.getLatitude();
            Double longitude = parentFragment.getLongitude();
            bundle.putDouble("latitude", latitude);
            bundle.putDouble("longitude", longitude);
        }
        
        intent.putExtras(bundle);
        
        // Re-recording stamps a new view time, so the reopened video sorts first the next time
        // this list is built.
        YoutubeListViewItem.recordHistory(items.get(position));
        startActivity(intent);
    }
}
