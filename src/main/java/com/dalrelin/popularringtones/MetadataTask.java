package com.dalrelin.popularringtones;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches a track's metadata in the background; the activity keeps one running at a time and
 * cancels it when its progress dialog is cancelled. A cancelled task calls no listener.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
	public interface Listener {
		void onMetadataLoaded(AudioItem tags);
	}

	/**
	 * Title, album, artist and year from a retriever that has its data source; a tag the file
	 * lacks gives an empty string.
	 */
	static AudioItem readTags(MediaMetadataRetriever retriever) {
		AudioItem.Builder builder = new AudioItem.Builder();
		builder.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		builder.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		builder.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		builder.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		return builder.build();
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return (value != null) ? value.trim() : "";
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (Exception e) {
			// Nothing is left to free
		}
	}
}
