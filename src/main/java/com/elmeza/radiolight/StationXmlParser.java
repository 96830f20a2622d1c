/*
 * Turns config.xml into a list of Station objects. The public parse chooses the source: the saved
 * copy in the app's files directory if that file exists, else the one in assets. It closes the
 * source whether parsing succeeds or throws. The package-level parse walks the start tags in a
 * single pass, opening a new Station at each station tag and filing every other known tag into the
 * station opened most recently.
 */
package com.elmeza.radiolight;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the stations from config.xml: the copy MainActivity.updateConfig saved in the app's files
 * when there is one, else the one shipped in assets.
 */
public class StationXmlParser {

    public List<Station> parse(RadioLight appContext) throws XmlPullParserException, IOException {
        // StationManager's no-argument constructor passes no context.
        if (appContext == null) {
            appContext = RadioLight.getInstance();
        }
        File saved = new File(appContext.getFilesDir(), "config.xml");
        // Only the saved file's existence is checked, not its contents. A saved file that fails to
        // parse throws rather than falling back to the asset.
        InputStream in = saved.exists() ? new FileInputStream(saved) : appContext.getAssets().open("config.xml");
        try {
            return parse(in);
        } finally {
            in.close();
        }
    }

    ArrayList<Station> parse(InputStream in) throws XmlPullParserException, IOException {
        ArrayList<Station> stations = new ArrayList<Station>();
        Station station = null;
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        // Only start tags are acted on. nextText reads a tag's text and stops on its end tag, so
        // the next call to next moves past that element.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            // Field tags are matched by name wherever they appear, not by nesting. Each one goes
            // to whichever station tag came last, so they must follow a station tag.
            if (tag.equals("station")) {
                station = new Station();
                stations.add(station);
            } else if (tag.equals("name")) {
                station.name = parser.nextText().trim();
            } else if (tag.equals("description")) {
                station.description = parser.nextText().trim();
            } else if (tag.equals("code")) {
                station.code = parser.nextText().trim();
            } else if (tag.equals("theme")) {
                station.theme = parser.nextText().trim();
            } else if (tag.equals("remoteConfig")) {
                station.remoteConfig = parser.nextText().trim();
            } else if (tag.equals("infoFile")) {
                station.infoFilename = parser.nextText().trim();
            } else if (tag.equals("infoText")) {
                station.infoFileString = parser.nextText().trim();
            } else if (tag.equals("url")) {
                station.urls.add(new Url(parser.nextText().trim()));
            } else if (tag.equals("image")) {
                station.images.add(new Image(parser.nextText().trim()));
            } else if (tag.equals("view")) {
                // view, phone and email carry their data in attributes rather than text. An absent
                // attribute yields null from getAttributeValue.
                station.views.add(new View(parser.getAttributeValue(null, "title"),
                        parser.getAttributeValue(null, "type"), new Url(parser.getAttributeValue(null, "url"))));
            } else if (tag.equals("phone")) {
                station.phoneNumbers.add(new Contact(parser.getAttributeValue(null, "label"), parser.getAttributeValue(null, "value")));
            } else if (tag.equals("email")) {
                station.emails.add(new Contact(parser.getAttributeValue(null, "label"), parser.getAttributeValue(null, "value")));
            }
        }
        return stations;
    }
}
