package com.dalrelin.popularringtones;

/**
 * How tracks are played: streamed through the app's player service.
 */
public enum PlayerType {
	STREAM
}
