/*
 * Fills the owner activity's track info fields from an AudioItem alone, leaving title, artist,
 * album and comment empty, then removes dialog 3 and shows dialog 2. It clears the stored info and
 * error before filling the fields, and sets infoDialogPending before showDialog.
 */
package com.LorvoBex.sansinternet;

final class Audioplayer_1583447671_e6025f9ad8_NoTagRunnable
    implements Runnable
{

    Audioplayer_1583447671_e6025f9ad8_NoTagRunnable(Audioplayer_1583447671_e6025f9ad8 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audioplayer_1583447671_e6025f9ad8.clearTrackInfo(owner);
        Audioplayer_1583447671_e6025f9ad8.clearTrackError(owner);
        owner.infoItemTitle = item.title;
        owner.infoTitle = "";
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoComment = "";
        owner.infoItemDescription = item.description;
        Audioplayer_1583447671_e6025f9ad8.refreshTrackView(owner);
        owner.infoDialogPending = true;
        owner.showDialog(2);
    }

    final Audioplayer_1583447671_e6025f9ad8 owner;
    final AudioItem item;
}
