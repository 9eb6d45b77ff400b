/*
 * Fills Audio264556's track-info fields for one AudioItem and then opens dialog 2. Title and
 * description always come from the item, never from the tags, while artist, album and year come
 * from the tags. The Shoutcast field is always cleared. The item must be non-null, because
 * item.title and item.description are read on both the null and non-null info paths.
 */
package com.drasaria.chandra.nandini;

final class TrackInfoReadyListener
implements TrackInfoListener
{
    TrackInfoReadyListener(final Audio264556 pOuter, final AudioItem pItem)
    {
        outer = pOuter;
        item = pItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo pInfo)
    {
        // Dialog 3 is removed before dialog 2 is prepared and shown.
        outer.removeDialog(3);
        outer.hideRefreshItem();
        outer.trackInfoTitle = item.title;
        // A null info leaves artist, album and year blank, never null.
        if (pInfo != null)
        {
            // Single fields can still be null here, since TrackInfo leaves a tag the file lacks as
            // null.
            outer.trackInfoArtist = pInfo.artist;
            outer.trackInfoAlbum = pInfo.album;
            outer.trackInfoYear = pInfo.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // setupAdapter runs only after every trackInfo field is set, and showingTrackInfo is set
        // before the dialog opens.
        outer.setupAdapter();
        outer.showingTrackInfo = true;
        outer.expandPlaylist();
        outer.showDialog(2);
    }

    final Audio264556 outer;
    final AudioItem item;
}
