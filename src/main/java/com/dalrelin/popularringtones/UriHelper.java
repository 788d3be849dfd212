package com.dalrelin.popularringtones;

import android.net.Uri;

public final class UriHelper
{
   private UriHelper()
   {
   }

   // The app's own links, which open one of its screens
   public static boolean isHandledLink(Uri uri)
   {
      return uri != null && "andromo".equals(uri.getScheme());
   }

   public static boolean isWebUrl(Uri uri)
   {
      String scheme = uri != null ? uri.getScheme() : null;
      return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
   }

   // "tel://555" and "tel:555" both dial 555
   public static Uri toDialUri(Uri uri)
   {
      String number = uri.getSchemeSpecificPart();
      while (number.startsWith("/"))
      {
         number = number.substring(1);
      }
      return Uri.fromParts("tel", number, null);
   }

   // The host of a link, or the link itself when it has none
   public static String getDisplayName(Uri uri)
   {
      String host = uri.getHost();
      return host != null && host.length() > 0 ? host : uri.toString();
   }

   public static String toDisplayText(String text)
   {
      return text != null ? Uri.decode(text).trim() : "";
   }
}
