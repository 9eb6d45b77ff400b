package com.drasaria.chandra.nandini;

import android.widget.Toast;

/**
 * Reports that no track info could be fetched.
 */
final class Audio264550ErrorTask implements Runnable
{
	final Audio264550 owner;
	Audio264550ErrorTask(Audio264550 owner)
	{
		this.owner = owner;
	}
	@Override
	public final void run()
	{
		// Progress dialog
		owner.removeDialog(3);
        // Only the progress dialog is removed; the track info fields keep their earlier values.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
