package com.dalrelin.popularringtones;

/**
 * The player service that the soundboard screen binds.
 */
public class SoundboardService extends AudioService {
}
