/*
 * Handles an item whose file was read but had no tag. It removes dialog 3, clears the fields and
 * notifies the adapter, then fills in only the item's title and path before it rebuilds and shows
 * dialog 2.
 */
package com.LorvoBex.sansinternet;

final class Audioplayer_1583449137_a45aab481c_NoTagRunnable implements Runnable {

    final Audioplayer_1583449137_a45aab481c outer;
    final AudioItem item;

    Audioplayer_1583449137_a45aab481c_NoTagRunnable(Audioplayer_1583449137_a45aab481c outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        Audioplayer_1583449137_a45aab481c.clearTrackInfo(outer);
        // Unlike the result callback, this notifies before the fields are refilled.
        Audioplayer_1583449137_a45aab481c.notifyTrackChanged(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        Audioplayer_1583449137_a45aab481c.refreshTrackView(outer);
        // The flag is set only once the fields are filled, right before the dialog is shown.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
