/*
 * Tests the soundboard activity and its SoundboardService together, with the Host standing in for
 * the device. Every action helper ends with `host.run()`, so started-service intents are delivered
 * and all loopers settle before anything is asserted. ShadowMediaPlayer is told each of the three
 * asset tracks lasts 3000 ms, and `idle` advances the main looper clock to move playback along.
 * The create listener keeps the shadow of the newest MediaPlayer, so tests can see which file it
 * was given.
 */
package com.dalrelin.popularringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.Surface;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;
    private ActivityController<Audio63881> controller;
    private SoundboardService service;
    /**
     * Reassigned by the create listener whenever the service builds a new MediaPlayer.
     */
    private ShadowMediaPlayer player;

    @Before
    public void openSoundboard() throws IOException {
        host = new Host();
        for (String file : new String[] {"classic_ring.ogg", "soft_chime.ogg", "wake_up.ogg"}) {
            // Duration 3000 ms, preparation delay 0. Playing a track to its end therefore takes
            // `idle(3000)`.
            ShadowMediaPlayer.addMediaInfo(source(file), new MediaInfo(3000, 0));
        }
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
        open();
        // Fetched after `open()`, so this is the instance the activity bound rather than a fresh
        // one.
        service = host.service(SoundboardService.class);
    }

    private void open() {
        controller = Robolectric.buildActivity(Audio63881.class).setup();
        host.run();
    }

    /**
     * Each call opens its own descriptor and closes it. The equality checks in `assertPlays`
     * compare these DataSources with the player's.
     */
    private DataSource source(String file) throws IOException {
        try (AssetFileDescriptor afd = host.app.getAssets().openFd("Audio63881/" + file)) {
            return DataSource.toDataSource(afd);
        }
    }

    private View row(int position) {
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // Robolectric lays nothing out by itself, so the list is measured and placed in a
        // 1080x1920 box to create its rows. The child index stands for the adapter position while
        // all three rows fit unscrolled.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position);
    }

    private void tap(int position) {
        row(position).performClick();
        host.run();
    }

    private void click(int id) {
        controller.get().findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        shadowOf(controller.get()).clickMenuItem(id);
        host.run();
    }

    /**
     * Builds a context menu item whose id is the row position and whose group id selects the
     * action, then hands it to the activity as if chosen from the menu.
     */
    private void context(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        controller.get().onContextItemSelected(item);
        host.run();
    }

    /**
     * Returns the text of the intent the share item starts.
     */
    private String share() {
        menu(R.id.share);
        return shadowOf(controller.get()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    /**
     * Advances the main looper clock, which also advances the fake player. For example,
     * `idle(1500)` after a tap leaves the position near 1500 ms.
     */
    private void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        host.run();
    }

    private void assertPlays(String file) throws IOException {
        assertTrue(service.isPlaying());
        assertEquals(source(file), player.getDataSource());
        assertEquals(file, service.getCurrentItem().url);
    }

    /** The seek bar stands as far along as the position is in the playing track. */
    private void assertBarAt(int position) {
        SeekBar bar = controller.get().findViewById(R.id.seekbar);
        // Compares fractions with a tolerance of 0.03. For example, at 2000 of 3000 ms the bar
        // must stand between about 0.637 and 0.697 of its maximum.
        assertEquals((double) position / service.getDuration(), (double) bar.getProgress() / bar.getMax(), 0.03);
    }

    /**
     * Any non-zero colour counts as the mark; a transparent background means the row is not
     * marked.
     */
    private boolean marked(int position) {
        return ((ColorDrawable) row(position).getBackground()).getColor() != 0;
    }

    @Test
    public void rowsButtonsAndMenuDriveTheService() throws IOException {
        tap(0);
        assertPlays("classic_ring.ogg");
        assertTrue(marked(0));
        tap(1);
        assertPlays("soft_chime.ogg");
        // STATE_CHANGED redrew the list: only the playing row is marked
        assertTrue(marked(1));
        assertTrue(!marked(0));
        // 1500 ms is shown as `0:01`, since partial seconds are dropped.
        idle(1500);
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("Listening to Soft Chime", share());
        idle(500);
        assertBarAt(service.getPosition());

        click(R.id.pause);
        assertTrue(service.isPaused());
        int position = service.getPosition();
        // While paused, a second of clock time leaves the position unchanged.
        idle(1000);
        assertEquals(position, service.getPosition());
        click(R.id.play);
        assertPlays("soft_chime.ogg");
        assertTrue(service.getPosition() >= position);
        click(R.id.next);
        assertPlays("wake_up.ogg");
        // Next begins the following track from the start.
        assertBarAt(0);
        click(R.id.prev);
        assertPlays("soft_chime.ogg");

        menu(R.id.stop);
        assertTrue(service.isStopped());
        // Idle service: the list's current item is shared
        assertEquals("Listening to Soft Chime", share());
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // With the service on another list, next and previous move the list's own position
        Playlist other = new Playlist.Expander("other", "other/list").build();
        // The service now holds a different list and is stopped. The buttons below therefore move
        // the soundboard list's own position without playing: from Soft Chime, one step forward
        // reaches Wake Up and two back reach Classic Ring.
        service.setPlaylist(other);
        click(R.id.next);
        assertEquals("Listening to Wake Up", share());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Listening to Classic Ring", share());
        assertTrue(service.isStopped());
        assertEquals(other, service.getPlaylist());
    }

    @Test
    public void contextMenuPlaysPausesAndStopsOnlyTheCurrentTrack() throws IOException {
        // Group 14 starts the given row. Groups 16, 15 and 17 pause, resume and stop, but only
        // when the row is the current track, so acting on row 0 or row 1 leaves playback as it is.
        context(14, 2);
        assertPlays("wake_up.ogg");
        context(16, 0);
        assertTrue(service.isPlaying());
        context(16, 2);
        assertTrue(service.isPaused());
        context(15, 2);
        assertPlays("wake_up.ogg");
        context(17, 1);
        assertTrue(service.isPlaying());
        context(17, 2);
        assertTrue(service.isStopped());
        context(15, 1);
        context(18, 1);
        assertTrue(service.isStopped());
    }

    @Test
    public void repeatModeCyclesSurvivesARestartAndDecidesWhatFollows() throws IOException {
        // Repeat cycles from off to one, then to all, then back to off, and each click toasts the
        // new mode.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        tap(1);
        idle(3000);
        assertPlays("soft_chime.ogg");

        // With repeat-all on, the options menu shows the matching item as checked.
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        android.view.Menu menu = shadowOf(controller.get()).getOptionsMenu();
        controller.get().onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // With repeat-all, the end of the last row wraps around to the first.
        tap(2);
        idle(3000);
        assertPlays("classic_ring.ogg");

        // The activity is destroyed and rebuilt. The next click reports off, the step after all,
        // so the mode outlived the activity.
        controller.pause().stop().destroy();
        open();
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        tap(1);
        idle(3000);
        // With repeat off, a track that ends moves on to the next one, and the end of the last one
        // stops the service.
        assertPlays("wake_up.ogg");
        idle(3000);
        assertTrue(service.isStopped());
    }

    @Test
    public void playerErrorsShowTheirMessageAsTitle() throws IOException {
        // `setDataSource` now throws for this file, so the service stops before playing and shows
        // the error as the title.
        ShadowMediaPlayer.addException(source("soft_chime.ogg"), new IOException("unreadable"));
        tap(1);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Soft Chime", text(R.id.track_title));

        MediaInfo failing = new MediaInfo(3000, 0);
        // An error at 500 ms into playback, code 1 (unknown) with extra -1004 (I/O). Playback has
        // started, and after 1000 ms it has stopped with the same title.
        failing.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(source("wake_up.ogg"), failing);
        tap(2);
        assertTrue(service.isPlaying());
        idle(1000);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Wake Up", text(R.id.track_title));
    }

    @Test
    public void leavingStopsPlaybackButRotationDoesNot() throws IOException {
        tap(0);
        // Rotating before `recreate` makes this a configuration change, which keeps playback and
        // the row mark. Pausing the activity without that change stops the service.
        shadowOf(controller.get().getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        controller.recreate();
        host.run();
        assertPlays("classic_ring.ogg");
        assertTrue(marked(0));
        controller.pause();
        host.run();
        assertTrue(service.isStopped());
    }

    @Test
    public void downloadAndPlayLoadsItsPlaylistFirst() throws IOException {
        // In a new process the player has no playlist yet
        controller.pause().stop().destroy();
        // The new Host destroys the previous services, as a new process would, so the service
        // starts with no playlist.
        host = new Host();
        // The service is expected to send this load intent, carried as a PendingIntent, before it
        // can find track 0 of the named list.
        Intent load = Audio63881_PlaylistManager.createLoadIntent(host.app, "Audio63881_playlist.json");
        host.app.startService(new Intent("com.dalrelin.popularringtones.audio.action.PLAY", null, host.app, SoundboardService.class)
                .putExtra("com.dalrelin.popularringtones.extra.TRACK_INDEX", 0)
                .putExtra("com.dalrelin.popularringtones.extra.PLAYLIST_ID", "Audio63881/playlist_0")
                .putExtra("com.dalrelin.popularringtones.extra.TITLE", "Wake Up")
                .putExtra("com.dalrelin.popularringtones.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(host.app, 7, load, PendingIntent.FLAG_IMMUTABLE)));
        SoundboardService audio = host.service(SoundboardService.class);
        // Polls until the service plays, for up to ten seconds, since loading the playlist may
        // take more than one run.
        host.runUntil(audio::isPlaying);
        assertEquals(source("wake_up.ogg"), player.getDataSource());
    }
}
