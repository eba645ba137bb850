/*
 * Runs on the UI thread when a fetched track has no tag. It closes the loading dialog, fills the
 * info fields from the item alone (title and path) and shows dialog 2.
 */
package com.LorvoBex.sansinternet;

final class Audioplayer_1583445786_55090ace38_NoTagRunnable implements Runnable {

    Audioplayer_1583445786_55090ace38_NoTagRunnable(Audioplayer_1583445786_55090ace38 player, AudioItem audioItem)
    {
        outer = player;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Same result as the null-track case of the ResultCallback, except clearTrackError runs
        // before the fields are filled.
        outer.removeDialog(3);
        Audioplayer_1583445786_55090ace38.clearTrackInfo(outer);
        Audioplayer_1583445786_55090ace38.clearTrackError(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoLocation = item.path;
        // Dialog 2 is removed before showDialog, or the kept dialog would still show the earlier
        // track's text.
        Audioplayer_1583445786_55090ace38.refreshTrackView(outer);
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }

    private final Audioplayer_1583445786_55090ace38 outer;
    private final AudioItem item;
}
