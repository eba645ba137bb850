/*
 * Fills the screen's track info fields from a fetched track's tag and its playlist item, then
 * swaps loading dialog 3 for the info dialog 2.
 */
package com.LorvoBex.sansinternet;

final class Audioplayer_1583449137_a45aab481c_TrackInfoCallback implements ResultCallback {

    final Audioplayer_1583449137_a45aab481c outer;
    final AudioItem item;

    Audioplayer_1583449137_a45aab481c_TrackInfoCallback(Audioplayer_1583449137_a45aab481c outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onResult(TrackInfo trackInfo) {
        // Dialog 3 is the progress dialog shown when the track was clicked in the grid.
        outer.removeDialog(3);
        Audioplayer_1583449137_a45aab481c.clearTrackInfo(outer);
        outer.infoTitle = item.title;
        // With a null tag, artist, album and genre are set empty so no earlier track's values
        // remain.
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoPath = item.path;
        Audioplayer_1583449137_a45aab481c.refreshTrackView(outer);
        outer.showingTrackInfo = true;
        Audioplayer_1583449137_a45aab481c.notifyTrackChanged(outer);
        outer.showDialog(2);
    }
}
