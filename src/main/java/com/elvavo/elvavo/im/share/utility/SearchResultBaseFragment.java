/*
 * Base list fragment for media search: it owns the search box in the action bar, the query text, a
 * spinner, an empty-result label and a footer shown while more pages load. A search starts from
 * onViewCreated, from a submitted query, or from onStart after onStop cancelled an unfinished
 * first search. Each start cancels running tasks, clears the list and runs a QueryAsyncTask on the
 * thread pool with the keyword from getSearchKeyword; scrolling near the end asks getNextKeyword
 * for the next page. Subclasses supply both keywords and handle onQueryResult. Every started task
 * is kept in tasks so that a new search or onStop can cancel all of them.
 */
package com.elvavo.elvavo.im.share.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.elvavo.Log;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.ui.fragmentbase.ElvavoListFragmentBase;
import com.elvavo.elvavo.utils.LanguageUtil;

import java.util.ArrayList;
import java.util.List;

abstract public class SearchResultBaseFragment extends ElvavoListFragmentBase implements SearchView.OnQueryTextListener, AbsListView.OnScrollListener, QueryAsyncTask.QueryListener {
    protected String query;
    protected String roomName;
    protected ElvavoChatRoom chatRoom;
    private ProgressBar progressBar;
    private TextView noResultView;
    private ProgressBar footerProgressBar;
    private TextView footerTextView;

    // Location
    protected boolean useLocation = false;
    /**
     * Null until setRoomWithLocation sets them together with useLocation.
     */
    protected Double latitude;
    protected Double longitude;

    /**
     * Finished tasks are not removed here, so the list grows with each page until the next
     * startQuery or onStop clears it.
     */
    protected final List<AsyncTask> tasks = new ArrayList<>();

    /**
     * Set when onStop cancels the first search, so that onStart can run it again.
     */
    private boolean restartQueryOnStart = false;

    /**
     * The room must not be null, because its id is read at once. The text becomes the initial
     * query.
     */
    public void setRoom(ElvavoChatRoom room, String text) {
        this.chatRoom = room;
        this.roomName = room.getDbRoom().getRoomId();
        this.query = text;
    }


    /**
     * The room has the same non-null rule as in setRoom; this variant also turns on location.
     */
    public void setRoomWithLocation(ElvavoChatRoom room, String query, Double latitude, Double longitude) {
        this.chatRoom = room;
        this.roomName = room.getDbRoom().getRoomId();
        this.query = query;
        this.useLocation = true;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LanguageUtil.initLanguage(getActivity(), getConnection());
        super.onCreate(savedInstanceState);
        // Needed so onPrepareOptionsMenu runs and installs the search view.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.youtube_mostviewed, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        noResultView = (TextView) rootView.findViewById(R.id.tv_no_result);
        ListView list = (ListView) rootView.findViewById(android.R.id.list);
        list.setOnScrollListener(this);

        return rootView;
    }

    @SuppressLint("InflateParams")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View footer = LayoutInflater.from(getContext()).inflate(R.layout.media_list_view_footer, null);
        footerProgressBar = (ProgressBar) footer.findViewById(R.id.footer_progress_bar);
        footerTextView = (TextView) footer.findViewById(R.id.footer_text_view);
        // The footer must exist before startQuery, which sets the visibility of its views.
        getListView().addFooterView(footer);

