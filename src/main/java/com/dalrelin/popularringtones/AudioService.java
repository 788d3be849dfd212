package com.dalrelin.popularringtones;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's player: plays the tracks of its playlist on a MediaPlayer, asset tracks from the
 * playlist's folder and remote ones by URL, and reports state, position, track and errors as local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Named in the STATE extra of the STATE_CHANGED broadcast.
     */
    public enum State { STOPPED, PREPARING, PLAYING, PAUSED }

    /**
     * The services alive in this process. Only the main thread touches it: onCreate, onDestroy and
     * the playlist hand-over posted there.
     */
    private static final List<AudioService> runningServices = new ArrayList<AudioService>();

    /**
     * 1 while the service plays through its playlist: when a track ends, the repeat mode decides
     * what follows. Otherwise playback ends with the track.
     */
    public int playMode;

    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.STOPPED;
    // True from setDataSource until the player reports it is prepared
    private boolean preparing;
    private boolean autoResume;
    private AudioItem currentItem;
    // True while the current track is played from its URL rather than from a file
    private boolean streaming;
    private int playerType;
    private LocalBroadcastManager broadcaster;

    // A download-and-play request waiting for its playlist to be loaded
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private String pendingTitle;

    /**
     * Called by the playlist manager on its worker thread once a playlist is loaded.
     */
    public static void onPlaylistLoaded(Playlist p) {
        handOver(p);
    }

    /**
     * Called by the playlist manager on its worker thread once a playlist is expanded.
     */
    public static void onPlaylistExpanded(Playlist p) {
        handOver(p);
    }

    /**
     * On the main thread, every running service holding an equivalent playlist takes the new one,
     * and one waiting for this playlist plays its requested track.
     */
    private static void handOver(final Playlist p) {
        if (p == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AudioService service : new ArrayList<AudioService>(runningServices)) {
                    service.takePlaylist(p);
                }
            }
        });
    }

    private void takePlaylist(Playlist p) {
        if (p.id != null && p.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            playlist = p;
            playTrack(findTrack(p, pendingTrackIndex, pendingTitle));
        } else if ((p != playlist) && (p.size() > 0) && p.isSameAs(playlist)) {
            // The service's modes and its current track carry over to the new instance
            p.repeatMode = playlist.repeatMode;
            p.shuffleMode = playlist.shuffleMode;
            int position = (currentItem != null) ? p.items.indexOf(currentItem) : playlist.getPosition();
            if (p.isValidPosition(position)) {
                p.setPosition(position);
            }
            playlist = p;
        }
    }

    /**
     * The track at the index, unless a title is given that names another track of the list.
     */
    private static int findTrack(Playlist p, int index, String title) {
        AudioItem item = p.getItem(index);
        if ((title == null) || ((item != null) && title.equals(item.title))) return index;
        for (int i = 0; i < p.size(); i++) {
            if (title.equals(p.getItem(i).title)) return i;
        }
        return index;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
    }

    /**
     * Whether a track paused while it was being prepared starts anyway once it is prepared.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public String getPlayAction() {
        return "com.dalrelin.popularringtones.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.dalrelin.popularringtones.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.dalrelin.popularringtones.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.dalrelin.popularringtones.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.dalrelin.popularringtones.audio.action.NEXT";
    }

    /**
     * The playing or paused track's position in milliseconds; -1 when there is none.
     */
    public int getPosition() {
        return hasStartedTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * The playing or paused track's duration in milliseconds; -1 when there is none.
     */
    public int getDuration() {
        return hasStartedTrack() ? player.getDuration() : -1;
    }

    /**
     * True while the player holds a track that has started: playing, or paused once prepared.
     */
    private boolean hasStartedTrack() {
        return (player != null) && ((state == State.PLAYING) || ((state == State.PAUSED) && !preparing));
    }

    /**
     * True while a track plays or is being prepared to play.
     */
    public boolean isPlaying() {
        return (state == State.PLAYING) || (state == State.PREPARING);
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    public boolean isStreaming() {
        return isActive() && streaming;
    }

    public boolean isActive() {
        return state != State.STOPPED;
    }

    /**
     * The current track's title, or its URL when it has none.
     */
    public String getNowPlayingText() {
        if (currentItem == null) return getString(R.string.no_track);
        boolean hasTitle = (currentItem.title != null) && (currentItem.title.length() > 0);
        return hasTitle ? currentItem.title : AudioItem.normalizeUrl(currentItem.url);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public int getListPosition() {
        return (playlist != null) ? playlist.listPosition : 0;
    }

    public void stopPlayback() {
        if (player != null) {
            player.reset();
        }
        preparing = false;
        if (state != State.STOPPED) {
            setState(State.STOPPED);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        runningServices.add(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stopPlayback();
            stopSelf();
        } else if (getPreviousAction().equals(action)) {
            if ((playlist != null) && playlist.previous()) {
                playTrack(playlist.getPosition());
            }
        } else if (getNextAction().equals(action)) {
            if ((playlist != null) && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getPosition());
            }
        }
        return START_NOT_STICKY;
    }

    private void play(Intent intent) {
        playerType = intent.getIntExtra("com.dalrelin.popularringtones.extra.PLAYER_TYPE", playerType);
        int index = intent.getIntExtra("com.dalrelin.popularringtones.extra.TRACK_INDEX", -1);
        String title = intent.getStringExtra("com.dalrelin.popularringtones.extra.TITLE");
        String playlistId = intent.getStringExtra("com.dalrelin.popularringtones.extra.PLAYLIST_ID");
        // A request for another playlist loads it first; takePlaylist plays the track when it comes
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingTitle = title;
            PendingIntent loadIntent = intent.getParcelableExtra(
                    "com.dalrelin.popularringtones.extra.PLAYLIST_LOAD_INTENT");
            try {
                if (loadIntent != null) {
                    loadIntent.send();
                }
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
                broadcastError(title);
            }
            return;
        }
        if (playlist == null) return;
        index = findTrack(playlist, index, title);
        // Play on the paused track resumes it; otherwise the track starts from its beginning
        if ((state == State.PAUSED) && ((index < 0) || (index == playlist.getPosition())) &&
                AudioItem.areSame(playlist.getCurrentItem(), currentItem)) {
            resume();
        } else {
            playTrack(playlist.isValidPosition(index) ? index : Math.max(playlist.getPosition(), 0));
        }
    }

    private void playTrack(int index) {
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) return;
        playlist.setPosition(index);
        currentItem = item;
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        send(new Intent("com.dalrelin.popularringtones.broadcast.TRACK_CHANGED"));
        send(new Intent("com.dalrelin.popularringtones.broadcast.NOW_PLAYING_TEXT_CHANGED"));
        try {
            // A remote track that the audio cache holds plays from its downloaded file
            String cachedFile = item.isRemote() ?
                    AudioCacheService.getCachedFile("audio_cache.dat", item.url) : null;
            streaming = item.isRemote() && (cachedFile == null);
            if (cachedFile != null) {
                player.setDataSource(cachedFile);
            } else if (streaming) {
                player.setDataSource(AudioItem.normalizeUrl(item.url));
            } else {
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(((folder == null) || folder.isEmpty()) ?
                        item.url : folder + "/" + item.url);
                try {
                    if (Build.VERSION.SDK_INT >= 24) {
                        player.setDataSource(afd);
                    } else {
                        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    }
                } finally {
                    afd.close();
                }
            }
            preparing = true;
            setState(State.PREPARING);
            player.prepareAsync();
        } catch (Exception e) {
            // IOException for a missing file, IllegalArgumentException or IllegalStateException
            // for a source the player refuses
            fail();
        }
    }

    private void pause() {
        if (state == State.PLAYING) {
            player.pause();
            setState(State.PAUSED);
        } else if (state == State.PREPARING) {
            setState(State.PAUSED);
        }
    }

    private void resume() {
        if (preparing) {
            setState(State.PREPARING);
        } else {
            player.start();
            setState(State.PLAYING);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        preparing = false;
        if ((state == State.PREPARING) || ((state == State.PAUSED) && autoResume)) {
            mp.start();
            setState(State.PLAYING);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if ((playMode == 1) && (playlist != null) && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            playTrack(playlist.getPosition());
        } else {
            stopPlayback();
            stopSelf();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Handled, so no completion follows
        return true;
    }

    private void fail() {
        stopPlayback();
        broadcastError(getNowPlayingText());
    }

    private void broadcastError(String trackName) {
        String message = getString(R.string.unable_to_play, (trackName != null) ? trackName : "");
        send(new Intent("com.dalrelin.popularringtones.broadcast.ERROR")
                .putExtra("com.dalrelin.popularringtones.extra.ERROR_MESSAGE", message.trim()));
    }

    /**
     * Every state change is broadcast together with the position it leaves the track at.
     */
    private void setState(State newState) {
        state = newState;
        send(new Intent("com.dalrelin.popularringtones.broadcast.STATE_CHANGED")
                .putExtra("com.dalrelin.popularringtones.extra.STATE", newState.name())
                .putExtra("com.dalrelin.popularringtones.extra.PLAYER_TYPE", playerType));
        send(new Intent("com.dalrelin.popularringtones.broadcast.POSITION_CHANGED")
                .putExtra("com.dalrelin.popularringtones.extra.SEEK_POSITION", Math.max(getPosition(), 0)));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra("com.dalrelin.popularringtones.extra.PLAYER_TYPE", playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        runningServices.remove(this);
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
