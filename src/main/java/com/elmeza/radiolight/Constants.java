/*
 * Holds fixed app text and integer codes; the three download-service codes serve as ResultReceiver
 * result codes, as GatewayDownloadService sends GATEWAY_DOWNLOAD_SERVICE.
 */
package com.elmeza.radiolight;

public class Constants {
	public static final String POWERED_BY      = "Acme Audio Radiolight 2.0";
	public static final String COPYRIGHT       = "Copyright Sampleco,inc. 2013";
	public static final String HOME_PAGE       = "http://www.acme-audio.example";
	public static final String PLAYSTORE_URI   = "market://details?id=com.velmevio.radiolight";
	
	public static final int PANEL_DOWNLOAD_SERVICE    = 0;
	public static final int GATEWAY_DOWNLOAD_SERVICE  = 1;
	public static final int PODCAST_DOWNLOAD_SERVICE  = 2;
}
