/*
 * Runnable that opens the info dialog on Audio264553 for an item with no fetched tags. The refresh
 * action is hidden and the playlist expanded. The info fields are then filled from the item, and
 * the list is rebuilt before dialog 2 opens.
 */
package com.drasaria.chandra.nandini;

final class Audio264553FallbackTask
	implements Runnable
{
	final Audio264553 activity;
	final AudioItem item;

	Audio264553FallbackTask(final Audio264553 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Shows dialog 2 with only the item's title and description, blanking the other fields so
	 * values from an earlier item never appear.
	 */
	@Override
	public final void run()
	{
		activity.removeDialog(3); // fetching track info
		activity.hideRefreshAction();
		activity.expandPlaylist();
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;
		// populateList runs before showingTrackInfo is set, so the list is rebuilt while the flag
		// still holds its earlier value.
		activity.populateList();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
