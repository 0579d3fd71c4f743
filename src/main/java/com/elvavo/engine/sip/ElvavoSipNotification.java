/*
 * Turns a numeric notification code into the name of the first declared field of this class whose
 * int value equals it, or an empty string when none matches.
 */
package com.elvavo.engine.sip;

import java.lang.reflect.Field;

public class ElvavoSipNotification {
	public static String toString(int what) {
		Field[] fields = ElvavoSipNotification.class.getDeclaredFields();  
        for (Field field : fields)  
        {  
            try {
				// Reading a field with a null target works only for static fields; fields that
				// throw IllegalArgumentException or IllegalAccessException are skipped.
				if (field.getInt(null) == what) {
					return field.getName();
				}
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} 
        }  
        return "";  
	}
}
