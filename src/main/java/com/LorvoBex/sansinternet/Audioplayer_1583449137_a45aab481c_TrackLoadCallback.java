/*
 * Passes TrackFetcher's result for one playlist item on to the screen's handler and keeps its
 * error messages.
 */
package com.LorvoBex.sansinternet;

final class Audioplayer_1583449137_a45aab481c_TrackLoadCallback implements TrackFetcher.LoadCallback {

    final Audioplayer_1583449137_a45aab481c outer;
    final AudioItem item;

    Audioplayer_1583449137_a45aab481c_TrackLoadCallback(Audioplayer_1583449137_a45aab481c outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onLoaded(LoadResult result) {
        Audioplayer_1583449137_a45aab481c.handleTrackResult(outer, item, result);
    }

    @Override
    public void onMessage(String message, int code) {
        // Only -1 (file missing) and -3 (file unreadable) are kept; other codes are ignored.
        if ((code == -3) || (code == -1)) {
            outer.errorMessage = message;
        }
    }
}
