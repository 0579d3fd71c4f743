package com.elvavo.elvavo.im.share.utility;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.elvavo.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one web API URL with a GET and hands the reply body to the listener on the main thread.
 * A failed request, a status other than 200 or an empty body counts as no result.
 */
public class QueryAsyncTask extends AsyncTask<Void, Void, String> {
    private static final String TAG = "QueryAsyncTask";

    public interface QueryListener {
        void onQueryStart();

        void onQueryResult(String result);

        void onQueryNoResult();
    }

    private final QueryListener listener;
    private final String queryUrl;

    public QueryAsyncTask(QueryListener listener, String queryUrl) {
        this.listener = listener;
        this.queryUrl = queryUrl;
    }

    @Override
    protected void onPreExecute() {
        listener.onQueryStart();
    }

    @Override
    protected String doInBackground(Void... params) {
        HttpURLConnection urlConn = null;
        try {
            urlConn = (HttpURLConnection) new URL(queryUrl).openConnection();
            urlConn.setReadTimeout(10000);
            urlConn.setConnectTimeout(10000);
            urlConn.setUseCaches(false);
            urlConn.setRequestMethod("GET");
            if (urlConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "Query failed with status " + urlConn.getResponseCode());
                return null;
            }
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "utf-8"));
            String line;
            while (!isCancelled() && (line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "Query failed: " + queryUrl, e);
            return null;
        } finally {
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (TextUtils.isEmpty(result)) {
            listener.onQueryNoResult();
        } else {
            listener.onQueryResult(result);
        }
    }
}
