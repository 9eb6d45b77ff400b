/*
 * A plain mutable holder of a stream server's listener counts, bitrate and current song; the
 * fields start at 0 and an empty title.
 */
package com.drasaria.chandra.nandini;

/**
 * Status of a live stream's server, read from its Shoutcast status page (7.html). The empty()
 * singleton means "no status" and is compared by identity.
 */
public class TrackResult
{
	/**
	 * Shared instance, so writing to its fields would change what every caller of empty() sees.
	 */
	private static final TrackResult EMPTY = new TrackResult();

	/** Non-zero while the server is online. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	String songTitle = "";

	public static TrackResult empty()
	{
		return EMPTY;
	}

	/** The song now playing; never null. */
	public String getSongTitle()
	{
		return songTitle;
	}
}
