package com.dalrelin.popularringtones;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under the FILENAME extra to that file and broadcasts SAVED,
 * CANCELLED or ERROR with the name.
 */
public class AudioCacheSaver extends IntentService {
    private LocalBroadcastManager broadcaster;
    private volatile Cancelable cancelable;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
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
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Puts a cache worker (this saver or the updater) in the foreground with the cache's
     * notification.
     */
    static void startForeground(Service service) {
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done).setOnlyAlertOnce(true).build());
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
        String fileName = intent.getStringExtra("com.dalrelin.popularringtones.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String result = "com.dalrelin.popularringtones.AudioCacheSaver.broadcast.ERROR";
        // An empty name or one with no registered map is an error
        if (cacheMap != null) {
            Cancelable saveCancelable = new BasicCancelable();
            cancelable = saveCancelable;
            try {
                cacheMap.save(this, fileName, saveCancelable);
                result = saveCancelable.isCanceled()
                        ? "com.dalrelin.popularringtones.AudioCacheSaver.broadcast.CANCELLED"
                        : "com.dalrelin.popularringtones.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
            cancelable = null;
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalrelin.popularringtones.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(broadcast);
        stopForeground(true);
    }
}
