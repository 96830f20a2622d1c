package com.elmeza.radiolight;

/**
 * One address of a station: 0 the stream, 1 the gateway feed, 2 the panel feed.
 */
public class Url {

    private String url;

    public Url(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
