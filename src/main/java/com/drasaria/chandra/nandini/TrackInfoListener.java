/*
 * A single-method sink for TagTask's outcome, used by TrackInfoReadyListener to fill the track
 * info dialog.
 */
package com.drasaria.chandra.nandini;

/**
 * Receives the tags of a track, or null when they cannot be read.
 */
public interface TrackInfoListener
{
	void onTrackInfo(TrackInfo info);
}
