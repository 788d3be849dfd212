package com.dalrelin.popularringtones;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/** The player type chosen in the settings; STREAM unless another is stored. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name()));
	}
}
