package com.dalrelin.popularringtones;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of tracks with a current position and repeat and shuffle modes.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum Type { MANUAL }

	/** Why the playlist moves on: a user's request, or the end of the current track. */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	public String id;
	public String title;
	public String description;
	public Type type = Type.MANUAL;
	public String folder;
	public String url;
	public long timestamp;
	public List<AudioItem> items;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public int listPosition;
	public String sourceId;
	public String sourceName;
	public AudioItem.TrackType trackType = AudioItem.TrackType.FILE;
	public String ownerClassName;
	private int position = -1;

	Playlist() {
	}

	/**
	 * Builds the playlist that the loader read from its file.
	 */
	public Playlist(Loader loader, Context context) {
		JSONObject json = loader.data;
		id = json.optString("id", null);
		title = json.optString("title", null);
		description = json.optString("description", null);
		folder = json.optString("folder", null);
		url = json.optString("url", null);
		timestamp = json.optLong("timestamp");
		sourceId = json.optString("sourceId", null);
		sourceName = json.optString("sourceName", null);
		ownerClassName = json.optString("ownerClassName", null);
		type = Type.valueOf(json.optString("type", Type.MANUAL.name()));
		trackType = AudioItem.TrackType.valueOf(json.optString("trackType", AudioItem.TrackType.FILE.name()));
		repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
		shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
		listPosition = json.optInt("listPosition");
		JSONArray array = json.optJSONArray("items");
		if (array != null) {
			items = new ArrayList<AudioItem>(array.length());
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.optJSONObject(i);
				if (o == null) continue;
				items.add(new AudioItem(o.optString("url", null), o.optString("title", null),
						o.optString("description", null), o.optString("album", null),
						o.optString("artist", null), o.optString("year", null),
						AudioItem.TrackType.valueOf(o.optString("trackType", AudioItem.TrackType.FILE.name()))));
			}
		}
		position = isValidPosition(json.optInt("position", -1)) ? json.optInt("position", -1) : -1;
	}

	private JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id).put("title", title).put("description", description).put("folder", folder)
				.put("url", url).put("timestamp", timestamp).put("sourceId", sourceId)
				.put("sourceName", sourceName).put("ownerClassName", ownerClassName)
				.put("type", type.name()).put("trackType", trackType.name())
				.put("repeatMode", repeatMode.name()).put("shuffleMode", shuffleMode.name())
				.put("listPosition", listPosition).put("position", position);
		if (items != null) {
			JSONArray array = new JSONArray();
			for (AudioItem item : items) {
				array.put(new JSONObject().put("url", item.url).put("title", item.title)
						.put("description", item.description).put("album", item.album)
						.put("artist", item.artist).put("year", item.year)
						.put("trackType", item.trackType.name()));
			}
			json.put("items", array);
		}
		return json;
	}

	/**
	 * Playlists need no shared set-up before they are compared; this keeps callers' order intact.
	 */
	public static void checkInitialized() {
	}

	/**
	 * True when the track list is loaded and expanded by the playlist manager, false when the
	 * screen builds it from its resources. The setting defaults to true.
	 */
	public static boolean isExpandable(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("playlist_expandable", true);
	}

	public int size() {
		return (items != null) ? items.size() : 0;
	}

	public boolean isValidPosition(int pos) {
		return (pos >= 0) && (pos < size());
	}

	public AudioItem getItem(int pos) {
		return isValidPosition(pos) ? items.get(pos) : null;
	}

	/** The key of the item in the audio cache: its URL. */
	public String getItemKey(int pos) {
		AudioItem item = getItem(pos);
		return (item != null) ? item.url : null;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int pos) {
		position = pos;
	}

	public AudioItem getCurrentItem() {
		return getItem(position);
	}

	public boolean isCurrent(int pos) {
		return (pos == position) && isValidPosition(pos);
	}

	/**
	 * Moves to the previous track; from the first track only ALL_TRACKS wraps to the last.
	 * Returns false when the position stays.
	 */
	public boolean previous() {
		int size = size();
		if (size == 0) return false;
		if (position > 0) {
			position = Math.min(position, size) - 1;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			position = size - 1;
			return true;
		}
		return false;
	}

	/**
	 * Moves to the next track. When a track ends, ONE_TRACK keeps it; after the last track
	 * ALL_TRACKS goes back to the first, and the other modes stop. Returns false when there is no
	 * next track.
	 */
	public boolean next(AdvanceReason reason) {
		int size = size();
		if (size == 0) return false;
		if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode == RepeatMode.ONE_TRACK) &&
				isValidPosition(position)) {
			return true;
		}
		if (position + 1 < size) {
			position++;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			position = 0;
			return true;
		}
		return false;
	}

	/** True for another instance of the same list: same id and source. */
	public boolean isSameAs(Playlist other) {
		return (other != null) && ObjectHelper.equal(id, other.id) &&
				ObjectHelper.equal(sourceName, other.sourceName);
	}

	/**
	 * Reads and writes a playlist file in the app's private files, as JSON with the time it was
	 * saved.
	 */
	public static class Loader {

		public enum State { IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

		public volatile State state = State.IDLE;
		public long loadedAtMillis;
		private Playlist playlist;
		private JSONObject data;

		public Loader() {
		}

		public Loader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public void load(Context context, String fileName) throws IOException {
			state = State.LOADING;
			InputStream in = context.openFileInput(fileName);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					if (isCancelled()) return;
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			try {
				data = new JSONObject(bytes.toString("UTF-8"));
				loadedAtMillis = data.getLong("savedAt");
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException("Not a playlist file: " + fileName, e);
			}
			if (!isCancelled()) state = State.LOADED;
		}

		public void save(Context context, String fileName) throws IOException {
			state = State.SAVING;
			byte[] bytes;
			try {
				bytes = playlist.toJson().put("savedAt", System.currentTimeMillis()).toString()
						.getBytes("UTF-8");
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException("Unable to write playlist " + fileName, e);
			}
			FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
			state = State.SAVED;
		}
	}

	/**
	 * Builds a playlist, from the track resource arrays or from its own fields alone.
	 */
	public static class Expander {

		public enum State { QUEUED, STARTED, RUNNING, CANCELLED, FINISHED }

		public volatile State state = State.QUEUED;
		public String id;
		public String source;
		public String sourceId;
		public String title;
		public String description;
		public String folder;
		public String url;
		public Type type = Type.MANUAL;
		public AudioItem.TrackType trackType = AudioItem.TrackType.FILE;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		public ArrayList<AudioItem> items;
		public long timestamp;

		public Expander(Context context) {
		}

		public Expander(String id, String sourceName) {
			this.id = id;
			this.source = sourceName;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Makes one item per row of the four arrays, which must have the same length; otherwise
		 * no items are made.
		 */
		public Expander withResources(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			if (isCancelled()) return this;
			state = State.RUNNING;
			items = null;
			if ((files != null) && (titles != null) && (descriptions != null) && (trackTypes != null) &&
					(files.length == titles.length) && (files.length == descriptions.length) &&
					(files.length == trackTypes.length)) {
				items = new ArrayList<AudioItem>(files.length);
				for (int i = 0; i < files.length; i++) {
					if (isCancelled()) return this;
					AudioItem.Builder builder = new AudioItem.Builder();
					builder.url = files[i];
					builder.title = titles[i];
					builder.description = descriptions[i];
					builder.trackType = AudioItem.TrackType.valueOf(trackTypes[i]);
					items.add(builder.build());
				}
			}
			timestamp = System.currentTimeMillis();
			state = State.FINISHED;
			return this;
		}

		/**
		 * The id defaults to the source name, and the asset folder to the source's folder
		 * ("Audio63881" for "Audio63881/playlist_0").
		 */
		public Playlist build() {
			Playlist p = new Playlist();
			p.id = (id != null) ? id : source;
			p.sourceName = source;
			p.sourceId = sourceId;
			p.title = title;
			p.description = description;
			p.folder = folder;
			if ((p.folder == null) && (source != null) && (source.lastIndexOf('/') > 0)) {
				p.folder = source.substring(0, source.lastIndexOf('/'));
			}
			p.url = url;
			p.type = type;
			p.trackType = trackType;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			p.ownerClassName = ownerClassName;
			p.items = items;
			p.timestamp = timestamp;
			return p;
		}
	}
}
