/*
 * Supplies a player screen with its playlist, load intent and prefix from
 * Audioplayer_1583449137_a45aab481c_PlaylistManager, and holds the fields the track info dialog
 * shows. fetchTrack starts a TrackFetcher read whose load callback ends in handleTrackResult. That
 * passes showTrackResult three handlers: one fills the fields from a tag, one fills only title and
 * path, and one shows a failure toast. The two filling handlers clear the fields with
 * clearTrackInfo, refill them, drop dialog 2 with refreshTrackView and then show it again.
 */
package com.LorvoBex.sansinternet;

import android.content.Intent;

/**
 * Player screen whose playlist is kept by Audioplayer_1583449137_a45aab481c_PlaylistManager.
 */
public class Audioplayer_1583449137_a45aab481c extends AudioplayerActivity {
    /**
     * Written on the fetch's worker thread by the load callback, and only for message codes -3 and
     * -1.
     */
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    /**
     * Set true by the filling handlers just before dialog 2 is shown; clearTrackInfo sets it back
     * to false.
     */
    boolean showingTrackInfo;

    @Override
    String getManagerPrefix() {
        return Audioplayer_1583449137_a45aab481c_PlaylistManager.getPrefix();
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1583449137_a45aab481c_PlaylistManager.loadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1583449137_a45aab481c_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1583449137_a45aab481c_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void fetchTrack(AudioItem item) {
        TrackFetcher.fetch(this, item, new Audioplayer_1583449137_a45aab481c_TrackLoadCallback(this, item));
    }

    @Override
    CharSequence getTrackInfo() {
        return lines(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
    }

    static void handleTrackResult(Audioplayer_1583449137_a45aab481c a, AudioItem item, LoadResult result) {
        showTrackResult(a, result, new Audioplayer_1583449137_a45aab481c_TrackInfoCallback(a, item),
                new Audioplayer_1583449137_a45aab481c_NoTagRunnable(a, item),
                new Audioplayer_1583449137_a45aab481c_FailedRunnable(a));
    }

    static void clearTrackInfo(Audioplayer_1583449137_a45aab481c a) {
        // Every field becomes an empty string, so no value from the previous track survives into
        // the next dialog.
        a.infoTitle = a.infoArtist = a.infoAlbum = a.infoGenre = a.infoComment = a.infoPath = "";
        a.showingTrackInfo = false;
    }

    /**
     * Drops the info dialog, so that the next one shows the new fields.
     */
    static void refreshTrackView(Audioplayer_1583449137_a45aab481c a) {
        a.removeDialog(2);
    }

    static void notifyTrackChanged(Audioplayer_1583449137_a45aab481c a) {
        a.adapter.notifyDataSetChanged();
    }
}
