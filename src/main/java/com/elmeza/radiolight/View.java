package com.elmeza.radiolight;

/**
 * One page of a station: its tab title, its type (PlayerDetail, InfoDetail, ScheduleList,
 * WebDetail, AlarmDetail or PodcastDetail) and the address it shows.
 */
public class View {

    private String title;
    private String type;
    private Url url;

    public View(String title, String type, Url url) {
        this.title = title;
        this.type = type;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public Url getUrl() {
        return url;
    }
}
