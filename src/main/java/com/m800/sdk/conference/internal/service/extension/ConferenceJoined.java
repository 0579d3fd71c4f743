/*
 * The <joined> conference extension; all parsing of the nested conference JSON into group id,
 * version and channels comes from ConferenceChannels.
 */
package com.m800.sdk.conference.internal.service.extension;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ConferenceJoined extends ConferenceChannels {

    public ConferenceJoined(XmlPullParser parser) throws XmlPullParserException, IOException {
        super(parser);
    }

    @Override
    public String getElementName() {
        return "joined";
    }
}
