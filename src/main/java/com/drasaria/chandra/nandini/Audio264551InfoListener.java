/*
 * Track info callback for one item. It closes the getting-track-info dialog and copies the item's
 * title and description, plus the artist, album and year from the lookup, into the owner's track
 * info fields. It then rebinds the playlist adapter, sets the showing flag and opens the track
 * info dialog.
 */
package com.drasaria.chandra.nandini;

/**
 * Fills in the track info of an item and shows the track info dialog.
 */
final class Audio264551InfoListener implements TrackInfoListener
{
	final Audio264551 owner;
	final AudioItem item;
	Audio264551InfoListener(Audio264551 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Progress dialog
    	owner.removeDialog(Audio264551.DIALOG_GETTING_TRACK_INFO);
    	owner.stopRefreshAnimation();
    	owner.trackInfoTitle = item.title;
    	// A null lookup still opens the dialog, with empty artist, album and year.
    	if (info != null)
    	{
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
    	}
    	else
    	{
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
    	}
    	// The shoutcast field is cleared on every call, so nothing from an earlier item remains.
    	owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.bindPlaylistAdapter();
        owner.showingTrackInfo = true;
    	// The playlist is expanded after the fields are set, and every field is set before
    	// showDialog is called.
    	owner.expandPlaylist();
    	// Track info dialog
    	owner.showDialog(Audio264551.DIALOG_TRACK_INFO);
	}
}
