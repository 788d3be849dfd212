package com.dalrelin.popularringtones;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file in the playlist's folder, or a remote URL.
 */
public class AudioItem implements Parcelable {

	/**
	 * Kind of track, named in the track-type resource array.
	 */
	public enum TrackType {
		FILE,
		LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	public static class Builder {
		public String url;
		public String title;
		public String description;
		public String album;
		public String artist;
		public String year;
		public TrackType trackType = TrackType.FILE;

		public AudioItem build() {
			return new AudioItem(url, title, description, album, artist, year, trackType);
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, null, null, null, TrackType.FILE);

	public final String url;
	public final String title;
	public final String description;
	public final String album;
	public final String artist;
	public final String year;
	public final TrackType trackType;

	public AudioItem(String url, String title, String description, String album, String artist,
			String year, TrackType trackType) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.album = album;
		this.artist = artist;
		this.year = year;
		this.trackType = (trackType != null) ? trackType : TrackType.FILE;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * Trims the URL, so that the same address written with stray spaces matches.
	 */
	public static String normalizeUrl(String url) {
		return (url != null) ? url.trim() : "";
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return ObjectHelper.equal(a, b);
	}

	/** True for an http or https URL. */
	public boolean isRemote() {
		String u = normalizeUrl(url).toLowerCase();
		return u.startsWith("http://") || u.startsWith("https://");
	}

	/** True for a file name in the playlist's asset folder. */
	public boolean isAsset() {
		return (url != null) && (url.length() > 0) && !url.contains(":");
	}

	/** Only remote tracks can be downloaded to the cache. */
	public boolean isDownloadable() {
		return isRemote();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof AudioItem)) return false;
		AudioItem other = (AudioItem) o;
		return ObjectHelper.equal(url, other.url) && ObjectHelper.equal(title, other.title) &&
				ObjectHelper.equal(description, other.description) &&
				ObjectHelper.equal(album, other.album) && ObjectHelper.equal(artist, other.artist) &&
				ObjectHelper.equal(year, other.year) && (trackType == other.trackType);
	}

	@Override
	public int hashCode() {
		return (url != null) ? url.hashCode() : 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		dest.writeString(trackType.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), TrackType.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
