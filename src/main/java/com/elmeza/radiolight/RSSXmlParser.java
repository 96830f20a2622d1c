package com.elmeza.radiolight;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an RSS 2.0 feed into one ScheduleEntryBean per item. An enclosure URL (podcast feeds)
 * replaces the link; a missing link is an empty string. An entry whose link is a feed (.xml) is
 * nested.
 */
public class RSSXmlParser {

    public List<ScheduleEntryBean> parse(String xml) throws XmlPullParserException, IOException {
        List<ScheduleEntryBean> entries = new ArrayList<ScheduleEntryBean>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));

        boolean inItem = false;
        String description = null, title = null, link = null, pubDate = null, enclosure = null;

        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("item")) {
                    inItem = true;
                    description = title = link = pubDate = enclosure = null;
                } else if (inItem && name.equals("title")) {
                    title = parser.nextText().trim();
                } else if (inItem && name.equals("link")) {
                    link = parser.nextText().trim();
                } else if (inItem && name.equals("description")) {
                    description = parser.nextText().trim();
                } else if (inItem && name.equals("pubDate")) {
                    pubDate = parser.nextText().trim();
                } else if (inItem && name.equals("enclosure")) {
                    enclosure = parser.getAttributeValue(null, "url");
                }
            } else if (event == XmlPullParser.END_TAG && parser.getName().equals("item")) {
                inItem = false;
                if (enclosure != null) link = enclosure;
                // ScheduleFragment calls getLink().contains(...), so no link is an empty one
                if (link == null) link = "";
                entries.add(new ScheduleEntryBean(description, title, link, pubDate, link.endsWith(".xml")));
            }
            event = parser.next();
        }

        return entries;
    }

}
