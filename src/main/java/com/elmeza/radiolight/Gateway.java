/*
 * Holds a gateway ad's video and link URLs; the no-argument form sets both to empty strings.
 */
package com.elmeza.radiolight;

class Gateway
{
	String	videoUrl;
	String	linkUrl;

	public Gateway()
	{
		videoUrl = "";
		linkUrl = "";
	}

	public Gateway(String videoUrl, String linkUrl)
	{
		this.videoUrl = videoUrl;
		this.linkUrl = linkUrl;
	}
}
