package com.dalrelin.popularringtones;

import android.content.res.AssetFileDescriptor;

// SKELETON: filled by the track info issue
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, AudioItem> {
	public AssetMetadataTask(MetadataTask.Listener listener) {
	}

	@Override
	protected AudioItem doInBackground(AssetFileDescriptor... params) {
		return null;
	}
}
