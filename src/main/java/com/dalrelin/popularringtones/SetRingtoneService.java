/*
 * An IntentService that handles each request in turn on its worker thread: it reads the track, the
 * asset folder and the sound type from the intent's extras, copies the track's bytes into a new
 * MediaStore entry and then points the type's default sound at that entry's URI. addToPublicFolder
 * does the copy, taking its bytes from openTrack, which reads the audio cache, the network or the
 * app's assets. On Android 10 and up the bytes go through a pending MediaStore row; below that
 * they go to a file first, and the row is added after with the file's path. Any IOException or
 * RuntimeException along the way ends in the error broadcast instead of the success one.
 */
package com.dalrelin.popularringtones;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track into the device's public Ringtones, Notifications or Alarms folder, adds it to
 * the MediaStore and makes it the default sound of that type. The outcome is broadcast locally as
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no request, so nothing runs and nothing is broadcast.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra("com.dalrelin.popularringtones.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.dalrelin.popularringtones.SetRingtoneService.AUDIO_FOLDER");
        // -1 matches none of the three RingtoneManager types, so a missing extra makes
        // getPublicFolder throw and the request ends as ERROR.
        int ringtoneType = intent.getIntExtra("com.dalrelin.popularringtones.SetRingtoneService.RINGTONE_TYPE", -1);

        boolean success = false;
        try {
            // Throwing here sends a missing item through the same catch and ERROR broadcast as any
            // other failure.
            if (item == null) {
                throw new IOException("No audio item");
            }
            Uri uri = addToPublicFolder(item, folder, ringtoneType);
            // This runs only after the copy and the MediaStore row exist. If it throws (a
            // SecurityException is a RuntimeException), the catch reports ERROR, but the file and
            // row added above stay.
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
            success = true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Unable to set the sound", e);
        }

        Intent broadcast = new Intent(success ?
                "com.dalrelin.popularringtones.SetRingtoneService.RINGTONE_SET" :
                "com.dalrelin.popularringtones.SetRingtoneService.ERROR");
        // LocalBroadcastManager matches an intent only against filters that list all of its
        // categories, so receivers must add CATEGORY_DEFAULT to their filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The public folder of the type; any type other than the three RingtoneManager ones throws.
     */
    private static String getPublicFolder(int ringtoneType) {
        // The type decides the folder, e.g. TYPE_ALARM puts the file under
        // Environment.DIRECTORY_ALARMS.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Opens an asset from the playlist's folder, or a remote track from the audio cache when its
     * file is there, else from its URL.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // The normalized URL is used for the network request and the asset path; the cache lookup
        // below is keyed by item.url exactly as stored.
        String url = AudioItem.normalizeUrl(item.url);
        if (item.isRemote()) {
            String cachedPath = AudioCacheService.getCachedFile("audio_cache.dat", item.url);
            if (cachedPath != null) {
                // A cached copy is read straight from disk, so no network is needed for it.
                return new FileInputStream(cachedPath);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // A silent server fails the request instead of holding the queue
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // getResponseCode sends the request and waits for the status, within the timeouts set
            // above.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // Without HTTP 200 the connection is released before throwing, since no stream is
                // handed to a caller who would close it.
                connection.disconnect();
                throw new IOException("HTTP " + responseCode + " for " + url);
            }
            // The caller owns this stream; addToPublicFolder closes it in its finally block.
            return connection.getInputStream();
        } else if (item.isAsset()) {
            // Assets are opened relative to the folder, e.g. folder "tones" and url "a.mp3" open
            // "tones/a.mp3"; a null or empty folder opens the url alone.
            return getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + url : url);
        }
        throw new IOException("Neither an asset nor a remote track: " + url);
    }

    /**
     * Copies until read returns -1 at the end of input. Only the output is closed, on success and
     * on failure alike, because for a MediaStore stream the close completes the write; the caller
     * closes the input.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Copies the track into the public folder of the type and adds it to the MediaStore, flagged
     * for that type; returns its MediaStore URI.
     */
    private Uri addToPublicFolder(AudioItem item, String folder, int ringtoneType) throws IOException {
        // The type is checked first, so an invalid one fails before any stream, file or row
        // exists.
        String directory = getPublicFolder(ringtoneType);
        String url = AudioItem.normalizeUrl(item.url);
        String name = item.isRemote() ? Uri.parse(url).getLastPathSegment() : new File(url).getName();
        if ((name == null) || (name.length() == 0)) {
            throw new IOException("No file name in " + url);
        }
        // With no dot, lastIndexOf returns -1, so the substring starts at 0 and the whole name
        // becomes the extension, e.g. "bell" is looked up as "bell"; "Bell.MP3" is looked up as
        // "mp3".
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        ContentValues values = new ContentValues();
        // An empty or missing title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE,
                ((item.title != null) && (item.title.length() > 0)) ? item.title : name);
        // Unknown types are left for the MediaStore to tell from the name
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // Exactly one of the three flags is true for a valid type, so the entry is marked for the
        // chosen kind of sound only.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);

        ContentResolver resolver = getContentResolver();
        Uri uri;
        // The source is opened before any row or file is made, so a track that cannot be read
        // leaves nothing behind.
        InputStream in = openTrack(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                // From Android 10 the MediaStore owns the public folders and refuses DATA: the row
                // names the folder and the file, and the sound is written through the row's URI
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // The row stays pending, and so hidden from other apps, while its bytes are
                // written; it is cleared below once the copy ends.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("MediaStore refused " + name);
                }
                try {
                    OutputStream out = resolver.openOutputStream(uri);
                    if (out == null) {
                        throw new IOException("Cannot write " + uri);
                    }
                    copy(in, out);
                } catch (IOException | RuntimeException e) {
                    // A failed write, or a null output stream, removes the row, so no half-written
                    // pending entry stays in the MediaStore.
                    resolver.delete(uri, null, null);
                    throw e;
                }
                ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                // Clearing IS_PENDING publishes the entry, which is then ready for the
                // default-sound call in onHandleIntent.
                resolver.update(uri, done, null, null);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The folder must exist or be made here; mkdirs returns false when it cannot be
                // created.
                if ((dir == null) || !(dir.isDirectory() || dir.mkdirs())) {
                    throw new IOException("No folder " + directory);
                }
                // A file already there with the same name is truncated and replaced by this copy.
                File file = new File(dir, name);
                boolean copied = false;
                try {
                    // copy closes the FileOutputStream even when reading fails.
                    copy(in, new FileOutputStream(file));
                    copied = true;
                } finally {
                    // A partial copy is not left behind
                    if (!copied) {
                        file.delete();
                    }
                }
                // Before Android 10 the row points the MediaStore at the file already written to
                // disk.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("MediaStore refused " + file);
                }
            }
        } finally {
            // The source is closed on every path once it is open, including the failures above.
            in.close();
        }
        return uri;
    }
}
