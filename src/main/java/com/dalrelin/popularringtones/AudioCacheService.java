/*
 * Keeps the in-memory map of cached audio items for one named cache file, and drives downloads,
 * loads and saves of that map through other services whose results arrive as local broadcasts.
 * Callers use it either bound, through the AudioCacheApi methods, or through start intents whose
 * actions onStartCommand passes to download, deleteItem, startSave and startLoader. Four inner
 * receivers filter those result broadcasts, update item status, the pending-download set and the
 * in-flight file names, then re-broadcast the outcome under this class's own actions. The static
 * sCacheMaps registry shares maps by file name with other code. Each download raises a counter and
 * the foreground notification, and when the counter falls back to zero a changed map is saved and
 * the notification removed. onCreate must run before anything else, because it sets up the
 * broadcast manager and registers the receivers.
 */
package com.dalrelin.popularringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Every outgoing action is sent through localBroadcastManager with CATEGORY_DEFAULT, so
     * listeners must add that category to their filters. URL events carry the source under
     * FROM_URI and the local path under TO_PATH. STATUS_CHANGE and ERROR carry the URL under
     * EXTRA_FILE, and LOADED, SAVED and CANCELLED carry the cache file name under FILENAME.
     */
    public static final String BROADCAST_ACTION_DOWNLOADING = "com.dalrelin.popularringtones.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ACTION_DELETE = "com.dalrelin.popularringtones.AudioCache.broadcast.DELETED";

    public static final String BROADCAST_ACTION_SAVED = "com.dalrelin.popularringtones.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_ACTION_LOADED = "com.dalrelin.popularringtones.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_ACTION_CANCELLED = "com.dalrelin.popularringtones.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ACTION_ERROR = "com.dalrelin.popularringtones.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_ACTION_DOWNLOADED = "com.dalrelin.popularringtones.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ACTION_STATUS_CHANGE = "com.dalrelin.popularringtones.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ACTION_ALREADY_IN_CACHE = "com.dalrelin.popularringtones.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * onStartCommand acts only on SAVE_CACHE, LOAD_CACHE, DOWNLOAD and DELETE. START and SET_ITEM
     * return without touching any state.
     */
    public static final String SERVICE_ACTION_START = "com.dalrelin.popularringtones.AudioCache.action.START";
    public static final String SERVICE_ACTION_DOWNLOAD = "com.dalrelin.popularringtones.AudioCache.action.DOWNLOAD";
    public static final String SERVICE_ACTION_DELETE = "com.dalrelin.popularringtones.AudioCache.action.DELETE";
    public static final String SERVICE_ACTION_SAVE_CACHE = "com.dalrelin.popularringtones.AudioCache.action.SAVE_CACHE";
    public static final String SERVICE_ACTION_LOAD_CACHE = "com.dalrelin.popularringtones.AudioCache.action.LOAD_CACHE";
    public static final String SERVICE_ACTION_SET_ITEM = "com.dalrelin.popularringtones.AudioCache.action.SET_ITEM";

    public static final String EXTRA_FILENAME = "com.dalrelin.popularringtones.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.dalrelin.popularringtones.extra.STATUS";
    public static final String EXTRA_FILE = "com.dalrelin.popularringtones.extra.FILE";

    /**
     * Each receiver is non-null only between onCreate and onDestroy. The null checks in both
     * methods mean a receiver is registered and unregistered at most once.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the cache file whose save is in flight, or "" when none. startSaver drops a second
     * request for the same name, and the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * Name of the cache file whose load is in flight, or "" when none. The loader receiver acts on
     * non-merge results only when they match this name or currentFilename.
     */
    private String loadingFilename;
    /**
     * The name under which cacheMap is saved and registered. It stays "" until loadCache sets it,
     * and download stamps it on every download so results can be matched back to this map.
     */
    String currentFilename = "";
    /**
     * A cache file waiting to be loaded once the in-flight save ends. The saver receiver starts
     * its load on SAVED, CANCELLED or ERROR, and startLoader clears it when it starts that same
     * file.
     */
    private String queuedFilename = "";
    /**
     * Number of startForegroundNotification calls not yet matched by finishDownload.
     * finishDownload clamps it at zero, so extra finish calls cannot drive it negative.
     */
    private int activeDownloads;
    /**
     * hasChangedSinceSave compares these two times. lastSaveTime moves only on a SAVED broadcast
     * that matches savingFilename, so a cancelled or failed save leaves the map dirty. It moves to
     * savingStartTime, when that save was started, so a change made during the save stays unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long savingStartTime;
    /**
     * URLs with a download started here or reported as DOWNLOADING. The set is replaced by null
     * whenever it empties, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Static, so it outlives any one service instance and is shared with other code through
     * getCacheMap. It is created lazily as a ConcurrentHashMap on the first putCacheMap with a
     * non-empty name, and stays null until then.
     */
    private static Map<String, AudioCacheMap> sCacheMaps;

    /**
     * Turns a deletion reported by an AudioCacheMap into a DELETE broadcast, or into an ERROR
     * broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteCallback cacheListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String url, String path, boolean success) {
            if (success) {
                broadcastDeleted(url, path);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * This runs at construction, before onCreate. cacheListener is declared above, so it is
     * already assigned here; if this field were moved above it, null would be passed instead.
     * onCreate keeps this map unless it is null or EMPTY, and only then attaches itemListener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getCacheCapacity(), cacheListener);

    /**
     * Optional extra listener, called after the status broadcast for each item change; it may be
     * null.
     */
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Attached to each map this service adopts, in onCreate, loadCache and mergeAndDelete. Each
     * status change stamps lastChangeTime, which makes hasChangedSinceSave true so the next
     * saveCurrent writes the map. It then broadcasts the change and forwards it.
     */
    private AudioCacheApi.StatusListener itemListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String subject, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(subject, status);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(subject, status);
            }
        }
    };

    /**
     * Assigned in onCreate. Every broadcast helper and receiver registration uses it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Capacity given to each new AudioCacheMap this service creates.
     */
    static int getCacheCapacity() {
        return 1024;
    }

    /**
     * Every call raises the counter and uses the same notification id, so several downloads share
     * one notification that is replaced in place. Each call must be balanced by one
     * finishDownload.
     */
    private void startForegroundNotification(Notification notification) {
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Hands a finished download that belongs to a different cache file to AudioCacheUpdater. It
     * does nothing when filename, URL or path is null or empty. The original extras, such as
     * AUTOPLAY and AUTOPLAY_INTENT, are copied first, so the three explicit extras written after
     * them override any copied values under the same keys.
     */
    private void startUpdater(String filename, String fromUrl, String toPath, Intent originalIntent) {
        if (filename != null && !filename.isEmpty()) {
            if (fromUrl != null && !fromUrl.isEmpty() && toPath != null && !toPath.isEmpty()) {
                Intent updateIntent = new Intent("com.dalrelin.popularringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                if (originalIntent != null) {
                    updateIntent.putExtras(originalIntent.getExtras());
                }

                updateIntent.putExtra("com.dalrelin.popularringtones.extra.AUDIO_CACHE_FILENAME", filename);
                updateIntent.putExtra("com.dalrelin.popularringtones.extra.KEY", fromUrl);
                updateIntent.putExtra("com.dalrelin.popularringtones.extra.PATH", toPath);
                ContextCompat.startForegroundService(this, updateIntent);
            }
        }
    }

    /**
     * A null map removes the entry instead of storing it, and a null or empty filename is ignored
     * entirely.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (sCacheMaps == null) {
                sCacheMaps = new ConcurrentHashMap<>();
            }

            if (sCacheMaps != null) {
                if (cacheMap != null) {
                    sCacheMaps.put(filename, cacheMap);
                } else {
                    sCacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * The filename must not be null, because length() is called on it directly. The result is
     * false when the flag was never written.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }

        return result;
    }

    /**
     * The saver intent carries only the filename, so the map is registered in sCacheMaps first,
     * where getCacheMap can find it by that name. A repeat for the name already being saved is
     * dropped. A different name replaces savingFilename, so the earlier save's result no longer
     * matches and is ignored by the saver receiver. savingStartTime is stamped here for the
     * existing lastSaveTime rule.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMap != null && !filename.equals(this.savingFilename)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(filename, cacheMap);
                saveIntent.putExtra("com.dalrelin.popularringtones.extra.FILENAME", filename);
                this.savingFilename = filename;
                this.savingStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * Null for a null or empty name, before the registry exists, or when nothing is registered
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return filename != null && filename.length() > 0 && sCacheMaps != null ? sCacheMaps.get(filename) : null;
    }

    /**
     * The path of the URL's downloaded file in the map registered under filename, or null when the
     * map marks no download for it or its file is gone.
     */
    static String getCachedFile(String filename, String url) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        // The empty string stands for "not cached", so the length check below returns null without
        // probing a file.
        String path = cacheMap != null && cacheMap.isCached(url) ? cacheMap.getPath(url) : "";
        return path.length() > 0 && new File(path).isFile() ? path : null;
    }

    /**
     * Writes the persistent flag that isNotFound reads. apply() commits asynchronously, so a read
     * made right after may run before the write reaches disk.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edits = prefs.edit();
                if (edits != null) {
                    edits.putBoolean("notfound_" + filename, true);
                    edits.apply();
                }
            }
        }
    }

    /**
     * Used when a load was tagged MERGE_AND_DELETE. The current map's entries are folded into the
     * map loaded under filename, that map becomes current under currentFilename, and the old file,
     * its registry entry and its not-found flag are handled. For example, with current "a" and
     * loaded "b", b's map gains a's entries and is registered as "a", file "b" is deleted, key "b"
     * is removed and notfound_b is set. It returns false and changes nothing when filename is the
     * current name or has no registered map.
     */
    private boolean mergeAndDelete(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.currentFilename)) {
            AudioCacheMap deleteCacheMap = getCacheMap(filename);
            if (deleteCacheMap != null) {
                // The listeners are reattached so deletions and status changes on the adopted map
                // reach this instance.
                deleteCacheMap.deleteCallback = this.cacheListener;
                deleteCacheMap.statusListener = this.itemListener;
                // The merge goes into the loaded map from the current one, and is skipped when
                // both are the same object.
                if (deleteCacheMap != this.cacheMap && this.cacheMap != null) {
                    deleteCacheMap.mergeFrom(this.cacheMap);
                }

                this.cacheMap = deleteCacheMap;
                // Registering under the current name means later saves and getCacheMap lookups by
                // that name see the merged map.
                putCacheMap(this.currentFilename, this.cacheMap);

                // getFileStreamPath resolves filename inside the app's private files directory,
                // where it is looked for and deleted.
                File deleteFile = this.getFileStreamPath(filename);
                String deletePath = deleteFile.getAbsolutePath();
                if (deleteFile.exists()) {
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteResultCallback() {
                        @Override
                        public void onResult(boolean success) {
                            // The outcome of removing the merged cache file is not reported
                        }
                    });

                    deleter.execute(deletePath);
                }

                // The flag persists in shared preferences, so isNotFound reports this file as gone
                // even after the service restarts.
                markNotFound(this, filename);
                // Because filename differs from currentFilename, this removes only the old entry
                // and leaves the merged map registered under the current name.
                if (filename != null && filename.length() > 0 && sCacheMaps != null) {
                    sCacheMaps.remove(filename);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Saves under currentFilename only when the map changed since the last confirmed save;
     * startSaver then ignores an empty name.
     */
    private void saveCurrent() {
        if (this.hasChangedSinceSave()) {
            this.startSaver(this.currentFilename, this.cacheMap);
        }
    }

    final void broadcastDeleted(String url, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_DELETE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalrelin.popularringtones.extra.FROM_URI", url);
        broadcast.putExtra("com.dalrelin.popularringtones.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastAlreadyInCache(String fromUrl, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_ALREADY_IN_CACHE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalrelin.popularringtones.extra.FROM_URI", fromUrl);
        broadcast.putExtra("com.dalrelin.popularringtones.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * For example, a change at 1000, a save started at 1200 and its SAVED result give lastSaveTime
     * 1200, so this is false. A further change at 1300, even during that save, makes it true
     * again.
     */
    private boolean hasChangedSinceSave() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * The builder is created once and reused, so the progress updates in FileDownloaderReceiver
     * change the same notification. Its channel id matches the channel that onCreate creates on
     * API 26 and above.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Replacing an empty set with null keeps isDownloading's null check equal to "nothing
     * pending".
     */
    private void removePending(String uri) {
        if (this.pendingDownloads != null) {
            this.pendingDownloads.remove(uri);
            if (this.pendingDownloads.isEmpty()) {
                this.pendingDownloads = null;
            }
        }

    }

    /**
     * Only the last outstanding download triggers the wrap-up. For example, with two downloads the
     * first call takes the count from 2 to 1 and does nothing; the second reaches 0, saves the map
     * if it changed, and removes the foreground notification through stopForeground(true).
     */
    private void finishDownload() {
        --this.activeDownloads;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            this.saveCurrent();
            stopForeground(true);
        }

    }

    /**
     * The status goes out as its enum name string, so receivers must parse it with valueOf.
     */
    private void broadcastStatusChange(String url, CacheItem.Status status) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_STATUS_CHANGE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra("com.dalrelin.popularringtones.extra.FILE", url);
        this.localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns the text after the last '/', or after the last '\' only when there is no '/'. For
     * example, "dir/sub/tone.mp3" gives "tone.mp3"; a path with neither separator is returned
     * unchanged, and null gives "".
     */
    private static String getFileName(String path) {
        if (path == null) {
            return "";
        } else {
            int start = path.lastIndexOf('/');
            if (start < 0) {
                start = path.lastIndexOf('\\');
            }

            if (start >= 0) {
                path = path.substring(start + 1);
            }

            return path;
        }
    }

    /**
     * ArraySet ignores duplicates, so repeated DOWNLOADING reports for one URL keep a single
     * entry.
     */
    private void addPending(String uri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }

        this.pendingDownloads.add(uri);
    }

    /**
     * Saves the current map under any given name, which need not be currentFilename.
     */
    final void startSave(String filename) {
        this.startSaver(filename, this.cacheMap);
    }

    /**
     * These setters do nothing when cacheMap is null, as it is after onDestroy.
     */
    public final void setItemProgress(String url, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(url, progress);
        }

    }

    public final void setItemProgressAndStatus(String url, int progress, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgressAndStatus(url, progress, status);
        }
    }

    public final void setItemStatus(String url, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(url, status);
        }
    }

    final void broadcastDownloaded(String fromUrl, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalrelin.popularringtones.extra.FROM_URI", fromUrl);
        broadcast.putExtra("com.dalrelin.popularringtones.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * If no map is registered under filename, a new empty map is created, registered and filled by
     * an asynchronous load. Otherwise the registered map is adopted with this service's listeners,
     * and with merge set the current map's entries are copied into it first. In both cases
     * filename becomes current at once, before any load has finished.
     */
    final void loadCache(String filename, boolean merge) {
        AudioCacheMap loadedMap = getCacheMap(filename);
        if (loadedMap == null) {
            this.cacheMap = new AudioCacheMap(getCacheCapacity(), this.cacheListener);
            this.cacheMap.statusListener = this.itemListener;
            putCacheMap(filename, this.cacheMap);
            startLoader(filename);
        } else {
            loadedMap.deleteCallback = this.cacheListener;
            loadedMap.statusListener = this.itemListener;
            if (merge && this.cacheMap != null && loadedMap != this.cacheMap) {
                loadedMap.mergeFrom(this.cacheMap);
            }

            this.cacheMap = loadedMap;
        }

        this.currentFilename = filename;
    }

    /**
     * Returns true when the URL is already pending, is already cached with its file on disk, or
     * has been queued. Returns false when there is no map, the URL is empty, or there is no
     * connection. The foreground notification is started before any of these checks, and the
     * paths that queue nothing finish it again.
     */
    public final boolean download(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // An already pending URL returns early, before the foreground counter is raised, so it is
        // not counted twice.
        if (this.isDownloading(fromUrl)) {
            return true;
        } else {
            Notification initialNotification = this.getNotificationBuilder().setContentText("").build();
            // The counter is raised before any checks, so every return path below either queues a
            // download or calls finishDownload.
            this.startForegroundNotification(initialNotification);
            if (this.cacheMap != null && fromUrl != null && fromUrl.length() > 0) {
                // A cached entry whose file still exists is marked READY and reported as
                // ALREADY_IN_CACHE, with no network use. If the file is gone, control falls
                // through and the item is downloaded again.
                if (!overwrite && this.cacheMap.isCached(fromUrl)) {
                    String path = this.cacheMap.getPath(fromUrl);
                    File downloadFile = new File(path);
                    if (downloadFile.exists()) {
                        this.cacheMap.setStatus(fromUrl, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUrl, path);
                        this.finishDownload();
                        return true;
                    }
                }

                // Without a connection, control drops to the finishDownload below and the call
                // returns false.
                if (ConnectivityChecker.isConnected()) {
                    this.cacheMap.setStatus(fromUrl, CacheItem.Status.QUEUED);
                    File cacheDir = new File(this.cacheMap.getDirectory());
                    cacheDir.mkdirs();
                    // The generated name is stored in the map before TO_PATH is read from it, so
                    // the path sent to the downloader is the one the map now records.
                    String fileName = this.cacheMap.createFileName(fromUrl);
                    this.cacheMap.setFileName(fromUrl, fileName);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.dalrelin.popularringtones.extra.FROM_URI", fromUrl);
                    downloadIntent.putExtra("com.dalrelin.popularringtones.extra.TO_PATH", this.cacheMap.getPath(fromUrl));
                    downloadIntent.putExtra("com.dalrelin.popularringtones.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.dalrelin.popularringtones.extra.AUTOPLAY", autoplay);
                    // Tagging the download with the current cache name lets FileDownloaderReceiver
                    // tell whether the result belongs to the current map, and otherwise send it to
                    // the updater.
                    downloadIntent.putExtra("com.dalrelin.popularringtones.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                    downloadIntent.putExtra("com.dalrelin.popularringtones.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra("com.dalrelin.popularringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    // The downloader is always told OVERWRITE false; the overwrite argument only
                    // decides whether the cached check above is skipped.
                    downloadIntent.putExtra("com.dalrelin.popularringtones.extra.OVERWRITE", false);
                    ArrayList<String> unwantedMimeTypes = new ArrayList<>();
                    unwantedMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.dalrelin.popularringtones.extra.UNACCEPTABLE_MIME_TYPES", unwantedMimeTypes);
                    this.startService(downloadIntent);
                    // The URL is marked pending only after the downloader is started. The
                    // foreground count taken above is released later by finishDownload in a
                    // receiver when the download ends.
                    this.addPending(fromUrl);
                    return true;
                }
            }

            this.finishDownload();
            return false;
        }
    }

    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    /**
     * A request for the file already being loaded is dropped. The result arrives through
     * AudioCacheLoaderReceiver, which clears loadingFilename again.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(this.loadingFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.dalrelin.popularringtones.extra.FILENAME", filename);
                this.loadingFilename = filename;
                this.startService(loadIntent);
                if (filename.equals(this.queuedFilename)) {
                    this.queuedFilename = "";
                }
            }
        }
    }

    final void broadcastCancelled(String filename) {
        Intent cancel = new Intent();
        cancel.setAction(BROADCAST_ACTION_CANCELLED);
        cancel.addCategory(Intent.CATEGORY_DEFAULT);
        cancel.putExtra("com.dalrelin.popularringtones.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(cancel);
    }

    public final void setItemFlag(String url, boolean downloaded) {
        if (this.cacheMap != null) {
            this.cacheMap.setDownloaded(url, downloaded);
        }

    }

    /**
     * Sent for load and save failures, which have no URL, so EXTRA_FILE is "".
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE, "");
        this.localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String url, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalrelin.popularringtones.extra.ERROR_MESSAGE", message);
        broadcast.putExtra(EXTRA_FILE, url);
        this.localBroadcastManager.sendBroadcast(broadcast);
    }

    final boolean isDownloading(String url) {
        return this.pendingDownloads != null && url != null ? this.pendingDownloads.contains(url) : false;
    }

    /**
     * Neither overwrites nor autoplays, so a cached item whose file exists returns true at once
     * without downloading.
     */
    public final boolean downloadIfNeeded(String fromUrl) {
        return this.download(fromUrl, false, false, null);
    }

    /**
     * Returns true once a connection exists and the URL is cached, even when the path is empty and
     * nothing is done, so true does not mean the file was removed. An existing file is deleted
     * asynchronously, and the map and DELETE broadcast are updated only in the success callback. A
     * file already missing is unflagged at once, with no broadcast.
     */
    public final boolean deleteItem(final String url) {
        if (this.cacheMap != null && url != null && url.length() > 0) {
            if (ConnectivityChecker.isConnected() && this.cacheMap.isCached(url)) {
                final String path = this.cacheMap.getPath(url);
                if (path != null && path.length() > 0) {
                    File fileToDelete = new File(path);
                    if (fileToDelete.exists()) {
                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteResultCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    AudioCacheService.this.cacheMap.setDownloaded(url, false);
                                    AudioCacheService.this.cacheMap.setStatus(url, CacheItem.Status.READY);
                                    AudioCacheService.this.broadcastDeleted(url, path);
                                } else {
                                    AudioCacheService.this.broadcastErrorMessage(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });

                        deleter.execute(path);
                    } else {
                        this.cacheMap.setDownloaded(url, false);
                        this.cacheMap.setStatus(url, CacheItem.Status.READY);
                    }
                }

                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map.
     */
    public final CacheItem getItem(String url) {
        return this.cacheMap != null ? this.cacheMap.getItem(url) : CacheItem.empty();
    }

    public final boolean contains(String url) {
        return this.cacheMap != null ? this.cacheMap.contains(url) : false;
    }

    public final boolean hasFile(String url) {
        return this.cacheMap != null ? this.cacheMap.isCached(url) : false;
    }

    public final String getFilePath(String url) {
        return this.cacheMap != null ? this.cacheMap.getPath(url) : "";
    }

    public final String getItemFileName(String url) {
        return this.cacheMap != null ? this.cacheMap.getFileName(url) : "";
    }

    final void broadcastLoaded(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_ACTION_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.dalrelin.popularringtones.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(loadedIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before the receivers below are registered with it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. There the download notification needs this
        // channel; it is set to low importance, hidden on the lock screen, and has no badge,
        // lights or vibration.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // The map built by the field initializer is kept, and a new one is made only when it is
        // null or EMPTY. Either way itemListener is attached just after.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(getCacheCapacity(), this.cacheListener);
        }

        this.cacheMap.statusListener = this.itemListener;
        IntentFilter filter;
        // Each receiver filter lists the result actions its onReceive handles, plus
        // CATEGORY_DEFAULT, which the sending intents must carry to match.
        if (this.downloaderReceiver == null) {
            filter = new IntentFilter("com.dalrelin.popularringtones.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dalrelin.popularringtones.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dalrelin.popularringtones.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dalrelin.popularringtones.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dalrelin.popularringtones.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        if (this.saverReceiver == null) {
            filter = new IntentFilter("com.dalrelin.popularringtones.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dalrelin.popularringtones.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dalrelin.popularringtones.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
                // Resets the in-flight save name together with registering its receiver, so no
                // earlier name can block startSaver.
                this.savingFilename = "";
            }
        }

        if (this.loaderReceiver == null) {
            filter = new IntentFilter("com.dalrelin.popularringtones.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dalrelin.popularringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dalrelin.popularringtones.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dalrelin.popularringtones.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
                this.loadingFilename = "";
            }
        }

        if (this.updaterReceiver == null) {
            filter = new IntentFilter("com.dalrelin.popularringtones.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dalrelin.popularringtones.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dalrelin.popularringtones.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }

    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late result can reach a service whose map is
        // about to be detached.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }

        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }

        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // saveCurrent runs after the saver receiver is gone, so the outcome of this save is not
        // observed here. savingFilename was reset just above, so startSaver cannot drop it as a
        // duplicate.
        this.saveCurrent();
        if (this.cacheMap != null) {
            // The map may stay in sCacheMaps after this instance ends, so its listeners are
            // cleared to stop callbacks into the destroyed service.
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteCallback = null;
        }

        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String sourceUri;
        String filename;
        // The intent and its action must be non-null, because equals is called on the action
        // directly.
        String action = intent.getAction();
        if (!action.equals("com.dalrelin.popularringtones.AudioCache.action.START")) {
            if (action.equals("com.dalrelin.popularringtones.AudioCache.action.SAVE_CACHE")) {
                filename = intent.getStringExtra("com.dalrelin.popularringtones.extra.FILENAME");
                // An empty or missing FILENAME falls back to currentFilename; if both are empty,
                // startSave and startLoader ignore the request.
                if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }

                boolean save = true;
                // With ONLY_IF_CHANGED set, the save runs only when hasChangedSinceSave is true;
                // by default it always runs.
                boolean onlyIfChanged = intent.getBooleanExtra("com.dalrelin.popularringtones.extra.ONLY_IF_CHANGED", false);
                if (onlyIfChanged) {
                    save = this.hasChangedSinceSave();
                }

                if (save) {
                    this.startSave(filename);
                }
            } else if (action.equals("com.dalrelin.popularringtones.AudioCache.action.LOAD_CACHE")) {
                filename = intent.getStringExtra("com.dalrelin.popularringtones.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }

                this.startLoader(filename);
            } else if (!action.equals("com.dalrelin.popularringtones.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.dalrelin.popularringtones.AudioCache.action.DOWNLOAD")) {
                    sourceUri = intent.getStringExtra("com.dalrelin.popularringtones.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("com.dalrelin.popularringtones.extra.OVERWRITE", false);
                    boolean autoPlay = intent.getBooleanExtra("com.dalrelin.popularringtones.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent travels with the download and is fired when a
                    // DOWNLOADED or updater SAVED result arrives with AUTOPLAY set.
                    this.download(sourceUri, overwrite, autoPlay, intent.getParcelableExtra("com.dalrelin.popularringtones.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.dalrelin.popularringtones.AudioCache.action.DELETE")) {
                    sourceUri = intent.getStringExtra("com.dalrelin.popularringtones.extra.FROM_URI");
                    this.deleteItem(sourceUri);
                }
            }
        }

        // START_NOT_STICKY tells the system not to recreate the service after killing it, unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles results for downloads that finished under another cache file and were handed on by
     * startUpdater. SAVED always leads to a DOWNLOADED broadcast, and releases the pending entry
     * and foreground count only when the URL is still pending here. CANCELLED and ERROR only
     * release a URL that is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUrl;
            if ("com.dalrelin.popularringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                fromUrl = intent.getStringExtra("com.dalrelin.popularringtones.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0) {
                    String toPath = intent.getStringExtra("com.dalrelin.popularringtones.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.dalrelin.popularringtones.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalrelin.popularringtones.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent throws CanceledException, which is
                                // caught so the pending and broadcast steps below still run.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    if (AudioCacheService.this.isDownloading(fromUrl)) {
                        AudioCacheService.this.removePending(fromUrl);
                        AudioCacheService.this.broadcastDownloaded(fromUrl, toPath);
                        AudioCacheService.this.finishDownload();
                    } else {
                        AudioCacheService.this.broadcastDownloaded(fromUrl, toPath);
                    }
                }
            } else if ("com.dalrelin.popularringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                fromUrl = intent.getStringExtra("com.dalrelin.popularringtones.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0 && AudioCacheService.this.isDownloading(fromUrl)) {
                    AudioCacheService.this.removePending(fromUrl);
                    AudioCacheService.this.finishDownload();
                }
            } else if ("com.dalrelin.popularringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                fromUrl = intent.getStringExtra("com.dalrelin.popularringtones.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0 && AudioCacheService.this.isDownloading(fromUrl)) {
                    AudioCacheService.this.removePending(fromUrl);
                    AudioCacheService.this.finishDownload();
                }
            }

        }
    }

    /**
     * A non-merge result for a file that is neither current nor being loaded is dropped. With
     * MERGE_AND_DELETE set, LOADED merges the file into the current map and FILE_NOT_FOUND records
     * the persistent not-found flag, while ERROR is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.dalrelin.popularringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.dalrelin.popularringtones.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeDelete = intent.getBooleanExtra("com.dalrelin.popularringtones.extra.MERGE_AND_DELETE", false);
                    if (mergeDelete) {
                        if (AudioCacheService.this.mergeAndDelete(filename)) {
                            // Stamping the change time marks the merged map as changed, so the
                            // next saveCurrent writes it.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFilename) || filename.equals(AudioCacheService.this.loadingFilename)) {
                        // Reached only when the loaded file is still the current one or the one
                        // being loaded, which becomes current. Any entries already in the current
                        // map are merged into the loaded map.
                        AudioCacheService.this.loadCache(filename, true);
                        if (filename.equals(AudioCacheService.this.queuedFilename)) {
                            AudioCacheService.this.queuedFilename = "";
                        }

                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        // This is cleared only after loadCache. When filename is the load in
                        // flight and loadCache finds no registered map, its startLoader call still
                        // sees this name and does not start the load again.
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if ("com.dalrelin.popularringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.dalrelin.popularringtones.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.dalrelin.popularringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.dalrelin.popularringtones.extra.FILENAME");
                boolean mergeDelete = intent.getBooleanExtra("com.dalrelin.popularringtones.extra.MERGE_AND_DELETE", false);
                if (mergeDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.dalrelin.popularringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.dalrelin.popularringtones.extra.FILENAME");
                boolean mergeDelete = intent.getBooleanExtra("com.dalrelin.popularringtones.extra.MERGE_AND_DELETE", false);
                if (!mergeDelete && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }

        }
    }

    /**
     * Only results for savingFilename count. SAVED advances lastSaveTime to the save's start time;
     * CANCELLED and ERROR leave it, so the map stays marked as changed. In each case the in-flight
     * name is cleared and any queued load is started. startLoader clears queuedFilename itself, so
     * the clear after it is only a second guard.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.dalrelin.popularringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.dalrelin.popularringtones.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.savingStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(AudioCacheService.BROADCAST_ACTION_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.dalrelin.popularringtones.extra.FILENAME", filename);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else if ("com.dalrelin.popularringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.dalrelin.popularringtones.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else if ("com.dalrelin.popularringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.dalrelin.popularringtones.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }

        }
    }

    /**
     * Each event counts only when tagged with currentFilename or when its URL is already in the
     * current map; anything else is ignored, apart from the updater hand-off on DOWNLOADED.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String sourceUrl;
            long progressBytesRead;
            long totalBytes;
            String filename;
            if ("com.dalrelin.popularringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                sourceUrl = intent.getStringExtra("com.dalrelin.popularringtones.extra.FROM_URI");
                if (sourceUrl != null && sourceUrl.length() > 0) {
                    filename = intent.getStringExtra("com.dalrelin.popularringtones.extra.AUDIO_CACHE_FILENAME");
                    boolean current = filename != null && filename.equals(AudioCacheService.this.currentFilename);
                    if (current || AudioCacheService.this.cacheMap.contains(sourceUrl)) {
                        String toPath = intent.getStringExtra("com.dalrelin.popularringtones.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setStatus(sourceUrl, CacheItem.Status.DOWNLOADING);
                        // A DOWNLOADING report also marks the URL pending, even for a download not
                        // started by download() here. Such a URL raised no foreground count, so
                        // releasing it later leans on finishDownload clamping the count at zero.
                        AudioCacheService.this.addPending(sourceUrl);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(AudioCacheService.BROADCAST_ACTION_DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.dalrelin.popularringtones.extra.FROM_URI", sourceUrl);
                        downloadingIntent.putExtra("com.dalrelin.popularringtones.extra.TO_PATH", toPath);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            } else if ("com.dalrelin.popularringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                sourceUrl = intent.getStringExtra("com.dalrelin.popularringtones.extra.FROM_URI");
                if (sourceUrl != null && sourceUrl.length() > 0) {
                    filename = intent.getStringExtra("com.dalrelin.popularringtones.extra.AUDIO_CACHE_FILENAME");
                    boolean current = filename != null && filename.equals(AudioCacheService.this.currentFilename);
                    if (current || AudioCacheService.this.cacheMap.contains(sourceUrl)) {
                        String filePath = intent.getStringExtra("com.dalrelin.popularringtones.extra.TO_PATH");
                        // The downloaded flag is set before the DOWNLOADED status, so the status
                        // listener already sees the item marked as downloaded.
                        AudioCacheService.this.cacheMap.setDownloaded(sourceUrl, true);
                        AudioCacheService.this.cacheMap.setStatus(sourceUrl, CacheItem.Status.DOWNLOADED);
                        boolean playOnDownload = intent.getBooleanExtra("com.dalrelin.popularringtones.extra.AUTOPLAY", false);
                        if (playOnDownload) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalrelin.popularringtones.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // This is decided before removePending, because removing the URL would
                        // make isDownloading false.
                        boolean finishDownload = current || AudioCacheService.this.isDownloading(sourceUrl);
                        AudioCacheService.this.removePending(sourceUrl);
                        AudioCacheService.this.broadcastDownloaded(sourceUrl, filePath);
                        if (finishDownload) {
                            AudioCacheService.this.finishDownload();
                        }
                    }

                    // This runs whether or not the branch above ran, so a URL from another cache
                    // file that is also in the current map updates both.
                    if (!current) {
                        // Downloads for another cache file are recorded by the updater
                        String filePath = intent.getStringExtra("com.dalrelin.popularringtones.extra.TO_PATH");
                        AudioCacheService.this.startUpdater(filename, sourceUrl, filePath, intent);
                    }
                }
            } else if ("com.dalrelin.popularringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                sourceUrl = intent.getStringExtra("com.dalrelin.popularringtones.extra.FROM_URI");
                if (sourceUrl != null && sourceUrl.length() > 0) {
                    filename = intent.getStringExtra("com.dalrelin.popularringtones.extra.AUDIO_CACHE_FILENAME");
                    boolean current = filename != null && filename.equals(AudioCacheService.this.currentFilename);
                    if (current || AudioCacheService.this.cacheMap.contains(sourceUrl)) {
                        // Missing byte counts default to 0. Notifying with the same id as
                        // startForeground updates the foreground notification in place.
                        progressBytesRead = intent.getLongExtra("com.dalrelin.popularringtones.extra.PROGRESS_BYTES", 0L);
                        totalBytes = intent.getLongExtra("com.dalrelin.popularringtones.extra.TOTAL_BYTES", 0L);
                        String destinationPath = intent.getStringExtra("com.dalrelin.popularringtones.extra.TO_PATH");
                        String fileName = destinationPath != null ? AudioCacheService.getFileName(destinationPath) : "";
                        Notification progressNotification = AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int)totalBytes, (int)progressBytesRead, false).build();
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, progressNotification);
                    }
                }
            } else {
                if ("com.dalrelin.popularringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    sourceUrl = intent.getStringExtra("com.dalrelin.popularringtones.extra.FROM_URI");
                    if (sourceUrl != null && sourceUrl.length() > 0) {
                        filename = intent.getStringExtra("com.dalrelin.popularringtones.extra.AUDIO_CACHE_FILENAME");
                        boolean current = filename != null && filename.equals(AudioCacheService.this.currentFilename);
                        if (current || AudioCacheService.this.cacheMap.contains(sourceUrl)) {
                            // A cancel marks the item CANCELLED and, when it was counted, releases
                            // the pending entry and one foreground count.
                            AudioCacheService.this.cacheMap.setStatus(sourceUrl, CacheItem.Status.CANCELLED);
                            if (current || AudioCacheService.this.isDownloading(sourceUrl)) {
                                AudioCacheService.this.removePending(sourceUrl);
                                AudioCacheService.this.finishDownload();
                            }
                        }
                    }
                } else if ("com.dalrelin.popularringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                    sourceUrl = intent.getStringExtra("com.dalrelin.popularringtones.extra.FROM_URI");
                    if (sourceUrl != null && sourceUrl.length() > 0) {
                        filename = intent.getStringExtra("com.dalrelin.popularringtones.extra.AUDIO_CACHE_FILENAME");
                        boolean current = filename != null && filename.equals(AudioCacheService.this.currentFilename);
                        if (current || AudioCacheService.this.cacheMap.contains(sourceUrl)) {
                            // A non-empty ERROR_MESSAGE is passed on with the URL. Otherwise the
                            // generic error with an empty EXTRA_FILE is sent, so listeners cannot
                            // tell which URL failed.
                            AudioCacheService.this.cacheMap.setStatus(sourceUrl, CacheItem.Status.ERROR);
                            String errorMessage = intent.getStringExtra("com.dalrelin.popularringtones.extra.ERROR_MESSAGE");
                            if (errorMessage != null && errorMessage.length() > 0) {
                                Intent errorIntent = new Intent();
                                errorIntent.setAction(AudioCacheService.BROADCAST_ACTION_ERROR);
                                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                errorIntent.putExtra("com.dalrelin.popularringtones.extra.ERROR_MESSAGE", errorMessage);
                                errorIntent.putExtra(AudioCacheService.EXTRA_FILE, sourceUrl);
                                AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                            } else {
                                AudioCacheService.this.broadcastError();
                            }

                            if (current || AudioCacheService.this.isDownloading(sourceUrl)) {
                                AudioCacheService.this.removePending(sourceUrl);
                                AudioCacheService.this.finishDownload();
                            }
                        }
                    }
                }
            }

        }
    }
}
