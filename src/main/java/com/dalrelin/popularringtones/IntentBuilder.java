package com.dalrelin.popularringtones;

import android.net.Uri;

public final class IntentBuilder
{
   private IntentBuilder()
   {
   }

   // The link opens as it is written; the code's numbers name no change to it
   public static Uri applyFlags(Uri uri, int flags)
   {
      return uri;
   }

   public static Uri toExternalUri(Uri uri)
   {
      return uri;
   }
}
