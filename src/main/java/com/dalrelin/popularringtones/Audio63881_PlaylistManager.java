/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a larger playlist from the current one plus four string-array resources, and SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so static readers such as isExpanding can report progress to other
 * components without a service instance. Results go out as local broadcasts carrying the file
 * name, playlist id or status. A loaded or expanded playlist becomes the static current playlist
 * that later EXPAND and SAVE requests use. CANCEL is caught in onStartCommand on the main thread
 * and flags the running loader or expander.
 */
package com.dalrelin.popularringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio63881_PlaylistManager extends IntentService {
  /**
   * Shared by every instance of the service and by static callers. It is set after a successful
   * LOAD or EXPAND and read as the source for EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
   * the worker thread. Nothing in this class clears it once set.
   */
  private volatile boolean cancelled;
  /**
   * Held in a field so onStartCommand and onDestroy can mark an in-flight load or save as
   * cancelled from another thread.
   */
  private volatile Playlist.Loader loader;
  private volatile Playlist.Expander expander;
  /**
   * Mirrors the last value written by setStatus. Broadcasts and onDestroy read this copy rather
   * than the preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcaster;

  public Audio63881_PlaylistManager() {
    super(Audio63881_PlaylistManager.class.getSimpleName());
  }

  /**
   * The zero maximum age makes loadPlaylist skip the staleness check, so the file is accepted
   * however old it is. A LOAD intent without this extra gets a one-day limit instead.
   */
  static Intent createLoadIntent(final Context ctx, final String fileName) {
    Intent intent = new Intent("com.dalrelin.popularringtones.Audio63881.PlaylistManager.action.LOAD", null, ctx,
        Audio63881_PlaylistManager.class);
    intent.putExtra("com.dalrelin.popularringtones.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.dalrelin.popularringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the playlist only when the loader finished without cancellation or failure and the
   * data passes the age check. Otherwise it returns null and sets STALE, NOT_FOUND or
   * ERROR_LOADING. For a cancelled or failed load it leaves the status as the caller set it, so
   * onHandleIntent decides what to report.
   */
  private Playlist loadPlaylist(final String fileName, long maxAgeMilliseconds) {
    Playlist p = null;
    loader = new Playlist.Loader();
    if (loader != null) {
      try {
        // Taken before loading, so a loadedAtMillis later than this gives a negative difference,
        // which the age check treats as stale.
        long now = System.currentTimeMillis();
        loader.load(this, fileName);
        long loadDiff = now - loader.loadedAtMillis;
        if (!loader.isCancelled() && loader.state != Playlist.Loader.State.FAILED) {
          // With the default one-day limit of 86400000 ms, data stamped 172800000 ms before now
          // gives a difference over the limit and is marked STALE. A limit of zero or less turns
          // the check off.
          if (maxAgeMilliseconds > 0 && (loadDiff < 0 || loadDiff > maxAgeMilliseconds)) {
            // discard stale playlist
            setStatus(PlaylistStatus.STALE);
          } else {
            p = new Playlist(loader, this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the new playlist here, before onHandleIntent makes it current
            // and broadcasts it.
            AudioService.onPlaylistLoaded(p);
          }
        }
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return p;
  } // loadPlaylist()

  /**
   * Reads the status persisted by storeStatus, giving UNKNOWN when nothing has been stored yet. It
   * works from any context, so callers need no reference to the running service.
   */
  static PlaylistStatus readStatus(ContextWrapper ctx) {
    PlaylistStatus s = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = ctx.getSharedPreferences("com.dalrelin.popularringtones.Audio63881.PlaylistManager",
        Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return s;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist p) {
    currentPlaylist = p;
  }

  /**
   * On success it sets SAVED and sends a PLAYLIST_SAVED broadcast. A null playlist, a null or
   * empty file name, or an IOException all fall through to ERROR_SAVING and an ERROR broadcast.
   */
  private void savePlaylist(final Playlist p, final String fileName) {
    if (p != null && fileName != null && !"".equals(fileName)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.Loader(p);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
        return;
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  } // savePlaylist()

  /**
   * Sends the current status name so receivers can tell, for example, CANCELLED_LOADING from
   * ERROR_LOADING. Load failures pass the file name and expand failures the source playlist id; a
   * null argument leaves that extra out.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.dalrelin.popularringtones.Audio63881.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.dalrelin.popularringtones.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      errorIntent.putExtra("com.dalrelin.popularringtones.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      errorIntent.putExtra("com.dalrelin.popularringtones.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcaster.sendBroadcast(errorIntent);
  } // broadcastError()

  private void broadcastSaved(String fileName) {
    Intent savedIntent = new Intent();
    savedIntent.setAction("com.dalrelin.popularringtones.Audio63881.PlaylistManager.broadcast.PLAYLIST_SAVED");
    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    savedIntent.putExtra("com.dalrelin.popularringtones.PlaylistManager.extra.FILENAME", fileName);
    broadcaster.sendBroadcast(savedIntent);
  } // broadcastSaved()

  /**
   * Returns true if playlist expansion is in progress, otherwise false.
   *
   * @return true if playlist expansion in progress
   */
  static boolean isExpanding(ContextWrapper ctx) {
    PlaylistStatus s = readStatus(ctx);
    return (s == PlaylistStatus.EXPANDING);
  } // isExpanding()

  /**
   * Returns true if playlist load or expansion is in progress, otherwise false.
   *
   * @return true if playlist load or expansion in progress
   */
  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus s = readStatus(ctx);
    return (s == PlaylistStatus.LOADING ||
        s == PlaylistStatus.EXPANDING);
  } // isLoadingOrExpanding()

  /**
   * Returns true if playlist save or expansion is in progress, otherwise false.
   *
   * @return true if playlist save or expansion in progress
   */
  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus s = readStatus(ctx);
    return (s == PlaylistStatus.SAVING ||
        s == PlaylistStatus.EXPANDING);
  } // isSavingOrExpanding()

  /**
   * Returns the same name that readStatus and storeStatus open, so other code can read the status
   * preferences directly.
   */
  public static String getPreferencesName() {
    return "com.dalrelin.popularringtones.Audio63881.PlaylistManager";
  }

  /**
   * Every status change goes through here, keeping the field and the persisted copy in step.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    storeStatus("STATUS", status);
  } // setStatus()

  private void storeStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences("com.dalrelin.popularringtones.Audio63881.PlaylistManager",
        MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString(key, status.name());
        // commit writes synchronously, so a readStatus call right after setStatus returns sees the
        // new value.
        ed.commit();
      }
    }
  } // storeStatus()

  @Override
  public void onCreate() {
    super.onCreate();
    // Create and hold a LocalBroadcastManager instance in a field, so
    // that we don't incur the expensive creation process later on.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      // Runs on the main thread, so a CANCEL reaches the loader and expander even while the worker
      // thread is busy. The intent is still handed to super, which queues it for onHandleIntent,
      // where it does nothing.
      if (action != null && action.equals("com.dalrelin.popularringtones.Audio63881.PlaylistManager.action.CANCEL")) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.Loader.State.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // While the service status is SAVING the loader is left alone. Otherwise a loader still
    // loading or saving is marked cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.state == Playlist.Loader.State.LOADING || loader.state == Playlist.Loader.State.SAVING) {
          loader.state = Playlist.Loader.State.CANCELLED;
        }
      }
    }
    if (expander != null) {
      // Only an expander that is queued or running gets cancelled; a finished one is left as is.
      if (expander.state == Playlist.Expander.State.RUNNING || expander.state == Playlist.Expander.State.QUEUED) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.dalrelin.popularringtones.Audio63881.PlaylistManager.action.LOAD".equals(action)) {
        // Set first so isLoadingOrExpanding reports true for the whole request, including the
        // empty file name case.
        setStatus(PlaylistStatus.LOADING);
        final String fileName = intent.getStringExtra("com.dalrelin.popularringtones.PlaylistManager.extra.FILENAME");
        final long maxAgeMilliseconds = intent
            .getLongExtra("com.dalrelin.popularringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
                86400000L);
        if (fileName == null || "".equals(fileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        } else {
          final Playlist p = loadPlaylist(fileName, maxAgeMilliseconds);
          // Cancellation is checked before the null result, since a cancelled load also returns
          // null and must be reported as CANCELLED_LOADING rather than not loaded.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          } else if (p == null) {
            // Covers stale, missing, unreadable and failed files. The STATUS extra carries
            // whichever status loadPlaylist left.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.dalrelin.popularringtones.Audio63881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra("com.dalrelin.popularringtones.PlaylistManager.extra.STATUS", status.name());
            notLoadedIntent.putExtra("com.dalrelin.popularringtones.PlaylistManager.extra.FILENAME", fileName);
            broadcaster.sendBroadcast(notLoadedIntent);
          } else {
            if (p != null) {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.dalrelin.popularringtones.Audio63881.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Made current before the broadcast, so a receiver that calls getCurrentPlaylist
              // gets the playlist whose id it was sent.
              setCurrentPlaylist(p);
              loadedIntent.putExtra("com.dalrelin.popularringtones.PlaylistManager.extra.FILENAME", fileName);
              loadedIntent.putExtra("com.dalrelin.popularringtones.PlaylistManager.extra.PLAYLIST_ID", p.id);
              broadcaster.sendBroadcast(loadedIntent);
            }
          }
        }
      } else if ("com.dalrelin.popularringtones.Audio63881.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND works on whatever LOAD or an earlier EXPAND made current. With none, it ends as
        // ERROR_EXPANDING with no playlist id.
        Playlist src = Audio63881_PlaylistManager.getCurrentPlaylist();
        final String srcListId = src != null ? src.id : null;
        if (src != null) {
          final int filesResId = intent.getIntExtra("com.dalrelin.popularringtones.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra("com.dalrelin.popularringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId = intent.getIntExtra("com.dalrelin.popularringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId = intent.getIntExtra("com.dalrelin.popularringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String fileName = intent.getStringExtra("com.dalrelin.popularringtones.PlaylistManager.extra.FILENAME");
          Playlist p = null;
          // Saving follows only when the extra asks for it and the file name is not empty.
          boolean saveAfterExpanding = !"".equals(fileName) && intent
              .getBooleanExtra("com.dalrelin.popularringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          if (cancelled) {
            // Reported below as CANCELLED_EXPANDING, once
          } else if (src != null) {
            Resources res = getResources();
            if (res != null) {
              // The expander starts from the source's id, source name, source id, title,
              // description and track type. It then takes the four resource string arrays to build
              // a new playlist.
              expander = new Playlist.Expander(src.id, src.sourceName);
              if (expander != null) {
                String[] filesList = res.getStringArray(filesResId);
                String[] titlesList = res.getStringArray(titlesResId);
                String[] descriptionsList = res.getStringArray(descriptionsResId);
                String[] trackTypesList = res.getStringArray(trackTypesResId);
                expander.sourceId = src.sourceId;
                expander.title = src.title;
                expander.description = src.description;
                expander.trackType = src.trackType;
                p = expander.withResources(filesList, titlesList, descriptionsList, trackTypesList)
                    .build();
              }
            }
          }
          // Cancellation, before or during the expansion, takes precedence over a null result,
          // matching the LOAD branch.
          if (cancelled || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, srcListId);
          } else if (p == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, srcListId);
          } else {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the source playlist, while the expanded one replaces it as
            // current below.
            AudioService.onPlaylistExpanded(src);
            if (p != null) {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.dalrelin.popularringtones.Audio63881.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(p);
              loadedIntent.putExtra("com.dalrelin.popularringtones.PlaylistManager.extra.PLAYLIST_ID", p.id);
              broadcaster.sendBroadcast(loadedIntent);
            }
            if (saveAfterExpanding) {
              // Runs on the same worker thread, so the status moves from EXPANDED to SAVING and
              // then to SAVED or ERROR_SAVING before the next queued intent starts.
              savePlaylist(p, fileName);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, srcListId);
        }
      } else if ("com.dalrelin.popularringtones.Audio63881.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current when this intent is handled, reflecting every LOAD or
        // EXPAND handled earlier in the queue.
        Playlist p = Audio63881_PlaylistManager.getCurrentPlaylist();
        final String fileName = intent.getStringExtra("com.dalrelin.popularringtones.PlaylistManager.extra.FILENAME");
        savePlaylist(p, fileName);
      } else if ("com.dalrelin.popularringtones.Audio63881.PlaylistManager.action.CANCEL".equals(action)) {
        // Nothing to do here
      }
    }
  }

}
