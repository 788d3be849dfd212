/*
 * Downloads files on the service's single worker thread, which handles queued intents in order.
 * CANCEL intents are read in onStartCommand on the main thread, which records a cutoff time in
 * cancelTimes; the worker checks it through isCancelled before starting and after each chunk it
 * reads. A download runs in this order: check the extras, skip a file that already exists, check
 * for a cancel, connect, check the status and content type, stream to the part file with throttled
 * progress, then rename. Any failure deletes the part file and broadcasts ERROR. onCreate must set
 * broadcaster before any intent is handled.
 */
package com.dalrelin.popularringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. The file is written under a
 * temporary name and renamed once complete. Every broadcast (DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED, ERROR) carries the request's extras back, so FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT reach the receiver.
 */
public class FileDownloader extends IntentService {
    /**
     * A CANCEL request stores its TIMESTAMP here under its FROM_URI; requests for that URL made
     * up to that time are cancelled, whether running or still queued.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * Set on the main thread and read by the worker, so it is volatile; once set, isCancelled is
     * true for every request, and a running download stops after its next read.
     */
    private volatile boolean destroyed;
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        // The name is given to the worker thread.
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    /**
     * CANCEL is handled here on the main thread, because the worker thread is busy with the
     * download it stops. The request still goes on to the queue, where onHandleIntent skips it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.dalrelin.popularringtones.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.dalrelin.popularringtones.extra.FROM_URI");
            if (fromUri != null) {
                // Without a TIMESTAMP the cancel counts from now: a request stamped 1000 and
                // cancelled at 1500 stops, since 1000 <= 1500, while one stamped 2000 still runs.
                cancelTimes.put(fromUri, intent.getLongExtra("com.dalrelin.popularringtones.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only action-less intents are downloads, so a queued CANCEL ends here.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String fromUri = intent.getStringExtra("com.dalrelin.popularringtones.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.dalrelin.popularringtones.extra.TO_PATH");
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(intent, "Nothing to download");
            return;
        }
        // A request without a time counts as made now, so no earlier cancel stops it
        if (!intent.hasExtra("com.dalrelin.popularringtones.extra.TIMESTAMP")) {
            intent.putExtra("com.dalrelin.popularringtones.extra.TIMESTAMP", System.currentTimeMillis());
        }
        File toFile = new File(toPath);
        // Checked before the cancel test, so an existing file is reported DOWNLOADED without any
        // network access, even if that URL was cancelled.
        if (!intent.getBooleanExtra("com.dalrelin.popularringtones.extra.OVERWRITE", false) && toFile.exists()) {
            broadcast(intent, "com.dalrelin.popularringtones.FileDownloader.broadcast.DOWNLOADED");
            return;
        }
        // Checked before DOWNLOADING, so a request cancelled while it waited in the queue sends
        // only CANCELLED.
        if (isCancelled(intent, fromUri)) {
            broadcast(intent, "com.dalrelin.popularringtones.FileDownloader.broadcast.CANCELLED");
            return;
        }
        broadcast(intent, "com.dalrelin.popularringtones.FileDownloader.broadcast.DOWNLOADING");

        // The part file sits beside the target, so the target is untouched until the download is
        // complete.
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        boolean cancelled = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // A timeout throws an IOException, which the catch below reports as ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.dalrelin.popularringtones.extra.ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200–299 becomes an ERROR whose message carries the code.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            // The content type without its parameters, e.g. "text/html" for "text/html; charset=utf-8"
            String contentType = connection.getContentType();
            // Lowercased, so refused types must be listed in lowercase; a response with no content
            // type gives "", which is refused only if "" is in the list.
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase() : "";
            List<String> refused = intent.getStringArrayListExtra("com.dalrelin.popularringtones.extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(mimeType)) {
                throw new IOException("Refused content type " + mimeType + ": " + fromUri);
            }

            // This is -1 when the server sends no length, and that -1 is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long read = 0;
            long lastProgress = 0;
            File dir = toFile.getParentFile();
            if (dir != null) {
                // A failed mkdirs is not checked here; it shows up as an exception when the output
                // stream opens.
                dir.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Tested before the write, so a chunk read after a cancel is dropped; a
                    // stalled read can delay the check by up to the 30 s read timeout.
                    if (isCancelled(intent, fromUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    read += n;
                    // The first chunk is reported at once, the rest at most four times a second
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= 250) {
                        lastProgress = now;
                        broadcastProgress(intent, read, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                // Only the part file is removed, so an older copy at toPath is kept.
                partFile.delete();
                broadcast(intent, "com.dalrelin.popularringtones.FileDownloader.broadcast.CANCELLED");
                return;
            }
            // Always sent, so the receiver sees the final count even when the last chunks fell
            // inside the 250 ms throttle.
            broadcastProgress(intent, read, total);
            // If renaming fails after the old file was deleted, neither copy is left, because the
            // catch also deletes the part file.
            if ((toFile.exists() && !toFile.delete()) || !partFile.renameTo(toFile)) {
                throw new IOException("Unable to write " + toPath);
            }
            broadcast(intent, "com.dalrelin.popularringtones.FileDownloader.broadcast.DOWNLOADED");
        } catch (IOException | RuntimeException e) {
            // RuntimeException is also caught, for example the ClassCastException thrown when the
            // URL does not open an HTTP connection.
            partFile.delete();
            broadcastError(intent, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            // This runs on every path, including the early return on cancel.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent intent, String fromUri) {
        Long cancelTime = cancelTimes.get(fromUri);
        long requestTime = intent.getLongExtra("com.dalrelin.popularringtones.extra.TIMESTAMP", 0L);
        // The comparison is <=, so a request stamped in the same millisecond as the cancel is
        // cancelled too; TIMESTAMP is always set before this is called, so the 0 default is never
        // used.
        return destroyed || (cancelTime != null && requestTime <= cancelTime);
    }

    private void broadcastProgress(Intent request, long read, long total) {
        // The request's extras come first and the byte counts are added on top.
        Intent broadcast = result(request, "com.dalrelin.popularringtones.FileDownloader.broadcast.PROGRESS");
        broadcast.putExtra("com.dalrelin.popularringtones.extra.PROGRESS_BYTES", read);
        broadcast.putExtra("com.dalrelin.popularringtones.extra.TOTAL_BYTES", total);
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastError(Intent request, String message) {
        Intent broadcast = result(request, "com.dalrelin.popularringtones.FileDownloader.broadcast.ERROR");
        broadcast.putExtra("com.dalrelin.popularringtones.extra.ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcast(Intent request, String action) {
        broadcaster.sendBroadcast(result(request, action));
    }

    private static Intent result(Intent request, String action) {
        Intent broadcast = new Intent(action);
        // An IntentFilter matches only if it lists every category of the intent, so a receiver's
        // filter must include CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The copied extras include TIMESTAMP, which lets a receiver tell one request for a URL
        // apart from another.
        broadcast.putExtras(request.getExtras());
        return broadcast;
    }
}
