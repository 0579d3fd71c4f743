/*
 * Builds YouTube Data API v3 request URLs and turns their JSON replies into YoutubeItem lists.
 * Every URL starts from the base URL string resource and ends with the API key resource. Paged
 * variants add a token that parseNextPageToken reads from the previous reply. Chart and by-id
 * replies include snippet, contentDetails and statistics, so parseMostPopularItems reads them in
 * one pass. Search takes two steps: parseSearchSnippets yields only id, title and thumbnail, then
 * each snippet must be given a details reply fetched with buildVideoDetailsUrl, and
 * buildItemsFromSnippets merges the two. parseDuration turns ISO 8601 durations into seconds.
 */
package com.elvavo.elvavo.im.share.utility;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.base.Strings;
import com.elvavo.Log;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.share.youtube.YoutubeItem;
import com.elvavo.elvavo.im.share.youtube.YoutubeItemSnippet;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeUtils {

    private static final String TAG = "YoutubeUtils";

    /**
     * Requests the most-popular chart with the id, snippet, contentDetails and statistics parts,
     * so every item in the reply has all the fields parseMostPopularItems reads. maxResults is
     * inserted as given.
     */
    public static String buildMostPopularUrl(Context context, int maxResults) {
        return new StringBuilder()
                .append(context.getString(R.string.youtube_api_base_url)).append("/youtube/v3/videos?part=id%2Csnippet%2CcontentDetails%2Cstatistics&chart=mostPopular")
                .append("&maxResults=").append(maxResults)
                .append(Strings.isNullOrEmpty(getRegionCode()) ? "" : "&regionCode=" + getRegionCode())
                .append("&key=")
                .append(getApiKey(context))
                .toString();
    }

    /**
     * PageToken is usually obtained after calling {@link #parseNextPageToken(String)}
     */
    public static String buildMostPopularPageUrl(Context context, int maxResults, String pageToken) {
        return buildMostPopularUrl(context, maxResults) + "&pageToken=" + pageToken;
    }

    /**
     * Asks for videos only. The reply holds just id and snippet, so each result needs a separate
     * details request for its duration and view count. The query is trimmed and then URL-encoded
     * as UTF-8; for example, " cats & dogs " becomes cats+%26+dogs.
     */
    public static String buildSearchUrl(Context context, String text, int maxResults) throws UnsupportedEncodingException {
        return context.getString(R.string.youtube_api_base_url) + "/youtube/v3/search"
                + "?part=id%2Csnippet&q=" + URLEncoder.encode(text.trim(), "UTF-8")
                + "&type=video"
                + "&maxResults=" + maxResults
                + "&key=" + getApiKey(context);
    }

    /**
     * PageToken is usually obtained after calling {@link #parseNextPageToken(String)}
     */
    public static String buildSearchPageUrl(Context context, String text, int maxResults, String pageToken) throws UnsupportedEncodingException {
        return buildSearchUrl(context, text, maxResults) + "&pageToken=" + pageToken;
    }

    /**
     * Requests only contentDetails and statistics. This reply is what each YoutubeItemSnippet must
     * carry before buildItemsFromSnippets runs. The id is appended without encoding.
     */
    public static String buildVideoDetailsUrl(Context context, String videoId) {
        return context.getString(R.string.youtube_api_base_url) + "/youtube/v3/videos?part=contentDetails%2Cstatistics"
                + "&id=" + videoId
                + "&key=" + getApiKey(context);
    }

    /**
     * Asks for one video by id with the same parts as the most-popular chart, so the reply can be
     * read with parseMostPopularItems.
     */
    public static String generateSearchVideoByIdQuery(Context context, String videoId) {
        return context.getString(R.string.youtube_api_base_url) + "/youtube/v3/videos?part=id%2Csnippet%2CcontentDetails%2Cstatistics"
                + "&id=" + videoId
                + "&key=" + getApiKey(context);
    }

    /**
     * Returns null when the reply has no nextPageToken, which is how the last page shows. It also
     * returns null when jsonData is not valid JSON, since both cases raise JSONException.
     */
    public static String parseNextPageToken(String jsonData) {
        String nextPageToken;
        try {
            nextPageToken = new JSONObject(jsonData).getString("nextPageToken");
        } catch (JSONException e) {
            Log.debug(TAG, "nextPageToken not found!");
            nextPageToken = null;
        }
        return nextPageToken;
    }

    /**
     * Reads a videos-endpoint reply, where id is a plain string, keeping reply order. Any missing
     * field throws JSONException and no list is returned, so one incomplete item fails the whole
     * page. A duration that parseDuration cannot read is stored as -1.
     */
    public static ArrayList<YoutubeItem> parseMostPopularItems(final String jsonData) throws JSONException {
        final ArrayList<YoutubeItem> mostPopularItems = new ArrayList<>();
        int duration;
        long viewCount;
        final JSONArray mostPopularJsonArray = new JSONObject(jsonData).getJSONArray("items");

        for (int i = 0; i < mostPopularJsonArray.length(); i++) {
            final JSONObject videoObject = mostPopularJsonArray.getJSONObject(i);
            // must exist
            final String id = videoObject.getString("id");

            final JSONObject snippetObject = videoObject.getJSONObject("snippet");

            final String title = snippetObject.getString("title");
            final String thumbnailURL = snippetObject.getJSONObject("thumbnails").getJSONObject("default").getString("url");
            duration = parseDuration(videoObject.getJSONObject("contentDetails").getString("duration"));
            viewCount = videoObject.getJSONObject("statistics").getLong("viewCount");
            mostPopularItems.add(new YoutubeItem(id, title, viewCount, duration, thumbnailURL));
        }
        return mostPopularItems;
    }

    public static ConcurrentLinkedQueue<YoutubeItemSnippet> parseSearchSnippets(String jsonData) throws JSONException {
        String videoId;
        String title;
        String thumbnailUrl;
        // The queue keeps reply order, and buildItemsFromSnippets later iterates it in that same
        // order.
        ConcurrentLinkedQueue<YoutubeItemSnippet> searchResultSnippets = new ConcurrentLinkedQueue<>();
        final JSONObject searchResultsJsonObject = new JSONObject(jsonData);
        final JSONArray searchResultsArray = searchResultsJsonObject.getJSONArray("items");

        for (int resultNum = 0; resultNum < searchResultsArray.length(); resultNum ++) {
            final JSONObject JsonObject = searchResultsArray.getJSONObject(resultNum);
            // Search results nest the video id inside an id object, unlike the videos endpoint
            // read by parseMostPopularItems.
            videoId = JsonObject.getJSONObject("id").getString("videoId");
            final JSONObject snippetObject = JsonObject.getJSONObject("snippet");
            title = snippetObject.getString("title");
            thumbnailUrl = snippetObject.getJSONObject("thumbnails").getJSONObject("default").getString("url");
            searchResultSnippets.add(new YoutubeItemSnippet(videoId, title, thumbnailUrl));
        }
        return searchResultSnippets;
    }

    /**
     * Each snippet's getVideoDetailsJson must already hold a videos reply for that id, with an
     * item carrying contentDetails and statistics. Only the first item is read. An empty items
     * array throws JSONException and aborts the whole list.
     */
    public static ArrayList<YoutubeItem> buildItemsFromSnippets(ConcurrentLinkedQueue<YoutubeItemSnippet> snippets) throws JSONException {
        int duration;
        long viewCount;
        ArrayList<YoutubeItem> searchResultItems = new ArrayList<>();
        for (YoutubeItemSnippet snippet : snippets) {
            final JSONObject videoDetailsJsonObject = new JSONObject(snippet.getVideoDetailsJson());
            final JSONArray videoDetailsArray = videoDetailsJsonObject.getJSONArray("items");
            final JSONObject videoDetailsObject = videoDetailsArray.getJSONObject(0);
            duration = parseDuration(videoDetailsObject.getJSONObject("contentDetails").getString("duration"));
            viewCount = videoDetailsObject.getJSONObject("statistics").getLong("viewCount");
            searchResultItems.add(new YoutubeItem(snippet.videoId, snippet.title, viewCount, duration, snippet.thumbnailUrl));
        }
        return searchResultItems;
    }

    /**
     * Returns null for null or empty input. An empty items array throws JSONException instead.
     * Meant for a videos reply, where id is a string.
     */
    public static String parseFirstVideoId(String jsonData) throws JSONException {
        if (TextUtils.isEmpty(jsonData)) {
            return null;
        }
        JSONObject data = new JSONObject(jsonData);
        JSONArray itemsArray = data.getJSONArray("items");
        JSONObject item = itemsArray.getJSONObject(0);
        return item.getString("id");
    }

    /**
     * The key is read from app resources and appended unencoded to every request URL.
     */
    private static String getApiKey(Context context) {
        return context.getString(R.string.google_android_browser_apps_api_key);
    }

    /**
     * Comes from the stored user record and may be null or empty.
     */
    private static String getRegionCode() {
        return ElvavoDatabase.User.getIsoCountryCode();
    }

    /**
     * Converts a standard ISO 8601 video duration (PT1H23M45S) to a number of seconds.
     *
     * @param isoDuration video duration in ISO 8601 format
     * @return number of seconds. -1 if invalid
     */
    private static int parseDuration(String isoDuration) {
        String[] components;
        int hours, minutes, seconds, days;
        String durationBody;
        if (isoDuration.startsWith("PT")) {
            durationBody = isoDuration.substring(2);
        } else if (isoDuration.startsWith("P")) {
            durationBody = isoDuration.substring(1);
        } else {
            return -1;
        }
        // Example: "PT1H23M45S" leaves "1H23M45S", which splits into [1H, 23M, 45S]. "P1DT2H3M4S"
        // drops its "T" and splits into [1D, 2H, 3M, 4S]. Each number is read by its unit letter,
        // so missing units stay 0. An empty body yields [""], which fails parseInt and returns -1.
        components = durationBody.replace("T", "").split("(?<=[DHMS])");
        hours = minutes = seconds = days = 0;
        try {
            for (String component : components) {
                // The number is every character before the unit letter, so "23M" gives "23".
                // Math.max keeps the end index at 0 for an empty component, so substring does not
                // throw.
                int value = Integer.parseInt(component.substring(0, Math.max(component.length() - 1, 0)));
                switch (component.charAt(component.length() - 1)) {
                    case 'D':
                        days = value;
                        break;
                    case 'H':
                        hours = value;
                        break;
                    case 'M':
                        minutes = value;
                        break;
                    case 'S':
                        seconds = value;
                        break;
                    default:
                        // Any other unit letter makes the whole value invalid; for example, a week
                        // duration such as P1W stays one component ending in W.
                        Log.error(TAG, "Error on getting video duration");
                        return -1;
                }
            }
        } catch (NumberFormatException e) {
            Log.error(TAG, "Error on getting video duration", e);
            return -1;
        }

        // For example, PT1H23M45S gives 3600 + 23*60 + 45 = 5025, and P1DT2H3M4S gives 86400 +
        // 7200 + 180 + 4 = 93784.
        return (days * 24 * 60 * 60) + (hours * 60 * 60) + (minutes * 60) + seconds;
    }

}
