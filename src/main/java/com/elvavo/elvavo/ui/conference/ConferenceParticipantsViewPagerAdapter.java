/*
 * Pages a participant grid across caller-supplied page views, putting up to nine participants on
 * each page's RecyclerView. The page count is just the size of the pages list, so the caller must
 * supply enough pages for the participant list. instantiateItem slices out this page's share of
 * the list and hands it to bindPage. bindPage creates a profile adapter or refreshes the one
 * already attached, and gives it the stored listener.
 */
package com.elvavo.elvavo.ui.conference;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.elvavo.elvavo.R;

import java.util.ArrayList;
import java.util.List;

public class ConferenceParticipantsViewPagerAdapter extends PagerAdapter {

    private List<View> pages;
    /**
     * Nine cells per page fill a three-by-three grid.
     */
    private final int pageSize = 9;
    private RecyclerView recyclerView;
    private ArrayList<ConferenceParticipant> participants = new ArrayList<>();
    private Context context;
    private ConferenceParticipantProfileAdapter.OnParticipantProfileListener listener;

    public ConferenceParticipantsViewPagerAdapter(Context context, List<View> pages) {
        this.context = context;
        this.pages = pages;
    }

    public void setPages(List<View> pages) {
        this.pages = pages;
    }

    public void setParticipants(ArrayList<ConferenceParticipant> participants){
        this.participants = participants;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

    /**
     * Reporting every page as gone makes the pager rebuild all pages after notifyDataSetChanged,
     * so each page is sliced again from the current participant list.
     */
    @Override
    public int getItemPosition(Object object){
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The page view itself is returned as the page key, which is why isViewFromObject compares
        // by identity.
        View view = pages.get(position);
        container.addView(view);

        int end = participants.size();
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_member);
        // The column count depends on the whole list, not on this page: five participants give
        // three columns everywhere, four give two.
        boolean threeColumns = participants.size() > 4;

        if(threeColumns) {
            recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        }

        // The slice is capped at the list end; with 20 participants, page 2 starts at 18 and ends
        // at min(20, 27) = 20, holding two cells.
        int begin = position * pageSize;
        end = end < begin + pageSize ? end : begin + pageSize;

        List<ConferenceParticipant> temp = new ArrayList<>();
        for(int i = begin; i < end; i++) {
            temp.add((ConferenceParticipant) participants.get(i));
        }
        bindPage(temp, threeColumns);

        return view;
    }

    private void bindPage(List<ConferenceParticipant> participants, boolean threeColumns) {
        // A page view keeps its adapter across rebuilds, so later binds update it and notify
        // instead of creating a new one.
        if(recyclerView.getAdapter() == null) {
            ConferenceParticipantProfileAdapter adapter = new ConferenceParticipantProfileAdapter(context, participants);
            adapter.setListener(listener);
            adapter.setThreeColumns(threeColumns);

            recyclerView.setAdapter(adapter);
        } else {
            ConferenceParticipantProfileAdapter adapter = (ConferenceParticipantProfileAdapter) recyclerView.getAdapter();
            adapter.setThreeColumns(threeColumns);
            adapter.setListener(listener);
            adapter.setParticipants(participants);

            adapter.notifyDataSetChanged();
        }
    }

    public void setListener(ConferenceParticipantProfileAdapter.OnParticipantProfileListener listener) {
        this.listener = listener;
    }
}
