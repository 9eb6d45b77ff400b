package com.drasaria.chandra.nandini;

/**
 * Receives the tags fetched for one AudioItem on Audio264554. The item's title and description and
 * the tags' artist, album and year go into the trackInfo fields. Then the adapter is set up,
 * showingTrackInfo is set and the playlist is expanded, in that order, before dialog 2 opens.
 */
final class Audio264554InfoListener
	implements TrackInfoListener
{
	final Audio264554 activity;
	final AudioItem item;

	Audio264554InfoListener(final Audio264554 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	/**
	 * The fetch dialog is removed and the spinner stopped before the info fields are filled and
	 * dialog 2 is shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3); // fetching track info
		activity.stopRefreshSpinner();
		activity.trackInfoTitle = item.title;
		// With null trackInfo the dialog still opens, and artist, album and year are blanked so no
		// earlier item's values remain.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast text is always cleared here, even when trackInfo is present.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.setupAdapter();
		activity.showingTrackInfo = true;
		// The playlist expands only after the adapter has been rebuilt with the new fields.
		activity.expandPlaylist();
		activity.showDialog(2);
	}
}
