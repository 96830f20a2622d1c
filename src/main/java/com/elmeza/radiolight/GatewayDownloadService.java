/*
 * Downloads gateway XML from the current station's second URL, parses it into a Gateway, and
 * stores it on the application. It then notifies an optional ResultReceiver with code
 * GATEWAY_DOWNLOAD_SERVICE and an empty bundle. The store and the notification happen even when
 * the request fails.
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

public class GatewayDownloadService extends IntentService
{
	public final static String	LOG_TAG			= "GatewayDownloadService";

	private GatewayXmlParser		gatewayParser		= null;

	private Gateway							gatewayBean			= null;

	private RadioLight					appContext			= null;

	public GatewayDownloadService()
	{
		super("GatewayDownloadService");
	}

	/**
	 * Lets a caller supply the parser; otherwise one is created on the first 200 response.
	 */
	public GatewayDownloadService(GatewayXmlParser parser)
	{
		super("GatewayDownloadService");
		gatewayParser = parser;
	}

	@Override
	protected void onHandleIntent(Intent workIntent)
	{
		appContext = RadioLight.getInstance();
		// Index 1 needs at least two URLs; fewer throws here, before the try, so nothing is stored
		// or sent.
		String urlString = appContext.getCurrentStation().getUrls().get(1).getUrl();

		ResultReceiver rec = workIntent.getParcelableExtra("receiverTag");
		try
		{
			URL url = new URL(urlString);
			URLConnection urlConnection = url.openConnection();
			if (urlConnection instanceof HttpURLConnection)
			{
				HttpURLConnection httpConnection = (HttpURLConnection) urlConnection;
				httpConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; U; Android)");
				int responseCode = httpConnection.getResponseCode();

				switch (responseCode)
				{
					case HttpURLConnection.HTTP_OK:
						if (gatewayParser == null)
							gatewayParser = new GatewayXmlParser();

						String clean = Utils.cleanXml(urlConnection.getInputStream());

						gatewayBean = gatewayParser.parse(clean);
						break;
					default:
						break;
				}
				httpConnection.disconnect();
			}

		}
		catch (MalformedURLException murle)
		{
			murle.printStackTrace();
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
		finally
		{
			// On a non-200 reply or a caught error, gatewayBean keeps its earlier value, which is
			// null for a fresh service instance, and that value is stored.
			if (appContext != null)
			{
				appContext.gateway = gatewayBean;
				if (rec != null)
					rec.send(Constants.GATEWAY_DOWNLOAD_SERVICE, new Bundle());
			}
		}
	}
}
