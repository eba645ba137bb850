/*
 * Player screen that keeps its playlist in its playlist manager's current playlist and keeps the
 * last fetched track's info in fields. fetchTrack starts TrackFetcher with a TrackLoadCallback,
 * whose onLoaded goes through handleTrackResult to showTrackResult. showTrackResult picks the info
 * callback, the no-tag runnable or the failed runnable. The first two fill the fields through
 * clearTrackInfo, clearTrackError and refreshTrackView, then show dialog 2, whose text
 * getTrackInfo builds.
 */
package com.LorvoBex.sansinternet;

import android.content.Intent;

/**
 * Player screen whose playlist is kept by Audioplayer_1583445786_55090ace38_PlaylistManager.
 */
public class Audioplayer_1583445786_55090ace38 extends AudioplayerActivity {
    /**
     * Set by the load callback only for message codes -3 and -1, and reset to null once a track
     * has been read.
     */
    String lastErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoLocation;
    boolean trackInfoLoaded;

    @Override
    String getManagerPrefix() {
        return Audioplayer_1583445786_55090ace38_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1583445786_55090ace38_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1583445786_55090ace38_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1583445786_55090ace38_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void fetchTrack(AudioItem item) {
        TrackFetcher.fetch(this, item, new Audioplayer_1583445786_55090ace38_TrackLoadCallback(this, item));
    }

    @Override
    CharSequence getTrackInfo() {
        // Empty fields are skipped, so a track without a tag shows just its title and path.
        return lines(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoLocation);
    }

    static void handleTrackResult(Audioplayer_1583445786_55090ace38 a, AudioItem item, LoadResult result) {
        showTrackResult(a, result, new Audioplayer_1583445786_55090ace38_TrackInfoCallback(a, item),
                new Audioplayer_1583445786_55090ace38_NoTagRunnable(a, item),
                new Audioplayer_1583445786_55090ace38_FailedRunnable(a));
    }

    static void clearTrackInfo(Audioplayer_1583445786_55090ace38 a) {
        a.infoTitle = a.infoArtist = a.infoAlbum = a.infoYear = a.infoComment = a.infoLocation = "";
        a.trackInfoLoaded = false;
    }

    /**
     * Drops the info dialog, so that the next one shows the new fields.
     */
    static void refreshTrackView(Audioplayer_1583445786_55090ace38 a) {
        a.removeDialog(2);
    }

    /**
     * The track was read, so the error of an earlier attempt no longer stands.
     */
    static void clearTrackError(Audioplayer_1583445786_55090ace38 a) {
        a.lastErrorMessage = null;
    }
}
