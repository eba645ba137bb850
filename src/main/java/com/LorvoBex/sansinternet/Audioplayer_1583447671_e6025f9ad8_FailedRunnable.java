/*
 * Runs on the UI thread when a track can't be read: the loading dialog closes and a long toast
 * reports the failure, and dialog 2 is not shown.
 */
package com.LorvoBex.sansinternet;

import android.widget.Toast;

final class Audioplayer_1583447671_e6025f9ad8_FailedRunnable
    implements Runnable
{

    Audioplayer_1583447671_e6025f9ad8_FailedRunnable(Audioplayer_1583447671_e6025f9ad8 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 closes before the toast shows.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1583447671_e6025f9ad8 owner;
}
