/*
 * Fetches the XML at the URL in params[0] on a background thread, cleans it, and parses it into a
 * list of strings. The list is returned only for an HTTP connection that answers 200. A non-HTTP
 * URL, another status, or a malformed URL or I/O error all yield null. Subclasses decide what to
 * do with the result.
 */
package com.elmeza.radiolight;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public abstract class DownloadPlaylistTask extends AsyncTask<String, Integer, ArrayList<String>>
{
	private PlaylistXmlParser	playlistParser													= null;

	@Override
	protected ArrayList<String> doInBackground(String... params)
	{
		HttpURLConnection httpConnection = null;
		ArrayList<String> playlists = null;
		try
		{
			// Only the first parameter is read; any further URLs are ignored.
			URL url = new URL(params[0]);

			URLConnection urlConnection = url.openConnection();
			if (urlConnection instanceof HttpURLConnection)
			{
				httpConnection = (HttpURLConnection) urlConnection;
				httpConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; U; Android)");
				if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					playlistParser = new PlaylistXmlParser();

					String clean = Utils.cleanXml(urlConnection.getInputStream());

					playlists = playlistParser.parse(clean);

				}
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
			// Runs on success and on a caught error alike, so an opened connection is always
			// closed.
			if (httpConnection != null)
				Utils.closeHttpConnection(httpConnection);
		}
		return playlists;
	}
}
