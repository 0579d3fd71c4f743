/*
 * Links a record to the one before it through a self-closing element with id and prevId
 * attributes. Either id may be null: toXML then leaves that attribute out, and parsing leaves the
 * field null when the attribute is absent. A record with no predecessor therefore round-trips as
 * an element without prevId.
 */
package com.elvavo.chat.packet.element;

import com.elvavo.channel.packet.extension.BaseElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;

import java.io.IOException;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * {@link Record} is a message extension carrying the id of a record and the id
 * of the record before it.
 */
public class Record extends BaseElvavoExtension {
    private String recordId;
    private String prevRecordId;

    /**
     * Both ids are stored as given, with no check; null is allowed for either.
     */
    public Record(String pRecordId, String pPrevRecordId) {
        recordId = pRecordId;
        prevRecordId = pPrevRecordId;
    }

    public Record(XmlPullParser p) throws XmlPullParserException, IOException {
        super(p);
    }

    @Override
    public String getElementName() {
        return MessageElementType.RECORD.getName();
    }

    @Override
    public String getNamespace() {
        return MessageElementType.RECORD.getNamespace();
    }

    @Override
    public CharSequence toXML() {
        return new XmlStringBuilder()
                .halfOpenElement(getElementName())
                .xmlnsAttribute(getNamespace())
                .optAttribute("id", recordId)
                .optAttribute("prevId", prevRecordId)
                .closeEmptyElement();
    }

    @Override
    protected void parseElement(String tag, XmlPullParser p) throws XmlPullParserException, IOException {
        // Only the record's own tag sets the fields; any other tag is ignored.
        if (getElementName().equalsIgnoreCase(tag)) {
            recordId = p.getAttributeValue(null, "id");
            prevRecordId = p.getAttributeValue(null, "prevId");
        }
    }

    public String getRecordId() {
        return recordId;
    }

    public String getPrevRecordId() {
        return prevRecordId;
    }
}
