/*
 * Base list fragment for browsing pages of popular media, each page fetched by a QueryAsyncTask
 * with keywords that subclasses supply. It keeps its root view across view re-creation:
 * onCreateView reuses the inflated view after detaching it from its old parent, and onViewCreated
 * tells a first creation from a reuse by whether the list already has a footer. A first creation
 * adds the footer and runs the first query; a reuse only reinstalls the item click listener.
 * onStop cancels the latest task, and reaching the end of the list starts the next page.
 */
package com.elvavo.elvavo.im.share.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvavo.Log;
import com.elvavo.elvavo.R;

abstract public class ShareMostViewedMediaBaseFragment extends ListFragment implements AbsListView.OnScrollListener, QueryAsyncTask.QueryListener {

    /**
     * Holds only the latest task; starting a next page replaces it, so onStop cancels just that
     * one.
     */
    private QueryAsyncTask queryTask;
    private ProgressBar progressBar;
    private TextView noResultView;
    private ProgressBar footerProgressBar;
    private TextView footerTextView;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.debug("ShareMostViewedMediaBaseFragment", "onCreateView");

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.youtube_mostviewed, container, false);

            progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
            noResultView = (TextView) rootView.findViewById(R.id.tv_no_result);
            ListView list = (ListView) rootView.findViewById(android.R.id.list);
            list.setOnScrollListener(this);
        } else {
            // Detach the reused view from its previous parent
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                // A view can have only one parent, so returning it while still attached would fail
                // when the fragment adds it again.
                parent.removeView(rootView);
            }
        }

        return rootView;
    }

    @SuppressLint("InflateParams")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A reused root view keeps its footer, so a footer count of zero marks the first creation.
        if (getListView().getFooterViewsCount() == 0) {
            View footer = LayoutInflater.from(getContext()).inflate(R.layout.media_list_view_footer, null, false);
            footerProgressBar = (ProgressBar) footer.findViewById(R.id.footer_progress_bar);
            footerTextView = (TextView) footer.findViewById(R.id.footer_text_view);
            getListView().addFooterView(footer);
            // Runs only on first creation, so reusing the view does not start the first query
            // again.
            runFirstQuery();
        } else {
            // On reuse no query runs; only the click listener from createItemClickListener is
            // installed.
            getListView().setOnItemClickListener(createItemClickListener());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        hideKeyboard();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A first query that onStop cancelled, its spinner still showing, runs again.
        if (queryTask != null && queryTask.isCancelled() && progressBar.getVisibility() == View.VISIBLE) {
            runFirstQuery();
        }
    }

    @Override
    public void onStop() {
        Log.debug("ShareMostViewedMediaBaseFragment", "onStop");
        super.onStop();

        if (queryTask != null) {
            Log.debug("ShareMostViewedMediaBaseFragment", "onStop mGetMediaListAsyncTask.cancel");
            queryTask.cancel(true);
        }
    }

    /* SCROLL LISTENER CALLBACK */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            // The same threshold as the search list: within the last four rows, footer included,
            // checked once scrolling stops.
            if (getListView().getLastVisiblePosition() >= getListView().getCount() - 1 - 3) {
                runNextQuery();
            }
        }
    }

    protected void runFirstQuery() {
        Log.debug("ShareMostViewedMediaBaseFragment", "runFirstQueryAsyncTask");
        String firstKeyword = getFirstKeyword();
        // With a null first keyword nothing runs and the spinner is left as it was.
        if (firstKeyword != null) {
            progressBar.setVisibility(View.VISIBLE);
            queryTask = new QueryAsyncTask(this, firstKeyword);
            queryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    protected void runNextQuery() {
        Log.debug("ShareMostViewedMediaBaseFragment", "runNextQueryAsyncTask");
        String nextKeyword = getNextKeyword();
        if (nextKeyword != null) {
            footerProgressBar.setVisibility(View.VISIBLE);
            footerTextView.setVisibility(View.VISIBLE);
            // Replacing queryTask drops the reference to any earlier task, which keeps running if
            // not done.
            queryTask = new QueryAsyncTask(this, nextKeyword);
            queryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            footerProgressBar.setVisibility(View.GONE);
            footerTextView.setVisibility(View.GONE);
        }
    }

    private void hideKeyboard() {
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)
                    getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onQueryStart() {
    }

    @Override
    public void onQueryResult(String nextKeyword) {
        // Only the main spinner is hidden here; nextKeyword is not used in this class.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onQueryNoResult() {
        progressBar.setVisibility(View.GONE);
        // The label appears only when the list is empty, so an empty last page keeps earlier rows
        // visible.
        if (getListAdapter() == null || getListAdapter().getCount() == 0) {
            noResultView.setVisibility(View.VISIBLE);
        }
        footerProgressBar.setVisibility(View.GONE);
        footerTextView.setVisibility(View.GONE);
    }

    abstract protected String getFirstKeyword();

    abstract protected String getNextKeyword();

    abstract protected AdapterView.OnItemClickListener createItemClickListener();
}
