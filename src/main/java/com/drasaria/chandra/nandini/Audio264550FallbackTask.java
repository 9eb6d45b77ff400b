package com.drasaria.chandra.nandini;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Audio264550FallbackTask implements Runnable
{
	final Audio264550 owner;
	final AudioItem item;
	Audio264550FallbackTask(Audio264550 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run()
	{
		// Progress dialog
		owner.removeDialog(3);
    	owner.hideRefreshMenuItem();
    	owner.expandPlaylist();
    	owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
    	owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setupRecyclerView();
        owner.showingTrackInfo = true;
        // Track info dialog
    	owner.showDialog(2);
	}
}
