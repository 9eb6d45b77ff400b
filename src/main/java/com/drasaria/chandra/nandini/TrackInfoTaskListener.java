/*
 * TagTask calls done at most once per task, after the background read, always with the empty
 * result.
 */
package com.drasaria.chandra.nandini;

/**
 * Receives the result of a track-info task, TrackResult.empty() when there is none. The task never
 * sees the item, so item is always null.
 */
public interface TrackInfoTaskListener
{
	void done(TrackResult result, AudioItem item);
}
