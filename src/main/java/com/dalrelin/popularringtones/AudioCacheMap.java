package com.dalrelin.popularringtones;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache entries, keyed by track URL, in the order they were added. Service worker
 * threads load and save it while the service changes it, so every access holds the map's lock;
 * the listeners are called outside it.
 * <p>
 * The file is plain text in the app's private files, one entry per line:
 * url TAB file name TAB downloaded TAB status TAB progress.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleted(String url, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteCallback deleteCallback;
    AudioCacheApi.StatusListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Adds the entries of the file to this map. A missing file throws FileNotFoundException; a
     * cancel stops the reading between lines.
     */
    public void load(Context context, String fileName, Cancelable cancelable) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (cancelable != null && cancelable.isCanceled()) {
                    return;
                }
                if (line.length() == 0) {
                    continue;
                }
                String[] fields = line.split("\t", -1);
                if (fields.length != 5) {
                    throw new IOException("Not an audio cache file: " + fileName);
                }
                CacheItem item = new CacheItem();
                item.fileName = fields[1];
                item.downloaded = Boolean.parseBoolean(fields[2]);
                try {
                    item.state = CacheItem.Status.valueOf(fields[3]);
                    item.progress = Integer.parseInt(fields[4]);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Not an audio cache file: " + fileName, e);
                }
                put(fields[0], item);
            }
        } finally {
            reader.close();
        }
    }

    /**
     * Writes the entries to a temporary file that replaces the old one only once complete, so a
     * cancelled or failed save leaves the old file as it was.
     */
    public void save(Context context, String fileName, Cancelable cancelable) throws IOException {
        // One save at a time in the process, so the saver and the updater never write one file at
        // once, and the later write holds the later entries
        synchronized (AudioCacheMap.class) {
            write(context, fileName, cancelable);
        }
    }

    private void write(Context context, String fileName, Cancelable cancelable) throws IOException {
        Map<String, CacheItem> entries = snapshot();
        String tempName = fileName + ".tmp";
        File tempFile = context.getFileStreamPath(tempName);
        boolean done = false;
        Writer writer = new OutputStreamWriter(context.openFileOutput(tempName, Context.MODE_PRIVATE), "UTF-8");
        try {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                if (cancelable != null && cancelable.isCanceled()) {
                    return;
                }
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.downloaded + "\t" + item.state.name() + "\t" + item.progress + "\n");
            }
            writer.close();
            if (!tempFile.renameTo(context.getFileStreamPath(fileName))) {
                throw new IOException("Unable to write " + fileName);
            }
            done = true;
        } finally {
            if (!done) {
                writer.close();
                tempFile.delete();
            }
        }
    }

    /**
     * Copies the other map's entries into this one; they replace entries with the same URL.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        for (Map.Entry<String, CacheItem> entry : other.snapshot().entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * True when the URL has an entry, whatever its status.
     */
    public synchronized boolean contains(String url) {
        return url != null && items.containsKey(url);
    }

    /**
     * True when the URL's entry is marked as downloaded.
     */
    public synchronized boolean isCached(String url) {
        CacheItem item = url != null ? items.get(url) : null;
        return item != null && item.downloaded;
    }

    /**
     * A copy of the URL's entry, or an empty item.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = url != null ? items.get(url) : null;
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized CacheItem.Status getState(String url) {
        CacheItem item = url != null ? items.get(url) : null;
        return item != null ? item.state : CacheItem.Status.NONE;
    }

    public void setStatus(String url, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(url);
            changed = item != null && item.state != status;
            if (changed) {
                item.state = status;
            }
        }
        if (changed) {
            notifyStatus(url, status);
        }
    }

    /**
     * The downloaded flag is part of the entry's status, so a change of it is reported too.
     */
    public void setDownloaded(String url, boolean downloaded) {
        CacheItem.Status status = null;
        synchronized (this) {
            CacheItem item = entry(url);
            if (item != null && item.downloaded != downloaded) {
                item.downloaded = downloaded;
                status = item.state;
            }
        }
        if (status != null) {
            notifyStatus(url, status);
        }
    }

    /**
     * Only an existing entry takes the progress.
     */
    public synchronized void setProgress(String url, int progress) {
        CacheItem item = url != null ? items.get(url) : null;
        if (item != null) {
            item.progress = progress;
        }
    }

    public void setProgressAndStatus(String url, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = entry(url);
            if (item != null) {
                item.progress = progress;
            }
        }
        setStatus(url, status);
    }

    /**
     * The cache directory plus the entry's file name, or "" when the entry has no file name.
     */
    public String getPath(String url) {
        String fileName = getFileName(url);
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getAbsolutePath() : "";
    }

    public synchronized String getFileName(String url) {
        CacheItem item = url != null ? items.get(url) : null;
        return item != null && item.fileName != null ? item.fileName : "";
    }

    public synchronized void setFileName(String url, String fileName) {
        CacheItem item = entry(url);
        if (item != null) {
            item.fileName = fileName != null ? fileName : "";
        }
    }

    /**
     * The hex MD5 of the URL, so each URL gets its own name, plus the extension of the URL's last
     * path segment: "http://host/a/ring.mp3?x=1" gives 32 hex digits followed by ".mp3".
     */
    public String createFileName(String url) {
        String path = url != null ? url : "";
        int end = path.length();
        int query = path.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = path.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        path = path.substring(0, end);
        String segment = path.substring(path.lastIndexOf('/') + 1);
        int dot = segment.lastIndexOf('.');
        String extension = dot >= 0 ? segment.substring(dot).toLowerCase() : "";
        // Only a short plain extension is kept
        if (!extension.matches("\\.[a-z0-9]{1,5}")) {
            extension = "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((url != null ? url : "").getBytes("UTF-8"));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b & 0xff));
            }
            return name.append(extension).toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The map has no Context, so the files go to the app's folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.dalrelin.popularringtones/cache/audio").getAbsolutePath();
    }

    /**
     * The URL's entry, made when missing. Called with the lock held; null for a null URL.
     */
    private CacheItem entry(String url) {
        if (url == null) {
            return null;
        }
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            put(url, item);
        }
        return item;
    }

    /**
     * Adds or replaces an entry. When the map grows past its capacity the oldest entry is dropped
     * and its downloaded file deleted; deleteCallback hears the outcome.
     */
    private synchronized void put(String url, CacheItem item) {
        items.put(url, item);
        if (items.size() > capacity) {
            Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
            items.remove(eldest.getKey());
            final String oldUrl = eldest.getKey();
            final String oldPath = eldest.getValue().downloaded && eldest.getValue().fileName.length() > 0
                    ? new File(getDirectory(), eldest.getValue().fileName).getAbsolutePath() : "";
            if (oldPath.length() > 0) {
                new FileDeleter(new FileDeleter.DeleteResultCallback() {
                    @Override
                    public void onResult(boolean success) {
                        DeleteCallback callback = AudioCacheMap.this.deleteCallback;
                        if (callback != null) {
                            callback.onDeleted(oldUrl, oldPath, success);
                        }
                    }
                }).execute(oldPath);
            }
        }
    }

    private void notifyStatus(String url, CacheItem.Status status) {
        AudioCacheApi.StatusListener listener = this.statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> entries = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            entries.put(entry.getKey(), copy(entry.getValue()));
        }
        return entries;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.downloaded = item.downloaded;
        copy.fileName = item.fileName;
        copy.state = item.state;
        copy.progress = item.progress;
        return copy;
    }
}
