/*
 * Represents a note element with no namespace and no attribute. Its escaped text body is read back
 * through getNote.
 */
package com.elvavo.channel.packet.extension;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NoteExtension extends SimpleElvavoExtension {
    /**
     * Null attribute value, because getAttributeName returns null and no attribute is written or
     * read.
     */
    public NoteExtension(String value) {
        super(null, value);
    }

    public NoteExtension(XmlPullParser parser) throws XmlPullParserException, IOException {
        super(parser);
    }

    public String getNote() {
        return getValue();
    }

    @Override
    protected String getAttributeName() {
        return null;
    }

    @Override
    public String getNamespace() {
        return "";
    }

    @Override
    public String getElementName() {
        return "note";
    }
}
