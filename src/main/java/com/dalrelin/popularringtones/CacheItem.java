package com.dalrelin.popularringtones;

/**
 * One entry of the audio cache: where its file is, whether it is downloaded, and its status.
 */
public class CacheItem {

    /**
     * Download and playback status of a cached track.
     */
    public enum Status {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public boolean downloaded;
    public String fileName = "";
    public Status state = Status.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
