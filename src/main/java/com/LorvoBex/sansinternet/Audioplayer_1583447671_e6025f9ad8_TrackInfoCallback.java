/*
 * Fills the owner's track info fields from a TrackInfo result and the AudioItem, then removes
 * dialog 3 and shows dialog 2. A null result leaves title, artist and album empty, and comment is
 * always empty. The error is cleared only after the view refresh, just before the dialog appears.
 */
package com.LorvoBex.sansinternet;

final class Audioplayer_1583447671_e6025f9ad8_TrackInfoCallback
    implements ResultCallback
{

    Audioplayer_1583447671_e6025f9ad8_TrackInfoCallback(Audioplayer_1583447671_e6025f9ad8 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        Audioplayer_1583447671_e6025f9ad8.clearTrackInfo(owner);
        owner.infoItemTitle = item.title;
        if(trackInfo != null)
        {
            owner.infoTitle = trackInfo.title;
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
        } else
        {
            owner.infoTitle = "";
            owner.infoArtist = "";
            owner.infoAlbum = "";
        }
        owner.infoComment = "";
        owner.infoItemDescription = item.description;
        Audioplayer_1583447671_e6025f9ad8.refreshTrackView(owner);
        owner.infoDialogPending = true;
        Audioplayer_1583447671_e6025f9ad8.clearTrackError(owner);
        owner.showDialog(2);
    }

    final Audioplayer_1583447671_e6025f9ad8 owner;
    final AudioItem item;
}
