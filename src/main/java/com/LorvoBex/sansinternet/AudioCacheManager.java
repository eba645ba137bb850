package com.LorvoBex.sansinternet;

/**
 * The audio cache as a bound client sees it.
 */
public interface AudioCacheManager {
    /**
     * Told of every status change of a cache entry.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    /**
     * Sets the listener that is notified of status changes (null to stop).
     * @param listener The listener.
     */
    void setStatusListener(StatusListener listener);
}
