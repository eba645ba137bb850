package com.LorvoBex.sansinternet;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map stored under a filename (AudioCacheService.getCache) to that file on the worker
 * thread and reports the outcome by local broadcast. Started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.LorvoBex.sansinternet.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so the service must go to the foreground. The
        // channel is the one AudioCacheService creates.
        startForeground(1, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) { return; }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.LorvoBex.sansinternet.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
