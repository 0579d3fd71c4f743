/*
 * Turns a raw message body into an ElvavoJsonMessage. The JSON must be a list of lists of
 * elements, and the inner lists are appended in order into one flat list. Any parse error is
 * logged and yields null rather than an exception. isElvavoJsonBody is a cheap shape check on the
 * body, done before parsing.
 */
package com.elvavo.json;

import com.google.common.base.Preconditions;
import com.elvavo.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ElvavoJsonMessageFactory {

    /**
     * The whole body must be "[[{ ... }]]" with optional whitespace; DOTALL lets the middle span
     * newlines, so "[ [ {...} ] ]" matches but "[]" does not.
     */
    private static final Pattern SYSTEM_JSON_TYPE_MESSAGE_REGX = Pattern.compile(
            "^[\\s]*\\[[\\s]*\\[[\\s]*\\{.*\\}[\\s]*\\][\\s]*\\][\\s]*$", Pattern.DOTALL);

    /**
     * A concrete subclass, so that Jackson knows the nested generic element type.
     */
    private static class ElvavoJsonMessageClass extends ArrayList<ArrayList<EmbeddedJsonElement>> {
        private static final long serialVersionUID = -8934555135902819539L;
    }

    public static ElvavoJsonMessage parseJson(String json) {
        Preconditions.checkNotNull(json);

        ElvavoJsonMessage jsonMessage = new ElvavoJsonMessage();

        try {
            ElvavoJsonMessageClass elementListList = ElvavoJson.objectMapperWithNonNull().readValue(json, ElvavoJsonMessageClass.class);
            for (List<EmbeddedJsonElement> elementList : elementListList) {
                jsonMessage.addContents(elementList);
            }
        } catch (Exception e) {
            Log.e("Error on parsing String to ElvavoJsonMessage", e);
            jsonMessage = null;
        }

        return jsonMessage;
    }

    public static boolean isElvavoJsonBody(String body) {
        return body != null && SYSTEM_JSON_TYPE_MESSAGE_REGX.matcher(body).matches();
    }
}
