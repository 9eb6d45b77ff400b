/*
 * Receives the tags fetched for one AudioItem on Audio264552 and shows them. It removes the
 * fetching dialog and collapses the refresh action. It copies the item's title and description
 * plus the result's artist, album and year into the activity's trackInfo fields. It then refreshes
 * the adapter and expands the playlist before opening dialog 2.
 */
package com.drasaria.chandra.nandini;

final class Audio264552InfoListener implements TrackInfoListener
{
	final Audio264552 activity;
	final AudioItem item;

	Audio264552InfoListener(Audio264552 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo result) {

		activity.removeDialog(3);
		activity.collapseRefreshAction();
		
		activity.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so no value from an earlier track is left
		// behind.
		if (result != null)
		{
			activity.trackInfoArtist = result.artist;
			activity.trackInfoAlbum = result.album;
			activity.trackInfoYear = result.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";					
		}
		// Shoutcast text is always blank here, whatever the result holds.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.refreshAdapter();
		// Set only after every track field has been filled.
		activity.showingTrackInfo = true;

		activity.expandPlaylist();
		activity.showDialog(2);
	}
}
