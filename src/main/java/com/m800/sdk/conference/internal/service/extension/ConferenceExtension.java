/*
 * Reads a <conference> element in urn:elvavo:conference whose content is JSON. After the
 * SimpleElvavoJsonExtension base has collected the JSON, parseElement binds it to a
 * ConferenceChannelsMessage with the mapper from objectMapperWithNonNull. ConferenceChannels reads
 * the result through getMessage.
 */
package com.m800.sdk.conference.internal.service.extension;

import com.m800.sdk.conference.internal.service.message.ConferenceChannelsMessage;
import com.elvavo.Log;
import com.elvavo.channel.packet.extension.SimpleElvavoJsonExtension;
import com.elvavo.json.ElvavoJson;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ConferenceExtension extends SimpleElvavoJsonExtension {
    private static final String TAG = ConferenceExtension.class.getSimpleName();

    private int parsedVersion = -1;
    private ConferenceChannelsMessage message;

    public ConferenceExtension(XmlPullParser parser) throws XmlPullParserException, IOException {
        super(parser);
    }

    @Override
    protected void parseElement(String tagName, XmlPullParser parser) throws XmlPullParserException, IOException {
        super.parseElement(tagName, parser);

        // A binding failure is logged and swallowed, which leaves message null; ConferenceChannels
        // then reports that as an XmlPullParserException.
        if (getJson() != null) {
            try {
                message = ElvavoJson.objectMapperWithNonNull().readValue(getJson(), ConferenceChannelsMessage.class);
            } catch (IOException ex) {
                Log.error(TAG, ex);
            }
        }
    }

    public ConferenceChannelsMessage getMessage() {
        return message;
    }

    @Override
    protected String getAttributeName() {
        return "version";
    }

    @Override
    public String getNamespace() {
        return "urn:elvavo:conference";
    }

    @Override
    public String getElementName() {
        return "conference";
    }
}
