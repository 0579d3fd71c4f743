package com.elvavo.json;

import java.util.List;
import java.util.Map;

public interface IElvavoURLSpanResponder {
	/**
	 * User click on URL link in [J] and request to do something
	 * 
	 * @param action
	 *            Action to do.
	 * @param queries
	 *            Query for action.
	 * @param paths
	 *            Path segments of the link.
	 */
	void onClickElvavoURL(String action, Map<String, String> queries, List<String> paths);
}
