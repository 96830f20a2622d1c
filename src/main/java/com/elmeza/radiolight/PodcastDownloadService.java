/*
 * Worker that fetches the RSS feed at the application's custom URL, parses it into
 * ScheduleEntryBean entries and stores them in the application. Each intent is handled on the
 * IntentService worker thread, and the finally block always stores the current list, possibly
 * null, and sends PODCAST_DOWNLOAD_SERVICE with an empty bundle. The caller learns of completion
 * whether or not the download worked, and reads the entries from the application.
 */
package com.elmeza.radiolight;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class PodcastDownloadService extends IntentService {

    private RSSXmlParser rssParser = null;
    private RadioLight appContext = null;
    private List<ScheduleEntryBean> beanList;

    public PodcastDownloadService() {
        super("PodcastDownloadService");
    }

    /**
     * Takes a parser up front; otherwise one is created on the first successful response and kept
     * for later intents.
     */
    public PodcastDownloadService(RSSXmlParser aParser) {
        super("PodcastDownloadService");
        rssParser = aParser;
    }

    /**
     * Keeps the downloaded entries (null when the download failed) where their screen reads them.
     */
    void store(List<ScheduleEntryBean> entries) {
        appContext.setPodcast(entries);
    }

    public List<ScheduleEntryBean> getBeanList() {
        return beanList;
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {

        appContext = RadioLight.getInstance();

        // The receiver comes from the "receiverTag" extra and may be absent.
        ResultReceiver rec = workIntent.getParcelableExtra("receiverTag");

        try {

            String urlString = appContext.getCustomURL();

            URL url = new URL(urlString);
            URLConnection urlConnection = url.openConnection();

            // Only HTTP connections are read; any other kind leaves beanList as it was.
            if (urlConnection instanceof HttpURLConnection) {

                HttpURLConnection httpConnection = (HttpURLConnection) urlConnection;

                httpConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; U; Android)");

                // Only a 200 response is parsed; any other code leaves beanList as it was.
                if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    // create the new parser
                    if (rssParser == null) {
                        rssParser = new RSSXmlParser();
                    }

                    // The stream passes through Utils.cleanXml, and the parser works on the
                    // returned string.
                    String clean = Utils.cleanXml(urlConnection.getInputStream());

                    beanList = rssParser.parse(clean);

                }
            }
        } catch (MalformedURLException murle) {
            murle.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // beanList is not reset per intent, so when this run fails, the stored value is
            // whatever an earlier run of this object left, or null.
            if (appContext != null) {
                store(beanList);
            }
            if (rec != null)
                rec.send(Constants.PODCAST_DOWNLOAD_SERVICE, new Bundle());

        }
    }

}
