/*
 * Fetches the current station's panel XML on the IntentService worker thread, parses it into
 * PanelBean objects and hands the list to the RadioLight singleton. Whatever the outcome, it then
 * signals the caller's ResultReceiver, if one was passed under "receiverTag", with result code 0
 * and an empty Bundle.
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

public class PanelDownloadService extends IntentService {

    public static final String LOG_TAG = "PanelDownloadService";

    private PanelXmlParser PanelParser = null;
    private List<PanelBean> beanList;
    private RadioLight appContext = null;

    /**
     * Lets a caller supply the parser; the no-argument constructor, which the system uses when it
     * starts the service, leaves the parser to be created on first use.
     */
    public PanelDownloadService(PanelXmlParser panelXmlParser) {
        super("PanelDownloadService");
        this.PanelParser = panelXmlParser;
    }

    public PanelDownloadService() {
        super("PanelDownloadService");
    }

    public List<PanelBean> getBeanList() {
        return beanList;
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        appContext = RadioLight.getInstance();
        // The panel feed is the third URL entry of the current station.
        String localUrlString = appContext.getCurrentStation().getUrls().get(2).getUrl();




        ResultReceiver rec = workIntent.getParcelableExtra("receiverTag");
        try {
            URL localURL = new URL(localUrlString);


            URLConnection localURLconn = localURL.openConnection();

            // Only HTTP connections are read; any other connection type leaves beanList unchanged.
            if (localURLconn instanceof HttpURLConnection) {

                HttpURLConnection localHttpURLConnection = (HttpURLConnection) localURLconn;

                localHttpURLConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; U; Android)");


                final int responseCode;
                responseCode = localHttpURLConnection.getResponseCode();


                // Only a 200 response is parsed; other codes fall through with beanList unchanged.
                switch (responseCode) {
                    case HttpURLConnection.HTTP_OK:

                        if (PanelParser == null) {
                            PanelParser = new PanelXmlParser();
                        }



                        String xmlString = Utils.cleanXml(localURLconn.getInputStream());
                        beanList = PanelParser.parse(xmlString); //Store the panels in the list

                        break;
                }
            }

        } catch (MalformedURLException murle) {

            murle.printStackTrace();

        } catch (IOException ioe) {

            ioe.printStackTrace();

            } finally {
            if (appContext != null) {
                appContext.setPanels(beanList);
                if (rec != null) {
                    rec.send(0, new Bundle());
                }

            }

        }
    }
    }
