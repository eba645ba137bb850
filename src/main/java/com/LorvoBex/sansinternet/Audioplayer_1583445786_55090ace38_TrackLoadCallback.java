/*
 * Relays TrackFetcher's reports for one item to its player screen: some messages set the screen's
 * last error. onLoaded passes the result and the item to handleTrackResult, which picks what runs
 * on the UI thread.
 */
package com.LorvoBex.sansinternet;

final class Audioplayer_1583445786_55090ace38_TrackLoadCallback implements TrackFetcher.LoadCallback {

    Audioplayer_1583445786_55090ace38_TrackLoadCallback(Audioplayer_1583445786_55090ace38 player, AudioItem audioItem)
    {
        outer = player;
        item = audioItem;
    }

    @Override
    public final void onMessage(String message, int code)
    {
        // Only codes -3 and -1 keep the message. All other codes are ignored.
        if(code == -3 || code == -1)
            outer.lastErrorMessage = message;
    }

    @Override
    public final void onLoaded(LoadResult result)
    {
        Audioplayer_1583445786_55090ace38.handleTrackResult(outer, item, result);
    }

    private final Audioplayer_1583445786_55090ace38 outer;
    private final AudioItem item;
}
