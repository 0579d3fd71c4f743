/*
 * A RecyclerView for the message list that asks its listener to load older items while the user
 * scrolls up near the top, and that reports whether the last item is in view. Each scroll event
 * goes through scrollListener: an upward scroll with one of the first ten positions visible calls
 * loadMore, whose result sets the loadingMore flag and blocks further requests. The host calls
 * finishLoadMore once a load completes, which either chains another load or clears the flag. The
 * layout manager must be a LinearLayoutManager, and the adapter must be an AbsRecyclerViewAdapter.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.message;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.elvavo.Log;
import com.elvavo.elvavo.widget.recycleview.AbsRecyclerViewAdapter;

public class LoadMoreRecyclerView extends RecyclerView {

    private static final String logTag = LoadMoreRecyclerView.class.getSimpleName();

    private AbsRecyclerViewAdapter adapter;

    /**
     * True while a load requested through the listener is still in progress; only finishLoadMore
     * or a false result from shouldLoadMore clears it.
     */
    private boolean loadingMore;

    private OnScrollActionListener scrollActionListener;

    public interface OnScrollActionListener {
        boolean shouldLoadMore();

        void onEdgeReached(boolean isReached);
    }


    private OnScrollListener scrollListener = new OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            final int count = adapter.getItemCount();
            final int firstVisiblePosition = getFirstVisiblePosition();

            // Skips the rest of the handling when the gap between the last and first visible
            // positions equals the adapter's item count.
            if (getLastVisiblePosition() - firstVisiblePosition == count) {
                return;
            }

            if (dy < 0) { // scroll up
                // A negative dy means the list moved toward older items; positions 0 to 9 count as
                // near the top.
                if (!loadingMore && getFirstVisiblePosition() < 10) {
                    loadMore();
                }
            }

            // True only when the final item is visible, e.g. with 50 items the last visible
            // position must be 49.
            dispatchScrollEdge(getLastVisiblePosition() == (count - 1));
        }
    };

    public LoadMoreRecyclerView(Context context) {
        super(context);
        init();
    }

    public LoadMoreRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoadMoreRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (adapter instanceof AbsRecyclerViewAdapter) {
            this.adapter = (AbsRecyclerViewAdapter) adapter;
        } else {
            throw new IllegalStateException("set illegal adapter");
        }
        super.setAdapter(adapter);
    }

    @Override
    public AbsRecyclerViewAdapter getAdapter() {
        return (AbsRecyclerViewAdapter) super.getAdapter();
    }

    public int getLastVisiblePosition() {
        return ((LinearLayoutManager) getLayoutManager()).findLastVisibleItemPosition();
    }

    public int getFirstVisiblePosition() {
        return ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
    }

    public void setOnScrollActionListener(OnScrollActionListener onScrollActionListener) {
        this.scrollActionListener = onScrollActionListener;
    }

    private void loadMore() {
        Log.info(logTag, "Load more");
        if (scrollActionListener != null) {
            // The listener's answer becomes the flag, so a refused load leaves loading open to the
            // next upward scroll.
            loadingMore = scrollActionListener.shouldLoadMore();
        }
    }

    public void finishLoadMore() {
        Log.info(logTag, "onLoadMoreComplete");
        final int firstVisiblePosition = getFirstVisiblePosition();
        // If the user is still near the top, another page is requested at once; for example, a
        // first visible position of 4 triggers a new load.
        if (firstVisiblePosition < 10) {
            loadMore();
        } else {
            loadingMore = false;
        }
    }

    private void init() {
        addOnScrollListener(scrollListener);
        // Removing the item animator means inserted pages and updated messages appear without
        // animation.
        setItemAnimator(null);
    }

    private void dispatchScrollEdge(boolean reachEdge) {
        if (scrollActionListener != null) {
            scrollActionListener.onEdgeReached(reachEdge);
        }
    }
}
