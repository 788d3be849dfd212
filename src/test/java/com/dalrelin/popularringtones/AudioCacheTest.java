/*
 * Robolectric tests that drive the Audio63881 screen's context actions against tracks served by a
 * loopback HttpServer, and check what AudioCacheService, its loader, saver and updater do: item
 * states, files on disk, local broadcasts, the download notification and what SoundboardService
 * plays. setUp fills two byte bodies, starts the server and saves a four-track playlist that
 * points at it, before any screen opens. open registers a receiver that collects every local
 * broadcast of interest into got, builds the screen and waits for the four rows. select fires a
 * context action by group and row, and extras flattens the collected broadcasts so the tests can
 * search them as text.
 */
package com.dalrelin.popularringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The audio cache from the soundboard's context actions, with a playlist of tracks served from a
 * loopback HTTP server: item 0 is served slowly, 2 answers 404 and 3 is an HTML page.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix for the app's action and extra strings used below.
     */
    private static final String X = "com.dalrelin.popularringtones.";
    /**
     * Index = row in the playlist; the server chooses its answer by the end of the request path.
     */
    private static final String[] NAMES = {"slow.mp3", "two.mp3", "404.mp3", "page.mp3"};
    /**
     * 10240 bytes go out in 40 chunks of 256 with 50 ms after each, so this download takes about
     * two seconds, long enough to watch its progress or cancel it.
     */
    private final byte[] slow = new byte[10240];
    /**
     * 3000 bytes go out as 11 chunks of 256 plus one of 184, with no pause.
     */
    private final byte[] fast = new byte[3000];
    /**
     * Every broadcast the receiver from open gets, in order of arrival.
     */
    private final List<Intent> got = new ArrayList<>();
    private HttpServer server;
    private String base;
    private Host host;
    private ShadowMediaPlayer player;

    @Before
    public void setUp() throws Exception {
        // The two bodies hold different byte patterns, so assertArrayEquals shows which body
        // landed in which file.
        for (int i = 0; i < slow.length; i++) slow[i] = (byte) i;
        for (int i = 0; i < fast.length; i++) fast[i] = (byte) (i * 7);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // Port 0 lets the system pick a free port, read back to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets the slow download run while other requests are answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // page.mp3 carries an audio body but a text/html type, and 404.mp3 sends the fast body
            // with status 404; the error test looks for both "404" and "text/html".
            ex.getResponseHeaders().set("Content-Type", path.endsWith("page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            byte[] body = path.endsWith("slow.mp3") ? slow : fast;
            try (OutputStream out = ex.getResponseBody()) {
                // Passing body.length fixes the Content-Length, so the client knows the full size
                // from the headers.
                ex.sendResponseHeaders(path.endsWith("404.mp3") ? 404 : 200, body.length);
                for (int i = 0; i < body.length; i += 256) {
                    out.write(body, i, Math.min(256, body.length - i));
                    out.flush();
                    if (body == slow) Thread.sleep(50);
                }
            } catch (Exception e) {
                // The client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = new Host();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source reports 3000 ms of duration with no preparation delay, so playback can
        // start without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3000, 0));
        // player always holds the shadow of the latest MediaPlayer, whose data source the playback
        // checks read.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
        Playlist.Expander expander = new Playlist.Expander("Audio63881/playlist_0", "Audio63881/playlist_0");
        expander.items = new ArrayList<>();
        for (String name : NAMES) {
            expander.items.add(new AudioItem(base + name, name, "", null, null, null, AudioItem.TrackType.FILE));
        }
        // The list is saved before any screen opens; open then waits until the screen shows all
        // four rows.
        new Playlist.Loader(expander.build()).save(host.app, "Audio63881_playlist.json");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void downloadsPlaysStoresAndReloads() throws Exception {
        ActivityController<Audio63881> screen = open();
        AudioCacheService cache = host.service(AudioCacheService.class);
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);

        // Download and play: the notification shows progress, then playback is started
        select(screen.get(), 11, 0);
        // The slow download is still running here, so only the main looper and started services
        // are run until the notification shows progress above 0.
        mainUntil(() -> {
            Notification n = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        // Once the DOWNLOADED broadcast names url(0), the state and the file's bytes must match
        // the slow body.
        host.runUntil(() -> extras(AudioCacheService.BROADCAST_ACTION_DOWNLOADED).contains(url(0)));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(url(0)).state);
        assertArrayEquals(slow, Files.readAllBytes(new File(cache.getFilePath(url(0))).toPath()));
        // The screen's own player plays the downloaded file, then the next one in its place
        SoundboardService audio = host.service(SoundboardService.class);
        assertPlaysFromCache(audio, 0);
        // The play request names the playlist manager's preferences, which hold its status
        Intent play = host.delivered.stream().filter(i -> (X + "audio.action.PLAY").equals(i.getAction())).findFirst().get();
        assertTrue(host.app.getSharedPreferences(play.getStringExtra(X + "extra.PLAYLIST_MANAGER_PREFIX"), 0).contains("STATUS"));
        select(screen.get(), 11, 1);
        assertPlaysFromCache(audio, 1);
        assertArrayEquals(fast, Files.readAllBytes(new File(cache.getFilePath(url(1))).toPath()));
        screen.get().findViewById(R.id.stop).performClick();
        host.run();
        assertTrue(audio.isStopped());
        // A track not in the cache streams from its URL, until the screen is left
        select(screen.get(), 14, 3);
        host.run();
        assertEquals(DataSource.toDataSource(url(3)), player.getDataSource());
        assertTrue(audio.isPlaying() && audio.isStreaming());
        screen.pause();
        host.run();
        assertTrue(audio.isStopped());

        // Download to cache again: already in the cache
        select(screen.get(), 12, 1);
        host.run();
        assertTrue(extras(AudioCacheService.BROADCAST_ACTION_ALREADY_IN_CACHE).contains(url(1)));
        assertTrue(extras(AudioCacheService.BROADCAST_ACTION_SAVED).contains("audio_cache.dat"));
        // No download is left running, so the service has left the foreground
        assertEquals(null, shadowOf(notifications).getNotification(R.id.audio_download_notification));

        // A new screen in a new process loads the saved file
        String path = cache.getFilePath(url(0));
        screen.stop().destroy();
        // Destroying the cache service, clearing the map held under the file name and making a new
        // Host leave the reload nothing but what was saved to disk.
        cache.onDestroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        host = new Host();
        open();
        AudioCacheService reloaded = host.service(AudioCacheService.class);
        host.runUntil(() -> reloaded.hasFile(url(0)) && reloaded.hasFile(url(1)));
        assertEquals(path, reloaded.getFilePath(url(0)));
    }

    @Test
    public void cancelsRefusesDeletesAndNeedsAConnection() throws Exception {
        Audio63881 screen = open().get();
        AudioCacheService cache = host.service(AudioCacheService.class);

        select(screen, 12, 0);
        // Cancelling needs the download under way, so the test waits for DOWNLOADING with the main
        // looper only.
        mainUntil(() -> cache.getItem(url(0)).state == CacheItem.Status.DOWNLOADING);
        select(screen, 13, 0);
        mainUntil(() -> cache.getItem(url(0)).state == CacheItem.Status.CANCELLED);
        String path = cache.getFilePath(url(0));
        // Neither the finished name nor the ".part" name may be left on disk.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());

        select(screen, 12, 2);
        select(screen, 12, 3);
        // Both failing rows are queued; waiting for row 3 to fail comes first, and row 2 is
        // checked after it.
        host.runUntil(() -> cache.getItem(url(3)).state == CacheItem.Status.ERROR);
        assertEquals(CacheItem.Status.ERROR, cache.getItem(url(2)).state);
        String errors = extras(AudioCacheService.BROADCAST_ACTION_ERROR);
        // errors is passed as the assertion's message, so a failure shows every error string
        // received.
        assertTrue(errors, errors.contains("404") && errors.contains("text/html"));
        // The HTML answer must not be kept as a cache file.
        assertFalse(new File(cache.getFilePath(url(3))).exists());

        select(screen, 12, 1);
        host.runUntil(() -> cache.hasFile(url(1)));
        File file = new File(cache.getFilePath(url(1)));
        // The delete must remove the file and make hasFile false, and its broadcast must name the
        // URL.
        select(screen, 19, 1);
        host.runUntil(() -> extras(AudioCacheService.BROADCAST_ACTION_DELETE).contains(url(1)));
        assertFalse(file.exists() || cache.hasFile(url(1)));

        // With no active network a download request must leave the item READY and start no
        // FileDownloader.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Only intents delivered from here on are checked, so earlier downloads do not count.
        int delivered = host.delivered.size();
        select(screen, 12, 1);
        host.run();
        assertEquals(CacheItem.Status.READY, cache.getItem(url(1)).state);
        for (Intent i : host.delivered.subList(delivered, host.delivered.size())) {
            assertFalse(FileDownloader.class.getName().equals(i.getComponent().getClassName()));
        }
    }

    @Test
    public void cacheFilesAreMergedCheckedAndReported() throws Exception {
        // The cache file holds track 1 as downloaded, but its file is gone, and track 2 as
        // downloaded but not yet flagged, with its file in place
        AudioCacheMap held = new AudioCacheMap(16, null);
        held.setFileName(url(1), "gone.mp3");
        held.setDownloaded(url(1), true);
        held.setFileName(url(2), "found.mp3");
        held.setStatus(url(2), CacheItem.Status.DOWNLOADED);
        held.save(host.app, "audio_cache.dat", null);
        // found.mp3 is created empty in the cache directory, so the check finds track 2's file.
        new File(held.getDirectory()).mkdirs();
        new File(held.getDirectory(), "found.mp3").createNewFile();
        // The screen's own older cache file holds another download
        AudioCacheMap own = new AudioCacheMap(16, null);
        own.setFileName(base + "old.mp3", "old.mp3");
        own.setDownloaded(base + "old.mp3", true);
        own.save(host.app, "Audio63881_cache.dat", null);
        File ownFile = host.app.getFileStreamPath("Audio63881_cache.dat");

        ActivityController<Audio63881> screen = open();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The old file is gone once its entries are merged, after which its download must be in
        // the service's cache.
        host.runUntil(() -> !ownFile.exists());
        assertTrue(cache.hasFile(base + "old.mp3"));
        // Once both the playlist and the cache file are in, the first start checks them
        host.runUntil(() -> !cache.hasFile(url(1)) && cache.hasFile(url(2)));
        // A cache file loaded later is checked when it is in, a playlist reloaded on restart too
        AudioCacheMap later = new AudioCacheMap(16, null);
        later.setFileName(url(3), "gone.mp3");
        later.setDownloaded(url(3), true);
        later.save(host.app, "audio_cache.dat", null);
        host.app.startService(new Intent(X + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class));
        host.runUntil(() -> cache.contains(url(3)) && !cache.hasFile(url(3)));
        new File(held.getDirectory(), "found.mp3").delete();
        screen.stop().restart();
        host.runUntil(() -> !cache.hasFile(url(2)));

        host.app.startService(new Intent(X + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "missing.dat"));
        // An empty name makes the saver report ERROR; its one string extra is "", so extras gives
        // "|".
        host.app.startService(new Intent(host.app, AudioCacheSaver.class).putExtra(AudioCacheService.EXTRA_FILENAME, ""));
        // A download made for another cache file is recorded there by the updater, then played
        PendingIntent play = PendingIntent.getService(host.app, 7, new Intent(X + "audio.action.PLAY", null, host.app, SoundboardService.class), PendingIntent.FLAG_IMMUTABLE);
        host.app.startService(new Intent(X + "AudioCacheUpdater.action.SET_DOWNLOADED", null, host.app, AudioCacheUpdater.class)
                .putExtra(X + "extra.AUDIO_CACHE_FILENAME", "other.dat").putExtra(X + "extra.KEY", url(2))
                .putExtra(X + "extra.PATH", "/x/kept.mp3").putExtra(X + "extra.AUTOPLAY", true).putExtra(X + "extra.AUTOPLAY_INTENT", play));
        host.run();
        assertTrue(extras(X + "AudioCacheLoader.broadcast.FILE_NOT_FOUND").contains("missing.dat"));
        assertEquals("|", extras(X + "AudioCacheSaver.broadcast.ERROR"));
        AudioCacheMap other = new AudioCacheMap(16, null);
        other.load(host.app, "other.dat", null);
        assertTrue(other.isCached(url(2)) && other.getFileName(url(2)).equals("kept.mp3"));
        assertTrue(extras(AudioCacheService.BROADCAST_ACTION_DOWNLOADED).contains(url(2)));
        assertTrue(host.delivered.stream().anyMatch(i -> (X + "audio.action.PLAY").equals(i.getAction())));

        // A change made while a save runs is still unsaved after it, so a save of changes only
        // writes it
        cache.onStartCommand(new Intent(AudioCacheService.SERVICE_ACTION_SAVE_CACHE), 0, 0);
        // The pause puts the status change after the save request has started.
        Thread.sleep(5);
        cache.setItemStatus(url(3), CacheItem.Status.QUEUED);
        host.run();
        // The length of all SAVED extras so far; a longer string afterwards proves the
        // changes-only save broadcast again.
        int saves = extras(AudioCacheService.BROADCAST_ACTION_SAVED).length();
        cache.onStartCommand(new Intent(AudioCacheService.SERVICE_ACTION_SAVE_CACHE).putExtra(X + "extra.ONLY_IF_CHANGED", true), 0, 0);
        host.run();
        assertTrue(extras(AudioCacheService.BROADCAST_ACTION_SAVED).length() > saves);

        // Another cache file, once loaded, becomes the current one
        host.app.startService(new Intent(AudioCacheService.SERVICE_ACTION_LOAD_CACHE, null, host.app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "other.dat"));
        host.run();
        assertEquals("other.dat", cache.currentFilename);
    }

    @Test
    public void aLoadCancelledPartwayIsReportedOnce() throws Exception {
        open();
        // The cache file is a pipe, so the load waits on it while the cancel comes in
        File pipe = host.app.getFileStreamPath("pipe.dat");
        // mkfifo must exist on the test machine and exit with 0; a reader that opens a FIFO blocks
        // until a writer opens it.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        AudioCacheLoader loader = host.service(AudioCacheLoader.class);
        Throwable[] failure = {null};
        // The handler blocks on the pipe, so it runs on its own thread, and any throwable is kept
        // for the assertion after join.
        Thread worker = new Thread(() -> {
            try {
                loader.onHandleIntent(new Intent(host.app, AudioCacheLoader.class).putExtra(AudioCacheService.EXTRA_FILENAME, "pipe.dat"));
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        worker.start();
        // Opening the write end lets the loader's open return; the cancel and onDestroy come while
        // the writer is open, and closing it gives the loader end of input.
        try (OutputStream out = new FileOutputStream(pipe)) {
            host.app.startService(new Intent(X + "AudioCacheLoader.action.CANCEL", null, host.app, AudioCacheLoader.class));
            host.run();
            loader.onDestroy();
        }
        // The worker is given at most 10 s; its failure, if any, is checked right after.
        worker.join(10000);
        assertEquals(null, failure[0]);
        host.run();
        // Exactly one CANCELLED broadcast naming pipe.dat, and no ERROR, must come from a load
        // cancelled this way.
        assertEquals("pipe.dat|", extras(X + "AudioCacheLoader.broadcast.CANCELLED"));
        assertEquals("", extras(X + "AudioCacheLoader.broadcast.ERROR"));
    }

    private ActivityController<Audio63881> open() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{AudioCacheService.BROADCAST_ACTION_DOWNLOADED, AudioCacheService.BROADCAST_ACTION_ALREADY_IN_CACHE,
                AudioCacheService.BROADCAST_ACTION_SAVED, AudioCacheService.BROADCAST_ACTION_DELETE, AudioCacheService.BROADCAST_ACTION_ERROR,
                X + "AudioCacheLoader.broadcast.FILE_NOT_FOUND", X + "AudioCacheSaver.broadcast.ERROR",
                X + "AudioCacheLoader.broadcast.CANCELLED", X + "AudioCacheLoader.broadcast.ERROR"}) {
            filter.addAction(action);
        }
        // The cache broadcasts carry CATEGORY_DEFAULT, and a filter must list every category of an
        // intent for it to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        ActivityController<Audio63881> screen = Robolectric.buildActivity(Audio63881.class).setup();
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        // The adapter appears only after the playlist loads, so the test waits for all four rows
        // before any action.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == NAMES.length);
        return screen;
    }

    /**
     * Like Host.runUntil, but runs only the main looper, which Host.run would hold until the
     * downloader's worker thread is idle, i.e. until the slow download is over.
     */
    private void mainUntil(BooleanSupplier condition) throws Exception {
        // Polls every 20 ms for at most 10 s, failing with "condition not met in time" after that.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            // Each started service is handed to its instance's onStartCommand directly, which runs
            // its work without waiting for other threads.
            for (Intent i; (i = shadowOf(host.app).getNextStartedService()) != null; ) {
                host.service(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(i, 0, 0);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void assertPlaysFromCache(SoundboardService audio, int row) {
        // Playback must reach this row's URL first; the player must then read the cached file's
        // path, not the URL, and not be streaming.
        host.runUntil(() -> audio.isPlaying() && audio.getCurrentItem().url.equals(url(row)));
        String path = host.service(AudioCacheService.class).getFilePath(url(row));
        assertEquals(DataSource.toDataSource(path), player.getDataSource());
        assertFalse(audio.isStreaming());
    }

    private void select(Audio63881 screen, int group, int row) {
        // The row becomes the item id and the group picks the action; onContextItemSelected is
        // called directly, with no menu shown.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    private String url(int row) {
        return base + NAMES[row];
    }

    /** The string extras of every broadcast received with the action, each followed by "|". */
    private String extras(String action) {
        StringBuilder all = new StringBuilder();
        for (Intent i : got) {
            if (!action.equals(i.getAction())) continue;
            // Non-string extras are skipped, e.g. a broadcast whose extras are "a.dat" and an int
            // gives "a.dat|".
            for (String key : i.getExtras().keySet()) {
                Object value = i.getExtras().get(key);
                if (value instanceof String) all.append(value).append('|');
            }
        }
        return all.toString();
    }
}
