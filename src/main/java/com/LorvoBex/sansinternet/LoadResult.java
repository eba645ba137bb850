package com.LorvoBex.sansinternet;

/**
 * What TrackFetcher found in a track's file.
 */
public class LoadResult {
    /**
     * 0 when the file was read, else the code reported through onMessage: -1 when the file is
     * missing, -3 when it can't be read.
     */
    public final int code;

    /**
     * The track's tag, or null when the file has none.
     */
    public final TrackInfo trackInfo;

    public LoadResult(int code, TrackInfo trackInfo) {
        this.code = code;
        this.trackInfo = trackInfo;
    }
}
