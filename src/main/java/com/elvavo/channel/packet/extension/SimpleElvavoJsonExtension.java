/*
 * Stores a JSON string and keeps the element body as that JSON wrapped in CDATA, with escaping
 * switched off so the CDATA is written raw. Parsed body text reaches setJson through the
 * overridden setValue, so json and value stay in step whichever way they are set.
 */
package com.elvavo.channel.packet.extension;

import android.text.TextUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Extension whose element value is a json payload wrapped in CDATA
 */
abstract public class SimpleElvavoJsonExtension extends SimpleElvavoExtension {
    /**
     * Must keep no initializer, because super(parser) stores the parsed JSON here before this
     * class's field initializers would run.
     */
    private String json;

    /**
     * The value passed up is null, and setJson then builds the wrapped body.
     */
    public SimpleElvavoJsonExtension(String attributeValue, String json) {
        super(attributeValue, null);
        setJson(json);
    }

    public SimpleElvavoJsonExtension(XmlPullParser parser) throws XmlPullParserException, IOException {
        super(parser);
    }

    public final void setJson(String json) {
        this.json = json;
        // Null or empty JSON gives no body, so toXML writes a self-closing element.
        if (TextUtils.isEmpty(json)) {
            super.setValue(null);
        } else {
            // Each "]]>" is split across two CDATA sections, so a]]>b becomes
            // <![CDATA[a]]]]><![CDATA[>b]]>.
            super.setValue("<![CDATA[" + json.replace("]]>", "]]]]><![CDATA[>") + "]]>");
        }
    }

    public final String getJson() {
        return json;
    }

    /**
     * Text parsed by SimpleElvavoExtension.parseElement lands here, becomes the JSON and is
     * wrapped again for output.
     */
    @Override
    protected final void setValue(String value) {
        setJson(value);
    }

    /**
     * False so the CDATA markup is not escaped on output and parsed text is not unescaped.
     */
    @Override
    protected boolean escapeValue() {
        return false;
    }
}
