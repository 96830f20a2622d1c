/*
 * Plain data holder for one feed entry, with a title, link, publication date, up to two
 * descriptions and a nested flag. getRssHtmlDetail turns the entry into a small self-contained
 * HTML page. The nested flag is set only by the constructor, and ScheduleFragment reads it to
 * treat the link as another feed to download instead of a page to show.
 */
package com.elmeza.radiolight;

import android.text.TextUtils;

public class ScheduleEntryBean {

    private String description1;
    /**
     * The constructor never sets this, so it stays null until setDescription2 is called.
     */
    private String description2;
    private String title;
    private String link;
    private String pubDate;
    /**
     * Fixed at construction because there is no setter for it.
     */
    private boolean nested = false;

    public ScheduleEntryBean(String description1, String title, String link, String pubDate, boolean nested) {
        this.description1 = description1;
        this.title = title;
        this.link = link;
        this.pubDate = pubDate;
        this.nested = nested;
    }

    /**
     * @return the description1
     */
    public String getDescription1() {
        return description1;
    }

    /**
     * @param description1 the description1 to set
     */
    public void setDescription1(String description1) {
        this.description1 = description1;
    }

    /**
     * @return the description2
     */
    public String getDescription2() {
        return description2;
    }

    /**
     * @param description2 the description2 to set
     */
    public void setDescription2(String description2) {
        this.description2 = description2;
    }


    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return the url
     */
    public String getLink() {
        return link;
    }

    /**
     * @param link the url to set
     */
    public void setLink(String link) {
        this.link = link;
    }

    /**
     * @return the pubDate
     */
    public String getPubDate() {
        return pubDate;
    }

    /**
     * @param pubDate the pubDate to set
     */
    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }

    /**
     * HTML-escapes each field before wrapping it. For example, a title "A & B" becomes "<h1>A
     * &amp; B</h1>". A null field prints as the text "null" instead of failing.
     */
    public String getRssHtmlDetail() {
        String tHtml = "<h1>" + htmlText(this.title) + "</h1>";
        String lHtml = "<h3>" + htmlText(this.link) + "</h3>";
        String pHtml = "<h3>" + htmlText(this.pubDate) + "</h3>";
        // Inline styles give white body text and light-blue h3 lines, with 10px gaps under the
        // headings.
        String styleHtml = "<style type=\"text/css\">"
                + "body {color:#ffffff;}"
                + " h1, h3 {margin-bottom:10px;}"
                + " h3{color:#aaaaff;}"
                + "</style>";

        String html = "<html><head>" + styleHtml + "</head><body>" + tHtml + lHtml + pHtml + "</body></html>";
        return html;
    }

    public boolean isNestedRss() {
        return nested;
    }

    private static String htmlText(String value) {
        // String.valueOf turns null into "null", and htmlEncode escapes <, >, & and quotes so feed
        // text cannot inject markup.
        return TextUtils.htmlEncode(String.valueOf(value));
    }

}
