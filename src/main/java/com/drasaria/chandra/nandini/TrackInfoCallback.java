/*
 * TagTask calls onTrackInfo when the file was readable, and onTrackInfoError with the exception's
 * text when it was not.
 */
package com.drasaria.chandra.nandini;

/**
 * Receives the result of a track-info task, or the reason it failed. The task never sees the item,
 * so item is always null.
 */
public interface TrackInfoCallback
{
	void onTrackInfo(AudioItem item, TrackResult result);

	void onTrackInfoError(String message);
}
