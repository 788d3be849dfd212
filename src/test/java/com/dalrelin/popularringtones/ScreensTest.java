package com.dalrelin.popularringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void soundboardListsTheTracks() {
        Host host = new Host();
        ActivityController<Audio63881> controller = Robolectric.buildActivity(Audio63881.class).setup();
        host.run();
        Audio63881 activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Ringtones", activity.getTitle().toString());
        assertEquals("Classic Ring", ((TextView) list.getChildAt(0)).getText().toString());
        assertTrue(activity.getFileStreamPath("Audio63881_playlist.json").exists());
    }

    @Test
    public void htmlScreenLoadsItsPage() {
        Html41316 activity = Robolectric.buildActivity(Html41316.class).setup().get();
        assertEquals("file:///android_asset/Html41316/index.html",
                shadowOf(activity.webView).getLastLoadedUrl());
    }
}
