/*
 * Pulls the video and link URLs out of a gateway XML string into a new Gateway. Tags are matched
 * by name at any depth, so a later video or link tag overwrites an earlier one. XML errors are
 * rethrown as IOException, so callers handle one exception type.
 */
package com.elmeza.radiolight;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

/**
 * Reads a gateway feed, {@code <gateway><video>URL</video><link>URL</link></gateway>}. A missing
 * or empty video means no ad is shown.
 */
public class GatewayXmlParser {

    public Gateway parse(String xml) throws IOException {
        Gateway gateway = new Gateway();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals("video")) {
                    // nextText leaves the parser on the end tag, so the loop's next() carries on
                    // after the element.
                    gateway.videoUrl = parser.nextText().trim();
                } else if (parser.getName().equals("link")) {
                    gateway.linkUrl = parser.nextText().trim();
                }
            }
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
        return gateway;
    }
}
