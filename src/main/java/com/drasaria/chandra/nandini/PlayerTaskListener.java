/*
 * A single-method callback that MetadataFetchTask and FileInfoTask each accept through a
 * constructor.
 */
package com.drasaria.chandra.nandini;

/**
 * Receives the result of a track-info task, TrackResult.empty() when there is none. The task never
 * sees the item, so item is always null.
 */
public interface PlayerTaskListener
{
	void onTrackInfoDone(AudioItem item, TrackResult result);
}
