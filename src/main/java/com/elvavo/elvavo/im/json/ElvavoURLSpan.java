package com.elvavo.elvavo.im.json;

import android.content.ActivityNotFoundException;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.View;

import com.elvavo.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ElvavoURLSpan extends URLSpan {
    private static final String TAG = ElvavoURLSpan.class.getSimpleName();
    private static final Pattern inAppPattern = Pattern.compile("^inapp://.*", Pattern.CASE_INSENSITIVE);
    /**
     * Static and weak, so one responder serves all spans, and a responder that has been garbage
     * collected simply stops handling links.
     */
    private static WeakReference<IElvavoURLSpanResponder> responder = null;

    public ElvavoURLSpan(String url) {
        super(url);
    }

    @Override
    public void onClick(View widget) {
        Log.debug("ElvavoURLSpan.onClick()" + " URL:" + getURL());

        if (!ElvavoURLSpan.handleInAppUrl(getURL())) {
            try {
                super.onClick(widget);
            } catch (ActivityNotFoundException e) {
                Log.e(e.toString());
            }
        }
    }

    public static void setResponder(IElvavoURLSpanResponder r) {
        responder = new WeakReference<IElvavoURLSpanResponder>(r);
    }

    public static boolean handleInAppUrl(String url) {
        if (url != null && inAppPattern.matcher(url).matches()) {
            if (responder != null) {
                IElvavoURLSpanResponder r = responder.get();
                if (r != null) {
                    String actionAndParams = url.substring("inapp://".length());
                    Log.debug(TAG, "link=" + url + " target=" + actionAndParams);

                    if (TextUtils.isEmpty(actionAndParams)) {
                        Log.e(TAG, "Parsing Error! Do nothing!");
                        return false;
                    }

                    Map<String, String> queries = new HashMap<String, String>();
                    List<String> paths = new ArrayList<String>();
                    String action = parseAction(actionAndParams, queries, paths);

                    Log.debug(TAG, "action=" + action + " queries=" + queries + " paths=" + paths);
                    r.onInAppLink(action, queries, paths);
                    // True only when the responder received the link; every other path returns
                    // false.
                    return true;
                }
            }
            Log.e(TAG, "_urlResponder is not set!");
        } else {
            Log.e(TAG, "url=" + url + "  Not match inapp link pattern!");
        }

        return false;
    }

    /*
        actionAndParams will be:
            xxx?query#Action
        queries:
            HashMap<String, String>
        paths:
            a list of paths
        [Return]
            Action
            Can be null
     */
    private static String parseAction(final String actionAndParam, Map<String, String> queries, List<String> paths) {
        // actionAndParam == e.g: [paths]?[key1=value1&key2=value2]#[action]

        // segments[0]: [paths]?[key1=value1&key2=value2]
        // segments[1]: [action]
        String segments[] = actionAndParam.split("#");

        // Exactly one '#' is needed for an action: "chat/room?id=5&x#open" yields open, while
        // "a#b#c" or a trailing "#" (split drops trailing empties) yields null.
        final String action = segments.length == 2 ? segments[1] : null;

        parsePathAndQuery(segments.length > 0 ? segments[0] : "", queries, paths);

        Log.debug("", "");

        return action;
    }

    /*
        actionAndParam == e.g: [paths]?[key1=value1&key2=value2]

        fills
            queries: the parsed query records
            paths: a list of paths
     */
    private static void parsePathAndQuery(String actionAndParam, Map<String, String> queries, List<String> paths) {
        // actionAndParam == [paths]?[key1=value1&key2=value2]
        String parts[] = actionAndParam.split("\\?");
        // Queries are read only when there is exactly one '?', so "a?b?c" or "a?" parse no
        // queries.
        if (parts.length == 2) {
            // parts[1] = [key1=value1&key2=value2]
            parseQuery(parts[1], queries);
        }

        // parts[0] = [paths]
        // paths
        String[] segments = (parts.length > 0 ? parts[0] : "").split("/");
        // Segments are added as split produces them: "chat/room" gives [chat, room], while an
        // empty path such as in "?id=5" adds one empty string.
        Collections.addAll(paths, segments);
    }

    /*
        q
            query string
        d
            Map to store parsed records
     */
    private static void parseQuery(String q, Map<String, String> d) {
        if (q == null || q.length() == 0) {
            return;
        }

        // q == key1=value1&key2=value2
        // segments[0] = key1=value1
        // segments[1] = key2=value2
        String segments[] = q.split("&");
        for (String element : segments) {
            // kv[0] = key1
            // kv[1] = value1
            // kv[0] = key2
            // kv[1] = value2
            String kv[] = element.split("=", 2);

            // A pair without '=' gets an empty value, e.g. "x" gives x="", and only the first '='
            // splits, so "k=a=b" gives k="a=b".
            String key = kv[0];
            String value = "";
            if (kv.length > 1) {
                value = kv[1];
            }

            // A repeated key keeps its last value, e.g. "a=1&a=2" stores a=2.
            d.put(key, value);
        }
    }
}
