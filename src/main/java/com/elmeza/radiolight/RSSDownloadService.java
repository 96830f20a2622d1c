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

/**
 * Downloads the feed at appContext.getCustomURL() (the schedule, or a nested schedule feed),
 * stores its entries with appContext.setRss and signals the receiver passed as "receiverTag".
 */
public class RSSDownloadService extends IntentService {

    private RadioLight appContext = null;
    private List<ScheduleEntryBean> beanList;

    public RSSDownloadService() {
        super("RSSDownloadService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {

        appContext = RadioLight.getInstance();

        // The ResultReceiver is optional; a caller that passes none gets no completion signal.
        ResultReceiver rec = workIntent.getParcelableExtra("receiverTag");

        try {

            String localUrlString = appContext.getCustomURL();

            URL localURL = new URL(localUrlString);
            URLConnection localURLconn = localURL.openConnection();

            if (localURLconn instanceof HttpURLConnection) {

                HttpURLConnection localHttpURLConnection = (HttpURLConnection) localURLconn;

                localHttpURLConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; U; Android)");

                // Any status other than 200 skips parsing, so beanList keeps its earlier value,
                // null on the first run.
                if (localHttpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    String clean = Utils.cleanXml(localURLconn.getInputStream());

                    beanList = new RSSXmlParser().parse(clean);

                }
            }
        } catch (MalformedURLException murle) {
            murle.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (Exception e) {
        } finally {
            if (appContext != null) {
                appContext.setRss(beanList);
            }
            if (rec != null)
                rec.send(1, new Bundle());

        }
    }

}
