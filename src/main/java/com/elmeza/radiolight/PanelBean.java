package com.elmeza.radiolight;

/**
 * One panel ad: the image shown (item) and where a tap on it goes (link).
 */
public class PanelBean {

    private String item;
    private String link;

    public PanelBean(String item, String link) {
        this.item = item;
        this.link = link;
    }

    public String getItem() {
        return item;
    }

    public String getLink() {
        return link;
    }
}
