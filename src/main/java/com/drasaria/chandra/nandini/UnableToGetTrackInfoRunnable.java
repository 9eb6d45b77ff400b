/*
 * Runnable that, when run, removes dialog 3 from the given Audio264556 and shows a long toast with
 * the unable_to_get_track_info string.
 */
package com.drasaria.chandra.nandini;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable
implements Runnable
{
    UnableToGetTrackInfoRunnable(final Audio264556 pOuter)
    {
        outer = pOuter;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio264556 outer;
}
