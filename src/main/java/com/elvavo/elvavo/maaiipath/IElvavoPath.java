/*
 * Contract for a destination that receives a path and its parameter map and then navigates.
 */
package com.elvavo.elvavo.maaiipath;

import java.util.Map;

public interface IElvavoPath {
     void handlePath(String path);
     void handleParams(Map<String, String> params);
     void navigate();
}
