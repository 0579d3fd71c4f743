/*
 * Holds a push notification's fields in one Android Bundle and fills them from a decoded JSON map.
 * newNotification picks the subclass for a type string. parseJson then copies into the bundle the
 * whole attributes list, each attribute's name and value pair, the body and the type. The getters
 * read those values back by key, and subclasses share the same bundle field.
 */
package com.elvavo.notification;

import android.os.Bundle;

import com.elvavo.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ElvavoPushNotification {

	/**
	 * Every getter and setter, subclass ones included, reads and writes this one bundle, so names
	 * from the attributes list and fixed keys such as message and type share one key space.
	 */
	protected Bundle bundle = new Bundle();

	/**
	 * Returns an empty object of the subclass for the type, and parseJson fills it later. T is an
	 * unchecked cast, so a T that does not match the created class fails with ClassCastException
	 * where the caller assigns the result. Types whose notifications ElvavoNotificationFactory
	 * wraps (balance, credit, profile, address book, custom and gift notifications) get the base
	 * object. Payment activation codes have no notification type.
	 */
	public static <T extends ElvavoPushNotification> T newNotification(String type) {
	    
		ElvavoPushNotification notification;
	    ElvavoPushNotificationType notificationType = ElvavoPushNotificationType.fromString(type);
		
	    switch (notificationType) {
	    case IncomingCall:
	        notification = new IncomingCallNotification();
	        break;
	    case IncomingCallSocial:
	    	notification = new IncomingCallSocialNotification();
	    	break;
	    case IncomingFile:
	        notification = new IncomingFileNotification();
	        break;
	    case IncomingFileSocial:
	        notification = new IncomingFileSocialNotification();
	        break;
	    case IncomingMessage:
	        notification = new IncomingMessageNotification();
	        break;
	    case IncomingMessageSocial:
	        notification = new IncomingMessageSocialNotification();
	        break;
	    case MissedCall:
	        notification = new MissedCallNotification();
	        break;
	    case MissedCallSocial:
            notification = new MissedCallSocialNotification();
            break;
        case NewJoiner:
            notification = new NewJoinerNotification();
            break;
        case NewJoinerSocial:
            notification = new NewJoinerSocialNotification();
            break;
        case ElvavoUpdate:
        	notification = new ElvavoUpdateNotification();
        	break;
        case SocialAlert:
        	notification = new SocialAlertNotification();
        	break;
	    // Any type without a case above ends here with a plain base object, and the raw type
	    // string is logged.
	    default:
            Log.d("NO PREDECLARED PUSH NOTIFICATION:" + type);
	    	notification = new ElvavoPushNotification();
	    }
	    
	    return (T)notification;
	}

    public ElvavoPushNotificationType getType() {
		return ElvavoPushNotificationType.fromString(bundle.getString("type"));
	}
    
    public String getTypeName() {
        return bundle.getString("type");
    }

	public void setType(String type) {
        bundle.putString("type", type);
	}
	
	public String getMessage() {
		return bundle.getString("message");
	}
	
	public void setMessage(String message) {
        bundle.putString("message", message);
	}
	
	public ArrayList<Map<String,String>> getAttributes() {
        // Reads the same key that setAttributes writes, so the two must change together. Returns
        // null when no list was stored.
        return (ArrayList<Map<String,String>>)bundle.getSerializable("attribues");
	}

    public void setAttributes(ArrayList<Map<String, String>> attributes) {
        bundle.putSerializable("attribues", attributes);
    }
	
	/**
	 * Returns the live bundle rather than a copy, so a caller's edits change this notification.
	 */
	public Bundle getBundle() {
		return bundle;
	}

    public String getDelayTimeStamp() {
        return bundle.getString("com.elvavo.notification.delay");
    }

    public void setDelayTimeStamp(String timeStamp) {
        bundle.putString("com.elvavo.notification.delay",timeStamp);
    }

	protected final boolean setAttributeValue(String attributeName, String attributeValue) {
        bundle.putString(attributeName, attributeValue);
        return true;
	}

	public String getAttributeValue(String key) {
		return bundle.getString(key);
	}

	/**
	 * Returns false on any exception, but values stored before the failure stay in the bundle. For
	 * example, a non-string body leaves every attribute set while message and type stay unset. A
	 * missing attributes key makes the loop below throw, so the method returns false.
	 */
	public boolean parseJson(Map<String, Object> object) {
		try {
			@SuppressWarnings("unchecked")
			List<Map<String,String>> attributes = (List<Map<String, String>>) object.get("attributes");
            // A list that is not an ArrayList fails this cast. The error is only logged, and the
            // loop below still copies each pair.
            try{
                setAttributes((ArrayList<Map<String, String>>) attributes);
            }catch(Exception e){
                Log.e("",e.getMessage(),e);
            }

            for (Map<String, String> attribute : attributes) {
                String name = attribute.get("name");
                String value = attribute.get("value");

                boolean result = setAttributeValue(name, value);
                //If set attr fail, set value to bundle directly.
                if (!result) {
                    Log.e("CANNOT set this attriute: name:" + name + " value:" + value + " will put as string directly");
                    bundle.putString(name, value);
                }
			}
			
			// These keys are written after the attributes, so an attribute named message or type
			// is replaced by the body and type fields.
			String message = (String) object.get("body");
			setMessage(message);
			
			String type = (String) object.get("type");
			setType(type);
		} catch (Exception e) {
            Log.e("ElvavoConnect",e.getMessage(),e);
            Log.e("Failed to parse json");

			return false;
		}
		return true;
	}

    /**
     * Check if the notification type attribute of this push notification is "pushed".
     */
    public final boolean isPushNotificationMessage(){
        // An absent attribute gives false, and matching ignores case, so "PUSHED" also counts.
        return "pushed".equalsIgnoreCase(getAttributeValue("com.elvavo.notification.type"));
    }
}
