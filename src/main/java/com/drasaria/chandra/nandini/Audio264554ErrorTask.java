/*
 * Runnable for a failed track-info fetch on Audio264554. It removes the fetching dialog and shows
 * a long toast saying the info could not be got.
 */
package com.drasaria.chandra.nandini;

import android.widget.Toast;

final class Audio264554ErrorTask
	implements Runnable
{
	final Audio264554 activity;

	Audio264554ErrorTask(final Audio264554 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3); // fetching track info
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
