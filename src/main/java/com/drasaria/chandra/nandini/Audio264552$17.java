package com.drasaria.chandra.nandini;

final class Audio264552$17 implements TrackInfoListener
{
	final Audio264552 activity;
	final AudioItem item;

	Audio264552$17(Audio264552 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo result) {

		activity.removeDialog(3);
		Audio264552.access$5100(activity);
		
		activity.trackTitle = item.title;
		// A null result blanks artist, album and genre, so no value from an earlier track is left
		// behind.
		if (result != null)
		{
			activity.trackArtist = result.artist;
			activity.trackAlbum = result.album;
			activity.trackGenre = result.genre;
		}
		else
		{
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";					
		}
		activity.trackComment = "";
		activity.trackDescription = item.description;

		Audio264552.access$4900(activity);
		// Set only after every track field has been filled.
		activity.trackInfoReady = true;

		Audio264552.access$5300(activity);
		activity.showDialog(2);
	}
}
