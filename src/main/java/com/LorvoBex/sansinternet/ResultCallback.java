package com.LorvoBex.sansinternet;

/**
 * Receives the tag of a track whose file was read.
 */
public interface ResultCallback {
    void onResult(TrackInfo trackInfo);
}
