/*
 * Holds one station's settings as package fields that StationXmlParser writes directly and the
 * rest of the app reads through getters. The scalar fields stay null until their tag is read. Each
 * list starts empty and gains one element per matching tag, in document order. The getters hand
 * out the live lists themselves.
 */
package com.elmeza.radiolight;

import java.util.ArrayList;
import java.util.List;

/**
 * A radio station as described in config.xml. StationXmlParser fills the fields.
 */
public class Station {

    /**
     * Null when the station's config has no matching tag, unlike infoFileString, which defaults to
     * empty.
     */
    String name;
    String description;
    String code;
    String theme;
    String remoteConfig;
    String infoFilename;
    /** Empty when the station has no inline info text. */
    String infoFileString = "";
    /**
     * Positions matter here: Url's comment gives the meaning of entries 0 to 2.
     */
    List<Url> urls = new ArrayList<Url>();
    List<Image> images = new ArrayList<Image>();
    List<View> views = new ArrayList<View>();
    List<Contact> phoneNumbers = new ArrayList<Contact>();
    List<Contact> emails = new ArrayList<Contact>();

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getCode() {
        return code;
    }

    public String getTheme() {
        return theme;
    }

    public String getRemoteConfig() {
        return remoteConfig;
    }

    public String getInfoFilename() {
        return infoFilename;
    }

    public String getInfoFileString() {
        return infoFileString;
    }

    public List<Url> getUrls() {
        return urls;
    }

    public List<Image> getImages() {
        return images;
    }

    public List<View> getViews() {
        return views;
    }

    public List<Contact> getPhoneNumbers() {
        return phoneNumbers;
    }

    public List<Contact> getEmails() {
        return emails;
    }
}
