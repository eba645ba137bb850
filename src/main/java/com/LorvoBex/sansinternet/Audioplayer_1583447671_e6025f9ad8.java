/*
 * Player screen backed by its playlist manager's shared playlist. It keeps the last fetched
 * track's info in fields that getTrackInfo joins into dialog 2's text. fetchTrack starts
 * TrackFetcher with this screen's TrackLoadCallback. handleTrackResult hands the result to
 * showTrackResult along with the info callback, the no-tag runnable and the failed runnable, and
 * one of these runs on the UI thread. The no-tag path blanks the tag fields and fills only the
 * item's title and description.
 */
package com.LorvoBex.sansinternet;

import android.content.Intent;

/**
 * Player screen whose playlist is kept by Audioplayer_1583447671_e6025f9ad8_PlaylistManager.
 */
public class Audioplayer_1583447671_e6025f9ad8 extends AudioplayerActivity {
    String trackErrorMessage;
    String infoItemTitle;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoItemDescription;
    /**
     * Reset by clearTrackInfo and set to true by the no-tag runnable just before dialog 2 is
     * shown.
     */
    boolean infoDialogPending;

    @Override
    String getManagerPrefix() {
        return Audioplayer_1583447671_e6025f9ad8_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1583447671_e6025f9ad8_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1583447671_e6025f9ad8_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1583447671_e6025f9ad8_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    void fetchTrack(AudioItem item) {
        TrackFetcher.fetch(this, item, new Audioplayer_1583447671_e6025f9ad8_TrackLoadCallback(this, item));
    }

    @Override
    CharSequence getTrackInfo() {
        // Blank fields are dropped, so a track without a tag shows only its item title and
        // description.
        return lines(infoItemTitle, infoTitle, infoArtist, infoAlbum, infoComment, infoItemDescription);
    }

    /**
     * Hands on the load result.
     */
    static void handleTrackResult(Audioplayer_1583447671_e6025f9ad8 a, AudioItem item, LoadResult result) {
        showTrackResult(a, result, new Audioplayer_1583447671_e6025f9ad8_TrackInfoCallback(a, item),
                new Audioplayer_1583447671_e6025f9ad8_NoTagRunnable(a, item),
                new Audioplayer_1583447671_e6025f9ad8_FailedRunnable(a));
    }

    /**
     * Clears the info fields.
     */
    static void clearTrackInfo(Audioplayer_1583447671_e6025f9ad8 a) {
        a.infoItemTitle = a.infoTitle = a.infoArtist = a.infoAlbum = a.infoComment = a.infoItemDescription = "";
        a.infoDialogPending = false;
    }

    /**
     * Drops the info dialog, so that the next one shows the new fields.
     */
    static void refreshTrackView(Audioplayer_1583447671_e6025f9ad8 a) {
        a.removeDialog(2);
    }

    /**
     * The track was read, so the error of an earlier attempt no longer stands.
     */
    static void clearTrackError(Audioplayer_1583447671_e6025f9ad8 a) {
        a.trackErrorMessage = null;
    }
}
