/*
 * Receives parsed in-app links: the action, the query pairs and the path segments.
 */
package com.elvavo.elvavo.im.json;

import java.util.List;
import java.util.Map;

public interface IElvavoURLSpanResponder {
    void onInAppLink(String action, Map<String, String> queries, List<String> paths);
}
