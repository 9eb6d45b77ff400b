/*
 * Track info callback for one item. It closes progress dialog 3 and copies the item's title and
 * description, plus the artist, album and year from the lookup, into the owner's track info
 * fields. It then rebuilds the list, sets the showing flag and opens dialog 2.
 */
package com.drasaria.chandra.nandini;

/**
 * Fills in the track info of an item and shows the track info dialog.
 */
final class Audio264550InfoListener implements TrackInfoListener
{
	final Audio264550 owner;
	final AudioItem item;
	Audio264550InfoListener(Audio264550 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Progress dialog
    	owner.removeDialog(3);
    	owner.hideRefreshMenuItem();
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
        owner.setupRecyclerView();
        owner.showingTrackInfo = true;
    	// Every field is set before showDialog is called.
    	owner.expandPlaylist();
    	// Track info dialog
    	owner.showDialog(2);
	}
}
