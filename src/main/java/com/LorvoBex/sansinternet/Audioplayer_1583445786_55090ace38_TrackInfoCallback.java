/*
 * Callback for one track-info lookup on an AudioItem: it fills the player's info fields from the
 * result, refreshes the track view, marks the info as loaded and swaps the dialog with id 3 for
 * the one with id 2.
 */
package com.LorvoBex.sansinternet;

final class Audioplayer_1583445786_55090ace38_TrackInfoCallback implements ResultCallback {

    Audioplayer_1583445786_55090ace38_TrackInfoCallback(Audioplayer_1583445786_55090ace38 player, AudioItem audioItem)
    {
        outer = player;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo track)
    {
        outer.removeDialog(3);
        Audioplayer_1583445786_55090ace38.clearTrackInfo(outer);
        outer.infoTitle = item.title;
        // A null result still shows the dialog: title and location come from the item and the
        // artist, album and year are set to empty strings.
        if(track != null)
        {
            outer.infoArtist = track.artist;
            outer.infoAlbum = track.album;
            outer.infoYear = track.year;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoLocation = item.path;
        Audioplayer_1583445786_55090ace38.refreshTrackView(outer);
        outer.trackInfoLoaded = true;
        Audioplayer_1583445786_55090ace38.clearTrackError(outer);
        outer.showDialog(2);
    }

    private final Audioplayer_1583445786_55090ace38 outer;
    private final AudioItem item;
}
