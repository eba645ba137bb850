/*
 * Passes loaded track data, with its AudioItem, to the owner's handleTrackResult. Only messages
 * with code -3 or -1 are stored as the owner's trackErrorMessage; any other code is ignored.
 */
package com.LorvoBex.sansinternet;

final class Audioplayer_1583447671_e6025f9ad8_TrackLoadCallback
    implements TrackFetcher.LoadCallback
{

    Audioplayer_1583447671_e6025f9ad8_TrackLoadCallback(Audioplayer_1583447671_e6025f9ad8 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult trackData)
    {
        Audioplayer_1583447671_e6025f9ad8.handleTrackResult(owner, item, trackData);
    }

    @Override
    public final void onMessage(String message, int code)
    {
        if(code == -3 || code == -1)
            owner.trackErrorMessage = message;
    }

    final Audioplayer_1583447671_e6025f9ad8 owner;
    final AudioItem item;
}
