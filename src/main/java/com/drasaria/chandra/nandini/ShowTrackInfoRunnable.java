/*
 * Swaps dialogs on Audio264556 to show an item's details. It removes dialog 3, hides the refresh
 * item and expands the playlist. It then fills the trackInfo fields from the item, leaving the
 * others blank, rebuilds the adapter, sets showingTrackInfo and shows dialog 2.
 */
package com.drasaria.chandra.nandini;

final class ShowTrackInfoRunnable
implements Runnable
{
    ShowTrackInfoRunnable(final Audio264556 pOuter, final AudioItem pItem)
    {
        outer = pOuter;
        item = pItem;
    }

    @Override
    public final void run()
    {
        // Unlike TrackInfoReadyListener, this calls expandPlaylist before the fields are
        // filled.
        outer.removeDialog(3);
        outer.hideRefreshItem();
        outer.expandPlaylist();
        outer.trackInfoTitle = item.title;
        // No track info is fetched here, so only the title and description come from the item.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.setupAdapter();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio264556 outer;
    final AudioItem item;
}
