/*
 * Converts XMPP element names, attribute names, attribute values and JSON text between full and
 * shortened form using the four code tables of this package. Anything not found in a table is
 * returned unchanged. For text, only a string shaped like a JSON object or array is parsed; its
 * keys are renamed recursively through maps and lists, and the result is serialized again.
 */
package com.elvavo.channel.slim;

import com.elvavo.Log;
import com.elvavo.json.ElvavoJson;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jivesoftware.smack.elvavo.ElvavoSlimXMPPMap;

public class ElvavoSlimXMPPMapImpl implements ElvavoSlimXMPPMap {

	/**
	 * Matches a whole string that starts with [ and ends with ], or starts with { and ends with }.
	 * DOTALL lets the body span lines, while leading or trailing whitespace makes the match fail,
	 * so such text is left as it is.
	 */
	private static Pattern jsonPattern = Pattern.compile("^\\[.*?\\]$|^\\{.*?\\}$", Pattern.DOTALL);

	/**
	 * Created during class initialization. The constructor is private, so code outside the class
	 * obtains this object only through getInstance or getDefault.
	 */
	private static final ElvavoSlimXMPPMapImpl instance = new ElvavoSlimXMPPMapImpl();

	private ElvavoSlimXMPPMapImpl() {

	}

	public static ElvavoSlimXMPPMap getInstance() {
		return instance;
	}

	public static ElvavoSlimXMPPMap getDefault() {
		return getInstance();
	}

	// element name -> slim code
	@Override
	public String toSlimElementName(String elementName) {
		String result = ElvavoSlimTags.tagToCode.get(elementName);
		return result != null ? result : elementName;
	}

	// slim code -> element name
	@Override
	public String fromSlimElementName(String elementName) {
		String result = ElvavoSlimTags.codeToTag.get(elementName);
		return result != null ? result : elementName;
	}

	// attribute name -> slim code
	@Override
	public String toSlimAttributeName(String attributeName) {
		String result = ElvavoSlimAttributes.attributeToCode.get(attributeName);
		return result != null ? result : attributeName;
	}

	// slim code -> attribute name
	@Override
	public String fromSlimAttributeName(String slimAttributeName) {
		String result = ElvavoSlimAttributes.codeToAttribute.get(slimAttributeName);
		return result != null ? result : slimAttributeName;
	}

	// attribute value -> slim code
	@Override
	public String toSlimAttributeValue(String attributeValue) {
		String result = ElvavoSlimAttributeValues.valueToCode.get(attributeValue);
		return result != null ? result : attributeValue;
	}

	// slim code -> attribute value
	@Override
	public String fromSlimAttributeValue(String slimAttributeValue) {
		String result = ElvavoSlimAttributeValues.codeToValue.get(slimAttributeValue);
		return result != null ? result : slimAttributeValue;
	}

	// text -> slim text; only JSON text has its keys translated
	@Override
	public String toSlimText(String text) {
	    try {
            if (jsonPattern.matcher(text).matches()) {
                // The parse produces a LinkedHashMap, so key order is kept when translateMap
                // copies it. A parse that throws IOException leaves the text unchanged.
                LinkedHashMap<String, Object> resultsMap = ElvavoJson.objectMapperWithNonNull().readValue(text, LinkedHashMap.class);
                if (resultsMap != null) {
                    resultsMap = translateMap(resultsMap, true);
                    // The returned string is what the mapper writes, not the input, so its layout
                    // can differ from the original even when no key matched.
                    return ElvavoJson.objectMapperWithNonNull().writeValueAsString(resultsMap);
                }
            }
        } catch (IOException e) {
        	// Text that looks like JSON but fails to parse is logged at warn level with its
        	// exception and returned unchanged; the reverse direction logs only at debug level.
        	Log.warn("", "string is not a JSON - " + text, e);
        }

        return text;
	}

	// slim text -> text; only JSON text has its keys translated
	@Override
	public String fromSlimText(String slimText) {
	    try {
            if (jsonPattern.matcher(slimText).matches()) {
                LinkedHashMap<String, Object> resultsMap = ElvavoJson.objectMapperWithNonNull().readValue(slimText, LinkedHashMap.class);
                if (resultsMap != null) {
                    resultsMap = translateMap(resultsMap, false);
                    return ElvavoJson.objectMapperWithNonNull().writeValueAsString(resultsMap);
                }
            }
        } catch (IOException e) {
        	Log.debug("string is not a JSON - " + slimText);
        }

        return slimText;
	}

    @SuppressWarnings("unchecked")
    private LinkedHashMap<String, Object> translateMap(LinkedHashMap<String, Object> resultsMap, boolean toSlimText) {
        // Keys are copied into a new map in their original order. When two keys translate to the
        // same one, for example "age" and a literal "D" on the way to slim form, the later put
        // overwrites the earlier value.
        LinkedHashMap<String, Object> resultsMapNew = new LinkedHashMap<String, Object>();

        for (Map.Entry<String, Object> entry : resultsMap.entrySet()) {
            String keyOld = entry.getKey();
            Object value = resultsMap.get(keyOld);
            String keyNew = toSlimText ? ElvavoSlimJsons.jsonKeyToCode.get(keyOld) : ElvavoSlimJsons.codeToJsonKey.get(keyOld);

            // use new key if available
            String key = keyNew != null ? keyNew : keyOld;

            // Only LinkedHashMap values are recursed into. String values keep their content even
            // when they equal a code.
            if (value instanceof LinkedHashMap<?, ?>) {
                value = translateMap((LinkedHashMap<String, Object>)value, toSlimText);
            } else if (value instanceof List<?>) {
                // lists are translated in place
                translateList((List<Object>) value, toSlimText);
            }

            resultsMapNew.put(key, value);
        }

        return resultsMapNew;
    }

    @SuppressWarnings("unchecked")
    private void translateList(List<Object> list, boolean toSlimText) {
        // Elements are visited by index. Maps are replaced with translated copies through set,
        // nested lists are changed in place, and other elements stay as they are, so the list must
        // support set.
        for (int index = 0; index < list.size(); index++) {
            Object value = list.get(index);

            if (value instanceof LinkedHashMap<?, ?>) {
                list.set(index, translateMap((LinkedHashMap<String, Object>) value, toSlimText));
            }
            else if (value instanceof List<?>) {
                translateList((List<Object>) value, toSlimText);
            }
        }
    }

    @Override
    public boolean isPassThrough() {
        return false;
    }

}
