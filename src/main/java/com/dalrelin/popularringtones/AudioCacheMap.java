package com.dalrelin.popularringtones;

import android.content.Context;

import java.io.IOException;

// SKELETON: filled by the audio cache issue
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleted(String filename, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteCallback deleteCallback;
    AudioCacheApi.StatusListener statusListener;

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public void load(Context context, String fileName, Cancelable cancelable) throws IOException { }
    public void save(Context context, String fileName, Cancelable cancelable) throws IOException { }
    public void mergeFrom(AudioCacheMap other) { }
    public boolean contains(String url) { return false; }
    public boolean isCached(String url) { return false; }
    public CacheItem getItem(String url) { return CacheItem.empty(); }
    public CacheItem.Status getState(String url) { return CacheItem.Status.NONE; }
    public void setStatus(String url, CacheItem.Status status) { }
    public void setDownloaded(String url, boolean downloaded) { }
    public void setProgress(String url, int progress) { }
    public void setProgressAndStatus(String url, int progress, CacheItem.Status status) { }
    public String getPath(String url) { return ""; }
    public String getFileName(String url) { return ""; }
    public void setFileName(String url, String fileName) { }
    public String createFileName(String url) { return ""; }
    public String getDirectory() { return ""; }
}
