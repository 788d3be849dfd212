package com.dalrelin.popularringtones;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: filled by its issue
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
