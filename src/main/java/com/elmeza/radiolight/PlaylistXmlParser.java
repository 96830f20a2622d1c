/*
 * Collects the trimmed text of each location element, at any depth and in document order; a
 * document without one gives an empty list. XML errors are rethrown as IOException.
 */
package com.elmeza.radiolight;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * Reads an XSPF playlist into the stream URLs of its tracks, in order.
 */
public class PlaylistXmlParser {

    public ArrayList<String> parse(String xml) throws IOException {
        ArrayList<String> urls = new ArrayList<String>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("location")) {
                    // Duplicates are kept, so a URL listed twice appears twice.
                    urls.add(parser.nextText().trim());
                }
            }
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
        return urls;
    }
}
