/*
 * Runs a YouTube keyword search in two stages and shows the results as a growing list. Each search
 * page returns snippets plus a next page token. onQueryResult then starts one detail query per
 * snippet and an UpdateUITask that waits on a CountDownLatch sized to the snippet count. Each
 * detail response is attached to its snippet by video id and counts the latch down. At zero the
 * task builds items from the snippets and either creates the list adapter or appends to it.
 * Tapping a row records history and opens YoutubeVideoDetailsActivity.
 */
package com.elvavo.elvavo.im.share.youtube;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.elvavo.Log;
import com.elvavo.elvavo.im.share.utility.QueryAsyncTask;
import com.elvavo.elvavo.im.share.utility.SearchResultBaseFragment;
import com.elvavo.elvavo.im.share.utility.YoutubeUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;

public class YoutubeSearchResultFragment extends SearchResultBaseFragment {

    final private static String LOG_TAG = "YoutubeSearchResultFragment";
    private String pageToken;
    /**
     * Holds the current page's snippets and is replaced on every page result. Detail listeners and
     * the background UpdateUITask both read whichever queue is current, hence a concurrent queue.
     */
    private ConcurrentLinkedQueue<YoutubeItemSnippet> snippets = new ConcurrentLinkedQueue<YoutubeItemSnippet>();
    /**
     * Volatile so the background UpdateUITask sees the latch assigned in onQueryResult for the
     * current page.
     */
    private volatile CountDownLatch detailLatch;

	@Override
	protected String getSearchKeyword() {
		Activity activity = getActivity();
		if ( activity != null ){
		    try {
		    	// Requests the first page of 10 results for the base class query. Returns null
		    	// when the fragment is detached or the query cannot be URL-encoded.
		    	return YoutubeUtils.buildSearchUrl(getActivity(), query, 10);
		    } catch (UnsupportedEncodingException e) {
		        Log.error(LOG_TAG, "Failed to encode query text: " + query);
		    }
		}
		
		return null;
	}

	@Override
	protected String getNextKeyword() {
	    ListAdapter adapter = getListAdapter();
		
		Activity activity = getActivity();
		// Another page is requested only while a token exists and the list holds at most 90 items.
		// With 10 per page, the page fetched at 90 brings the list to 100, and paging stops.
		if ( activity != null 
				&& !TextUtils.isEmpty(pageToken) 
				&& adapter != null 
				&& adapter.getCount() <= 90) {
			
		    try {
		        return YoutubeUtils.buildSearchPageUrl(getActivity(), query, 10, pageToken);
		    } catch (UnsupportedEncodingException e) {
		        Log.error(LOG_TAG, "Failed to encode query text: " + query);
		    }
		}
		
		return null;
	}
	
	@Override
	public void onQueryResult(String rawData) {
	    try {
	    	
	        if (TextUtils.isEmpty(rawData)) {
	            onQueryNoResult();
	        } else {
	            snippets = YoutubeUtils.parseSearchSnippets(rawData);
	            pageToken = YoutubeUtils.parseNextPageToken(rawData);
	            
	            // An empty page ends the search and drops any tracked tasks.
	            if (snippets.isEmpty()) {
	                onQueryNoResult();
	                tasks.clear();
	            } else {
	                // The latch must exist before UpdateUITask starts, because a task that finds
	                // no latch returns an empty list at once. Example: 10 snippets give a count of
	                // 10, one per detail response.
	                detailLatch = new CountDownLatch(snippets.size());
	                UpdateUITask task = new UpdateUITask(this);
                    // This task blocks on the latch. On AsyncTask's default serial executor it
                    // would hold the only worker, and the detail queries queued after it could
                    // never run, so the thread pool is used.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    tasks.add(task);
	                for (YoutubeItemSnippet snippet: snippets) {
	                    // One detail request per video id; each response is routed to
	                    // GetYoutubeDetailAsyncTaskListener.
	                    QueryAsyncTask queryTask = new QueryAsyncTask(new GetYoutubeDetailAsyncTaskListener(), YoutubeUtils.buildVideoDetailsUrl(getActivity(), snippet.videoId));
                        queryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        tasks.add(queryTask);
	                }
	            }
	        }
	    } catch (JSONException e) {
	        Log.warn(LOG_TAG, "Error on parsing YouTube snippets!", e);
	        onQueryNoResult();
	    }
	}
	
    /**
     * Static, with a weak reference, so a pending wait does not keep a destroyed fragment
     * reachable; if the fragment is gone the task yields an empty list.
     */
    private static class UpdateUITask extends AsyncTask<Void, Void, List<YoutubeItem>> {
        final WeakReference<YoutubeSearchResultFragment> fragmentRef;
        
