package com.dalrelin.popularringtones;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track, executed with its URL. A failure hands null to the
 * listener, so the track is shown without tags.
 */
public class UrlMetadataTask extends MetadataTask<String, AudioItem> {
	private final MetadataTask.Listener listener;

	public UrlMetadataTask(MetadataTask.Listener listener) {
		this.listener = listener;
	}

	@Override
	protected AudioItem doInBackground(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(AudioItem.normalizeUrl(params[0]), new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(AudioItem tags) {
		listener.onMetadataLoaded(tags);
	}
}
