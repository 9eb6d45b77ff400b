/*
 * Runnable that opens the info dialog on Audio264554 for an item without fetched tags. The refresh
 * spinner is stopped and the playlist expanded. The trackInfo fields are then filled from the item
 * alone, and the adapter is set up before dialog 2 opens.
 */
package com.drasaria.chandra.nandini;

final class Audio264554FallbackTask
	implements Runnable
{
	final Audio264554 activity;
	final AudioItem item;

	Audio264554FallbackTask(final Audio264554 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Shows dialog 2 with only the item's title and description, blanking artist, album, year and
	 * shoutcast so values from an earlier item never appear.
	 */
	@Override
	public final void run()
	{
		activity.removeDialog(3); // fetching track info
		activity.stopRefreshSpinner();
		activity.expandPlaylist();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// setupAdapter runs before showingTrackInfo is set, so the adapter is built from the new
		// fields while the flag still holds its earlier value.
		activity.setupAdapter();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