        UpdateUITask(final YoutubeSearchResultFragment fragment) {
            this.fragmentRef = new WeakReference<YoutubeSearchResultFragment>(fragment);
        }
        
        @Override
        protected List<YoutubeItem> doInBackground(Void... nothing) {
            try {
                YoutubeSearchResultFragment fragment = fragmentRef.get();
                if (fragment != null && fragment.detailLatch != null) {
                    // block until all detail are fetched
                    fragment.detailLatch.await();
                    return YoutubeUtils.buildItemsFromSnippets(fragment.snippets);
                }
            } catch (JSONException e) {
                Log.warn(LOG_TAG, "Error on parsing YouTube snippets to items", e);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            
            // Reached on interruption, on a parse failure, or when there is no fragment or latch,
            // so the UI update always gets a non-null list.
            return Collections.<YoutubeItem> emptyList();
        }
        
        @Override
        protected void onPostExecute(List<YoutubeItem> itemDetails) {
            updateUi(itemDetails);
        }
        
        protected void updateUi(List<YoutubeItem> itemDetails) {
            YoutubeSearchResultFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            
            // All detail results have arrived by now, so loading views are hidden and the tracked
            // task list is cleared.
            fragment.hideLoadingViews();
            fragment.tasks.clear();
            
            ListAdapter adapter = fragment.getListAdapter();
            // Later pages append to the existing adapter; the first page has no YoutubeListAdapter
            // yet, so showResults creates one.
            if ( adapter instanceof YoutubeListAdapter ) {
                YoutubeListAdapter listAdapter = (YoutubeListAdapter) adapter;
                listAdapter.addItems(itemDetails);
                listAdapter.notifyDataSetChanged();
            } else {
                fragment.showResults(itemDetails);
            }
        }
    }
    
    private class GetYoutubeDetailAsyncTaskListener implements QueryAsyncTask.QueryListener {
        @Override
        public void onQueryStart() {
            // No-op
        }

        @Override
        public void onQueryResult(String rawData) {
            try {
                // A detail response is matched to its snippet by the first video id it contains,
                // and the loop stops at the first snippet with that id.
                String videoId = YoutubeUtils.parseFirstVideoId(rawData);
                
                for (YoutubeItemSnippet snippet: snippets) {
                    if (snippet.videoId.equals(videoId)) {
                        snippet.setDetail(rawData);
                        break;
                    }
                }
            } catch (JSONException e) {
                Log.warn(LOG_TAG, "Error on parsing video detail!", e);
            }
            
            // decrement countdown latch regardless of JSON parsing succeeded
            if (detailLatch != null) {
                detailLatch.countDown();
                Log.debug(LOG_TAG, "Detail Fetch count down: " + detailLatch.getCount());
            }
        }
        
        @Override
        public void onQueryNoResult() {
            // No-op
        }
    }
	
	private void showResults(List<YoutubeItem> items) {
        final Activity activity = getActivity();
		
		try {
			if ( activity != null && !activity.isFinishing() ){	
				final YoutubeListAdapter adapter = new YoutubeListAdapter(activity, items);
				setListAdapter(adapter);
				// Pages hold 10 items, so fewer than 10 on the first page means there is nothing
				// more to load, and the footer spinner is hidden.
				if (adapter.getCount() < 10) {
				    hideFooterProgress();
				}
		        
		        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
		            @Override
		            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		            	Activity activity = getActivity();
		            	Adapter adapter = arg0.getAdapter();
		            	if ( activity != null && !activity.isFinishing() && adapter != null ){
		            		
		            		// The item comes from the adapter of the clicked list, so rows from
		            		// appended pages are included.
		            		final YoutubeItem rawItem = (YoutubeItem) adapter.getItem(position);
		            		YoutubeListViewItem.recordHistory(rawItem);
			                Intent intent = new Intent(getActivity(), YoutubeVideoDetailsActivity.class);
			                Bundle bundle = new Bundle();
			                
			                bundle.putSerializable("youtubeItem", rawItem);
			                // roomName, useLocation, latitude and longitude are base class fields;
			                // coordinates are added only when useLocation is set.
			                bundle.putString("chatroomId", roomName);
			                bundle.putString("youtubeID", rawItem.getYoutubeID());
			                
			                if (useLocation) {
		                        bundle.putDouble("latitude", latitude);
		                        bundle.putDouble("longitude", longitude);
		                    }

			                intent.putExtras(bundle);
			                
			                startActivity(intent);
		            	} else {
		            		Log.error(LOG_TAG, "activity == null || activity.isFinishing() || adapter == null");
		            	}
		                
		            }
		        });
			}
		} catch (IllegalStateException e) {
			// An IllegalStateException while setting up the list is only logged, and the results
			// are then not shown.
			Log.warn(LOG_TAG, "", e);
		}
		
	}
}
