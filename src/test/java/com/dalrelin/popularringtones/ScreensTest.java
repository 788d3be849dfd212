package com.dalrelin.popularringtones;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    // Starts the manifest's launcher entry named `screen`, as the launcher does
    private static Activity launch(Host host, String screen) throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.endsWith("." + screen)) {
                Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class),
                        new Intent(launcher).setClassName(host.app, info.activityInfo.name)).setup().get();
                host.run();
                return activity;
            }
        }
        throw new AssertionError(screen + " is no launcher entry");
    }

    @Test
    public void soundboardListsTheTracks() throws Exception {
        Activity activity = launch(new Host(), "Audio63881");
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Ringtones", activity.getTitle().toString());
        assertEquals("Classic Ring", ((TextView) list.getChildAt(0)).getText().toString());
    }

    @Test
    public void htmlScreenLoadsItsPage() throws Exception {
        Html41316 activity = (Html41316) launch(new Host(), "Html41316");
        assertEquals("file:///android_asset/Html41316/index.html",
                shadowOf(activity.webView).getLastLoadedUrl());
    }
}
