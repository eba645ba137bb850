package com.LorvoBex.sansinternet;

import android.widget.Toast;

final class Audioplayer_1583447671_e6025f9ad8$19
    implements Runnable
{

    Audioplayer_1583447671_e6025f9ad8$19(Audioplayer_1583447671_e6025f9ad8 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // 1 is Toast.LENGTH_LONG; dialog 3 closes before the toast shows.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1583447671_e6025f9ad8 owner;
}
