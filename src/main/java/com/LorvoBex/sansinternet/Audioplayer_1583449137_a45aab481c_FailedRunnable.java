package com.LorvoBex.sansinternet;

import android.widget.Toast;

final class Audioplayer_1583449137_a45aab481c_FailedRunnable implements Runnable {

    final Audioplayer_1583449137_a45aab481c outer;

    Audioplayer_1583449137_a45aab481c_FailedRunnable(Audioplayer_1583449137_a45aab481c outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        // This path only reports the failure and fills in no info fields.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
