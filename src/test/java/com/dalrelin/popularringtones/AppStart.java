/*
 * A Robolectric test used as a launcher: it asks the package manager for this app's MAIN/LAUNCHER
 * activities, picks the one whose class name ends in the requested screen name, and builds it
 * through its start-up lifecycle with that intent. It then measures and lays out the window by
 * hand at 1080x1920, prints the visible texts and WebView pages depth-first, and draws the window
 * into a bitmap saved as a PNG. Only the first matching entry runs; with no match the test fails.
 */
package com.dalrelin.popularringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (see README): starts a launcher activity from the manifest as Android would,
 * prints its title and the texts on screen, and writes a PNG of the screen to target/.
 * -Dscreen=Html41316 picks the second launcher entry.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        // Without -Dscreen the Audio63881 screen is started.
        String screen = System.getProperty("screen", "Audio63881");
        // setPackage limits the query to this app's own launcher entries.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // Matching on "." plus the name means "Audio63881" does not match a class named
            // "XAudio63881".
            if (!info.activityInfo.name.endsWith("." + screen)) continue;
            Intent intent = new Intent(launcher).setClassName(host.app, info.activityInfo.name);
            Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            // setup() drives the activity through create, start and resume until it is visible,
            // the same steps a real launch goes through.
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            host.run();
            View root = activity.getWindow().getDecorView();
            // No real window sizes the views, so they are measured and laid out by hand; without
            // this every view would be 0x0 and the drawing blank.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            System.out.println("Screen: " + info.activityInfo.name);
            System.out.println("Title: " + activity.getTitle());
            print(root);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            String png = "target/" + screen + ".png";
            // FileOutputStream throws if the target/ directory does not exist.
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png);
            return;
        }
        throw new AssertionError("No launcher activity named " + screen);
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and other TextView subclasses print their text; an empty TextView prints
        // nothing, because it is not a ViewGroup either.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            // WebView is a ViewGroup, so it is checked first, and its loaded URL is printed in
            // place of its children.
            System.out.println("  page: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
