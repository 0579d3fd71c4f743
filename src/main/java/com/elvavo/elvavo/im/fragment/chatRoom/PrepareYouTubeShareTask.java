/*
 * Looks up a single YouTube video by its ID over HTTP on a background thread and passes the first
 * parsed item to the listener. doInBackground builds the query URL with YoutubeUtils, issues a GET
 * and reads the whole body as UTF-8 text. It parses that text into a list and keeps its first
 * entry. onPostExecute reports success with that item, or failure with the original ID. The
 * connection is closed after the request whether or not it succeeded.
 */
package com.elvavo.elvavo.im.fragment.chatRoom;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.elvavo.im.share.utility.YoutubeUtils;
import com.elvavo.elvavo.im.share.youtube.YoutubeItem;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class PrepareYouTubeShareTask extends AsyncTask<Void, Void, Boolean> {

    private static String TAG = PrepareYouTubeShareTask.class.getSimpleName();

    private Context mContext;
    private String mYouTubeID;
    /**
     * Stays null unless parsing yields at least one item, and result turns true only once it is
     * set.
     */
    private YoutubeItem mYoutubeItem = null;

    private EventListener mEventListener;

    public interface EventListener {
        void onPrepareStart(Context context);

        void onPrepareComplete(Context context, YoutubeItem youTubeItem);

        /**
         * The failure callback receives the ID that was looked up, since no item exists to pass.
         */
        void onPrepareFailure(Context context, String youtubeID);
    }

    public PrepareYouTubeShareTask(Context context, String youTubeID, EventListener listener) {
        mContext = context;
        mYouTubeID = youTubeID;
        mEventListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mEventListener != null) {
            mEventListener.onPrepareStart(mContext);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        // Starts false, so a null context, an empty query URL, a non-200 status, any exception or
        // an empty list all report failure.
        boolean result = false;

        if (mContext != null) {
            // If YoutubeUtils returns a null or empty URL, no network request is made.
            String queryUrl = YoutubeUtils.generateSearchVideoByIdQuery(mContext, mYouTubeID);

            Log.i(TAG, "mYouTubeID:" + mYouTubeID);
            Log.i(TAG, "queryUrl:" + queryUrl);

            if (!TextUtils.isEmpty(queryUrl)) {
                HttpURLConnection urlConn = null;
                try {
                    URL url = new URL(queryUrl);
                    urlConn = (HttpURLConnection)url.openConnection();
                    // Read and connect timeouts of 10000 ms each limit how long the worker thread
                    // can block on a slow server.
                    urlConn.setReadTimeout(10000);
                    urlConn.setConnectTimeout(10000);
                    urlConn.setUseCaches(false);
                    //Send request
                    urlConn.setRequestProperty("Content-type", "application/json");
                    urlConn.setRequestMethod("GET");
                    urlConn.setDoInput(true);
                    urlConn.setDoOutput(false);

                    // Any status other than 200 leaves result false without reading a body.
                    if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        //Get Response
                        StringBuilder sb = new StringBuilder();
                        String line;

                        BufferedReader bufferedReader = new BufferedReader(
                                new InputStreamReader(urlConn.getInputStream(), "utf-8"));

                        while ((line = bufferedReader.readLine()) != null) {
                            // readLine drops line terminators, so a newline is appended to keep
                            // the text's line structure for the parser.
                            sb.append(line).append("\n");
                        }

                        bufferedReader.close();
                        String responseContent = sb.toString();

                        // Only the first element is used; a null list would throw a
                        // NullPointerException, which the catch below logs as a failure.
                        List<YoutubeItem> youtubeItems = YoutubeUtils.parseMostPopularItems(responseContent);
                        if (youtubeItems.size() > 0) {
                            mYoutubeItem = youtubeItems.get(0);
                        }

                        if (mYoutubeItem != null) {
                            result = true;
                        }
                    }
                }
                catch (Exception e) {
                    // Logs any exception from URL parsing, I/O or parsing; the item is assigned
                    // only immediately before result turns true, so a failure leaves result false.
                    Log.e(TAG, e.toString(), e);
                }

                // Cleanup runs on both success and failure, and each step has its own try, so a
                // failed stream close does not skip the disconnect.
                if (urlConn != null) {
                    try {
                        urlConn.getInputStream().close();
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to close UrlConnection InputStream", e);
                    }
                    try {
                        urlConn.disconnect();
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to disconnect UrlConnection", e);
                    }
                }
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (mEventListener != null) {
            if (result) {
                mEventListener.onPrepareComplete(mContext, mYoutubeItem);
            } else {
                mEventListener.onPrepareFailure(mContext, mYouTubeID);
            }
        }
    }
}
