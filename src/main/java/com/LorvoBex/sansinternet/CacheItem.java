package com.LorvoBex.sansinternet;

/**
 * One entry of an audio cache: where its file goes, whether the file is there, and how far its
 * download got.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean cached;
    public int progress;
    public Status status = Status.READY;

    /**
     * @return An item that is not cached and has no path.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
