/*
 * Runnable that still opens the info dialog for an item on Audio264552 when no tags are available.
 * It removes dialog 3, collapses the refresh action and expands the playlist. It then fills the
 * trackInfo fields from the item, refreshes the adapter and shows dialog 2.
 */
package com.drasaria.chandra.nandini;

final class Audio264552FallbackTask implements Runnable
{
	final Audio264552 activity;
	final AudioItem item;

	Audio264552FallbackTask(Audio264552 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{ 
		activity.removeDialog(3);
		activity.collapseRefreshAction();
		activity.expandPlaylist();
		
		activity.trackInfoTitle = item.title;
		// With no track info, only title and description come from the item; the other fields are
		// blanked before showingTrackInfo is set.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.refreshAdapter();
		// This is set after refreshAdapter, so the adapter is rebuilt before the flag changes.
		activity.showingTrackInfo = true;

		activity.showDialog(2);
	}
}
