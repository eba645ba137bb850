package com.LorvoBex.sansinternet;

final class Audioplayer_1583449137_a45aab481c$16 implements TrackFetcher.LoadCallback {

    final /* synthetic */ Audioplayer_1583449137_a45aab481c this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1583449137_a45aab481c$16(Audioplayer_1583449137_a45aab481c this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    /**
     * Passes the result on together with the item captured when the fetch started.
     */
    @Override
    public void onLoaded(LoadResult result) {
        Audioplayer_1583449137_a45aab481c.handleTrackResult(this.this$0, this.val$item, result);
    }

    @Override
    public void onMessage(String message, int fixtureNum) {
        // Only these two codes record the message. All other messages are ignored.
        if ((fixtureNum == -3) || (fixtureNum == -1)) {
            this.this$0.errorMessage = message;
        }
    }
}
