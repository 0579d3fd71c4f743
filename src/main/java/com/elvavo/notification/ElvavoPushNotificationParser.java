package com.elvavo.notification;

import com.elvavo.Log;
import com.elvavo.json.ElvavoJson;

import java.util.Map;

public class ElvavoPushNotificationParser {

	/**
	 * Returns null for null input, text that is not JSON, a failed cast, or a payload that
	 * parseJson rejects. No exception reaches the caller.
	 */
	public static <T extends ElvavoPushNotification> T parseJson(String json) {
        if (json == null) {
            Log.e("JSON null is error!");
            return null;
        }
		try {
			@SuppressWarnings("rawtypes")
			Map jsonObject = ElvavoJson.objectMapperWithNonNull().readValue(json, Map.class);
			@SuppressWarnings("unchecked")
			String typeName = (String) jsonObject.get("type");
			ElvavoPushNotification notification = ElvavoPushNotification.newNotification(typeName);
            
			// A parse failure drops the whole notification, even though the object was already
			// created.
			if (notification != null && notification.parseJson(jsonObject)) {
				return (T)notification;
			} else {
				return null;
			}
		} catch (Exception e) {
            //Don't print stacktrace since this may not be a json.
			Log.i("ElvavoConnect", "parseJson get non-JSON message: " + json);
			return null;
		}
	}

}
