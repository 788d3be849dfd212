package com.dalrelin.popularringtones;

// SKELETON: filled by the track info issue
public class ShoutcastMetadataTask extends MetadataTask<String, ShoutcastMetadata> {
	public interface Listener {
		void onMetadataLoaded(ShoutcastMetadata metadata);
	}

	public ShoutcastMetadataTask(Listener listener) {
	}

	@Override
	protected ShoutcastMetadata doInBackground(String... params) {
		return ShoutcastMetadata.empty();
	}
}
