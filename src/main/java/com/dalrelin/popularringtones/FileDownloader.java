package com.dalrelin.popularringtones;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: filled by its issue
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
