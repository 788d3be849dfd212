package com.dalrelin.popularringtones;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: filled by its issue
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
