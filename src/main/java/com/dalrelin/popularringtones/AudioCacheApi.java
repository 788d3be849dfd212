package com.dalrelin.popularringtones;

/**
 * The audio cache as its clients see it.
 */
public interface AudioCacheApi {

    /**
     * Told of every status change of a cache entry.
     */
    interface StatusListener {
        void onStatusChanged(String subject, CacheItem.Status status);
    }
}
