/*
 * A plain holder that TagTask fills from MediaMetadataRetriever and hands to its listeners.
 */
package com.drasaria.chandra.nandini;

/**
 * The tags of an audio file. A tag the file does not carry is null.
 */
public class TrackInfo
{
	public String title;
	public String artist;
	public String album;
	public String year;
}
