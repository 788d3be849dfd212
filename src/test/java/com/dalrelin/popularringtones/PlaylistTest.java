package com.dalrelin.popularringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String PREFIX = "com.dalrelin.popularringtones.Audio63881.PlaylistManager.";
    private Host host;
    private File file;
    // "action STATUS" of each playlist manager broadcast
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
        file = host.app.getFileStreamPath("Audio63881_playlist.json");
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().replace(PREFIX + "broadcast.PLAYLIST_", "").replace(PREFIX + "broadcast.", "") + " "
                        + intent.getStringExtra("com.dalrelin.popularringtones.PlaylistManager.extra.STATUS"));
            }
        }, filter);
    }

    private ActivityController<Audio63881> open() {
        ActivityController<Audio63881> controller = Robolectric.buildActivity(Audio63881.class).setup();
        host.run();
        return controller;
    }

    private static String rows(Audio63881 activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            text.append(((TextView) list.getChildAt(i)).getText()).append('|');
        }
        return text.toString();
    }

    private void rewrite(String title, long savedAt) throws Exception {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        json.getJSONArray("items").getJSONObject(0).put("title", title);
        json.put("savedAt", savedAt);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
    }

    private PlaylistStatus status() {
        return Audio63881_PlaylistManager.readStatus(host.app);
    }

    @Test
    public void firstStartExpandsAndSavesThenTheNextStartLoadsTheFile() throws Exception {
        open().pause().stop().destroy();
        host.run();
        assertEquals("NOT_LOADED NOT_FOUND", broadcasts.get(0));
        assertEquals("EXPANDED null", broadcasts.get(1));
        assertTrue(file.exists());

        rewrite("Edited Ring", System.currentTimeMillis());
        broadcasts.clear();
        Audio63881 activity = open().get();
        assertEquals("LOADED null", broadcasts.get(0));
        assertEquals("Edited Ring|Soft Chime|Wake Up|", rows(activity));
    }

    @Test
    public void staleOrBrokenFilesAreExpandedAgain() throws Exception {
        open().pause().stop().destroy();
        host.run();
        rewrite("Edited Ring", System.currentTimeMillis() - 90000000L);
        broadcasts.clear();
        assertEquals("Classic Ring|Soft Chime|Wake Up|", rows(open().get()));
        assertEquals("NOT_LOADED STALE", broadcasts.get(0));

        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not json".getBytes("UTF-8"));
        }
        broadcasts.clear();
        assertEquals("Classic Ring|Soft Chime|Wake Up|", rows(open().get()));
        assertEquals("NOT_LOADED ERROR_LOADING", broadcasts.get(0));
        new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinner() {
        Audio63881 activity = open().get();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        broadcasts.clear();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertNotNull(refresh.getActionView());
        host.run();
        assertNull(refresh.getActionView());
        assertEquals("EXPANDED null", broadcasts.get(0));
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void stopSavesAndRestartReloads() throws Exception {
        ActivityController<Audio63881> controller = open();
        file.delete();
        controller.pause().stop();
        host.run();
        assertTrue(file.exists());
        rewrite("Edited Ring", System.currentTimeMillis());
        controller.restart().resume();
        host.run();
        assertEquals("Edited Ring|Soft Chime|Wake Up|", rows(controller.get()));
        controller.recreate();
        host.run();
        assertEquals("Edited Ring|Soft Chime|Wake Up|", rows(controller.get()));
    }

    @Test
    public void managerReportsBadRequests() {
        Intent load = new Intent(PREFIX + "action.LOAD", null, host.app, Audio63881_PlaylistManager.class);
        load.putExtra("com.dalrelin.popularringtones.PlaylistManager.extra.FILENAME", "");
        host.app.startService(load);
        host.run();
        assertEquals("ERROR ERROR_LOADING", broadcasts.get(0));

        // A cancel that arrives while a load waits cancels it
        load.putExtra("com.dalrelin.popularringtones.PlaylistManager.extra.FILENAME", "Audio63881_playlist.json");
        host.app.startService(load);
        host.app.startService(new Intent(PREFIX + "action.CANCEL", null, host.app, Audio63881_PlaylistManager.class));
        host.run();
        assertEquals("ERROR CANCELLED_LOADING", broadcasts.get(1));

        Audio63881_PlaylistManager.setCurrentPlaylist(null);
        Intent save = new Intent(PREFIX + "action.SAVE", null, host.app, Audio63881_PlaylistManager.class);
        host.app.startService(save);
        host.run();
        assertEquals("ERROR ERROR_SAVING", broadcasts.get(2));

        // So does one that arrives while an expansion waits, and it is reported once
        Audio63881_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("id", "Audio63881/playlist_0").build());
        host.app.startService(new Intent(PREFIX + "action.EXPAND", null, host.app, Audio63881_PlaylistManager.class));
        host.app.startService(new Intent(PREFIX + "action.CANCEL", null, host.app, Audio63881_PlaylistManager.class));
        host.run();
        assertEquals("[ERROR CANCELLED_EXPANDING]", broadcasts.subList(3, broadcasts.size()).toString());
    }

    @Test
    public void unequalArraysGiveNoItems() {
        Playlist.Expander expander = new Playlist.Expander("id", "Audio63881/playlist_0");
        Playlist p = expander.withResources(new String[]{"a.ogg", "b.ogg"}, new String[]{"A"},
                new String[]{"", ""}, new String[]{"FILE", "FILE"}).build();
        assertEquals(0, p.size());
        assertEquals("Audio63881", p.folder);
    }

    @Test
    public void withoutTheManagerTheScreenBuildsTheListItself() {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("playlist_expandable", false).commit();
        ActivityController<Audio63881> controller = open();
        assertEquals("Classic Ring|Soft Chime|Wake Up|", rows(controller.get()));
        controller.pause().stop();
        host.run();
        assertTrue(broadcasts.isEmpty());
        assertTrue(!file.exists());
    }
}
