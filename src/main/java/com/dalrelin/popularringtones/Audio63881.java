/*
 * Lists a fixed set of audio tracks, plays them through a bound audio service, and offers
 * per-track actions such as setting a ringtone, notification or alarm sound, sharing, caching and
 * showing track details. onStart binds the audio and cache services and registers four local
 * receivers; onStop unbinds and unregisters them, so receiver callbacks only arrive between those
 * two calls. The playlist is either built straight from resource arrays in onCreate or loaded and
 * expanded by a separate playlist manager service, whose broadcasts replace the playlist field,
 * resync the audio service and refresh the adapter. A background task reconciles cache entries
 * with the files on disk and with the service's playing state. Playback is stopped when the user
 * leaves the screen but kept across a rotation.
 */
package com.dalrelin.popularringtones;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Soundboard activity listing the tracks of its playlist.
 */
public class Audio63881 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

	/**
	 * Negative positions are dropped before anything changes; any other position starts that track
	 * through playTrack and then logs a Play analytics event.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) return; // Ignore
		playTrack(position);

		// Log event
		getSoundboardEventName();
		getActivityTitleForAnalytics();
		AnalyticsTracker.logEvent("Soundboard", "Play", "Audio63881");
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalrelin.popularringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.dalrelin.popularringtones.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * LOADED and EXPANDED run the same steps: note whether the service matches the old playlist,
	 * keep the old modes, swap in the manager's playlist, reapply the modes, resync the service,
	 * refresh the list and start a cache sync. Only LOADED saves again, and only EXPANDED hides
	 * the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalrelin.popularringtones.Audio63881.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {

				// Restore states we need to keep from the old playlist
				boolean serviceHasPlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						(audioService.getPlaylist().isSameAs(playlist)));
				// Read before the playlist field is replaced. getRepeatMode returns the stored
				// preference whenever the preferences can be opened, so the old playlist is only a
				// fallback.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Restore the persisted playlist
				Playlist tempPlaylist = Audio63881_PlaylistManager.getCurrentPlaylist();
				// A null result from the manager leaves the old playlist, the service and the list
				// as they were.
				if (tempPlaylist != null) {
					// Replace the current playlist
					playlist = tempPlaylist;

					// Set up states that are kept/stored separately from the playlist file
					playlist.repeatMode = repeatMode;
					// Repeat and shuffle are kept apart from the playlist file, so the loaded copy
					// is given the values read above.
					playlist.shuffleMode = shuffleMode;

					// Sync the new playlist with the service
					syncServicePlaylist(playlist);

					// refreshAdapter may also start the auto-play track or the first track if the
					// service is already bound.
					refreshAdapter();
					// The new items need checking against the cache, since cached copies may have
					// been deleted while the list was away.
					startCacheSync();

					// Save the loaded playlist again to preserve current state
					savePlaylist();

					// Uses the match taken before the swap: true when the service had no playlist
					// or held one equivalent to the old one, so a service busy with a different
					// playlist is not handed this one here.
					if (serviceHasPlaylist) {
						// Hand the new playlist to the service
						audioService.setPlaylist(playlist);
						audioService.playMode = 1;
					}
				}
			} else if ("com.dalrelin.popularringtones.Audio63881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Refresh the contents
				expandPlaylist();
			} else if ("com.dalrelin.popularringtones.Audio63881.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {

				// Restore states we need to keep from the old playlist
				boolean serviceHasPlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
							audioService.getPlaylist().isSameAs(playlist));
				// Same capture as in the LOADED branch, taken while the old playlist is still in
				// the field.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Restore the persisted playlist
				Playlist tempPlaylist = Audio63881_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null) {
					// Replace the current playlist
					playlist = tempPlaylist;

					// Set up states that are kept/stored separately from the playlist file
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync the new playlist with the service
					syncServicePlaylist(playlist);

					refreshAdapter();
					startCacheSync();

					// playMode 1 is the value every hand-over in this class sets on the service.
					if (serviceHasPlaylist) {
						// Hand the new playlist to the service
						audioService.setPlaylist(playlist);
						audioService.playMode = 1;
					}
				}

				// Ends the spinner that expandPlaylist started, whether or not the manager
				// produced a playlist.
				hideRefreshProgress();

			} else if ("com.dalrelin.popularringtones.Audio63881.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Ignore
			} else if ("com.dalrelin.popularringtones.Audio63881.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The extra must hold a PlaylistStatus constant name; valueOf throws
				// IllegalArgumentException for any other non-null string.
				final String statusName = intent.getStringExtra(
						"com.dalrelin.popularringtones.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					// Only a failed expansion has a visible effect, ending the spinner; any other
					// error status leaves the screen unchanged.
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	private static boolean defaultAutoPlay = true;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
			super();
		}

		// Registered for LOADED only: the loaded cache is checked against the files on disk
		@Override
		public void onReceive(Context context, Intent intent) {
			startCacheSync();
		}
	}

	/**
	 * Handles playback broadcasts from the audio service; each one is dropped unless this
	 * activity's playlist matches the service's, so events about another screen's playback never
	 * touch this list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlaylistPlaying()) {
				if ("com.dalrelin.popularringtones.broadcast.STATE_CHANGED".equals(action)) {
					@SuppressWarnings("unused")
					final String audioStateName = intent.getStringExtra(
							"com.dalrelin.popularringtones.extra.STATE");

					@SuppressWarnings("unused")
					final int playerTypeId = intent.getIntExtra(
							"com.dalrelin.popularringtones.extra.PLAYER_TYPE", 0);

					// The whole list is redrawn so each row's playing indicator follows the new
					// state.
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					// Playback seen to start scales the bar to the track and begins the progress
					// loop, replacing any loop still queued; -1 while preparing leaves the bar empty
					if (audioService.isPlaying() && (seekBar != null)) {
						seekBar.setMax(audioService.getDuration());
						seekBar.removeCallbacks(progressUpdater);
						seekBar.post(progressUpdater);
					}
				} else if ("com.dalrelin.popularringtones.broadcast.POSITION_CHANGED".equals(action)) {
					// Position broadcasts move the bar directly, outside the one-second
					// progressUpdater loop.
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra(
								"com.dalrelin.popularringtones.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						// The time label is looked up on first use and then kept in the field.
						if (currentTimeView == null) {
							currentTimeView = findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeText.format(seekPosition));
						}
					}
				} else if ("com.dalrelin.popularringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Nothing to do
				} else if ("com.dalrelin.popularringtones.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do
				} else if ("com.dalrelin.popularringtones.broadcast.ERROR".equals(action)) {
					// setTitleText also stores the message in statusText, which is saved with the
					// instance state and shown again after recreation.
					String errorMessage = intent.getStringExtra(
							"com.dalrelin.popularringtones.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTitleText(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Checks the playlist items against the cache, e.g. whether cached copies have been deleted.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Runs off the main thread and reads the activity's fields through audio; the Boolean
		 * result tells onPostExecute whether any cache entry changed and the list needs redrawing.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = audio.playlist;
			boolean updated = false;
			// With no playlist or no bound cache service nothing is checked and false is returned.
			if ((currentPlaylist != null) && (audio.cacheService != null)) {

				// Check for external storage
				boolean isStorageMounted = false;
				// Read-only storage counts as mounted because only the existence of each cached
				// file is tested.
				String externalStorageState = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
							Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
					isStorageMounted = true;
				}

				// Check for connectivity
				boolean isConnected = ConnectivityChecker.isConnected();

				// Check for currently playing item
				if (audio.audioService != null) {

					// Load current playing item and playing state
					boolean isPlayingPlaylist = audio.playlist.isSameAs(audio.audioService.getPlaylist());
					// When the service holds another playlist, AudioItem.empty() is used, so the
					// isPlaying test below depends on that item's url.
					AudioItem currentItem = isPlayingPlaylist ?
								audio.audioService.getCurrentItem() : AudioItem.empty();

					// Checking isCancelled on each pass lets the cancel(true) in onStop end the
					// scan early.
					int size = audio.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) break;
						AudioItem item = audio.playlist.getItem(i);
						if (item == null) continue;
						// The playing item is matched by normalizeUrl on both sides with case
						// ignored, so the same track written with differently formed URLs still
						// matches.
						String url = item.url;

						// Check if item is the playing item
						boolean isPlaying = (currentItem != null) &&
								(item.url != null) && (currentItem.url != null) &&
								AudioItem.normalizeUrl(item.url).equalsIgnoreCase(
										AudioItem.normalizeUrl(currentItem.url));

						// Load cached item
						if (audio.cacheService.contains(url)) {
							// Reconciles two fields: downloaded set but the file gone clears the
							// flag; state DOWNLOADED without the flag sets it when the file
							// exists, or resets the state to NONE when it does not.
							CacheItem cacheItem = audio.cacheService.getItem(url);

							if (cacheItem.downloaded) {
								// Was downloaded earlier
								boolean isCachedFileMissing = !(isStorageMounted &&
										audio.cachedFileExists(cacheItem.fileName));

								// For example, a cached file removed by the user while the entry
								// still says downloaded is reset here so the row no longer shows
								// it as cached.
								if (isCachedFileMissing) {
									// File copy has been deleted; remove cached data
									audio.cacheService.setItemFlag(url, false);
									updated = true;
								}
							} else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
								boolean isCachedFileMissing = !(isStorageMounted &&
										audio.cachedFileExists(cacheItem.fileName));

								if (!isCachedFileMissing) {
									audio.cacheService.setItemFlag(url, true);
								} else {
									// File copy not found; set to NONE
									audio.cacheService.setItemStatus(url, CacheItem.Status.NONE);
								}
								// Either path changes the stored flag or state, so a redraw is
								// needed.
								updated = true;
							}

							// The state comes from cacheItem as fetched before the flag or status
							// calls above.
							CacheItem.Status cacheState = cacheItem.state;

							// Queued items are only downloaded when connected
							if (isConnected && (cacheState == CacheItem.Status.QUEUED)) {
								// Live streams and items that are not downloadable are never
								// fetched even when queued.
								if (item.isDownloadable() && !item.trackType.isLiveStream()) {
									audio.cacheService.downloadIfNeeded(item.url);
								}
							// Only non-playing items should be set to STOPPED
							} else if (((cacheState == CacheItem.Status.PLAYING) ||
									(cacheState == CacheItem.Status.STREAMING)) &&
									(!isPlayingPlaylist || !isPlaying)) {
								// Leftover PLAYING or STREAMING marks on rows that are not playing
								// are turned into STOPPED.
								audio.cacheService.setItemStatus(url, CacheItem.Status.STOPPED);
								updated = true;
							}
						}

						// Only update state for playing item if
						// this playlist is actually playing
						if (!isPlayingPlaylist || !isPlaying) continue;

						// Make sure our state matches whether the audio engine is playing
						CacheItem.Status playingState;
						// Streaming and local playback get different states; a service that is
						// neither playing nor paused leaves this item's state as set above.
						if (audio.audioService.isPlaying()) {
							playingState = audio.audioService.isStreaming() ?
									CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
						} else {
							if (!audio.audioService.isPaused()) continue;
							playingState = CacheItem.Status.PAUSED;
						}
						// Example: the service is paused on the playing item, so its entry becomes
						// PAUSED even if it was stored as PLAYING.
						audio.cacheService.setItemStatus(url, playingState);
						updated = true;
					}
				// No playing items, so don't check for any
				} else {

					// Without a bound audio service only the file-presence checks run; queued
					// downloads and playing states are left alone.
					int size = audio.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) break;
						AudioItem item = audio.playlist.getItem(i);
						if (item == null) continue;
						String url = item.url;

						// Load cached item
						if (audio.cacheService.contains(url)) {
							CacheItem cacheItem = audio.cacheService.getItem(url);
							if (cacheItem.downloaded) {
								// Was downloaded earlier
								boolean isCachedFileMissing = !(isStorageMounted &&
										audio.cachedFileExists(cacheItem.fileName));

								if (isCachedFileMissing) {
									// File copy has been deleted; remove cached data
									audio.cacheService.setItemFlag(url, false);
									updated = true;
								}
							} else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
								boolean isCachedFileMissing = !(isStorageMounted &&
										audio.cachedFileExists(cacheItem.fileName));

								if (!isCachedFileMissing) {
									audio.cacheService.setItemFlag(url, true);
								} else {
									// File copy not found; set to NONE
									audio.cacheService.setItemStatus(url, CacheItem.Status.NONE);
								}
								updated = true;
							}
						}
					}
				}
			}
			// The boolean is boxed here and unboxed in onPostExecute.
			return updated;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The cast matches the Boolean that doInBackground returns.
			boolean updated = (Boolean) result;
			// A cancelled task or an unchanged cache causes no redraw.
			if (!isCancelled() && updated && (audio.recyclerView != null)) {
				// Notify adapter items have changed
				final RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Must be set before execute, since doInBackground dereferences it straight away;
		 * startCacheSync does this.
		 */
		Audio63881 audio;
	}

	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable asks
	 * it.
	 */
	private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

	/**
	 * Obtained in onCreate and used by onStart and onStop to register and unregister the
	 * receivers.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Each receiver field is non-null exactly while it is registered; onStart registers only when
	 * the field is null, so repeated starts never register twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private Audio63881.SetRingtoneReceiver ringtoneReceiver;
	private Audio63881.PlaylistManagerReceiver playlistReceiver;
	private Audio63881.AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Set in onCreate; the receivers and many handlers call recyclerView.getAdapter() without a
	 * null check on this field.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set only when the menu keeps its refresh item; while it is null, showRefreshProgress records
	 * the request in startProgressWhenReady instead.
	 */
	private MenuItem refreshItem;

	// Audio cache service
	private boolean cacheServiceBound;
	/**
	 * The bound cache service, or null while unbound; several context actions then fall back to
	 * sending intents to the cache service.
	 */
	private AudioCacheService cacheService;

	// Cache sync
	private Audio63881.CacheSyncTask cacheSyncTask;

	private AudioCacheApi playlistLoadTask;

	/**
	 * The layout inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the details dialog, saved across recreation and reapplied by a posted
	 * scrollTo once the dialog text is set.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are what dialog 2 shows; fillTrackInfo and the metadata listener fill
	 * them and they are saved and restored with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem; // Indicates which AudioItem we're currently downloading metadata for
	/**
	 * True while dialog 2 is meant to be showing; the OK button and cancel clear it, and onCreate
	 * uses it to choose a zero maximum age for the playlist load.
	 */
	boolean showingTrackInfo;
	/**
	 * The running metadata fetch, if any; cancelling the progress dialog and onDestroy both cancel
	 * it.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Compared by isNewStatus; a live stream whose URL equals this value is shown without fetching
	 * stream metadata.
	 */
	volatile String lastBadStatusUrl;

	// Flag to check setting for updating playlist automatically
	private boolean playlistExpandable;

	// Flag set to start playing the first track once the playlist and the service are ready
	private boolean pendingRefresh;

	/**
	 * Set from onRetainCustomNonConfigurationInstance, which the platform calls when the activity
	 * is recreated for a configuration change; onDestroy reads it to keep playback going, and
	 * onPause clears it.
	 */
	private boolean configChanging;
	/**
	 * A spinner request made before the options menu existed; onCreateOptionsMenu shows the
	 * spinner once refreshItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true when the playlist can be
	 * expanded.
	 */
	private boolean needRefreshAction;

	// Soundboard components
	private Playlist playlist;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;

	/**
	 * Only updated by onToolbarSwatchReady with a colour other than -1.
	 */
	private int toolbarColor;
	/**
	 * -1 means the theme has not been read yet; onCreate loads it once.
	 */
	int themeId = -1;
	/**
	 * The ringtone request code (1, 2 or 3) and item awaiting a permission answer; both are -1
	 * when nothing is pending and are reset on each denial, cancel or completion.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemPosition = -1;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Kept and reused so repeated repeat-mode toggles replace the shown text instead of queuing
	 * one toast after another.
	 */
	private Toast toast = null;
	private int lastPosition = -536870913;
	private int lastDuration = -536870913;

	// Display rotation at creation, to tell configuration changes from leaving the activity
	private int startRotation = -1;

	/**
	 * serviceStarting stops a second bind while one is under way; onStop resets both flags after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	/**
	 * Last text put in the title view, saved with the instance state and shown again by onCreate.
	 */
	private String statusText;

	/*
	 * Settings flags
	 */

	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1; whichever of
	 * onServiceConnected and refreshAdapter first sees both a playlist and the service plays it
	 * and resets it to -1.
	 */
	private int autoPlayIndex = -1;

	/**
	 * Set when the audio connection binds and cleared only in onDestroy, so it can outlive the
	 * binding after onServiceDisconnected.
	 */
	private AudioService audioService;

	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder serviceBinder) {
			// The binder carries a reference to the service instance; a null from get leaves
			// audioService null and skips the playlist sync below.
			ServiceBinder binder = (ServiceBinder) serviceBinder;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// If the playlist is not built yet, the sync and auto-play are left to refreshAdapter
			// once the playlist arrives.
			if ((playlist != null) && (audioService != null)) {
				// Sync playlist with service
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks adopts this activity's playlist, with auto-resume
				// turned off.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playMode = 1;
					audioService.setAutoResume(false);
				} else {
					// For an equivalent playlist the activity switches to the service's instance
					// so the rows show the position and state the service is actually using; a
					// different non-empty playlist in the service is left alone.
					boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
					if (isSamePlaylist) {
						playlist = servicePlaylist;
						audioService.playMode = 1;
						audioService.setAutoResume(false);

						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
						}
					}
				}

				// The auto-play track takes priority over pendingRefresh and clears both, so a
				// single connection starts at most one track.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					pendingRefresh = false;
					return;
				}

				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps the last instance until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder serviceBinder) {
			ServiceBinder binder = (ServiceBinder) serviceBinder;
			// A second connection handles the cache service, which must have its cache file loaded
			// before entries can be queried.
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			// Load history cache
			AudioCacheService cacheService = Audio63881.this.cacheService;
			String filename = "audio_cache.dat";
			if (filename.length() > 0) {

				// If a cache map is loaded, switch to the requested file if needed; otherwise load it
				if (cacheService.cacheMap != null) {
					// Check if we've changed from the last cache map we were using
					if (!filename.equals(cacheService.currentFilename)) {
						// Check if we loaded the cache with a file or not
						if ((cacheService.currentFilename == null) ||
								(cacheService.currentFilename.length() <= 0)) {
							cacheService.loadCache(filename, true);
						} else {
							// Store our current cache map in the Map before we replace it
							AudioCacheService.putCacheMap(cacheService.currentFilename,
									cacheService.cacheMap);
							cacheService.startSave(cacheService.currentFilename);

							// Load destination Map
							cacheService.loadCache(filename, false);
						}
					}
				} else {
					cacheService.loadCache(filename, false);
				}
			}

			// Merge the activity's own cache file
			cacheService = Audio63881.this.cacheService;
			// A second cache file is merged into the loaded one by AudioCacheLoader with
			// merge-and-delete set, but only when the service does not report it as not found and
			// it is not the file already in use.
			filename = "Audio63881_cache.dat";
			if ((filename.length() > 0) &&
					!AudioCacheService.isNotFound(cacheService, filename) &&
					!filename.equals(cacheService.currentFilename)) {
				Intent loaderIntent = new Intent(cacheService,
						AudioCacheLoader.class);
				loaderIntent.putExtra("com.dalrelin.popularringtones.extra.FILENAME",
						filename);
				loaderIntent.putExtra("com.dalrelin.popularringtones.extra.MERGE_AND_DELETE",
						true);
				cacheService.startService(loaderIntent);
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Clearing the flag lets onStart bind again on its next run.
			cacheServiceBound = false;
			playlistLoadTask = null;
		}
	};

	/**
	 * Each run flips the time label between visible and invisible and inverts timeVisible for the
	 * next run.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(
						timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});


	// Flag for toggling whether time is visible
	private boolean timeVisible;

	// Handler for posting UI updates
	private final Handler handler = new Handler();

	// Runnable to use to update the progress bar whenever playing
	private Runnable progressUpdater = new Runnable() {
		// Polls the service for the position and reschedules itself every 1000 ms while the
		// service is playing; once playback stops the loop ends until a STATE_CHANGED broadcast
		// posts it again.
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					// A position of -1 is written to the bar as it is and the label reads 0:00;
					// any other position is shown through TimeText.format.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						if (currentTimeView == null) {
							currentTimeView = findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeText.format(seekPosition));
						}
					} else {
						seekBar.setProgress(seekPosition);
						if (currentTimeView == null) {
							currentTimeView = findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text. Example: title Song, no album, artist A and year 1999 give Song (A,
	 * 1999); a remote item adds a space and its URL. With no title the URL alone is used, and with
	 * neither the empty string is passed to the listening_to string.
	 */
	private String buildListeningToText(AudioItem trackAsset) {
		String listeningToText = "";
		if (trackAsset != null) {
			String trackName = trackAsset.title;
			if ((trackName != null) && (trackName.length() > 0)) {
				String trackAlbum = trackAsset.album;
				String trackArtist = trackAsset.artist;
				String trackYear = trackAsset.year;
				boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
				boolean hasArtist = (trackArtist != null) &&
						(trackArtist.length() > 0);
				boolean hasYear = (trackYear != null) && (trackYear.length() > 0);
				// Album, artist and year are joined in that order with commas inside one pair of
				// brackets, skipping whichever are empty.
				if (hasAlbum || hasArtist || hasYear) {
					trackName += " (";
					if (hasAlbum) {
						trackName += trackAlbum;
						if (hasArtist) {
							trackName += ", " + trackArtist;
						}
						if (hasYear) {
							trackName += ", " + trackYear;
						}
					} else if (hasArtist) {
						trackName += trackArtist;
						if (hasYear) {
							trackName += ", " + trackYear;
						}
					} else if (hasYear) {
						trackName += trackYear;
					}
					trackName += ")";
				}
				if (trackAsset.isRemote()) {
					// The title is non-empty here, so a space always separates it from the URL.
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += trackAsset.url;
				}

				listeningToText = trackName;
			} else if ((trackAsset.url != null) && (trackAsset.url.length() > 0)) {
				listeningToText = trackAsset.url;
			}
		}
		return getString(R.string.listening_to, listeningToText);
	}

	/**
	 * Sets the playlist position first, then takes the item from the adapter; with no adapter, no
	 * item at that index or no service, only the position changes.
	 */
	private void playTrack(int trackNum) {
		if (playlist != null) playlist.setPosition(trackNum);

		// Get the track at the given position
		final RecyclerView.Adapter trackAdapter = recyclerView.getAdapter();
		AudioItem trackAsset = trackAdapter != null ?
				((PlaylistAdapter) trackAdapter).getItem(trackNum) : null;

		if ((trackAsset != null) && (audioService != null)) {
			// Sync playlist with service
			audioService.setPlaylist(playlist);
			audioService.playMode = 1;
			audioService.setAutoResume(false);

			// Send start intent
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.dalrelin.popularringtones.extra.TRACK_INDEX", trackNum);
			// The start intent makes the service play; binding afterwards is only needed when no
			// connection exists yet.
			startService(intent);

			// Cleared so the next setTitleText looks the title view up again.
			titleView = null;

			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int stringResId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(stringResId);
	}

	/**
	 * Checks run in order and each failure shows a toast and returns: storage mounted for writing,
	 * a playlist, a valid item, not a live stream, and telephony for the ringtone type. Only then
	 * is the work handed to SetRingtoneService.
	 */
	private void setAsRingtone(int itemNum, int ringtoneType) {

		// Check if external storage is mounted
		String ringtoneTypeName;
		boolean isStorageMounted =
				Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (!isStorageMounted) {
			ringtoneTypeName = getRingtoneTypeName(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = playlist.isValidPosition(itemNum) ? playlist.getItem(itemNum) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}

		if (item.trackType.isLiveStream()) {
			ringtoneTypeName = getRingtoneTypeName(ringtoneType);
			String message = getString(R.string.unable_to_set_live_stream,
							ringtoneTypeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		// Only the ringtone type needs a phone-capable device; notification and alarm sounds are
		// allowed on any device.
		if (!isPhoneCapable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}

		// Send start intent
		Intent intent = new Intent(this,
				SetRingtoneService.class);
		// The service receives the item, the playlist folder and the type; its outcome comes back
		// as the RINGTONE_SET or ERROR broadcasts that SetRingtoneReceiver listens for.
		intent.putExtra("com.dalrelin.popularringtones.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.dalrelin.popularringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.dalrelin.popularringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	private static String getSoundboardEventName() {
		return "soundboard_event";
	}

	/**
	 * The playlist is passed through the manager's static slot rather than the intent, so it must
	 * be set before startService; the manager later answers with PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		// Save modified playlist
		Intent intent = new Intent("com.dalrelin.popularringtones.Audio63881.PlaylistManager.action.SAVE",
				null, this, Audio63881_PlaylistManager.class);

		String filename = "Audio63881_playlist.json";
		intent.putExtra("com.dalrelin.popularringtones.PlaylistManager.extra.FILENAME", filename);

		// Hand the playlist to the playlist manager
		Audio63881_PlaylistManager.setCurrentPlaylist(playlist);

		// Save the playlist
		startService(intent);
	}

	/**
	 * Asks the manager to rebuild the playlist from the track resource arrays and save it
	 * afterwards; the expander carries the source name and current modes, and the manager answers
	 * with PLAYLIST_EXPANDED or an ERROR whose ERROR_EXPANDING status hides the spinner.
	 */
	private void expandPlaylist() {
		// Start Playlist Manager
		Intent intent = new Intent("com.dalrelin.popularringtones.Audio63881.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio63881_PlaylistManager.class);

		// The expander's playlist holds only the source, type, modes and owner class; the items
		// come from the resource IDs sent below.
		Playlist.Expander expander = new Playlist.Expander(this);
		expander.source = "Audio63881/playlist_0";
		expander.type = Playlist.Type.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// Hand the playlist to expand to the playlist manager
		Audio63881_PlaylistManager.setCurrentPlaylist(expander.build());

		final int filesResId = R.array.Audio63881_track_files;
		final int titlesResId = R.array.Audio63881_track_titles;
		final int descriptionsResId = R.array.Audio63881_track_descriptions;
		final int trackTypesResId = R.array.Audio63881_track_types;
		intent.putExtra("com.dalrelin.popularringtones.PlaylistManager.extra.FILES_RES_ID",
				filesResId);
		intent.putExtra("com.dalrelin.popularringtones.PlaylistManager.extra.TITLES_RES_ID",
				titlesResId);
		intent.putExtra("com.dalrelin.popularringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				descriptionsResId);
		intent.putExtra("com.dalrelin.popularringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				trackTypesResId);

		String filename = "Audio63881_playlist.json";
		intent.putExtra("com.dalrelin.popularringtones.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.dalrelin.popularringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner stays until the receiver sees EXPANDED or ERROR_EXPANDING, or onStop hides
		// it.
		showRefreshProgress();
	}

	/**
	 * Creates or updates the adapter for the current playlist, restores the saved scroll position,
	 * and may start the auto-play or first track when the service is already bound.
	 */
	private void refreshAdapter() {
		// Fail if the list items view has not been created
		if (recyclerView == null) return;

		// Create the adapter if it doesn't exist
		if (recyclerView.getAdapter() == null) {
			// The activity is passed as the adapter's context and as its click and context-menu
			// listeners.
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist));
		} else {
			// Reset the adapter with the new Playlist contents
			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter) adapter).setPlaylist(playlist);
			}
		}

		// Reset the list position
		restoreListPosition();

		// Check if playlist is currently playing
		if ((playlist != null) && (audioService != null)) {
			// The auto-play track is only started when the service is stopped, or paused on a
			// different playlist; if it is playing or paused on this one, playback is left as it
			// is and the index is still consumed.
			if (autoPlayIndex >= 0) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				// Check if we are not already playing the auto-play item in the service
				if (audioService.isStopped() ||
						(audioService.isPaused() && !sameList)) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else if (!pendingRefresh) {
				// Without an auto-play index or pendingRefresh there is nothing to start, and
				// pendingRefresh stays false.
				return;
			} else {

				// Check if we are already playing the first item in the service
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			}
			pendingRefresh = false;
		}
	}

	/**
	 * Passes a new playlist to the service, keeping the service's current track selected.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkInitialized();
				Playlist current = playlist;
				boolean isSame;
				// Same instance means same; otherwise all listed fields must be equal through
				// ObjectHelper.equal.
				if (current == servicePlaylist) {
					isSame = true;
				} else {
					isSame = (current instanceof Playlist) &&
							ObjectHelper.equal(servicePlaylist.title, current.title) &&
							ObjectHelper.equal(servicePlaylist.id, current.id) &&
							ObjectHelper.equal(servicePlaylist.type, current.type) &&
							ObjectHelper.equal(servicePlaylist.folder, current.folder) &&
							ObjectHelper.equal(servicePlaylist.shuffleMode, current.shuffleMode) &&
							ObjectHelper.equal(servicePlaylist.timestamp, current.timestamp) &&
							ObjectHelper.equal(servicePlaylist.repeatMode, current.repeatMode) &&
							ObjectHelper.equal(servicePlaylist.description, current.description) &&
							ObjectHelper.equal(servicePlaylist.items, current.items) &&
							ObjectHelper.equal(servicePlaylist.url, current.url);
				}
				if (!isSame) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int newPosition = servicePlaylist.getPosition();

					// If the current position is empty or different from the service's
					// current item, sync up the position with the currently playing
					// item on the service.
					if ((newPosition == -1) || !AudioItem.areSame(
							servicePlaylist.getItem(newPosition), audioService.getCurrentItem())) {
						newPosition = -1;
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							if (newPlaylist.items != null) {
								int size = newPlaylist.items.size();
								// First pass matches by equals; the second pass matches by URL
								// ignoring case. Example: service item a.mp3 and new items b.mp3,
								// A.MP3 give position 1.
								for (int i = 0; i < size; i++) {
									if (serviceItem.equals(newPlaylist.items.get(i))) {
										newPosition = i;
										break;
									}
								}
							}

							// Retry by URL in case the items come from different playlists
							if (newPosition == -1) {
								String serviceUrl = serviceItem.url;
								if ((newPlaylist.items != null) && (serviceUrl != null)) {
									int size = newPlaylist.items.size();
									for (int i = 0; i < size; i++) {
										if (serviceUrl.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
											newPosition = i;
											break;
										}
									}
								}
							}
						}
					}
					// An unfound item leaves -1, which fails isValidPosition, so the new playlist
					// keeps its own position.
					if (newPlaylist.isValidPosition(newPosition)) {
						newPlaylist.setPosition(newPosition);
					}
				}

				// The scroll position recorded by the service is carried onto the new playlist.
				newPlaylist.listPosition = audioService.getListPosition();
			}

			// Reached when the service had no playlist, when the old playlists matched, or after
			// the position sync above.
			audioService.setPlaylist(newPlaylist);
			audioService.playMode = 1;
		}
	}

	/**
	 * Sets the mode on the service and the playlist, stores it in shared preferences so
	 * getRepeatMode returns it on later launches, and shows the optional text in the reused toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode rMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(rMode);
		}
		if (playlist != null) {
			playlist.repeatMode = rMode;
		}

		// Store the repeat mode for next launch
		SharedPreferences settings = getSharedPreferences(
				"com.dalrelin.popularringtones.SoundBoardActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", rMode.name());
				// commit writes synchronously, so the stored mode is in place before the next
				// getRepeatMode call.
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * The stored preference wins whenever it can be read; playlist, service and OFF are used only
	 * when loadSavedRepeatMode returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Check if we have a stored preference to use
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The starting value is non-null, so the fallbacks below are not taken and SEQUENTIAL is
		// returned.
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * A missing preference yields OFF; a stored name that is not a RepeatMode constant makes
	 * valueOf throw IllegalArgumentException. Null is returned only when the preferences cannot be
	 * opened.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences settings = getSharedPreferences(
				"com.dalrelin.popularringtones.SoundBoardActivity", MODE_PRIVATE);
		if (settings != null) {
			String modeName = settings.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		return mode;
	}

	/**
	 * Uses this activity's own preferences, not the shared file that holds the repeat mode; index
	 * 0 is used when nothing was stored.
	 */
	private void restoreListPosition() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// With no fully visible row the result is NO_POSITION, which is stored as 0.
			int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (itemIndex == RecyclerView.NO_POSITION) {
				itemIndex = 0;
			}

			// Store the list position for next launch
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", itemIndex);
					editor.commit();
				}
			}
		}
	}

	private boolean isPlaylistPlaying() {
		// Fail if service is not available
		if (audioService == null) return false;

		// Fail if playlist is not available
		if (playlist == null) return false;

		// Check if playlist matches service's playlist. True means the service holds an
		// equivalent playlist, not that audio is playing.
		return playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise the file is
	 * looked up in the service's cache directory.
	 */
	private boolean cachedFileExists(String fileName) {
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
				new File(cacheService.getCacheDirectory(), fileName).exists();
	}

	/**
	 * Checks the cached entries against the files on disk once the playlist and the cache file are
	 * both in place; started on the arrival of each, it returns early while the other is missing.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.audio = this;
		cacheSyncTask.execute();
	}

	private boolean canWriteSettings() {
		boolean allowed = true;
		// From API 23 the user must grant write-settings access explicitly; on earlier levels it
		// is treated as granted.
		if (Build.VERSION.SDK_INT >= 23) {
			allowed = Settings.System.canWrite(this);
		}
		return allowed;
	}

	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as phone-capable; only PHONE_TYPE_NONE makes this
		// false.
		return (telephonyManager == null) ||
				(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Shows the spinner in place of the refresh item, or records the request when the menu has not
	 * been built yet.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clearing startProgressWhenReady stops a later menu build from showing a spinner that is no
	 * longer wanted.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Display ads
		AdManager.showAds(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis; the
	 * manager replies with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
	 * expand the playlist instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.dalrelin.popularringtones.Audio63881.PlaylistManager.action.LOAD",
				null, this, Audio63881_PlaylistManager.class);
		String filename = "Audio63881_playlist.json";
		intent.putExtra("com.dalrelin.popularringtones.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.dalrelin.popularringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor,
			int secondaryColor) {
		// -1 from the swatch callback keeps the previous toolbar colour.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio63881_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Sets up the list, restores saved dialog and title state, reads the auto-play index, then
	 * either starts a playlist load through the manager or builds the playlist directly from
	 * resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(
				this);

		// Set up activity title
		setToolbarTitle(R.string.Audio63881_activity_title);

		// Set up list view
		recyclerView = findViewById(
				R.id.recycler);

		// Content changes don't change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// Set up layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Load color scheme
		if (themeId == -1) {
			themeId = ThemeColors.getThemeId(this);
		}

		Intent intent;

		// Set when track info was showing or being loaded
		boolean autoRefresh;

		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// autoRefresh becomes true when the details dialog was showing or its metadata was
			// being fetched, and then forces a fresh playlist load.
			autoRefresh = showingTrackInfo;
			lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			autoRefresh |= (trackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTitleText(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			autoRefresh = false;
		}

		intent = getIntent();
		if (intent != null) {
			// -1 when the launching intent asks for no auto-play track.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingRefresh = false;

		// Load or build the playlist unless the playlist manager is already working on it
		if (!Audio63881_PlaylistManager.isLoadingOrExpanding(this)) {
			// Load or expand playlist
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				// Indicate that this activity needs the refresh button
				needRefreshAction = true;

				// First time loading, so try local cache if not expired
				long maxAgeMillis = (!showingTrackInfo && !autoRefresh) ?
						86400000L : 0L;

				loadPlaylist(maxAgeMillis);
			} else {
				// Playlists that cannot be expanded are built here on the main thread from the
				// resource arrays.
				Playlist.Expander expander = new Playlist.Expander(this);
				expander.source = "Audio63881/playlist_0";
				expander.state = Playlist.Expander.State.STARTED;

				final Resources resources = getResources();
				final String[] files = resources.getStringArray(R.array.Audio63881_track_files);
				final String[] titles = resources.getStringArray(R.array.Audio63881_track_titles);
				final String[] descriptions = resources.getStringArray(R.array.Audio63881_track_descriptions);
				final String[] trackTypes = resources.getStringArray(R.array.Audio63881_track_types);

				expander.items = null;
				expander.state = Playlist.Expander.State.STARTED;

				boolean cancelled = false;
				// All four arrays must exist and have the same length; any mismatch leaves
				// expander.items null and the playlist is built without items.
				if ((files != null) && (titles != null) && (descriptions != null) && (trackTypes != null) &&
						(files.length == titles.length) &&
						(files.length == descriptions.length) &&
						(files.length == trackTypes.length)) {
					int numItems = files.length;
					expander.items = new ArrayList<AudioItem>(numItems);

					for (int i = 0; i < numItems; i++) {
						// Check if the expander's job has been terminated
						if (expander.state == Playlist.Expander.State.CANCELLED) {
							cancelled = true;
							break;
						}

						String fileUrl = files[i];
						// Each track type string must name an AudioItem.TrackType constant, or
						// valueOf throws IllegalArgumentException.
						AudioItem.TrackType trackType = AudioItem.TrackType
								.valueOf(trackTypes[i]);

						AudioItem.Builder builder = new AudioItem.Builder();
						builder.url = fileUrl;
						builder.title = titles[i];
						builder.description = descriptions[i];
						builder.trackType = trackType;

						AudioItem trackAsset = builder.build();
						expander.items.add(trackAsset);
					}

				}

				// Timestamp and FINISHED are only set when the loop ran through without a cancel.
				if (!cancelled) {
					expander.timestamp = System.currentTimeMillis();
					expander.state = Playlist.Expander.State.FINISHED;
				}

				expander.type = Playlist.Type.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();

				playlist = expander.build();
				// The service is usually not bound yet at this point, so auto-play normally
				// happens in onServiceConnected instead.
				refreshAdapter();
			}
		} else {
			// On a fresh start with the manager already busy, expandability and the refresh item
			// are worked out here; after recreation both come from the saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}
			if (Audio63881_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys then control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Display ads
		AdManager.showAds(this, findViewById(R.id.contentAdLayout));

		// Remember the rotation to tell configuration changes from leaving the activity
		final Display display = ((WindowManager) getSystemService(
				WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// onPause compares against this rotation to tell a rotation from leaving the screen.
			startRotation = display.getRotation();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		// The share item is either forced into the toolbar with an icon or removed from the menu.
		if (showShareAction) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needed; a spinner request made before this point is
		// shown now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}

		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Checks the repeat submenu entry for the current mode; OFF and any unmatched mode check
		// the off entry.
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					repeatModeId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatModeId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				final MenuItem checkedItem = subMenu.findItem(repeatModeId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;
		int itemId = item.getItemId();
		switch (itemId) {
			// The repeat entries need a playlist; without one they return false and the superclass
			// handles the item.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					returnValue = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					returnValue = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					returnValue = true;
				}
				break;
			// Shuffle entries return false and are passed to the superclass.
			case R.id.shuffle_mode_off:
				returnValue = false;
				break;
			case R.id.shuffle_mode_on:
				returnValue = false;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				returnValue = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first so refreshAdapter can restore it once the
				// expanded playlist arrives.
				saveListPosition();
				expandPlaylist();

				// Log event
				getSoundboardEventName();
				getActivityTitleForAnalytics();
				AnalyticsTracker.logEvent("Soundboard", "Refresh", "Audio63881");

				returnValue = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					// Send stop intent
					Intent intent = new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}

				returnValue = true;
				break;
			case R.id.share: {
					String listeningToText = "";
					// Check if playlist is playing on the audio service
					if ((audioService != null) && audioService.isActive()) {
						String metadata = audioService.getNowPlayingText();
						if ((metadata != null) && (metadata.length() > 0) &&
								!metadata.equals(getString(R.string.no_track))) {
							listeningToText = getString(R.string.listening_to, metadata);
						}
						AudioItem playingItem = audioService.getCurrentItem();
						if ((playingItem != null) && playingItem.isRemote()) {
							if (listeningToText.length() > 0) {
								listeningToText += " ";
							}
							listeningToText += playingItem.url;
						}
					} else if ((playlist != null) &&
								(playlist.getPosition() != -1)) {
						AudioItem currentItem = playlist.getCurrentItem();
						listeningToText = buildListeningToText(currentItem);
					}
					// The fallback text names the theme display name when nothing else was found.
					if (listeningToText.length() == 0) {
						listeningToText = getString(R.string.listening_to,
								ThemeColors.getDisplayName(this, themeId));
					}
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
					startActivity(intent);
				}

				returnValue = true;
				break;

		}
		// A handled item returns true at once; anything else goes to the superclass.
		if (returnValue) {
			// Return here early
			return true;
		} else {
			// Return after checking superclass
			return super.onOptionsItemSelected(item);
		}
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		// Dialog 2 shows track details; it is built once and its contents are filled in
		// onPrepareDialog on each show.
		case 2: // info
			trackInfoView = LayoutInflater.from(this).
					inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}

					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}

					})
					.create();
			break;
		case 3: // progress
			// Dialog 3 is an indeterminate progress dialog while metadata is fetched;
			// onPrepareDialog starts the fetch.
			final ProgressDialog progressDialog = new ProgressDialog(this);

			dialog=progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Cancelling the dialog cancels the fetch, forgets the item and removes the
					// dialog so the next request builds a fresh one.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});

			break;

		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Stores the text for saved state even when the title view is not found.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the return from the write-settings screen; with access granted the
		// pending request moves on to the storage permission step, otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingItemPosition != -1)) {
					requestStoragePermissionAndSet(pendingRequestCode, pendingItemPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) return;

		final int viewId = view.getId();

		// Play hands the playlist to the service and starts the playlist's current position, or 0
		// with no playlist.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playMode = 1;

				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				int index = playlist != null ? playlist.getPosition() : 0;
				intent.putExtra("com.dalrelin.popularringtones.extra.TRACK_INDEX", index);
				intent.putExtra("com.dalrelin.popularringtones.extra.PLAYER_TYPE", 1);
				startService(intent);

				// Log event
				getSoundboardEventName();
				getActivityTitleForAnalytics();
				AnalyticsTracker.logEvent("Soundboard", "Play", "Audio63881");
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			// When the service holds this playlist, previous and next go to the service; otherwise
			// only the local selection moves and the list is redrawn.
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();

					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.next) {
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			String toastMessage = "";
			final Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				toastMessage = getString(R.string.audio_shuffle_is_on);
			} else {
				toastMessage = getString(R.string.audio_shuffle_is_off);
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Rotate through possible repeat modes for playlist
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default: break;
			}

		}
	}

	/**
	 * The menu group encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share) and the
	 * item ID carries the list position, which onContextItemSelected reads back.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidPosition(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is also hidden on devices without telephony.
			if (showRingtoneMenu &&
					isPhoneCapable()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Records the pending request, then either acts at once when storage permission is granted,
	 * shows a rationale dialog before asking, or asks directly. The request codes 1, 2 and 3
	 * double as permission request codes so onRequestPermissionsResult can map the answer back to
	 * a ringtone type.
	 */
	private void requestStoragePermissionAndSet(int requestCode,
										int itemNum) {
		pendingRequestCode = requestCode;
		pendingItemPosition = itemNum;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int access = ContextCompat.checkSelfPermission(this,
				permission);
		if (access != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					permission)) {
				// Show explanation to the user and then request
				int messageResId = R.string.file_save_permission_request;
				showPermissionDialog(getString(messageResId),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								switch(which){
									case DialogInterface.BUTTON_POSITIVE:
										// The rationale path uses the stored pendingRequestCode,
										// equal to requestCode at this point.
										ActivityCompat.requestPermissions(Audio63881.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingItemPosition = -1;
										// Operation cancelled
										break;
									default:
										pendingRequestCode = -1;
										pendingItemPosition = -1;
										// Operation cancelled
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemPosition = -1;

								// Operation cancelled
							}
						});
			} else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				case 1:
					// Codes outside 1 to 3 set nothing; the pending values are cleared either way.
					setAsRingtone(itemNum, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(itemNum, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(itemNum, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingItemPosition = -1;
		}
	}

	/**
	 * An empty grantResults array means the request was cancelled; each result, granted or not,
	 * clears the pending request at the end.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemPosition,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemPosition,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemPosition,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
			}
		}
		pendingRequestCode = -1;
		pendingItemPosition = -1;
	}

	/**
	 * Shows an explanation dialog; OK opens the system write-settings screen for this package with
	 * request code 50, and onActivityResult continues from there.
	 */
	private void requestSettingsPermissionAndSet(int requestCode,
												 int itemNum) {
		pendingRequestCode = requestCode;
		pendingItemPosition = itemNum;

		int messageResId = R.string.write_settings_permission_request;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dalrelin.popularringtones"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingItemPosition = -1;
						// Operation cancelled
						break;
					default:
						pendingRequestCode = -1;
						pendingItemPosition = -1;
						// Operation cancelled
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemPosition = -1;

				// Operation cancelled
			}
		};
		showPermissionDialog(getString(messageResId), listener, cancelListener);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * without a button goes to cancelListener.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item ID is the list position set in onCreateItemContextMenu; -1 goes to the
		// superclass.
		int itemNum = item.getItemId();
		if (itemNum == -1) {
			return super.onContextItemSelected(item);
		}

		boolean needUpdate = false;

		int groupId = item.getGroupId();
		switch (groupId) {
		case 1: // Ringtone
			if (showRingtoneMenu) {
				// Write-settings access is checked before storage permission, so a ringtone
				// request can need two grants in turn.
				if (canWriteSettings()) {
					requestStoragePermissionAndSet(
							1, itemNum);
				} else {
					requestSettingsPermissionAndSet(
							1, itemNum);
				}
			}
			break;
		case 2: // Notification sound
			if (showNotificationMenu) {
				if (canWriteSettings()) {
					requestStoragePermissionAndSet(
							2, itemNum);
				} else {
					requestSettingsPermissionAndSet(
							2, itemNum);
				}
			}
			break;
		case 3: // Alarm sound
			if (showAlarmMenu) {
				if (canWriteSettings()) {
					requestStoragePermissionAndSet(
							3, itemNum);
				} else {
					requestSettingsPermissionAndSet(
							3, itemNum);
				}
			}
			break;

		case 4: // Share
			if (showShareMenu) {
				// Send track info as Intent.EXTRA_TEXT to support sharing single tracks
				Intent intent = null;
				// Sharing a single row uses the same text builder as the toolbar share, with the
				// theme name as fallback.
				if (playlist != null) {
					AudioItem clicked = playlist.getItem(itemNum);
					if (clicked == null) {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					} else {

						String listeningToText = buildListeningToText(clicked);
						if (listeningToText.length() == 0) {
							listeningToText = getString(R.string.listening_to,
									ThemeColors.getDisplayName(this, themeId));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
					}
				} else {
					// No playlist exists when this menu item is clicked
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}
			break;

		// Download and play: builds a pending play intent carrying the track index, playlist ID,
		// manager preferences name, title and a pending playlist reload intent, then asks the
		// cache service to download the item and fire the intent when done.
		case 11: // Download and play
			if (playlist != null) {
				AudioItem clicked = playlist.getItem(itemNum);
				if ((clicked != null) &&
						clicked.isDownloadable() &&
						!(clicked.trackType.isLiveStream())) {
					// Separate request codes from RequestCodes.next keep the reload and play
					// PendingIntents from matching each other, since the request code is part of a
					// PendingIntent's identity.
					int requestCode = RequestCodes.next();
					Playlist stashedPlaylist = playlist;
					String trackTitle = clicked.title;

					// Build the intent for starting playback after the download is complete
					Intent autoPlayIntent = new Intent("com.dalrelin.popularringtones.audio.action.PLAY",
							null, this, SoundboardService.class);
					autoPlayIntent.putExtra("com.dalrelin.popularringtones.extra.TRACK_INDEX", itemNum);
					autoPlayIntent.putExtra("com.dalrelin.popularringtones.extra.PLAYER_TYPE", 1);
					if (stashedPlaylist != null) {
						autoPlayIntent.putExtra("com.dalrelin.popularringtones.extra.PLAYLIST_ID",
								stashedPlaylist.id);
					}
					autoPlayIntent.putExtra("com.dalrelin.popularringtones.extra.PLAYLIST_MANAGER_PREFIX",
							Audio63881_PlaylistManager.getPreferencesName());
					if (trackTitle != null && !trackTitle.isEmpty()) {
						autoPlayIntent.putExtra("com.dalrelin.popularringtones.extra.TITLE",
								trackTitle);
					}

					// Build the intent for reloading the current playlist before playing
					Intent reloadIntent = Audio63881_PlaylistManager.
							createLoadIntent(this, "Audio63881_playlist.json");
					autoPlayIntent.putExtra("com.dalrelin.popularringtones.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), reloadIntent, 0));

					PendingIntent playIntent = PendingIntent.getService(
							this, requestCode, autoPlayIntent, 0);
					if (playIntent != null) {
						// With the cache service bound the download is started directly; otherwise
						// an intent carries the URL, the autoplay flag and the pending play
						// intent.
						if (cacheService != null) {
							cacheService.download(clicked.url, false, true, playIntent);
						} else {
							// Start cache service with intent for playing when download is complete
							Intent downloadIntent = new Intent(
									"com.dalrelin.popularringtones.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dalrelin.popularringtones.extra.FROM_URI",
									clicked.url);
							downloadIntent.putExtra("com.dalrelin.popularringtones.extra.AUTOPLAY",
									true);
							downloadIntent.putExtra("com.dalrelin.popularringtones.extra.AUTOPLAY_INTENT",
									playIntent);
							startService(downloadIntent);
						}

						// Log event
						getSoundboardEventName();
						getActivityTitleForAnalytics();
						AnalyticsTracker.logEvent("Soundboard", "Play", "Audio63881");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 14:
		case 15: // Play
			playTrack(itemNum);

			// Log event
			getSoundboardEventName();
			getActivityTitleForAnalytics();
			AnalyticsTracker.logEvent("Soundboard", "Play", "Audio63881");
			break;
		case 16: // Pause
			// Pause and stop only act when the chosen row is the current item of the playlist the
			// service holds.
			if ((audioService != null) && (playlist != null) &&
					playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrent(itemNum)) {
				audioService.playMode = 1;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case 17: // Stop
			if ((audioService != null) && (playlist != null) &&
					playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrent(itemNum)) {
				audioService.playMode = 1;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		// Resets the stored progress of the item to 0, first stopping playback when the item is
		// the one playing; both paths redraw the list.
		case 18:
			if ((audioService != null) && (playlist != null)) {
				boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrent(itemNum);
				if (isPlaylistPlaying) {
					audioService.playMode = 1;
					audioService.setAutoResume(false);
					audioService.stopPlayback();
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getItemKey(itemNum), 0);
					}
					needUpdate = true;
				} else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getItemKey(itemNum), 0);
					needUpdate = true;
				}
			}
			break;

		case 12: // Download to cache
			if (playlist != null) {
				AudioItem clicked = playlist.getItem(itemNum);
				if ((clicked != null) &&
						clicked.isDownloadable() &&
						!(clicked.trackType.isLiveStream())) {

					// Like download and play, this skips items that are not downloadable and live
					// streams.
					if (cacheService != null) {
						cacheService.downloadIfNeeded(clicked.url);
					} else {
						Intent intent = new Intent("com.dalrelin.popularringtones.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dalrelin.popularringtones.extra.FROM_URI",
								clicked.url);
						intent.putExtra("com.dalrelin.popularringtones.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case 19: // Delete from cache
			if (playlist != null) {
				AudioItem clicked = playlist.getItem(itemNum);
				if (clicked != null) {
					if (cacheService != null) {
						cacheService.deleteItem(clicked.url);
					} else {
						Intent intent = new Intent("com.dalrelin.popularringtones.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dalrelin.popularringtones.extra.FROM_URI", clicked.url);
						startService(intent);
					}
				}
			}
			break;
		case 13: // Cancel download
			// Cancelling needs the bound cache service and applies only to QUEUED or DOWNLOADING
			// entries; the downloader receives the URL, the current time and the cache file name.
			if ((playlist != null) &&
					(cacheService != null)) {
				AudioItem clicked = playlist.getItem(itemNum);
				if (clicked != null) {
					AudioCacheService service = cacheService;
					String uriString = clicked.url;
					if ((service.cacheMap != null) && (uriString != null) && (uriString.length() > 0)) {
						// Check if cache item is DOWNLOADING or QUEUED
						CacheItem.Status state =
								service.cacheMap.getState(uriString);
						if ((state == CacheItem.Status.QUEUED) ||
								(state == CacheItem.Status.DOWNLOADING)) {
							// Send cancellation intent
							Intent intent = new Intent("com.dalrelin.popularringtones.FileDownloader.action.CANCEL",
									null, service.getApplicationContext(),
									FileDownloader.class);
							intent.putExtra("com.dalrelin.popularringtones.extra.FROM_URI", uriString);
							intent.putExtra("com.dalrelin.popularringtones.extra.TIMESTAMP",
									System.currentTimeMillis());
							intent.putExtra("com.dalrelin.popularringtones.extra.AUDIO_CACHE_FILENAME",
									service.currentFilename);
							service.startService(intent);
						}
					}
				}
			}
			break;
		case 6: // Track info
			AudioItem clicked;
			if (playlist != null) {
				clicked = playlist.getItem(itemNum);
			} else {
				clicked = null;
			}
			// The progress dialog's prepare step starts the metadata fetch for this item.
			if (clicked != null) {
				trackInfoItem = clicked;
				showDialog(3);
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		// Only the progress reset sets needUpdate.
		if (needUpdate) {
			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

		// Return true so Android won't bother dealing with this
		return true;
	}

	/**
	 * Dialog 2 gets its sections filled, with each empty section's heading, line and text hidden;
	 * dialog 3 starts the metadata fetch for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView text = trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					// An empty or missing title shows the track_has_no_title string.
					String infoText = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
							trackInfoTitle : getString(R.string.track_has_no_title);
					text.setText(infoText);
				}

				View header = trackInfoView.findViewById(R.id.artist_heading);
				View underline = trackInfoView.findViewById(R.id.artist_line);
				text = trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (underline != null) {
						underline.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (underline != null) {
						underline.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.album_heading);
				underline = trackInfoView.findViewById(R.id.album_line);
				text = trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (underline != null) {
						underline.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (underline != null) {
						underline.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.year_heading);
				underline = trackInfoView.findViewById(R.id.year_line);
				text = trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (underline != null) {
						underline.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (underline != null) {
						underline.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				underline = trackInfoView.findViewById(R.id.shoutcast_line);
				text = trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (underline != null) {
						underline.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (underline != null) {
						underline.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.description_heading);
				underline = trackInfoView.findViewById(R.id.description_line);
				text = trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (underline != null) {
						underline.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(
								R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (underline != null) {
						underline.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

			}
		} else if (id == 3) {
			if (trackInfoItem != null) {
				final AudioItem trackAsset = trackInfoItem;
				// Live streams fetch stream metadata by URL; other items read tags from an asset
				// or a URL.
				if (trackAsset.trackType.isLiveStream()) {
					// A live stream URL matching lastBadStatusUrl skips the fetch and shows the track
					// without stream metadata.
					if (isNewStatus(trackAsset.url)) {
						trackInfoItem = trackAsset;
						ShoutcastMetadataTask.Listener streamInfoListener = new ShoutcastMetadataTask.Listener() {
							@Override
							public void onMetadataLoaded(ShoutcastMetadata metadata) {
								showTrackInfo(trackAsset, metadata);
							}
						};
						ShoutcastMetadataTask downloadTask =
								new ShoutcastMetadataTask(streamInfoListener);
						trackInfoTask = downloadTask;
						downloadTask.execute(trackAsset.url);
					} else {
						showTrackInfo(trackAsset, ShoutcastMetadata.empty());
					}
				} else {
					trackInfoItem = trackAsset;
					MetadataTask.Listener fileInfoListener = new MetadataTask.Listener() {
						@Override
						public void onMetadataLoaded(AudioItem tags) {
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
							fillTrackInfo(trackAsset, null);
							if (tags != null) {
								trackInfoAlbum = tags.album;
								trackInfoArtist = tags.artist;
								trackInfoYear = tags.year;
							}
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					// Asset paths join the playlist folder and file name with a slash, for example
					// sounds and a.mp3 give sounds/a.mp3; with no folder the file name is used
					// alone.
					if (trackAsset.isAsset()) {
						AssetMetadataTask assetTask =
								new AssetMetadataTask(fileInfoListener);
						trackInfoTask = assetTask;
						try {
							AssetFileDescriptor afd;
							String assetFilename = trackAsset.url;
							String assetFolder = playlist.folder;
							String pathname;
							if (assetFolder == null || "".equals(assetFolder)) {
								pathname = assetFilename;
							} else {
								pathname = assetFolder + "/" + assetFilename;
							}
							afd = getAssets().openFd(pathname);
							assetTask.execute(afd);
						} catch (IOException ioe) {
							// A failed asset open still shows the dialog with the basic item
							// fields, posted to the main thread.
							ioe.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										// Show the basic info of the track without metadata
										removeDialog(3);
										fillTrackInfo(trackAsset, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					} else {
						UrlMetadataTask downloadTask =
								new UrlMetadataTask(fileInfoListener);
						trackInfoTask = downloadTask;
						downloadTask.execute(trackAsset.url);
					}
				}
			} else {
				// With no item to fetch, the progress dialog is removed in a post so the removal
				// runs after this prepare call returns.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Fills the dialog fields from the item and, when given non-empty stream metadata, adds the
	 * song title under the item title and a block of server status, listener counts and bitrate.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastMetadata trackInfo) {
		String shoutcastInfo;
		// The empty metadata object is recognised by identity, so it is treated like null.
		if ((trackInfo != null) && (trackInfo != ShoutcastMetadata.empty())) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ?
					item.title +
							separator + separator + trackInfo.getSongTitle() :
					item.title;
			// A non-zero serverStatus shows the online string; zero shows offline.
			shoutcastInfo = getString(trackInfo.serverStatus != 0 ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline) + separator +
					getString(R.string.metadata_current_listeners,
							trackInfo.currentListeners,
							trackInfo.uniqueListeners) +
					separator +
					getString(R.string.metadata_peak_listeners,
							trackInfo.peakListeners) +
					separator +
					getString(R.string.metadata_max_listeners,
							trackInfo.maxListeners) + separator +
					getString(R.string.metadata_bitrate,
							trackInfo.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The listener can run off the main thread, so the dialog swap is posted to handler, which was
	 * created on the main thread with the activity.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastMetadata trackInfo) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					// Show the ShoutCast track info
					removeDialog(3);
					fillTrackInfo(item, trackInfo);

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewStatus(item.url);
				}
			};
			handler.post(runnable);
		}
	}

	/**
	 * A null lastBadStatusUrl makes any non-null URL count as new.
	 */
	private boolean isNewStatus(String url) {
		return (url != null) && !url.equals(lastBadStatusUrl);
	}

	/**
	 * Reads the player type, finds the seek bar, binds the audio and cache services if not already
	 * bound, and registers the four receivers whose fields are null.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Check what type of player to use
		playerType = PodcastPreferences.getPlayerType(this);

		// The bar that the position broadcasts and progressUpdater move
		seekBar = findViewById(R.id.seekbar);

		// Binding with BIND_AUTO_CREATE creates the service if needed; onServiceConnected then
		// syncs the playlist.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.dalrelin.popularringtones.soundboard.action.START",
					null, this, SoundboardService.class);
			intent.putExtra("com.dalrelin.popularringtones.extra.PLAYER_TYPE", 1);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// The flag holds bindService's result, so a failed bind is tried again on the next
			// start.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter;
			intentFilter = new IntentFilter(
					"com.dalrelin.popularringtones.broadcast.STATE_CHANGED");
			intentFilter.addAction(
					"com.dalrelin.popularringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction(
					"com.dalrelin.popularringtones.broadcast.POSITION_CHANGED");
			intentFilter.addAction(
					"com.dalrelin.popularringtones.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dalrelin.popularringtones.broadcast.ERROR");
			intentFilter.addCategory(
					Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter;
			intentFilter = new IntentFilter(
					"com.dalrelin.popularringtones.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dalrelin.popularringtones.SetRingtoneService.ERROR");
			intentFilter.addCategory(
					Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter;
			intentFilter = new IntentFilter(
					"com.dalrelin.popularringtones.Audio63881.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
					"com.dalrelin.popularringtones.Audio63881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
					"com.dalrelin.popularringtones.Audio63881.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
					"com.dalrelin.popularringtones.Audio63881.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
					"com.dalrelin.popularringtones.Audio63881.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(
					Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Only the LOADED action is registered, so startCacheSync runs each time the cache file
		// finishes loading.
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.dalrelin.popularringtones.AudioCache.broadcast.LOADED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Called when the activity is destroyed for a configuration change, so onDestroy then
		// keeps playback running.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
		// Leaving through home or another app stops playback unless a configuration change is
		// under way.
		if ((audioService != null) && !configChanging && audioService.isPlaying()) {
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Playback is stopped on pause unless the display rotation differs from the one at
		// creation, so a rotation keeps the sound going.
		if ((audioService != null) && audioService.isPlaying()) {
			final Display display = ((WindowManager) getSystemService(
					WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				int rotation = display.getRotation();
				if (startRotation == rotation) {
					// Send stop intent
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
		}

		// The list position is saved on every pause so refreshAdapter can restore it.
		saveListPosition();

		configChanging = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed: an EXPANDED status triggers a new expansion,
		// SAVED a load with one day maximum age, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio63881_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding, cancels the cache
	 * sync, unbinds both services, unregisters every receiver and drops cached views so they are
	 * looked up again after the next start.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Persist the current playlist
		if (playlistExpandable && !(Audio63881_PlaylistManager
				.isSavingOrExpanding(this))) {
			savePlaylist();
		}

		// Cancel the cache sync
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		titleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	public void onDestroy() {
		// The same stop as onUserLeaveHint, unless the activity is only being recreated.
		if ((audioService != null) && !configChanging && audioService.isPlaying()) {
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Keys match those onCreate reads back; the scroll offset is taken from the live view only
	 * while the details dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
					trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadStatusUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

}
