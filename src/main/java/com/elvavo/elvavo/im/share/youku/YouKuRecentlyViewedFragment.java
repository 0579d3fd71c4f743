/*
 * The recently-viewed tab. It reads the ten newest Youku history rows, ordered by lastViewTime
 * descending, turns them into YouKuItems and lists them. A tap records the item in history again
 * and opens the details activity. The details activity gets the item, the room id taken from the
 * parent YouKuShareFragment and, when that parent shares location, its coordinates.
 */
package com.elvavo.elvavo.im.share.youku;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.elvavo.database.DBYouKuHistory;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObject;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.elvavo.im.share.utility.ShareRecentlyViewedMediaBaseFragment;

import java.util.ArrayList;
import java.util.List;

public class YouKuRecentlyViewedFragment extends ShareRecentlyViewedMediaBaseFragment {

    /**
     * Kept in display order, because the click handler indexes it by list position.
     */
    private List<YouKuItem> items;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Reloaded every time the view is created, so views recorded since then show up when the
        // tab's view is rebuilt.
        loadHistory();
    }

    private void loadHistory() {
        // Without an activity there is nothing to build the adapter or start an intent with.
        if (getActivity() == null) {
            return;
        }
        items = new ArrayList<>();

        ManagedObjectContext context = new ManagedObjectContext();
        // Page 0 with a page size of 10 gives the ten most recent rows.
        List<ManagedObject> listOfItems = context.queryPage(ElvavoTable.YouKuHistory,
                "lastViewTime DESC", 0, 10);

        for (ManagedObject object : listOfItems) {
            DBYouKuHistory youKuHistory = (DBYouKuHistory) object;
            youKuHistory.getTitle();
            items.add(new YouKuItem(
                    youKuHistory.getYoukuId(),
                    youKuHistory.getTitle(),
                    youKuHistory.getNumOfViews(),
                    youKuHistory.getDuration(),
                    youKuHistory.getThumbnailUrl()
            ));
        }

        progressBar.setVisibility(View.GONE);
        setListAdapter(new YouKuListAdapter(getActivity(), items));
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), YouKuVideoDetailsActivity.class);
                Bundle mBundle = new Bundle();
                mBundle.putSerializable("youkuItem", items.get(position));

                // The cast assumes this tab is a child of YouKuShareFragment, which holds the room
                // id and location.
                YouKuShareFragment parentFragment = (YouKuShareFragment)getParentFragment();
                mBundle.putString("chatroomId", parentFragment.getChatRoomId());
                mBundle.putString("youkuID", items.get(position).getYoukuID());

                // Pass user location
                if (parentFragment.isLocationShared()) {
                    Double latitude = parentFragment.getLatitude();
                    Double longitude = parentFragment.getLongitude();

                    mBundle.putDouble("latitude", latitude);
                    mBundle.putDouble("longitude", longitude);
                }
                intent.putExtras(mBundle);

                //Update DB
                YouKuListViewItem.recordHistory(items.get(position));

                startActivity(intent);
            }
        });
    }

}
