package com.dalrelin.popularringtones;

/**
 * What a SHOUTcast server's status page tells of its stream.
 */
public class ShoutcastMetadata {
	private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

	public int currentListeners;
	public int serverStatus;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	String songTitle = "";

	/** One shared instance that stands for "no metadata". */
	public static ShoutcastMetadata empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return (songTitle != null) ? songTitle : "";
	}
}
