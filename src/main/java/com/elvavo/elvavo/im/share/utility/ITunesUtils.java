/*
 * Builds request URLs for a music store's top-songs feed and its search endpoint, and turns the
 * JSON these return into lists of ITunesItem. Both URL builders take their base from the app's
 * string resources. The two parsers read different JSON shapes but fill the same ITunesItem
 * fields: a link, track name, artist, thumbnail URLs and a preview URL. A missing required key
 * raises JSONException, which aborts the whole parse rather than skipping the one entry.
 */
package com.elvavo.elvavo.im.share.utility;

import com.google.common.base.Strings;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.share.itunes.ITunesItem;
import com.elvavo.elvavo.main.ApplicationClass;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ITunesUtils {
    public static String buildTopSongsUrl(String countryISOCode, int count) {
        // The country code and count go in unescaped; "us" and 25 give base +
        // "/us/rss/topsongs/limit=25/json".
        return ApplicationClass.getInstance().getString(R.string.itunes_base_url) + "/" + countryISOCode + "/rss/topsongs/limit=" + count + "/json";
    }

    public static String buildSearchUrl(String keyword, int count) throws UnsupportedEncodingException {
        // Offset 0 asks for the first page of results.
        return buildSearchUrlForOffset(keyword, count, 0);
    }

    public static String buildSearchUrlForOffset(String keyword, int count, int offset) throws UnsupportedEncodingException {
        // Only the keyword is URL-encoded as UTF-8; the store front is fixed to "us", and the
        // offset is passed through so callers can page through the results.
        return ApplicationClass.getInstance().getString(R.string.itunes_base_url) + "/us/search?media=music&limit=" + count + "&offset=" + offset +"&term=" + URLEncoder.encode(keyword, "UTF-8");
    }

    public static List<ITunesItem> parseTopSongs(String jsonStr) throws JSONException {
        List<ITunesItem> responseList = new ArrayList<>();

        JSONObject jsonObject = new JSONObject(jsonStr);
        JSONObject feed = jsonObject.getJSONObject("feed");
        JSONArray entries = feed.getJSONArray("entry");
        // Each feed entry becomes one item, in feed order.
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            JSONObject im_name = entry.getJSONObject("im:name");
            String name = im_name.getString("label");
            JSONObject im_artist = entry.getJSONObject("im:artist");
            String artistName = im_artist.getString("label");

            // Every image label is kept, in the order the feed lists them.
            ArrayList<String> thumbnailUrls = new ArrayList<>();
            JSONArray thumbs = entry.getJSONArray("im:image");
            for (int j = 0; j < thumbs.length(); j++) {
                JSONObject thumb = thumbs.getJSONObject(j);
                thumbnailUrls.add(thumb.getString("label"));
            }

            String previewUrl = "";
            String link = "";
            JSONArray links = entry.getJSONArray("link");
            // previewUrl ends up as the href of the last link that carries im:duration, while link
            // keeps the href of the first link with attributes, because later links are skipped
            // once it is non-empty. Either stays "" if no link matches.
            for (int k = 0; k < links.length(); k++) {
                JSONObject o = links.getJSONObject(k);
                if (o.has("im:duration")) {
                    previewUrl = links.getJSONObject(k).getJSONObject("attributes").getString("href");
                }
                if (Strings.isNullOrEmpty(link) && o.has("attributes")) {
                    link = links.getJSONObject(k).getJSONObject("attributes").getString("href");
                }
            }

            ITunesItem item = new ITunesItem(link, name, artistName, thumbnailUrls, previewUrl);
            responseList.add(item);
        }

        return responseList;
    }

    public static List<ITunesItem> parseSearchResults(String jsonStr) throws JSONException {
        List<ITunesItem> responseList = new ArrayList<>();

        JSONObject jsonObject = new JSONObject(jsonStr);
        JSONArray entries = jsonObject.getJSONArray("results");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            String name = entry.getString("trackName");
            String artistName = entry.getString("artistName");

            ArrayList<String> thumbnailUrls = new ArrayList<>();
            // Thumbnails are kept in a fixed order: the 100-size artwork first, then the 60-size
            // one.
            thumbnailUrls.add(entry.getString("artworkUrl100"));
            thumbnailUrls.add(entry.getString("artworkUrl60"));

            // A result without previewUrl or trackViewUrl throws and fails the whole list.
            String previewUrl = entry.getString("previewUrl");

            String trackViewUrl = entry.getString("trackViewUrl");

            ITunesItem item = new ITunesItem(trackViewUrl, name, artistName, thumbnailUrls, previewUrl);
            responseList.add(item);
        }

        return responseList;
    }
}
