package com.elvavo.json;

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

	private static final String DEBUG_TAG = ElvavoURLSpan.class.getSimpleName();

	private static final Pattern INAPP_LINK_PATTERN = Pattern.compile("^inapp://.*", Pattern.CASE_INSENSITIVE);

	/**
	 * Weak, so a span does not keep the responder alive. Once it is collected, inapp links fall
	 * back to the default click.
	 */
	private static WeakReference<IElvavoURLSpanResponder> _urlResponderRef = null;

	public ElvavoURLSpan(String url) {
		super(url);
	}

	/**
	 * Inapp links go to the responder. Anything else, or an unhandled inapp link, opens through
	 * URLSpan; a missing activity is only logged.
	 */
	@Override
	public void onClick(View widget) {
		Log.d("ElvavoURLSpan.onClick() URL:" + getURL());

		if (!doInApp(getURL())) {
			try {
				super.onClick(widget);
			} catch (ActivityNotFoundException e) {
				Log.e(e.toString());
			}
		}
	}

	public static void setListFragmentListener(IElvavoURLSpanResponder urlResponder) {
		_urlResponderRef = new WeakReference<IElvavoURLSpanResponder>(urlResponder);
	}

	public static boolean doInApp(String url) {

		if (url != null && INAPP_LINK_PATTERN.matcher(url).matches()) {
			if (_urlResponderRef != null) {
				IElvavoURLSpanResponder urlResponder = _urlResponderRef.get();

				if (urlResponder != null) {
					// The prefix is cut by length, so this works for any letter case the pattern
					// accepts.
					String target = url.substring("inapp://".length());

					Log.d(DEBUG_TAG, "link=" + url + " target=" + target);

					if (TextUtils.isEmpty(target)) {
						Log.e(DEBUG_TAG, "Parsing Error! Do nothing!");
						return false;
					}

					Map<String, String> queries = new HashMap<String, String>();
					List<String> paths = new ArrayList<String>();
					String action = parseTarget(target, queries, paths);

					Log.d(DEBUG_TAG, "action=" + action + " queries=" + queries + " paths=" + paths);
					urlResponder.onClickElvavoURL(action, queries, paths);
					return true;
				}
			}

			Log.e(DEBUG_TAG, "_urlResponder is not set!");
		} else {
			Log.e(DEBUG_TAG, "url=" + url + "  Not match inapp link pattern!");
		}

		return false;
	}

	/**
	 * Parse url to three main parts: action, query and path.
	 * 
	 * The action follows "#", the query follows "?" and path segments are separated by "/".
	 * 
	 * @param target
	 *            target url
	 * @param queries
	 *            a map to put the parsed queries through it
	 * @param paths
	 *            a list to put the parsed paths through it.
	 * @return action String. null if the url doesn't contain it
	 */
	private static String parseTarget(String target, Map<String, String> queries, List<String> paths) {
		String action = null;
		String[] s = target.split("#");
		// More than one '#' leaves no action. Split drops a trailing empty part, so "a#" has no
		// action either.
		if (s.length == 2) {
			action = s[1];
		}

		parsePathAndQuery(s.length > 0 ? s[0] : "", queries, paths);

		Log.d("", "");
		return action;

	}

	/**
	 * Parse path and query in a target link.
	 * 
	 * @param pathAndQuery
	 *            part of target url including both path and query.
	 * @param queries
	 *            a map to put the parsed queries through it
	 * @param paths
	 *            a list to put the parsed paths through it.
	 */
	private static void parsePathAndQuery(String pathAndQuery, Map<String, String> queries, List<String> paths) {
		// Split query out of path part
		String[] s = pathAndQuery.split("\\?");
		// A second '?' drops the query entirely.
		if (s.length == 2) {
			parseQuery(s[1], queries);
		}

		// Split path
		String[] p = (s.length > 0 ? s[0] : "").split("/");

		// A leading slash yields an empty first segment, and trailing empty ones are dropped:
		// "/a/b/" gives ["", "a", "b"].
		Collections.addAll(paths, p);
	}

	/**
	 * Parse query in a target link.
	 * 
	 * @param queries
	 *            the query string
	 * @param map
	 *            a map to put the parsed queries through
	 */
	private static void parseQuery(String queries, Map<String, String> map) {
		if (queries == null || queries.length() == 0) {
			return;
		}

		// query => [k=v & k=v & ... & k=v]
		String[] query = queries.split("&");
		for (String s : query) {
			// s => [k = v]
			String[] pair = s.split("=");
			String key = pair[0];
			String value = "";
			if (pair.length > 1) {
				value = pair[1];
			}
			map.put(key, value);
		}
	}

}
