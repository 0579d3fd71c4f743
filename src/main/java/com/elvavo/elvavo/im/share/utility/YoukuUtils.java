/*
 * Builds request URLs for a video service's category and keyword-search endpoints and parses the
 * JSON video list it returns into YouKuItem objects. Both builders read the base URL from string
 * resources and take a page number, and the overloads without one ask for page 1. A missing key,
 * or a duration or view count that cannot be read as an int, raises JSONException for the whole
 * response.
 */
package com.elvavo.elvavo.im.share.utility;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.share.youku.YouKuItem;
import com.elvavo.elvavo.main.ApplicationClass;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoukuUtils {
    public static String buildCategoryUrl(int count) {
        return buildCategoryUrlForPage(count, 1);
    }

    public static String buildCategoryUrlForPage(int count, int page) {
        // Fixed to today's videos ordered by view count; count 20 and page 3 end the URL with
        // "&count=20&orderby=view-count&page=3".
        return ApplicationClass.getInstance().getString(R.string.youku_base_url) + "/v2/videos/by_category.json?" +
                "&client_id=YOUR_CLIENT_ID" +
                "&period=today" +
                "&count=" + count +
                "&orderby=view-count" +
                "&page=" + page;
    }

    public static String buildSearchUrl(String term, int count) throws UnsupportedEncodingException{
        return buildSearchUrlForPage(term, count, 1);
    }

    public static String buildSearchUrlForPage(String term, int count, int page) throws UnsupportedEncodingException {
        // Only the search term is URL-encoded; count and page go in as plain numbers.
        return ApplicationClass.getInstance().getString(R.string.youku_base_url) + "/v2/searches/video/by_keyword.json?" +
                "client_id=YOUR_CLIENT_ID" +
                "&keyword=" + URLEncoder.encode(term, "UTF-8") +
                "&count=" + count +
                "&page=" + page;
    }

    public static List<YouKuItem> parseVideos(String jsonStr) throws JSONException {
        List<YouKuItem> responseList = new ArrayList<YouKuItem>();

        JSONObject jsonObject = new JSONObject(jsonStr);
        JSONArray videos = jsonObject.getJSONArray("videos");
        for (int i = 0; i < videos.length(); i++) {
            JSONObject video = videos.getJSONObject(i);
            String id = video.getString("id");
            String title = video.getString("title");
            String thumbnailUrl = video.getString("thumbnail");
            int duration = video.getInt("duration");
            int views = video.getInt("view_count");
            // The constructor takes views before duration, the reverse of the order they are read
            // in.
            YouKuItem item = new YouKuItem(id, title, views, duration, thumbnailUrl);
            responseList.add(item);
        }

        return responseList;
    }
}
