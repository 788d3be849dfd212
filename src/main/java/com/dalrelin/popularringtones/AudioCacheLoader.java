package com.dalrelin.popularringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AudioCacheLoader extends IntentService {
  /**
   * Both fields are used from the main thread in onStartCommand and onDestroy, and from the worker
   * thread in onHandleIntent.
   */
  private LocalBroadcastManager broadcaster;
  private volatile Cancelable cancelable;

  public AudioCacheLoader() {
    super(AudioCacheLoader.class.getSimpleName());
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Create and hold a LocalBroadcastManager instance in a field, so
    // that we don't incur the expensive creation process later on.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    if (cancelable != null) {
      cancelable.cancel();
      cancelable = null;
    }
    super.onDestroy();
  }

  /**
   * This method is invoked on the worker thread with a request to process.
   * Only one Intent is processed at a time, but the processing happens on a
   * worker thread that runs independently from other application logic.
   * So, if this code takes a long time, it will hold up other requests to
   * the same IntentService, but it will not hold up anything else.
   * When all requests have been handled, the IntentService stops itself,
   * so you should not call {@link #stopSelf}.
   *
   * @param intent The value passed to {@link
   *               android.content.Context#startService(Intent)}.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    Intent bkgdIntent = null;
    final String fileName = intent.getStringExtra("com.dalrelin.popularringtones.extra.FILENAME");
    // A missing or empty FILENAME extra is reported as ERROR, with the request's extras echoed
    // back to the receiver.
    if (fileName == null || fileName.length() <= 0) {
      // Broadcast error
      bkgdIntent = new Intent();
      bkgdIntent.setAction("com.dalrelin.popularringtones.AudioCacheLoader.broadcast.ERROR");
      bkgdIntent.addCategory(Intent.CATEGORY_DEFAULT);
      if (intent != null) {
        bkgdIntent.putExtras(intent.getExtras());
      }
      // Send it
      broadcaster.sendBroadcast(bkgdIntent);
      return;
    }

    try {
      // A fresh Cancelable per request, so a cancel aimed at an earlier request does not stop this
      // one. It is read back from a local, since onDestroy may clear the field during the load.
      final Cancelable requestCancelable = new BasicCancelable();
      cancelable = requestCancelable;
      // Load the file into the audio cache
      AudioCacheMap audioCacheMap = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
      // Passing the Cancelable lets a CANCEL arriving on the main thread stop the load partway
      // through.
      audioCacheMap.load(this, fileName, requestCancelable);
      if (requestCancelable.isCanceled()) {
        // Broadcast cancelled
        bkgdIntent = new Intent();
        bkgdIntent.setAction("com.dalrelin.popularringtones.AudioCacheLoader.broadcast.CANCELLED");
        bkgdIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
          bkgdIntent.putExtras(intent.getExtras());
        }
        bkgdIntent.putExtra("com.dalrelin.popularringtones.extra.FILENAME", fileName);
        // Send it
        broadcaster.sendBroadcast(bkgdIntent);
        return;
      }
      // Save the map for later use
      AudioCacheService.putCacheMap(fileName, audioCacheMap);
      // Broadcast completion
      bkgdIntent = new Intent();
      bkgdIntent.setAction("com.dalrelin.popularringtones.AudioCacheLoader.broadcast.LOADED");
      bkgdIntent.addCategory(Intent.CATEGORY_DEFAULT);
      if (intent != null) {
        bkgdIntent.putExtras(intent.getExtras());
      }
      // Send it
      broadcaster.sendBroadcast(bkgdIntent);
      return;
    } catch (FileNotFoundException fnfe) {
      // Broadcast file not found
      bkgdIntent = new Intent();
      bkgdIntent.setAction("com.dalrelin.popularringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      bkgdIntent.addCategory(Intent.CATEGORY_DEFAULT);
      if (intent != null) {
        bkgdIntent.putExtras(intent.getExtras());
      }
      // Send it
      broadcaster.sendBroadcast(bkgdIntent);
      return;
    } catch (IOException ioe) {
      // Any other IOException falls through to the ERROR broadcast below.
      ioe.printStackTrace();
    }
    // Broadcast error
    bkgdIntent = new Intent();
    bkgdIntent.setAction("com.dalrelin.popularringtones.AudioCacheLoader.broadcast.ERROR");
    bkgdIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (intent != null) {
      bkgdIntent.putExtras(intent.getExtras());
    }
    // Send it
    broadcaster.sendBroadcast(bkgdIntent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      // Handled in onStartCommand because the worker thread may be busy with a load. The CANCEL
      // intent is not queued, so onHandleIntent never sees it without a FILENAME extra.
      if (action != null && action.equals("com.dalrelin.popularringtones.AudioCacheLoader.action.CANCEL")) {
        if (cancelable != null) {
          cancelable.cancel();
        }
        stopSelf();
        return START_NOT_STICKY;
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
