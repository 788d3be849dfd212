/*
 * Robolectric tests for the track info choice in the context menu of Audio63881. Each test first
 * registers fake tags with the media retriever shadow, and the second also starts a local HTTP
 * server and saves a playlist; only then is the activity built. The tests select a row, check that
 * a progress dialog shows, and read the info dialog that replaces it. The helper trackInfo chains
 * these steps and removes dialog 2 first. Rows with no tags, a refused file or an unreachable
 * server must show the track without empty sections.
 */
package com.dalrelin.popularringtones;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    @Test
    public void assetTrackShowsItsTagsAndHidesMissingOnes() throws Exception {
        Host host = new Host();
        // The shadow keys a file descriptor by its identity; the asset's offset names it steadily
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Row 0 gets artist, album and year tags here, while row 1's asset has nothing registered.
        DataSource tagged = asset(host, "classic_ring.ogg");
        ShadowMediaMetadataRetriever.addMetadata(tagged, METADATA_KEY_ARTIST, "Bell Band");
        ShadowMediaMetadataRetriever.addMetadata(tagged, METADATA_KEY_ALBUM, "Rings");
        ShadowMediaMetadataRetriever.addMetadata(tagged, METADATA_KEY_YEAR, "1999");
        // The retriever throws for this asset, which the dialog must survive for row 2.
        ShadowMediaMetadataRetriever.addException(asset(host, "wake_up.ogg"), new IllegalArgumentException());
        // The activity is built only after all shadow data is registered.
        Audio63881 activity = Robolectric.buildActivity(Audio63881.class).setup().get();
        host.run();

        Dialog info = trackInfo(host, activity, 0);
        assertEquals("Classic Ring", text(info, R.id.title_text));
        assertEquals("Bell Band", text(info, R.id.artist_text));
        assertEquals("Rings", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals("A two-tone phone ring.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        info.dismiss();

        // No tags, then a file the retriever refuses: the track alone, without empty headings
        for (int row = 1; row <= 2; row++) {
            info = trackInfo(host, activity, row);
            assertEquals(row == 1 ? "Soft Chime" : "Wake Up", text(info, R.id.title_text));
            // Each artist, album and year view must be hidden, headings and divider included, not
            // just left blank.
            for (int id : new int[] {R.id.artist_heading, R.id.artist_line, R.id.artist_text,
                    R.id.album_heading, R.id.album_text, R.id.year_heading, R.id.year_text}) {
                assertEquals(View.GONE, info.findViewById(id).getVisibility());
            }
            assertEquals(View.VISIBLE, info.findViewById(R.id.description_text).getVisibility());
            info.dismiss();
        }
    }

    @Test
    public void liveStreamShowsServerStatusAndRemoteFileItsTags() throws Exception {
        Host host = new Host();
        CountDownLatch gate = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back into base below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                // The handler blocks until the gate opens. This keeps the task running while the
                // progress dialog is cancelled, so the cancel cannot lose a race with the
                // response.
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // From the assertions below, field 1 (12) gives listeners, field 5 (9) unique, field 3
            // (40) peak, field 4 (100) max and field 6 (128) the bitrate. Everything after the
            // sixth comma, comma included, becomes the song line.
            byte[] body = "<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Only an artist is registered for the remote file, so the album and year parts must stay
        // hidden.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(base + "/song.mp3", new HashMap<>()),
                METADATA_KEY_ARTIST, "Web Artist");
        Playlist.Expander expander = new Playlist.Expander("Audio63881/playlist_0", "Audio63881/playlist_0");
        expander.items = new ArrayList<>(Arrays.asList(
                new AudioItem(base + "/stream", "Radio", "Live radio", null, null, null, AudioItem.TrackType.LIVE_STREAM),
                new AudioItem(base + "/song.mp3", "Web Song", "A remote song", null, null, null, AudioItem.TrackType.FILE)));
        // This is saved before the activity is built, and the rows 0 and 1 used below depend on
        // it.
        new Playlist.Loader(expander.build()).save(host.app, "Audio63881_playlist.json");
        Audio63881 activity = Robolectric.buildActivity(Audio63881.class).setup().get();
        host.run();

        // Cancelling the progress dialog cancels the task, and no info dialog follows
        select(activity, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        MetadataTask<?, ?> task = activity.trackInfoTask;
        progress.cancel();
        host.run();
        // The task is captured before cancelling, so this checks the very task the activity
        // started.
        assertTrue(task.isCancelled());
        assertFalse(progress.isShowing());
        assertNull(shadowOf(activity).getDialogById(3));
        gate.countDown();
        // Opening the gate lets the blocked request finish, and the task runs to its end.
        host.runUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        // No dialog appeared after the cancelled task finished, so the cancellation stuck.
        assertSame(progress, ShadowDialog.getLatestDialog());

        Dialog info = trackInfo(host, activity, 0);
        // The expected text is joined with the platform line separator.
        String nl = System.getProperty("line.separator");
        assertEquals("Radio" + nl + nl + "Artist - Song, Live", text(info, R.id.title_text));
        assertEquals("Server online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        info.dismiss();

        info = trackInfo(host, activity, 1);
        assertEquals("Web Song", text(info, R.id.title_text));
        assertEquals("Web Artist", text(info, R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.year_heading).getVisibility());
        info.dismiss();

        // Server down: the track without a stream section
        server.stop(0);
        info = trackInfo(host, activity, 0);
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("Live radio", text(info, R.id.description_text));
    }

    /**
     * The data source is built from the asset's descriptor, start offset and length. The transform
     * set in the first test keys it by offset, so the descriptor can be closed right after.
     */
    private static DataSource asset(Host host, String name) throws Exception {
        AssetFileDescriptor afd = host.app.getAssets().openFd("Audio63881/" + name);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        return source;
    }

    private static void select(Audio63881 activity, int row) {
        // The item id carries the row number, and the group id is what the activity checks for
        // this menu action.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        assertTrue(activity.onContextItemSelected(item));
    }

    /** Chooses track info on a row: the progress dialog shows, then gives way to the info dialog. */
    private static Dialog trackInfo(Host host, Audio63881 activity, int row) {
        // Robolectric runs onPrepareDialog only for a new dialog, a device on every showDialog
        activity.removeDialog(2);
        select(activity, row);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // This waits until a different dialog, the info dialog, has become the latest one.
        host.runUntil(() -> ShadowDialog.getLatestDialog() != progress);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // Robolectric's removeDialog forgets the dialog without dismissing it
        assertNull(shadowOf(activity).getDialogById(3));
        return info;
    }

    private static String text(Dialog dialog, int id) {
        // Visibility is asserted before reading, so every text check also proves the view is
        // shown.
        TextView view = dialog.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
