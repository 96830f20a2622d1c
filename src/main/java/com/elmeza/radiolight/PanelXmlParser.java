/*
 * Turns a panel XML string into PanelBeans in document order. item and link hold the text of the
 * current panel and are saved, then reset, at each panel end tag, so a panel's values do not carry
 * into the next one. XML errors are rethrown as IOException.
 */
package com.elmeza.radiolight;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a panel feed, {@code <panels><panel><item>IMAGE URL</item><link>URL</link></panel>...}.
 */
public class PanelXmlParser {

    public List<PanelBean> parse(String xml) throws IOException {
        List<PanelBean> panels = new ArrayList<PanelBean>();
        String item = null;
        // The link starts empty rather than null, so a panel without a link tag still gets a
        // non-null link.
        String link = "";
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("item")) {
                    item = parser.nextText().trim();
                } else if (event == XmlPullParser.START_TAG && parser.getName().equals("link")) {
                    link = parser.nextText().trim();
                } else if (event == XmlPullParser.END_TAG && parser.getName().equals("panel")) {
                    // A panel without an image has nothing to show and is skipped.
                    if (item != null) {
                        panels.add(new PanelBean(item, link));
                    }
                    item = null;
                    link = "";
                }
            }
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
        return panels;
    }
}
