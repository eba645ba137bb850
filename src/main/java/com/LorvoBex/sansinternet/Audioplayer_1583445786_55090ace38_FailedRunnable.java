/*
 * Runnable that, when run, dismisses the player's dialog with id 3 and shows a long toast saying
 * track information could not be retrieved.
 */
package com.LorvoBex.sansinternet;

import android.widget.Toast;

final class Audioplayer_1583445786_55090ace38_FailedRunnable implements Runnable {

    Audioplayer_1583445786_55090ace38_FailedRunnable(Audioplayer_1583445786_55090ace38 player)
    {
        outer = player;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audioplayer_1583445786_55090ace38 outer;
}
