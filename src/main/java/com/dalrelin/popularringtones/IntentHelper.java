package com.dalrelin.popularringtones;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class IntentHelper
{
   private IntentHelper()
   {
   }

   /**
    * Opens the screen that an app link names, "andromo://Html41316/page2.html" for example, with
    * the rest of the path as its page. Returns false when the app has no such screen.
    */
   public static boolean openUri(Context context, Uri uri)
   {
      String screen = uri.getHost();
      if (screen == null || screen.length() == 0)
      {
         return false;
      }
      Intent intent = new Intent();
      intent.setClassName(context, context.getPackageName() + "." + screen);
      String page = uri.getPath();
      if (page != null && page.length() > 1)
      {
         intent.putExtra("com.dalrelin.popularringtones.NAVIGATION_PAGE", page);
      }
      if (context.getPackageManager().resolveActivity(intent, 0) == null)
      {
         return false;
      }
      context.startActivity(intent);
      return true;
   }

   // Lets ActivityNotFoundException through to the caller
   public static void openUrl(Context context, String url)
   {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      if (!(context instanceof Activity))
      {
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }
      context.startActivity(intent);
   }

   // An sms or smsto link opens the messaging app on the number, with the link's body as text
   public static Intent buildIntent(Uri uri, String scheme)
   {
      // Kept encoded until split, so an encoded "&" or "?" stays inside the body
      String ssp = uri.getEncodedSchemeSpecificPart();
      int query = ssp.indexOf('?');
      String number = Uri.decode(query >= 0 ? ssp.substring(0, query) : ssp);
      Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null));
      if (query >= 0)
      {
         String body = Uri.parse("sms://x?" + ssp.substring(query + 1)).getQueryParameter("body");
         if (body != null)
         {
            intent.putExtra("sms_body", body);
         }
      }
      return intent;
   }
}
