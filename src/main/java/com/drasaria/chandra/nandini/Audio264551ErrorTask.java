package com.drasaria.chandra.nandini;

import android.widget.Toast;

/**
 * Reports that no track info could be fetched.
 */
final class Audio264551ErrorTask implements Runnable
{
	final Audio264551 owner;
	Audio264551ErrorTask(Audio264551 owner)
	{
		this.owner = owner;
	}
	@Override
	public final void run()
	{
		// Progress dialog
		owner.removeDialog(Audio264551.DIALOG_GETTING_TRACK_INFO);
        // Only the progress dialog is removed; the track info fields keep their earlier values.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
