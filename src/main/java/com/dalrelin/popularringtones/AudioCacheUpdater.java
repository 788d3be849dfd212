package com.dalrelin.popularringtones;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: filled by its issue
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
