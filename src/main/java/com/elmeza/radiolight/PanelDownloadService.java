/*
 * Fetches the current station's panel XML on the IntentService worker thread, parses it into
 * PanelBean objects and hands the list to the RadioLight singleton. Whatever the outcome, it then
 * signals the caller's ResultReceiver, if one was passed under "receiverTag", with result code
 * Constants.PANEL_DOWNLOAD_SERVICE and an empty Bundle.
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

    private PanelXmlParser panelParser = null;
    private List<PanelBean> beanList;
    private RadioLight appContext = null;

    /**
     * Lets a caller supply the parser; the no-argument constructor, which the system uses when it
     * starts the service, leaves the parser to be created on first use.
     */
    public PanelDownloadService(PanelXmlParser panelXmlParser) {
        super("PanelDownloadService");
        this.panelParser = panelXmlParser;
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
        String urlString = appContext.getCurrentStation().getUrls().get(2).getUrl();




        ResultReceiver rec = workIntent.getParcelableExtra("receiverTag");
        try {
            URL url = new URL(urlString);


            URLConnection urlConnection = url.openConnection();

            // Only HTTP connections are read; any other connection type leaves beanList unchanged.
            if (urlConnection instanceof HttpURLConnection) {

                HttpURLConnection httpConnection = (HttpURLConnection) urlConnection;

                httpConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; U; Android)");


                final int responseCode;
                responseCode = httpConnection.getResponseCode();


                // Only a 200 response is parsed; other codes fall through with beanList unchanged.
                switch (responseCode) {
                    case HttpURLConnection.HTTP_OK:

                        if (panelParser == null) {
                            panelParser = new PanelXmlParser();
                        }



                        String xmlString = Utils.cleanXml(urlConnection.getInputStream());
                        beanList = panelParser.parse(xmlString); //Store the panels in the list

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
                    rec.send(Constants.PANEL_DOWNLOAD_SERVICE, new Bundle());
                }

            }

        }
    }
    }
