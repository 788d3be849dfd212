package com.dalrelin.popularringtones;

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
		final String url = AudioItem.normalizeUrl(params[0]);
		return readTags(retriever -> retriever.setDataSource(url, new HashMap<String, String>()));
	}

	@Override
	protected void onPostExecute(AudioItem tags) {
		listener.onMetadataLoaded(tags);
	}
}
