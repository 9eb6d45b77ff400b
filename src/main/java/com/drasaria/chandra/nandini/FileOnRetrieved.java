/*
 * Takes four plain strings, always in the order title, artist, album, year.
 */
package com.drasaria.chandra.nandini;

/**
 * Receives the tags of a track; all four are null when they cannot be read.
 */
public interface FileOnRetrieved
{
	void onRetrieved(String title, String artist, String album, String year);
}
