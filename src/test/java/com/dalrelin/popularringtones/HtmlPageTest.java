/*
 * Checks the HTML page screen under Robolectric. Each test opens Html41316 with an intent that
 * names a page, then calls the WebView's clients and listeners directly, standing in for the
 * browser engine. It then checks the URL loaded, the intents started and the toasts or dialogs
 * shown. `getNextStartedActivity` removes the intent it returns, so each check sees only what was
 * started since the previous one.
 */
package com.dalrelin.popularringtones;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HtmlPageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private static final String ASSETS = "file:///android_asset/Html41316/";

    /**
     * `setup()` runs the activity through create, start and resume, so by the time this returns it
     * has already loaded its page. A null page opens it without the extra.
     */
    private Html41316 open(String page) {
        Intent intent = new Intent(app, Html41316.class).putExtra("com.dalrelin.popularringtones.NAVIGATION_PAGE", page);
        return Robolectric.buildActivity(Html41316.class, intent).setup().get();
    }

    /**
     * Reads the URL last passed to `loadUrl`, which the shadow records. The test reaches the
     * activity's `webView` field directly.
     */
    private static String loaded(Html41316 activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    @Test
    public void opensTheNamedAssetPageOnlyInsideItsFolderAndUpLeadsToTheSoundboard() {
        assertEquals(ASSETS + "page2.html", loaded(open("/page2.html")));
        // A path that climbs out of the folder falls back to `index.html` instead of loading the
        // target.
        assertEquals(ASSETS + "index.html", loaded(open("/../x.html")));
        // The percent-encoded form of the same climb is refused as well, so the check must also
        // cover encoded dots.
        Html41316 activity = open("/%2E%2E/x.html");
        assertEquals(ASSETS + "index.html", loaded(activity));

        assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Up starts the soundboard screen and finishes this one.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(Audio63881.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // The soundboard binds its services on setup. The Host registers binders for those bind
        // intents and clears the broadcast manager left by earlier tests, so it must exist before
        // the activity is built.
        new Host();
        Audio63881 soundboard = Robolectric.buildActivity(Audio63881.class).setup().get();
        assertEquals(0, soundboard.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    /**
     * Asserts that the client claims the URL, meaning the WebView itself will not load it. Returns
     * the intent started for it, or null when the activity started nothing.
     */
    private Intent follow(WebViewClient client, WebView view, String url) {
        assertTrue(url, client.shouldOverrideUrlLoading(view, url));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void linksGoToOtherAppsTheAppsScreensOrTheWebView() {
        Html41316 activity = open(null);
        WebView view = activity.webView;
        WebViewClient client = shadowOf(view).getWebViewClient();

        Intent dial = follow(client, view, "tel://5550100");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());
        for (String url : new String[]{"mailto:a@example.com", "geo:0,0?q=Main+Street", "market://details?id=x", "vnd.youtube:dQw4w9WgXcQ"}) {
            Intent intent = follow(client, view, url);
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
        // The `body` query is taken off the address and decoded into the `sms_body` extra, `%26`
        // becoming `&`, while the number is sent to `smsto:`.
        Intent sms = follow(client, view, "sms:5550100?body=Tom%26Jerry");
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:5550100", sms.getDataString());
        assertEquals("Tom&Jerry", sms.getStringExtra("sms_body"));
        // about:blank replays the last link that left the page
        assertEquals("smsto:5550100", follow(client, view, "about:blank").getDataString());

        // Ordinary web links return false and start nothing, so the WebView loads them in place.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://example.com/"));
        assertNull(shadowOf(app).getNextStartedActivity());

        Intent screen = follow(client, view, "andromo://Html41316/page2.html");
        assertEquals(Html41316.class.getName(), screen.getComponent().getClassName());
        assertEquals("/page2.html", screen.getStringExtra("com.dalrelin.popularringtones.NAVIGATION_PAGE"));
        assertEquals(Audio63881.class.getName(), follow(client, view, "andromo://Audio63881").getComponent().getClassName());
        // An unknown screen name starts nothing and shows a toast instead.
        assertNull(follow(client, view, "andromo://Nowhere"));
        assertEquals("Failed to open Nowhere", ShadowToast.getTextOfLatestToast());

        // No app takes the intents: a toast names the failure
        shadowOf(app).checkActivities(true);
        // With activity checking on, Robolectric's `startActivity` fails for an intent nothing
        // resolves, as on a device with no matching app, and each kind of link gets its own
        // message.
        assertNull(follow(client, view, "tel:5550100"));
        assertEquals("No dialer available", ShadowToast.getTextOfLatestToast());
        assertNull(follow(client, view, "geo:0,0"));
        assertEquals("No app found to open the map location", ShadowToast.getTextOfLatestToast());
        // `smsto:` has no message of its own and gets the generic one.
        assertNull(follow(client, view, "smsto:5550100"));
        assertEquals("No app found to open the link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectionErrorRefreshBackAndDownloads() {
        Html41316 activity = open(null);
        WebView view = activity.webView;
        WebViewClient client = shadowOf(view).getWebViewClient();
        String page = ASSETS + "page2.html";
        // Marks page2 as the page being loaded, which the error handling below compares against.
        client.onPageStarted(view, page, null);

        // An error on another resource leaves the page alone
        client.onReceivedError(view, -2, "no host", "https://example.com/a.png");
        // No dialog appears, because the failing URL was only a resource of the page.
        assertNull(ShadowDialog.getLatestDialog());
        // An error on the page itself blanks the view and shows the connection dialog.
        client.onReceivedError(view, -2, "no host", page);
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("No Internet connection", title.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the button click posted to the main looper before checking the reload.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, shadowOf(view).getLastLoadedUrl());

        // Refresh reloads the remembered page, not the `about:blank` now showing.
        view.loadUrl("about:blank");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(page, shadowOf(view).getLastLoadedUrl());

        // While the WebView has history, Back goes back in it, consumes the key and leaves the
        // activity open.
        shadowOf(view).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // A download is handed to another app as a VIEW of its URL, with the reported MIME type.
        shadowOf(view).getDownloadListener().onDownloadStart("https://example.com/a.mp3", "agent", "attachment", "audio/mpeg", 100);
        Intent download = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://example.com/a.mp3", download.getDataString());
        assertEquals("audio/mpeg", download.getType());

        // After the renderer is gone, Back leaves the screen
        client.onRenderProcessGone(view, null);
        // Both the down and up events are sent, because the activity's default back handling acts
        // on the key going up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void geolocationPromptsAndStorageQuota() throws Exception {
        Html41316 activity = open(null);
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        // With geolocation off, the prompt is answered at once: denied and not retained.
        chrome.onGeolocationPermissionsShowPrompt("https://a.example", (origin, allow, retain) -> answers.add(origin + allow + retain));
        assertEquals("[https://a.examplefalsefalse]", answers.toString());

        // With geolocation on, the prompt waits for the permission result, which answers it once
        Field enabled = Html41316.class.getDeclaredField("geolocationEnabled");
        // `geolocationEnabled` is private, so the test sets it through reflection.
        enabled.setAccessible(true);
        enabled.setBoolean(activity, true);
        answers.clear();
        chrome.onGeolocationPermissionsShowPrompt("https://b.example", (origin, allow, retain) -> answers.add(origin + allow + retain));
        // No answer yet: it waits for the runtime permission result.
        assertTrue(answers.isEmpty());
        String[] permissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
        // Request code 1 with both results 0 (granted). The repeated result adds no second answer,
        // so the pending callback is cleared after use.
        activity.onRequestPermissionsResult(1, permissions, new int[]{0, 0});
        activity.onRequestPermissionsResult(1, permissions, new int[]{0, 0});
        assertEquals("[https://b.exampletruefalse]", answers.toString());

        // A one-element array lets the lambda below write the quota back.
        long[] quota = {0};
        // With a current quota of 0 and an estimated database size of 5,000,000 bytes, the updater
        // receives 10,000,000.
        chrome.onExceededDatabaseQuota("https://a.example", "db", 0, 5000000L, 0, q -> quota[0] = q);
        assertEquals(10000000L, quota[0]);
    }
}
