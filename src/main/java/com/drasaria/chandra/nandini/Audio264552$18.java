package com.drasaria.chandra.nandini;

final class Audio264552$18 implements Runnable
{
	final Audio264552 activity;
	final AudioItem item;

	Audio264552$18(Audio264552 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{ 
		activity.removeDialog(3);
		Audio264552.access$5100(activity);
		Audio264552.access$5300(activity);
		
		activity.trackTitle = item.title;
		// With no track info, only title and description come from the item; the other fields are
		// blanked before trackInfoReady is set.
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackComment = "";
		activity.trackDescription = item.description;

		Audio264552.access$4900(activity);
		activity.trackInfoReady = true;

		activity.showDialog(2);
	}
}
