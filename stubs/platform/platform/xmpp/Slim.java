/*
 * Stand-in part of the platform's XMPP server: the slim ("compressed") XML form. The mapping is
 * the app's own (com.elvavo.channel.slim.ElvavoSlimXMPPMapImpl, through the
 * org.jivesoftware.smack.elvavo.ElvavoSlimXMPPMap interface), loaded from the app's classes on
 * the class path at run time, so both sides always use the same tables.
 */
package platform.xmpp;

import java.lang.reflect.Method;

public final class Slim {
	private final Object map;
	private final Method toElement, fromElement, toAttribute, fromAttribute, toValue, fromValue, toText, fromText;

	private Slim(Object map, Class<?> type) throws ReflectiveOperationException {
		this.map = map;
		toElement = type.getMethod("toSlimElementName", String.class);
		fromElement = type.getMethod("fromSlimElementName", String.class);
		toAttribute = type.getMethod("toSlimAttributeName", String.class);
		fromAttribute = type.getMethod("fromSlimAttributeName", String.class);
		toValue = type.getMethod("toSlimAttributeValue", String.class);
		fromValue = type.getMethod("fromSlimAttributeValue", String.class);
		toText = type.getMethod("toSlimText", String.class);
		fromText = type.getMethod("fromSlimText", String.class);
	}

	private static Slim instance;
	private static boolean loaded;

	/** The app's map, or null when its classes are not on the class path. */
	public static synchronized Slim get() {
		if (!loaded) {
			loaded = true;
			try {
				Class<?> type = Class.forName("org.jivesoftware.smack.elvavo.ElvavoSlimXMPPMap");
				Object map = Class.forName("com.elvavo.channel.slim.ElvavoSlimXMPPMapImpl").getMethod("getInstance").invoke(null);
				instance = new Slim(map, type);
			} catch (ReflectiveOperationException | LinkageError e) {
				platform.Http.log("xmpp", "slim tables not available: " + e);
			}
		}
		return instance;
	}

	private String call(Method m, String value) {
		if (value == null) {
			return null;
		}
		try {
			String r = (String) m.invoke(map, value);
			return r == null || r.isEmpty() ? value : r;
		} catch (ReflectiveOperationException | RuntimeException e) {
			return value;
		}
	}

	public String toElement(String v) {
		return call(toElement, v);
	}

	public String fromElement(String v) {
		return call(fromElement, v);
	}

	public String toAttribute(String v) {
		return call(toAttribute, v);
	}

	public String fromAttribute(String v) {
		return call(fromAttribute, v);
	}

	public String toValue(String v) {
		return call(toValue, v);
	}

	public String fromValue(String v) {
		return call(fromValue, v);
	}

	public String toText(String v) {
		return call(toText, v);
	}

	public String fromText(String v) {
		return call(fromText, v);
	}
}
