/*
 * Runnable for a failed track-info fetch on Audio264552. It takes down the fetching dialog and
 * shows a long toast saying the info could not be got.
 */
package com.drasaria.chandra.nandini;

import android.widget.Toast;

final class Audio264552ErrorTask implements Runnable
{
	final Audio264552 activity;

	Audio264552ErrorTask(Audio264552 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		// Dismisses dialog 3 without setting any track fields or showingTrackInfo.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
