package com.elvavo.notification;

import com.elvavo.Log;
import com.elvavo.json.ElvavoJson;
import com.elvavo.notification.utils.ElvavoNotificationFactory;

public class ElvavoPushNotificationParser {

	/**
	 * Returns null for null input, text that is not JSON, or a payload without a type. No
	 * exception reaches the caller.
	 */
	public static ElvavoNotification parseJson(String json) {
        if (json == null) {
            Log.e("JSON null is error!");
            return null;
        }
		try {
			DefaultElvavoNotification notification = ElvavoJson.objectMapperWithNonNull().readValue(json, DefaultElvavoNotification.class);
            
			// The notification is wrapped by the class for its type.
			return ElvavoNotificationFactory.createNotification(notification);
		} catch (Exception e) {
            //Don't print stacktrace since this may not be a json.
			Log.i("ElvavoConnect", "parseJson get non-JSON message: " + json);
			return null;
		}
	}

}
