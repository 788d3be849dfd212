/*
 * Shows one HTML screen in a WebView. The page comes from a bundled asset named by the launching
 * intent, from saved WebView state, or from a default URL in a string resource. onCreate
 * configures the view and attaches ChromeClient, which answers storage-quota and geolocation
 * prompts, and PageClient, which decides for each link whether it loads in place or goes to
 * another app, and which swaps a failed main-page load for a blank page with a retry dialog.
 * Activity fields carry shared state: currentUrl and loading drive the refresh item, resumed gates
 * the dialog, and pendingGeoCallback/pendingGeoOrigin hold a location prompt until the permission
 * result arrives.
 */
package com.dalrelin.popularringtones;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html41316 extends AndromoActivity
{
   /**
    * Shared by every instance of this activity; isParentReachable is its only user here, always
    * with the "material" argument.
    */
   private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();
   /**
    * Found in onCreate and set to null in onRenderProcessGone, so callWebViewMethod and the key,
    * menu and save handlers check it before use.
    */
   WebView webView;
   /**
    * Last URL whose load started, excluding about:blank; refresh and retry reload it, and
    * showConnectionError matches failures against it.
    */
   private String currentUrl;
   /**
    * True between onResume and onPause; the connection-error dialog is shown only while it is set.
    */
   private boolean resumed;
   /**
    * -1 means not yet resolved; onCreate fills it once from ThemeColors.resolveColor.
    */
   int customColor = -1;
   /**
    * Stays null until onCreateOptionsMenu runs, so every use of it is guarded.
    */
   MenuItem refreshItem;
   private int pendingIndex = -1;
   /**
    * When true, sms links skip their own branch and any non-web link is rewritten by
    * IntentBuilder.toExternalUri and opened outside.
    */
   private boolean useCustomSchemes = false;
   /**
    * Set in onPageStarted and cleared in onPageFinished, so a menu built mid-load can still show
    * the spinner.
    */
   private boolean loading = false;
   /**
    * With this false, onCreate leaves WebView geolocation off and ChromeClient denies every
    * origin.
    */
   private boolean geolocationEnabled = false;
   /**
    * One switch for five settings in onCreate: built-in zoom, zoom support, overview mode and wide
    * viewport.
    */
   private boolean zoomEnabled = true;

   /**
    * Set together while a location permission request is outstanding; a new prompt before the
    * answer overwrites both.
    */
   private GeolocationPermissions.Callback pendingGeoCallback = null;
   private String pendingGeoOrigin = null;

   // Accepts a page name only if it contains no parent-folder segment
   private static boolean isWithinAssetFolder(String assetName)
   {
      // Decoding first and unifying slashes means encoded or backslash forms are checked too; for
      // example "/a/..%2Fb" becomes "/a/../b", yields a ".." segment and is rejected.
      String path = Uri.decode(assetName).replace('\\', '/');
      for (String segment : path.split("/"))
      {
         if (segment.trim().equals(".."))
         {
            return false;
         }
      }
      // Only an exact ".." segment, after trimming, rejects a name; a segment such as "..x"
      // passes.
      return true;
   }

   // Calls a WebView lifecycle method by name, ignoring it where unavailable
   private void callWebViewMethod(String name)
   {
      // The method is looked up by name at run time; a missing method or a failing call is
      // ignored, and a null view is skipped.
      if (webView != null)
      {
         try
         {
            WebView.class.getMethod(name).invoke(webView);
         }
         catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e)
         {
         }
      }
   }

   /**
    * Replaces the refresh button with the progress layout; onPageFinished restores it by setting
    * the action view to null.
    */
   protected final void updateRefreshIcon()
   {
      if (this.refreshItem != null)
      {
         MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
      }
   }

   /**
    * Answers storage and geolocation requests from page content.
    */
   final class ChromeClient extends WebChromeClient
   {
      private ChromeClient()
      {
      }

      public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
      {
         // Grants twice the page's estimate whatever the current quota; an estimate of 5 MB yields
         // a 10 MB quota.
         quotaUpdater.updateQuota(estimatedSize * 2L);
      }

      public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
      {
         // The second false in every invoke keeps the answer from being remembered, so each prompt
         // is decided anew.
         if (Html41316.this.geolocationEnabled)
         {
            // Both permissions must already be granted; otherwise they are requested.
            if (ContextCompat.checkSelfPermission(Html41316.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html41316.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
               callback.invoke(origin, true, false);
            }
            else
            {
               // Kept so that the dialog listeners or onRequestPermissionsResult can answer this
               // same prompt later.
               Html41316.this.pendingGeoCallback = callback;
               Html41316.this.pendingGeoOrigin = origin;
               // If the system needs no explanation for either permission, it asks at once;
               // otherwise the dialog below explains first.
               if (!ActivityCompat.shouldShowRequestPermissionRationale(Html41316.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html41316.this, Manifest.permission.ACCESS_COARSE_LOCATION))
               {
                  // Request code 1 is the one onRequestPermissionsResult matches to answer the
                  // pending prompt.
                  ActivityCompat.requestPermissions(Html41316.this, Html41316.locationPermissions, 1);
               }
               else
               {
                  String message = Html41316.this.getString(R.string.location_permission_request);
                  DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                  {
                     public final void onClick(DialogInterface dialog, int which)
                     {
                        // The negative button denies. The positive button asks the system, and
                        // the answer arrives in onRequestPermissionsResult.
                        switch (which)
                        {
                           case DialogInterface.BUTTON_NEGATIVE:
                              Html41316.this.pendingGeoCallback.invoke(Html41316.this.pendingGeoOrigin, false, false);
                              break;
                           // After the request, the case falls into default and does nothing more.
                           case DialogInterface.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(Html41316.this, Html41316.locationPermissions, 1);
                           default:
                              break;
                        }
                     }
                  };
                  DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                  {
                     public final void onCancel(DialogInterface dialog)
                     {
                        // Dismissing the dialog with Back or an outside tap denies the origin just
                        // as the negative button does.
                        Html41316.this.pendingGeoCallback.invoke(Html41316.this.pendingGeoOrigin, false, false);
                     }
                  };
                  // One click listener serves both buttons and tells them apart by the which
                  // argument.
                  new AlertDialog.Builder(Html41316.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
               }
            }
         }
         else
         {
            callback.invoke(origin, false, false);
         }

      }
   }

   /**
    * Decides for every navigation whether the WebView loads it, and reports failed main-page
    * loads.
    */
   final class PageClient extends WebViewClient
   {
      /**
       * Last link handled or loaded; the about:blank branch of handleUrl returns to it after a
       * failed load.
       */
      String lastUrl = "";

      private PageClient()
      {
      }

      /**
       * Acts only when the failing URL equals currentUrl, so failed subresources are ignored. The
       * page is swapped for about:blank, and the dialog appears only if the activity is resumed
       * and not finishing.
       */
      private void showConnectionError(final WebView view, String url)
      {
         if (Html41316.this.currentUrl != null && Html41316.this.currentUrl.equals(url))
         {
            view.loadUrl("about:blank");
            if (Html41316.this.resumed && !Html41316.this.isFinishing())
            {
               AlertDialog.Builder builder = new AlertDialog.Builder(Html41316.this);
               builder.setTitle("No Internet connection");
               builder.setMessage("Please check your connection and try again.");
               builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
               {
                  public final void onClick(DialogInterface dialog, int which)
                  {
                     if (Html41316.this.currentUrl != null)
                     {
                        // Reads currentUrl at click time; about:blank never replaces it, so this
                        // is still the page that failed.
                        view.loadUrl(Html41316.this.currentUrl);
                     }

                  }
               });
               builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
               {
                  public final void onClick(DialogInterface dialog, int which)
                  {
                     dialog.dismiss();
                  }
               });
               builder.create().show();
            }
         }

      }

      /**
       * Returns true when the activity started. On any exception it shows the errorId toast unless
       * errorId is 0, then returns false. handleUrl ignores the result and reports the link as
       * handled either way.
       */
      private boolean startIntentForUri(String action, Uri uri, int errorId)
      {
         this.lastUrl = uri.toString();

         try
         {
            Intent intent = new Intent(action, uri);
            Html41316.this.startActivity(intent);
            return true;
         }
         catch (Exception e)
         {
            if (errorId != 0)
            {
               Toast.makeText(Html41316.this.getApplicationContext(), errorId, Toast.LENGTH_SHORT).show();
            }

            return false;
         }
      }

      /**
       * Same pattern as startIntentForUri, but builds the intent with IntentHelper.buildIntent and
       * always shows the no-app toast on failure.
       */
      private boolean openExternalIntent(Uri uri, String scheme)
      {
         this.lastUrl = uri.toString();

         try
         {
            Intent intent = IntentHelper.buildIntent(uri, scheme);
            Html41316.this.startActivity(intent);
            return true;
         }
         catch (Exception e)
         {
            Toast.makeText(Html41316.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            return false;
         }
      }

      /**
       * Returns true when the link is consumed and the WebView must not load it, false to let it
       * load. Branches are tried in order, so links accepted by UriHelper.isHandledLink win over
       * any scheme test below.
       */
      private boolean handleUrl(WebView view, Uri uri)
      {
         String scheme = uri.getScheme();
         String urlString = uri.toString();
         if (UriHelper.isHandledLink(uri))
         {
            if (!IntentHelper.openUri(Html41316.this, uri))
            {
               Toast.makeText(Html41316.this.getApplicationContext(), Html41316.this.getString(R.string.failed_to_open_url, UriHelper.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
            }

            this.lastUrl = uri.toString();
            return true;
         }
         else if ("tel".equals(scheme))
         {
            // ACTION_DIAL opens the dialer with the number filled in but places no call; the uri
            // is first rewritten by UriHelper.toDialUri.
            this.startIntentForUri(Intent.ACTION_DIAL, IntentBuilder.applyFlags(UriHelper.toDialUri(uri), 5432), R.string.dialer_not_available);
            return true;
         }
         else if (!Html41316.this.useCustomSchemes && ("sms".equals(scheme) || "smsto".equals(scheme)))
         {
            // Reached only when useCustomSchemes is off; with it on, sms links fall to the
            // custom-scheme branch.
            this.openExternalIntent(IntentBuilder.applyFlags(uri, 5432), scheme);
            return true;
         }
         else if ("mailto".equals(scheme))
         {
            this.startIntentForUri(Intent.ACTION_VIEW, IntentBuilder.applyFlags(uri, 5418), R.string.no_email_clients_configured);
            return true;
         }
         else if ("geo".equals(scheme))
         {
            this.startIntentForUri(Intent.ACTION_VIEW, IntentBuilder.applyFlags(uri, 5418), R.string.no_app_found_to_open_map_location);
            return true;
         }
         else if ("market".equals(scheme))
         {
            this.startIntentForUri(Intent.ACTION_VIEW, IntentBuilder.applyFlags(uri, 5432), R.string.no_app_found_to_open_market_link);
            return true;
         }
         else if ("vnd.youtube".equals(scheme))
         {
            this.startIntentForUri(Intent.ACTION_VIEW, IntentBuilder.applyFlags(uri, 5383), R.string.no_app_found_to_open_url);
            return true;
         }
         else if (Html41316.this.useCustomSchemes)
         {
            String link = null;
            Uri modifiedUri = null;

            try
            {
               // Web URLs return false from inside the try, so the WebView loads them itself.
               if (UriHelper.isWebUrl(uri))
               {
                  this.lastUrl = urlString;
                  return false;
               }

               // If this throws, modifiedUri stays null and the catch takes its last branch.
               modifiedUri = IntentBuilder.toExternalUri(uri);
               link = modifiedUri.toString();

               try
               {
                  IntentHelper.openUrl(view.getContext(), link);
               }
               catch (ActivityNotFoundException e)
               {
                  Toast.makeText(Html41316.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
               }

               this.lastUrl = link;
               return true;
            }
            catch (Exception e)
            {
               // The message depends on how far the try got: a web URL shows its display text, a
               // converted uri shows the converted name and records the link, and otherwise the
               // original name is shown.
               if (UriHelper.isWebUrl(uri))
               {
                  Toast.makeText(Html41316.this.getApplicationContext(), Html41316.this.getString(R.string.failed_to_open_url, UriHelper.toDisplayText(UriHelper.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
               }
               else if (modifiedUri != null)
               {
                  Toast.makeText(Html41316.this.getApplicationContext(), Html41316.this.getString(R.string.failed_to_open_url, UriHelper.getDisplayName(modifiedUri)), Toast.LENGTH_SHORT).show();
                  this.lastUrl = link;
                  return true;
               }
               else
               {
                  Toast.makeText(Html41316.this.getApplicationContext(), Html41316.this.getString(R.string.failed_to_open_url, UriHelper.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
               }

               this.lastUrl = urlString;
               return true;
            }
         }
         else if ("file:///android_asset/webkit/".equals(urlString))
         {
            // The asset folder's root URL loads inside the WebView.
            return false;
         }
         else if ("about:blank".equalsIgnoreCase(urlString))
         {
            // The blank page replaces a failed load; go back to the last link
            Uri lastUri = Uri.parse(this.lastUrl);
            // If the last link used one of these external schemes, handleUrl runs on it again to
            // reopen the other app; otherwise lastUrl is reloaded in the view. For example, a last
            // link starting "geo:" goes back through the geo branch.
            boolean reloadLastLink = false;
            if (lastUri != null)
            {
               String lastScheme = lastUri.getScheme();
               reloadLastLink = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
            }

            if (reloadLastLink)
            {
               this.handleUrl(view, lastUri);
            }
            else
            {
               view.loadUrl(this.lastUrl);
            }

            return true;
         }
         else
         {
            // Any other URL is recorded and loaded in place.
            this.lastUrl = urlString;
            return false;
         }
      }

      @TargetApi(24)
      public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
      {
         // API 24 and later call this overload; older releases use the string one below.
         return this.handleUrl(view, request.getUrl());
      }

      public final boolean shouldOverrideUrlLoading(WebView view, String url)
      {
         // A null or empty URL is recorded and consumed, so nothing loads.
         if (url != null && !url.equals(""))
         {
            return this.handleUrl(view, Uri.parse(url));
         }
         else
         {
            this.lastUrl = url;
            return true;
         }
      }

      public final void onLoadResource(WebView view, String url)
      {
      }

      public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
      {
         return super.shouldInterceptRequest(view, url);
      }

      public final void onPageStarted(WebView view, String url, Bitmap favicon)
      {
         // Skipping about:blank keeps currentUrl on the real page, so refresh and retry target the
         // page that failed.
         if (!url.equals("about:blank"))
         {
            Html41316.this.currentUrl = url;
         }

         Html41316.this.loading = true;
         Html41316.this.updateRefreshIcon();
      }

      public final void onPageFinished(WebView view, String url)
      {
         Html41316.this.loading = false;
         if (Html41316.this.refreshItem != null)
         {
            MenuItemCompat.setActionView(Html41316.this.refreshItem, null);
         }

         // Flushes cookies after each load. Clearing history on the blank page leaves canGoBack
         // false, so Back then leaves the activity.
         CookieSyncManager.getInstance().sync();
         if (url.equals("about:blank"))
         {
            view.clearHistory();
         }
      }

      @TargetApi(24)
      public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
      {
         error.getErrorCode();
         // showConnectionError compares this URL with currentUrl, so errors on subresources show
         // no dialog.
         this.showConnectionError(view, request.getUrl().toString());
      }

      public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
      {
         this.showConnectionError(view, failingUrl);
      }

      public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
      {
         // The view is destroyed and dropped; returning true tells the system the app handled the
         // crash, so it keeps running without a page.
         if (Html41316.this.webView != null)
         {
            Html41316.this.webView.destroy();
            Html41316.this.webView = null;
         }

         return true;
      }
   }

   protected String getActivityTitleForAnalytics()
   {
      // Reuses the toolbar title resource as the analytics title.
      return this.getString(R.string.Html41316_activity_title);
   }

   protected String getActivityTypeForAnalytics()
   {
      return "HTML Archive";
   }

   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   public String[] getParentClassNamesArray()
   {
      // Candidate parent activities come from a string-array resource.
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   protected boolean isDetailActivity()
   {
      return false;
   }

   protected boolean isParentReachable()
   {
      return parentHelper.isParentReachable(this, "material");
   }

   protected boolean isToolbarEnabled()
   {
      return true;
   }

   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * super.onCreate runs first; both clients are attached before any loadUrl, so the first
    * navigation already goes through PageClient.
    */
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      if (this.customColor == -1)
      {
         this.customColor = ThemeColors.resolveColor(this);
      }

      this.setToolbarTitle(R.string.Html41316_activity_title);
      // The sync manager must exist before onResume, onPause and onPageFinished call
      // CookieSyncManager.getInstance().
      CookieSyncManager.createInstance(this);
      this.webView = this.findViewById(R.id.webView1);
      this.webView.setWebChromeClient(new ChromeClient());
      if (this.geolocationEnabled)
      {
         this.webView.getSettings().setGeolocationEnabled(true);
      }

      this.webView.setWebViewClient(new PageClient());
      this.webView.getSettings().setJavaScriptEnabled(true);
      this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      this.webView.getSettings().setLightTouchEnabled(true);
      this.webView.getSettings().setDatabaseEnabled(true);
      // Web database files go under the app's own data folder, built from its package name.
      this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
      this.webView.getSettings().setDomStorageEnabled(true);
      CookieManager.getInstance().setAcceptCookie(true);
      CookieManager.getInstance();
      CookieManager.setAcceptFileSchemeCookies(true);

      if (Build.VERSION.SDK_INT >= 21)
      {
         // The compatibility mixed-content mode lets some insecure content load into secure
         // pages.
         this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
         CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
      }

      if (Build.VERSION.SDK_INT > 7)
      {
         this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      }

      // Zoom controls are never drawn; when zoomEnabled is true, zooming works by pinch only.
      this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
      this.webView.getSettings().setDisplayZoomControls(false);
      this.webView.getSettings().setSupportZoom(this.zoomEnabled);
      this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
      this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
      this.webView.setDownloadListener(new DownloadListener()
      {
         // Downloads are handed to an app for the URL and MIME type; if none accepts, the URL goes
         // to IntentHelper.openUrl.
         public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
         {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimetype);

            try
            {
               Html41316.this.startActivity(intent);
            }
            catch (ActivityNotFoundException e)
            {
               IntentHelper.openUrl(Html41316.this.webView.getContext(), url);
            }

         }
      });

      String assetName = "";
      Intent intent = this.getIntent();
      if (intent != null)
         assetName = intent.getStringExtra("com.dalrelin.popularringtones.NAVIGATION_PAGE");

      // A missing, empty or ".."-bearing name falls through, so a valid page extra takes priority
      // over saved state even on recreation.
      if (assetName != null && !assetName.equals("") && isWithinAssetFolder(assetName))
      {
         assetName = "file:///android_asset/Html41316" + assetName;
         this.webView.loadUrl(assetName);
      }
      else if (savedInstanceState != null)
      {
         this.webView.restoreState(savedInstanceState);
      }
      else
      {
         // First launch with no page extra loads the default URL from a string resource.
         assetName = this.getString(R.string.Html41316_webview_content);
         this.webView.loadUrl(assetName);
      }
   }

   public boolean onCreateOptionsMenu(Menu menu)
   {
      this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
      // If the menu is built after a load started, the spinner is applied now, since onPageStarted
      // found no item.
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.loading)
      {
         this.updateRefreshIcon();
      }

      return super.onCreateOptionsMenu(menu);
   }

   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
   }

   public void onDestroy()
   {
      super.onDestroy();
   }

   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      // The Back key walks the WebView history before leaving the activity; with the view gone
      // after a renderer crash, it leaves at once.
      if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack())
      {
         this.webView.goBack();
         return true;
      }
      else
      {
         return super.onKeyDown(keyCode, event);
      }
   }

   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Refresh prefers currentUrl because after a failure the view shows about:blank, and reload
      // would only reload the blank page.
      if (item.getItemId() == R.id.refresh)
      {
         if (this.webView != null)
         {
            if (this.currentUrl != null)
            {
               this.webView.loadUrl(this.currentUrl);
            }
            else
            {
               this.webView.reload();
            }
         }

         return true;
      }
      else
      {
         return super.onOptionsItemSelected(item);
      }
   }

   public void onPause()
   {
      // Clearing resumed keeps the connection-error dialog from appearing while the activity is
      // paused.
      super.onPause();
      this.callWebViewMethod("onPause");
      CookieSyncManager.getInstance().stopSync();
      this.resumed = false;
   }

   /**
    * The same pair checked in ChromeClient, requested together under code 1.
    */
   private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      // Results for other request codes, or with no prompt pending, go to the superclass. Results
      // [granted, denied] deny the origin, and an empty array from a cancelled request also denies
      // it.
      if (requestCode == 1 && this.pendingGeoCallback != null && this.pendingGeoOrigin != null)
      {
         // Granted only if there is at least one result and all are granted
         boolean granted = grantResults.length > 0;

         for (int grantResult : grantResults)
         {
            // A single refusal denies the origin.
            if (grantResult != PackageManager.PERMISSION_GRANTED)
            {
               granted = false;
               break;
            }
         }

         // The prompt is answered once, then cleared so a later result cannot answer it again.
         this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
         this.pendingGeoCallback = null;
         this.pendingGeoOrigin = null;
      }
      else
      {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

   }

   public void onResume()
   {
      super.onResume();
      // Resumes the WebView, restarts cookie syncing and marks the activity resumed.
      this.callWebViewMethod("onResume");
      CookieSyncManager.getInstance().startSync();
      this.resumed = true;
   }

   public void onSaveInstanceState(Bundle outState)
   {
      if (this.webView != null)
      {
         // Saves WebView history; onCreate restores it only when no valid page extra is present.
         this.webView.saveState(outState);
      }

   }

   public void onStart()
   {
      super.onStart();
   }

   public void onStop()
   {
      super.onStop();
   }

   protected void setContentView()
   {
      // The layout must contain webView1, which onCreate looks up.
      this.setContentView(R.layout.webview_main);
   }
}
