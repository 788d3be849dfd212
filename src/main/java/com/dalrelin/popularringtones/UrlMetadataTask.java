package com.dalrelin.popularringtones;

// SKELETON: filled by the track info issue
public class UrlMetadataTask extends MetadataTask<String, AudioItem> {
	public UrlMetadataTask(MetadataTask.Listener listener) {
	}

	@Override
	protected AudioItem doInBackground(String... params) {
		return null;
	}
}
