package com.dalrelin.popularringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one: marks KEY
 * as downloaded at PATH in the map of AUDIO_CACHE_FILENAME and saves it. The SAVED, CANCELLED or
 * ERROR broadcast carries the request's extras back (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    private LocalBroadcastManager broadcaster;
    private volatile Cancelable cancelable;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The service starts this one with startForegroundService, so every start goes to the
     * foreground at once, as Android requires.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Cancelable running = cancelable;
        if (running != null) {
            running.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.dalrelin.popularringtones.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String fileName = intent.getStringExtra("com.dalrelin.popularringtones.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.dalrelin.popularringtones.extra.KEY");
            String path = intent.getStringExtra("com.dalrelin.popularringtones.extra.PATH");
            String result = "com.dalrelin.popularringtones.AudioCacheUpdater.broadcast.ERROR";
            if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
                Cancelable updateCancelable = new BasicCancelable();
                cancelable = updateCancelable;
                try {
                    // The map in memory when one is registered, else the file's entries
                    AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
                    if (cacheMap == null) {
                        cacheMap = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                        try {
                            cacheMap.load(this, fileName, updateCancelable);
                        } catch (FileNotFoundException e) {
                            // A cache file not written yet starts empty
                        }
                    }
                    if (!updateCancelable.isCanceled()) {
                        cacheMap.setFileName(key, new File(path).getName());
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        cacheMap.save(this, fileName, updateCancelable);
                    }
                    result = updateCancelable.isCanceled()
                            ? "com.dalrelin.popularringtones.AudioCacheUpdater.broadcast.CANCELLED"
                            : "com.dalrelin.popularringtones.AudioCacheUpdater.broadcast.SAVED";
                } catch (IOException e) {
                    e.printStackTrace();
                }
                cancelable = null;
            }
            Intent broadcast = new Intent(result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtras(intent.getExtras());
            broadcaster.sendBroadcast(broadcast);
        }
        stopForeground(true);
    }
}
