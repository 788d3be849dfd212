package com.dalrelin.popularringtones;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: filled by the playback issue
public class AudioService extends Service {
    public int playMode;

    public static void onPlaylistLoaded(Playlist p) {
    }

    public static void onPlaylistExpanded(Playlist p) {
    }

    public Playlist getPlaylist() { return null; }
    public void setPlaylist(Playlist p) { }
    public void setAutoResume(boolean autoResume) { }
    public String getPlayAction() { return "com.dalrelin.popularringtones.audio.action.PLAY"; }
    public String getPauseAction() { return "com.dalrelin.popularringtones.audio.action.PAUSE"; }
    public String getStopAction() { return "com.dalrelin.popularringtones.audio.action.STOP"; }
    public String getPreviousAction() { return "com.dalrelin.popularringtones.audio.action.PREVIOUS"; }
    public String getNextAction() { return "com.dalrelin.popularringtones.audio.action.NEXT"; }
    public int getPosition() { return -1; }
    public boolean isPlaying() { return false; }
    public boolean isPaused() { return false; }
    public boolean isStopped() { return true; }
    public boolean isStreaming() { return false; }
    public boolean isActive() { return false; }
    public String getNowPlayingText() { return ""; }
    public AudioItem getCurrentItem() { return null; }
    public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    public void setRepeatMode(Playlist.RepeatMode mode) { }
    public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
    public int getListPosition() { return 0; }
    public void stopPlayback() { }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
