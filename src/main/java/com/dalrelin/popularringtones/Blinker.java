package com.dalrelin.popularringtones;

/**
 * Holds the task that blinks a view, such as the time text while playback is paused.
 */
public class Blinker {
	final Runnable task;

	public Blinker(Runnable task) {
		this.task = task;
	}
}
