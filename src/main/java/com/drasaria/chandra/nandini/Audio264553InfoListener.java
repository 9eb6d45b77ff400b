/*
 * Receives the tags fetched for one AudioItem on Audio264553. It copies the item's title and
 * description and the tags' artist, album and year into the activity's info fields. It rebuilds
 * the list, sets showingTrackInfo and expands the playlist before dialog 2 opens.
 */
package com.drasaria.chandra.nandini;

final class Audio264553InfoListener
	implements TrackInfoListener
{
	final Audio264553 activity;
	final AudioItem item;

	Audio264553InfoListener(final Audio264553 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	/**
	 * The fetch dialog is removed before the info fields are filled and dialog 2 is shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3); // fetching track info
		activity.hideRefreshAction();
		activity.infoTitle = item.title;
		// With null trackInfo the dialog still opens, and artist, album and year are blanked so no
		// earlier item's values remain.
		if (trackInfo != null)
		{
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoYear = trackInfo.year;
		}
		else
		{
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		// Shoutcast text is always cleared, whatever trackInfo holds.
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;
		activity.populateList();
		activity.showingTrackInfo = true;
		// The playlist is expanded only after the list has been repopulated with the new fields.
		activity.expandPlaylist();
		activity.showDialog(2);
	}
}