        startQuery();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (restartQueryOnStart) {
            restartQueryOnStart = false;
            startQuery();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // True when some task was recorded since the last clear and the list is still empty; for
        // example a first search cancelled before its results arrived reruns on the next onStart,
        // while a cancelled later page does not.
        restartQueryOnStart = !tasks.isEmpty()
                && (getListAdapter() == null || getListAdapter().getCount() == 0);
        for (AsyncTask task : tasks) {
            task.cancel(true);
        }
        tasks.clear();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Fragments that are not active leave the menu as it is.
        if (!isActiveFragment())
            return;

        // Clearing first leaves the search item as the only menu entry.
        menu.clear();
        MenuItem searchMenuItem = menu.add(R.string.ss_placeholder_search_media);
        searchMenuItem.setIcon(android.R.drawable.ic_menu_search);
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        SearchView searchView = null;
        if (getActivity() != null) {
            searchView = new SearchView(getActivity());
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Point p = new Point();
            wm.getDefaultDisplay().getSize(p);
            // Capping the width at the display width in pixels lets the expanded search box span
            // the screen.
            searchView.setMaxWidth(p.x);
        }

        if (searchView != null) {
            searchView.setOnQueryTextListener(this);
            searchMenuItem.setActionView(searchView);
            // The box opens already expanded and prefilled with the current query; false keeps
            // setQuery from submitting it, and clearFocus keeps the field from taking focus.
            searchMenuItem.expandActionView();
            searchView.setQuery(query, false);
            searchView.clearFocus();
        }

        AppCompatActivity act = ((AppCompatActivity) getActivity());
        if (act != null) {
            // getSupportActionBar is expected to return an action bar here.
            ActionBar ab = act.getSupportActionBar();
            ab.setDisplayShowCustomEnabled(false);
            ab.setDisplayShowTitleEnabled(true);
            ab.setHomeAsUpIndicator(R.drawable.bar_icon_back);
            ab.setTitle(getString(R.string.ss_placeholder_search_media));
        }
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Returning false leaves typing to the default handling; a search starts only on submit.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The query is trimmed, so "  jazz " becomes "jazz" before the search starts.
        this.query = query.trim();
        startQuery();

        return true;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            // Loads more once the last visible row is among the last four rows, footer included;
            // with 20 rows that is row 16 or later. Checking only at idle triggers once after a
            // fling settles.
            if (getListView().getLastVisiblePosition() >= getListView().getCount() - 1 - 3) {
                loadMore();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    protected void startQuery() {
        // An empty query is only logged; the search still goes ahead with whatever
        // getSearchKeyword returns.
        if (Strings.isNullOrEmpty(query))
            Log.e("SearchResultBaseFragment", "Query text is null or empty!");

        for (AsyncTask task : tasks) {
            task.cancel(true);
        }
        tasks.clear();
        // Dropping the adapter empties the list, so onQueryStart treats the coming results as a
        // first page and shows the main spinner.
        setListAdapter((ListAdapter) null);
        footerProgressBar.setVisibility(View.GONE);
        footerTextView.setVisibility(View.GONE);

        String queryText = getSearchKeyword();
        // An empty keyword skips the task and goes straight to the no-result state.
        if (!TextUtils.isEmpty(queryText)) {
            QueryAsyncTask querySearchTask = new QueryAsyncTask(this, queryText);
            querySearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            Log.debug("SearchResultBaseFragment", "Start getting media list, keyword = " + query);
            tasks.add(querySearchTask);
        } else {
            onQueryNoResult();
        }
    }

    protected void loadMore() {
        String nextKeyword = getNextKeyword();
        // A null next keyword means no further page, so the footer is hidden.
        if (nextKeyword != null) {
            footerProgressBar.setVisibility(View.VISIBLE);
            footerTextView.setVisibility(View.VISIBLE);
            QueryAsyncTask querySearchTask = new QueryAsyncTask(this, nextKeyword);
            querySearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            Log.debug("SearchResultBaseFragment", "Start getting media list, keyword=" + query);
            tasks.add(querySearchTask);
        } else {
            footerProgressBar.setVisibility(View.GONE);
            footerTextView.setVisibility(View.GONE);
        }
    }

    abstract protected  String getSearchKeyword();
    abstract protected  String getNextKeyword();

    @Override
    public void onQueryStart() {
        hideKeyboard();

        // The main spinner is for an empty list only; later pages use the footer instead.
        if (getListAdapter() == null || getListAdapter().getCount() == 0) {
            progressBar.setVisibility(View.VISIBLE);
            noResultView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onQueryNoResult() {
        progressBar.setVisibility(View.GONE);
        // The label appears only on an empty list, so an empty last page keeps earlier results on
        // screen.
        if (getListAdapter() == null || getListAdapter().getCount() == 0) {
            noResultView.setVisibility(View.VISIBLE);
        }
        footerProgressBar.setVisibility(View.GONE);
        footerTextView.setVisibility(View.GONE);
    }

    protected void hideKeyboard() {
        // Needs an attached activity; the keyboard is hidden only if some view holds focus.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity()
                    .getCurrentFocus().getWindowToken(), 0);
        }
    }

    protected void hideLoadingViews() {
        progressBar.setVisibility(View.GONE);
        noResultView.setVisibility(View.GONE);
    }

    /**
     * Hides only the footer spinner; the footer text stays as it was.
     */
    protected void hideFooterProgress() {
        footerProgressBar.setVisibility(View.GONE);
    }
}
