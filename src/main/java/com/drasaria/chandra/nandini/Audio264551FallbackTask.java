package com.drasaria.chandra.nandini;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Audio264551FallbackTask implements Runnable
{
	final Audio264551 owner;
	final AudioItem item;
	Audio264551FallbackTask(Audio264551 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run()
	{
		// Progress dialog
		owner.removeDialog(Audio264551.DIALOG_GETTING_TRACK_INFO);
    	owner.stopRefreshAnimation();
    	owner.expandPlaylist();
    	owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
    	owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.bindPlaylistAdapter();
        owner.showingTrackInfo = true;
        // Track info dialog
    	owner.showDialog(Audio264551.DIALOG_TRACK_INFO);
	}
}
