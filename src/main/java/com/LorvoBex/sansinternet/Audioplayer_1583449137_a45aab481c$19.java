package com.LorvoBex.sansinternet;

import android.widget.Toast;

final class Audioplayer_1583449137_a45aab481c$19 implements Runnable {

    final /* synthetic */ Audioplayer_1583449137_a45aab481c this$0;

    Audioplayer_1583449137_a45aab481c$19(Audioplayer_1583449137_a45aab481c this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void run() {
        this.this$0.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG. This path only reports the failure and fills in no
        // info fields.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
