package com.dalrelin.popularringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track, executed with the asset's file descriptor, which it closes
 * when done. A failure hands null to the listener, so the track is shown without tags.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, AudioItem> {
	private final MetadataTask.Listener listener;

	public AssetMetadataTask(MetadataTask.Listener listener) {
		this.listener = listener;
	}

	@Override
	protected AudioItem doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			release(retriever);
			try {
				afd.close();
			} catch (IOException e) {
				// The descriptor is dropped either way
			}
		}
	}

	@Override
	protected void onPostExecute(AudioItem tags) {
		listener.onMetadataLoaded(tags);
	}
}
