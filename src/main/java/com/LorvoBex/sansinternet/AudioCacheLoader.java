/*
 * Loads a saved cache map on the IntentService worker thread: AudioCacheMap.read parses the named
 * file, and AudioCacheService.putCache stores the map under the same filename. A local broadcast
 * whose action ends in LOADED, FILE_NOT_FOUND or ERROR reports the outcome. It carries back the
 * request's filename and merge-and-delete flag so receivers know which request it answers.
 */
package com.LorvoBex.sansinternet;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a saved audio cache map on the worker thread, stores it with AudioCacheService.putCache
 * and reports the outcome by local broadcast.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.LorvoBex.sansinternet.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.LorvoBex.sansinternet.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) { return; }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.putCache(filename, AudioCacheMap.read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.LorvoBex.sansinternet.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
