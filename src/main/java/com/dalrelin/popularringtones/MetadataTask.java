package com.dalrelin.popularringtones;

import android.os.AsyncTask;

// SKELETON: filled by the track info issue
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
	public interface Listener {
		void onMetadataLoaded(AudioItem tags);
	}
}
