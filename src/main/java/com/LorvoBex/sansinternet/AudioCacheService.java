package com.LorvoBex.sansinternet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheManager {
    ///////////////////////////////////////////////////////////////////////////
    // Static Members                                                        //
    ///////////////////////////////////////////////////////////////////////////
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Gets the default capacity for the audio cache.
     * @return An integer representing the default number of audio files that can be stored in an audio cache.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Stores a cache map in memory under the given filename, or removes the stored map if the
     * passed in map is null.
     * @param filename The filename of the audio cache.
     * @param map A reference to the audio cache map (possibly null).
     */
    public static void putCache(String filename, AudioCacheMap map) {
        // Make sure we have a filename.
        if (filename == null || filename.length() <= 0) { return; }

        // Initialize the cache maps if necessary.
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        // Save the map.
        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    public static AudioCacheMap getCache(String filename) {
        // Make sure we have a filename.
        if (filename == null || filename.length() <= 0) { return null; }

        // Look for the cache map matching the filename.
        return (cacheMaps != null ? cacheMaps.get(filename) : null);
    }

    /**
     * Remembers that the specified cache file could not be found.
     */
    private static void setNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) { return; }
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (preferences == null) { return; }
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) { return; }
        // The key format "notfound_" plus filename must match the lookup in queueMerge. apply()
        // writes asynchronously.
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    ////////////////////////////////////////////////////////////////////////////
    // Members                                                                //
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Reference to the android local broadcast manager.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Reference to the notification manager.
     */
    private NotificationManager notificationManager;

    /**
     * The notification builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Receiver for events when files are downloaded.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Receiver for events when the audio cache is saved.
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Filename of the save in flight, or empty when none. saveCache uses it to drop duplicate
     * requests, and the saver receiver uses it to ignore replies for other saves.
     */
    private String saverFilename;

    /**
     * Receiver for events when the audio cache is loaded.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Receiver for events after making changes to cache entries asynchronously.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Filename of the plain load in flight, or empty when none. startLoader uses it to avoid
     * starting the same load twice.
     */
    private String loaderFilename;

    /**
     * List of any currently pending downloads. Used to determine when to hide the notification.
     */
    private Set<String> pendingDownloads;

    /**
     * Filename of the cache map that's currently being used.
     */
    private String currentFilename = "", pendingFilename = "";

    /**
     * Keeps track of cache entry changes.
     */
    private long lastChangeTime, lastSavedTime;

    /**
     * Keeps track of the number of active downloads. When this count reaches zero the foreground
     * service notification can be dismissed.
     */
    private int activeDownloads;

    /**
     * Responds to results from the audio cache updater.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Autoplay runs before the pending bookkeeping so playback starts as soon as the entry
            // is updated. Listeners get DOWNLOADED whether or not the key was pending; only
            // pending keys reduce the active count.
            if ("com.LorvoBex.sansinternet.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Item has been updated.
                String key = intent.getStringExtra("com.LorvoBex.sansinternet.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.LorvoBex.sansinternet.extra.PATH");

                    // See if we need to autoplay the item.
                    boolean autoplay = intent.getBooleanExtra("com.LorvoBex.sansinternet.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.LorvoBex.sansinternet.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Cancelled.
                            }
                        }
                    }

                    // See if the item was part of a download.
                    if (isPendingDownload(key)) {
                        // Remove the download from the pending list.
                        removePendingDownload(key);

                        // Broadcast the download completion event.
                        broadcastDownloaded(key, path);

                        // Decrement the number of active download.
                        finishDownload();
                    } else {
                        // Broadcast the download completion event.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.LorvoBex.sansinternet.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Update has been cancelled.
                String key = intent.getStringExtra("com.LorvoBex.sansinternet.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        // Remove the download from the pending list.
                        removePendingDownload(key);

                        // Decrement the number of active download.
                        finishDownload();
                    }
                }
            } else if ("com.LorvoBex.sansinternet.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Error updating the cache entry.
                String key = intent.getStringExtra("com.LorvoBex.sansinternet.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        // Remove the download from the pending list.
                        removePendingDownload(key);

                        // Decrement the number of active download.
                        finishDownload();
                    }
                }
            }
        }
    }

    private AudioCacheMap.CacheEventListener cacheListener = new AudioCacheMap.CacheEventListener() {
        /**
         * Receiver for when cache items are deleted.
         * @param key The cache key, if applicable.
         * @param path The path of the file, if applicable.
         * @param success Whether or not the operation was a success.
         */
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            // A failed delete reaches listeners as an ERROR broadcast whose message includes the
            // path.
            if (success) {
                // Notify listeners that the audio files were deleted.
                broadcastDeleted(key, path);
            } else {
                // Notify listeners that the audio files were not deleted.
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Java runs field initializers in textual order, so cacheListener must stay declared above
     * this line or the map would get a null listener. statusListener is declared below, so it is
     * attached separately in onCreate.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), cacheListener);

    private AudioCacheManager.StatusListener statusListener = new AudioCacheManager.StatusListener() {
        /**
         * Called when the status of a cache entry is changed.
         * @param key A unique identifier indicating the cache entry that changed.
         * @param status The new status for the cache entry.
         */
        @Override
        public final void onStatusChanged(final String key, final CacheItem.Status status) {
            // Keep track of the time we changed.
            lastChangeTime = System.currentTimeMillis();

            // Forward the notifications to a local broadcast.
            broadcastStatusChanged(key, status);

            // Notify the calling application.
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////
    // Receivers                                                             //
    ///////////////////////////////////////////////////////////////////////////
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Whether the broadcast belongs to the cache file that is currently in use. Broadcasts
            // for other cache files are only handled for items tracked by the current cache.
            boolean isCurrent = false;
            String filename = intent.getStringExtra("com.LorvoBex.sansinternet.extra.AUDIO_CACHE_FILENAME");
            // A broadcast counts as current only when the AUDIO_CACHE_FILENAME it carries equals
            // the file in use now. download() stamps currentFilename at request time, so a
            // download finishing after setCurrentFile has switched files is no longer current.
            if (filename != null && filename.equals(currentFilename)) {
                isCurrent = true;
            }

            if ("com.LorvoBex.sansinternet.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Item is being downloaded.
                String key = intent.getStringExtra("com.LorvoBex.sansinternet.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    // Invalid key provided.
                    return;
                }

                // Broadcasts for other cache files are still applied when the current map already
                // tracks the key.
                if (isCurrent || cacheMap.contains(key)) {
                    String path = intent.getStringExtra("com.LorvoBex.sansinternet.extra.TO_PATH");

                    // Mark the cache item.
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);

                    // Add the key to the list of pending downloads (safety measure).
                    addPendingDownload(key);

                    // Broadcast the notification.
                    broadcastDownloading(key, path);
                }
            }

            if ("com.LorvoBex.sansinternet.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Item has been downloaded. Check if we need to notify anyone.
                String key = intent.getStringExtra("com.LorvoBex.sansinternet.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    // Invalid key provided.
                    return;
                }

                // Only update the current cache for the current cache file or for tracked items.
                if (isCurrent || cacheMap.contains(key)) {
                    String path = intent.getStringExtra("com.LorvoBex.sansinternet.extra.TO_PATH");

                    // Mark the item as downloaded.
                    cacheMap.setCached(key, true);
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                    // See if we need to autoplay the item.
                    boolean autoplay = intent.getBooleanExtra("com.LorvoBex.sansinternet.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.LorvoBex.sansinternet.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Cancelled.
                            }
                        }
                    }

                    // See if the item was part of a download.
                    boolean pending = (isCurrent || isPendingDownload(key));
                    // A current-file broadcast always ends a download here, even without a pending
                    // entry. finishDownload clamps the count at zero, so an extra call is
                    // absorbed.
                    if (pending) {
                        // Remove the download from the pending list.
                        removePendingDownload(key);

                        // Broadcast the download completion event.
                        broadcastDownloaded(key, path);

                        // Decrement the number of active download.
                        finishDownload();
                    } else {
                        // Broadcast the download completion event.
                        broadcastDownloaded(key, path);
                    }
                }

                // For a download started under another cache file, the result is also handed to
                // the updater for that file. This runs even when the current map tracks the key,
                // so both the in-memory map and the owning file's cache see the download.
                if (!isCurrent) {
                    // Get the path of the file.
                    String path = intent.getStringExtra("com.LorvoBex.sansinternet.extra.TO_PATH");

                    // Send an update event.
                    updateCacheEntry(filename, key, path, intent);
                }
            }

            if ("com.LorvoBex.sansinternet.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Report the progress to the notification manager.
                String key = intent.getStringExtra("com.LorvoBex.sansinternet.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    // Invalid key provided.
                    return;
                }
                if (isCurrent || cacheMap.contains(key)) {
                    long progress = intent.getLongExtra("com.LorvoBex.sansinternet.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.LorvoBex.sansinternet.extra.TOTAL_BYTES", 0);
                    // Only the file name is shown in the notification, not the whole path.
                    String path = intent.getStringExtra("com.LorvoBex.sansinternet.extra.TO_PATH");
                    String name = (path != null ? fileNameOf(path) : "");
                    // The builder is shared, so this content text stays on it until download()
                    // resets it to an empty string.
                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.LorvoBex.sansinternet.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Item was cancelled.
                String key = intent.getStringExtra("com.LorvoBex.sansinternet.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    // Invalid key provided.
                    return;
                }

                if (isCurrent || cacheMap.contains(key)) {
                    // Mark the item as cancelled.
                    cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                }

                // Check if we need to notify anyone. A download of a file switched away from also
                // ends here.
                if (isCurrent || isPendingDownload(key)) {
                    // Remove the download from the pending list.
                    removePendingDownload(key);

                    // Decrement the number of active download.
                    finishDownload();
                }
            }

            if ("com.LorvoBex.sansinternet.FileDownloader.broadcast.ERROR".equals(action)) {
                // There was an error downloading the item.
                String key = intent.getStringExtra("com.LorvoBex.sansinternet.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    // Invalid key provided.
                    return;
                }

                if (isCurrent || cacheMap.contains(key)) {
                    // Mark the cache item.
                    cacheMap.setStatus(key, CacheItem.Status.ERROR);

                    // Broadcast the notification.
                    String message = intent.getStringExtra("com.LorvoBex.sansinternet.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        broadcastErrorMessage(key, message);
                    } else {
                        broadcastError();
                    }
                }

                // Check if we need to notify anyone. A download of a file switched away from also
                // ends here.
                if (isCurrent || isPendingDownload(key)) {
                    // Remove the download from the pending list.
                    removePendingDownload(key);

                    // Decrement the number of active download.
                    finishDownload();
                }
            }
        }
    }

    /**
     * Response when the audio cache is saved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LorvoBex.sansinternet.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Cache has been saved.
                String filename = intent.getStringExtra("com.LorvoBex.sansinternet.extra.FILENAME");
                if (filename != null && filename.equals(saverFilename)) {
                    // The saved time is taken when the saver reports success, not when the save
                    // was requested. A cancelled or failed save therefore leaves
                    // hasChangedSinceSave true.
                    lastSavedTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.LorvoBex.sansinternet.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.LorvoBex.sansinternet.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);

                    // Clearing the in-flight name lets the next saveCache for this file start a
                    // new save.
                    saverFilename = "";

                    // See if we have a pending load request.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.LorvoBex.sansinternet.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Save was cancelled.
                String filename = intent.getStringExtra("com.LorvoBex.sansinternet.extra.FILENAME");
                if (filename != null && filename.equals(saverFilename)) {
                    broadcastCancelled(filename);
                    saverFilename = "";

                    // See if we have a pending load request.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.LorvoBex.sansinternet.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // There was an error saving the cache.
                String filename = intent.getStringExtra("com.LorvoBex.sansinternet.extra.FILENAME");
                if (filename != null && filename.equals(saverFilename)) {
                    // Broadcast the error.
                    broadcastError();
                    saverFilename = "";

                    // See if we have a pending load request.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Response when the audio cache is loaded.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LorvoBex.sansinternet.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Cache has been loaded.
                String filename = intent.getStringExtra("com.LorvoBex.sansinternet.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.LorvoBex.sansinternet.extra.MERGE_AND_DELETE", false);
                    // Merge loads come from queueMerge and never set loaderFilename. Their outcome
                    // is routed through mergeCache instead of the current-file path.
                    if (mergeAndDelete) {
                        // When no map is stored under the loaded filename, mergeCache returns
                        // false. No change time is recorded and no LOADED broadcast is sent.
                        if (mergeCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load that completes after the service has switched to another
                        // file is ignored. loaderFilename also stays set in that case.
                        if (filename.equals(currentFilename)) {
                            // Picks up the map stored under filename and merges the in-memory
                            // entries into it. If the stored map is the same object as cacheMap,
                            // no merge happens.
                            switchToFile(filename, true);

                            // See if we have a pending load request.
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            loaderFilename = "";
                        }
                    }
                }
            } else if ("com.LorvoBex.sansinternet.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Loader was cancelled.
                String filename = intent.getStringExtra("com.LorvoBex.sansinternet.extra.FILENAME");
                if (filename != null && filename.equals(loaderFilename)) {
                    broadcastCancelled(filename);
                    loaderFilename = "";
                }
            } else if ("com.LorvoBex.sansinternet.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // The audio cache file does not exist.
                String filename = intent.getStringExtra("com.LorvoBex.sansinternet.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.LorvoBex.sansinternet.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Recording the file as missing makes queueMerge skip it from now on. It is
                    // stored in the same preferences and key format that queueMerge reads.
                    setNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loaderFilename)) {
                    broadcastError();
                    loaderFilename = "";
                }
            } else if ("com.LorvoBex.sansinternet.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // There was an error loading the cache.
                String filename = intent.getStringExtra("com.LorvoBex.sansinternet.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.LorvoBex.sansinternet.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without any broadcast.
                if (!mergeAndDelete && filename != null && filename.equals(loaderFilename)) {
                    broadcastError();
                    loaderFilename = "";
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Interface for AudioCacheManager                                       //
    ///////////////////////////////////////////////////////////////////////////
    private AudioCacheManager.StatusListener listener;

    /**
     * Sets the listener that a bound client is notified through of status changes.
     * @param listener The listener, or null to stop notifying.
     */
    @Override
    public final void setStatusListener(AudioCacheManager.StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Builds the {@link NotificationCompat.Builder}.
     * @return The {@link NotificationCompat.Builder}.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id must match the channel created in onCreate on Android O and later.
            // setOnlyAlertOnce keeps repeated progress updates from alerting again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Counts another active download and shows the foreground notification.
     * @param notification The notification to show.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Adds a pending item to the list of download items.
     * @param key A unique identifier for the item.
     */
    private void addPendingDownload(final String key) {
        if (pendingDownloads == null) { pendingDownloads = new android.support.v4.util.ArraySet<>(); }
        pendingDownloads.add(key);
    }

    /**
     * Reports the progress of an item to this queue.
     * @param key A unique identifier for the item.
     * @param progress The progress of the item.
     */
    public final void setItemProgress(final String key, final int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * Reports the progress of an item to this queue, sending the status change to listeners.
     * @param key A unique identifier for the item.
     * @param progress The progress of the item.
     * @param status The new status for the cache entry.
     */
    public final void setItemProgressStatus(final String key, final int progress, final CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(key, progress, status);
        }
    }

    /**
     * Reports the new status of an item to this queue.
     * @param key A unique identifier for the item.
     * @param status The new status for the cache entry.
     */
    public final void setItemStatus(final String key, final CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Reports whether an item is cached to this queue.
     * @param key The key to the item.
     * @param flag Whether the item is cached.
     */
    public final void setItemFlag(final String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setCached(key, flag);
        }
    }

    /**
     * Downloads the specified file.
     * @param fromUri The file to download.
     * @param overwrite If true, overwrite the file if it exists in cache.
     * @param autoplay If true, play the file automatically after downloading.
     * @param autoplayIntent The pending intent to use to play the file automatically.
     * @return
     * <ul>
     *     <li>
     *         True if the file was successfully queued for download, or false if the file was
     *         not queued (i.e. the {@code uri} was invalid).
     *     </li>
     * </ul>
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key already pending returns true before the notification is shown. A repeated request
        // therefore does not raise activeDownloads a second time.
        if (isPendingDownload(fromUri)) {
            return true;
        }

        // Show the foreground notification.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Each call that gets past the pending check adds one to activeDownloads. finishDownload
        // undoes it when a matching CANCELLED, ERROR or DOWNLOADED broadcast arrives, or at once
        // when no download is started.
        showForegroundNotification(notification);

        // Try to start the download.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cacheMap.isCached(fromUri)) {
                // The file is already in cache.
                String path = cacheMap.getCachePath(fromUri);
                // The cached flag alone is not enough. If the file is gone from disk, the item
                // falls through and is downloaded again.
                if ((new File(path)).exists()) {
                    // Mark the item as loaded.
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);

                    // Notify anyone who's interested.
                    broadcastAlreadyInCache(fromUri, path);

                    finishDownload();
                    return true;
                }
            }

            if (!NetworkUtils.isConnected()) {
                finishDownload();
                return false;
            }

            // Mark the item as being downloaded.
            cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

            // Make sure the audio directory exists.
            (new File(cacheMap.getDirectory())).mkdirs();

            // Build a local destination path.
            String path = cacheMap.buildCachePath(fromUri);
            // The path must be stored before the intent is built, because TO_PATH below reads it
            // back from the map.
            cacheMap.setCachePath(fromUri, path);

            // Download the file.
            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("com.LorvoBex.sansinternet.extra.FROM_URI", fromUri);
            downloadIntent.putExtra("com.LorvoBex.sansinternet.extra.TO_PATH", cacheMap.getCachePath(fromUri));
            downloadIntent.putExtra("com.LorvoBex.sansinternet.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.LorvoBex.sansinternet.extra.AUTOPLAY", autoplay);
            // This stamp is what FileDownloaderReceiver later compares with currentFilename to
            // decide isCurrent.
            downloadIntent.putExtra("com.LorvoBex.sansinternet.extra.AUDIO_CACHE_FILENAME", currentFilename);
            downloadIntent.putExtra("com.LorvoBex.sansinternet.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                downloadIntent.putExtra("com.LorvoBex.sansinternet.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            downloadIntent.putExtra("com.LorvoBex.sansinternet.extra.OVERWRITE", overwrite);
            ArrayList<String> notAllowed = new ArrayList<>();
            // The downloader is told to reject responses of this type, so a web page is not stored
            // as an audio file.
            notAllowed.add("text/html");
            downloadIntent.putStringArrayListExtra("com.LorvoBex.sansinternet.extra.UNACCEPTABLE_MIME_TYPES", notAllowed);
            startService(downloadIntent);

            // Add the key to the list of pending downloads.
            addPendingDownload(fromUri);

            // Success!
            return true;
        } else {
            // Invalid uri.
            finishDownload();
            return false;
        }
    }

    /**
     * Downloads the specified file without overwriting it or playing it automatically.
     * @param fromUri The address to download.
     * @return
     * <ul>
     *     <li>
     *         True if the file was successfully queued for download, or false if the file was
     *         not queued (i.e. the {@code uri} was invalid).
     *     </li>
     * </ul>
     */
    public final boolean startDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Cancels the download of the specified file.
     * @param fromUri The address to download.
     */
    public final void cancelDownload(String fromUri) {
        // Make sure we have a resource to try.
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) { return; }

        // Cancel the download.
        CacheItem.Status status = cacheMap.getStatus(fromUri);
        // Only items still queued or downloading get a cancel request. The status change itself
        // arrives later through the CANCELLED broadcast.
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            // Try to kick off the cancel.
            Intent downloadIntent = new Intent("com.LorvoBex.sansinternet.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            downloadIntent.putExtra("com.LorvoBex.sansinternet.extra.FROM_URI", fromUri);
            downloadIntent.putExtra("com.LorvoBex.sansinternet.extra.TIMESTAMP", System.currentTimeMillis());
            // Carrying the cache filename lets the resulting CANCELLED broadcast be matched
            // against the file in use.
            downloadIntent.putExtra("com.LorvoBex.sansinternet.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(downloadIntent);
        }
    }

    /**
     * Deletes a cached file, if any.
     *
     * @param key A unique identifier for the item.
     * @return True if the cache item exists and can be removed, or false otherwise (i.e.
     * invalid filename).
     */
    public final boolean deleteCache(final String key) {
        // Make sure the cache exists.
        if (cacheMap == null || key == null || key.length() <= 0) { return false; }

        // Check if the cache item exists.
        if (!cacheMap.isCached(key)) { return false; }
        final String cachePath = cacheMap.getCachePath(key);
        // An empty path leaves the metadata unchanged but the method still returns true.
        if (cachePath != null && cachePath.length() > 0) {
            // Delete the file.
            if ((new File(cachePath)).exists()) {
                // Delete the file asynchronously so we don't block the main thread.
                AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                    /**
                     * Called after the file has been deleted.
                     * @param success Whether or not the file was successfully deleted.
                     */
                    @Override
                    public final void onComplete(final boolean success) {
                        // Whether the file was deleted is only known in this callback. The method
                        // has already returned true, so callers learn the outcome from the DELETED
                        // or ERROR broadcast.
                        if (success) {
                            // Update the metadata.
                            cacheMap.setCached(key, false);

                            // Mark the item as ready and notify listeners that the file was deleted.
                            cacheMap.setStatus(key, CacheItem.Status.READY);
                            broadcastDeleted(key, cachePath);
                        } else {
                            // Notify listeners that the audio file was not deleted.
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, cachePath));
                        }
                    }
                });
                deleter.execute(cachePath);
            } else {
                // Remove the cache metadata.
                cacheMap.setCached(key, false);

                // Mark the item as ready.
                cacheMap.setStatus(key, CacheItem.Status.READY);
            }
        }

        return true;
    }

    /**
     * Returns the directory of the current cache.
     * @return The cache directory, or an empty string if there is no cache.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Queues a cache file for loading and merging into the current cache.
     * @param key The filename of the cache to merge.
     */
    public final void queueMerge(String key) {
        if (key.length() > 0) {
            // Check if the cache file was already found missing.
            boolean notFound = false;
            if (key.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + key, false);
                }
            }
            // A merge is skipped for a file already recorded as missing and for the file currently
            // in use. mergeCache would reject the current file anyway.
            if (!notFound && !key.equals(currentFilename)) {
                Intent loader = new Intent(this, AudioCacheLoader.class);
                loader.putExtra("com.LorvoBex.sansinternet.extra.FILENAME", key);
                // This flag makes the loader's result go through mergeCache and the not-found
                // bookkeeping rather than replacing the current cache.
                loader.putExtra("com.LorvoBex.sansinternet.extra.MERGE_AND_DELETE", true);
                startService(loader);
            }
        }
    }

    /**
     * Returns the cache item for the corresponding cache key.
     * @param key The cache key.
     * @return The cache item.
     */
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Determines whether or not the specified key is being tracked by the audio cache.
     * @param key A unique identifier for the item.
     * @return True if the specified item is in the cache, or false otherwise.
     */
    public final boolean isTracked(final String key) {
        return cacheMap != null && cacheMap.contains(key);
    }

    /**
     * Determines whether or not the specified key is cached on the local drive.
     * @param key A unique identifier for the item.
     * @return True if the specified item is cached, or false otherwise.
     */
    public final boolean isCached(final String key) {
        return cacheMap != null && cacheMap.isCached(key);
    }

    /**
     * Gets the path of the passed in cache item, if any.
     * @param key A unique identifier for the item.
     * @return The local path for the passed in {@code key}, if any.
     */
    public final String getCachePath(String key) {
        return (cacheMap != null ? cacheMap.getCachePath(key) : "");
    }

    /**
     * Gets the filename of the passed in cache item, if any.
     * @param key A unique identifier for the item.
     * @return The filename for the passed in {@code key}, if any.
     */
    public final String getCacheFileName(String key) {
        return (cacheMap != null ? cacheMap.getCacheFileName(key) : "");
    }

    /**
     * Sets the cache file that is currently in use.
     */
    public final void setCurrentFile(String filename) {
        // Make sure we have a filename.
        if (filename.length() <= 0) { return; }

        if (cacheMap != null) {
            if (filename.equals(currentFilename)) {
                return;
            } else if (currentFilename != null && currentFilename.length() > 0) {
                // Before switching over to another cache, save the current one.
                putCache(currentFilename, cacheMap);

                // Queue a save.
                saveFile(currentFilename);
                switchToFile(filename, false);
                return;
            }
        }

        // No cache file is in use yet.
        switchToFile(filename, true);
    }

    /**
     * Saves the current cache map under the specified filename.
     * @param filename The filename to save.
     */
    private void saveFile(String filename) {
        saveCache(filename, cacheMap);
    }

    /**
     * Loads the cache map for the next file and switches to it.
     * @param filename The filename of the cache map that's about to be loaded.
     * @param putCurrent If true, the current cache map is merged into the loaded map.
     */
    private void switchToFile(String filename, boolean putCurrent) {
        // With no stored map, a fresh empty map is used immediately and the loader is started.
        // When LOADED later arrives for this file, the entries collected meanwhile are merged
        // through switchToFile(filename, true).
        AudioCacheMap newMap = getCache(filename);
        if (newMap != null) {
            // We have a map. Update the listeners.
            newMap.eventListener = cacheListener;
            newMap.statusListener = statusListener;

            // Before switching to the new map, merge the current map into it.
            if (putCurrent && cacheMap != null) {
                if (newMap != cacheMap) {
                    newMap.merge(cacheMap);
                }
            }

            // Switch to the map.
            cacheMap = newMap;
        } else {
            // No map. Create a new one.
            cacheMap = new AudioCacheMap(getDefaultCapacity(), cacheListener);
            cacheMap.statusListener = statusListener;

            // Store the new map under the filename.
            putCache(filename, cacheMap);

            // Start the loader.
            startLoader(filename);
        }

        // Remember the new filename.
        currentFilename = filename;
    }

    private boolean hasChangedSinceSave() {
        // Times are wall-clock milliseconds. The check is strictly greater, so a change and a save
        // stamped in the same millisecond count as saved.
        return lastChangeTime > lastSavedTime;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Methods                                                                //
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioCacheBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize the local broadcast manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        // Initialize the notification manager.
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // If on Oreo+ create the audio cache notification channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance posts the download notification without sound. Together with the
            // disabled lights, vibration and badge, downloads stay quiet.
            int importance = NotificationManager.IMPORTANCE_LOW;
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Ensure the cache map is valid.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), cacheListener);
        }
        // The field initializer could not attach statusListener because it is declared after
        // cacheMap. Every status change then updates lastChangeTime, which is what saveIfChanged
        // relies on.
        cacheMap.statusListener = statusListener;

        // Initialize the downloader receiver.
        if (downloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.LorvoBex.sansinternet.FileDownloader.broadcast.DOWNLOADED");

            // Register for download start broadcasts.
            downloadFilter.addAction("com.LorvoBex.sansinternet.FileDownloader.broadcast.DOWNLOADING");

            // Register for progress broadcasts to show in the notification.
            downloadFilter.addAction("com.LorvoBex.sansinternet.FileDownloader.broadcast.PROGRESS");

            // Register for cancellations as well.
            downloadFilter.addAction("com.LorvoBex.sansinternet.FileDownloader.broadcast.CANCELLED");

            // Register for errors during downloads as well.
            downloadFilter.addAction("com.LorvoBex.sansinternet.FileDownloader.broadcast.ERROR");

            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            // Each receiver is registered once per instance and unregistered in onDestroy. The
            // in-flight filename is reset along with it.
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }

        // Initialize the saver receiver.
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.LorvoBex.sansinternet.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.LorvoBex.sansinternet.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.LorvoBex.sansinternet.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                saverFilename = "";
            }
        }

        // Initialize the loader receiver.
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.LorvoBex.sansinternet.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.LorvoBex.sansinternet.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.LorvoBex.sansinternet.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.LorvoBex.sansinternet.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loaderFilename = "";
            }
        }

        // Initialize the updater receiver.
        if (updaterReceiver == null) {
            IntentFilter updateFilter = new IntentFilter("com.LorvoBex.sansinternet.AudioCacheUpdater.broadcast.SAVED");
            updateFilter.addAction("com.LorvoBex.sansinternet.AudioCacheUpdater.broadcast.CANCELLED");
            updateFilter.addAction("com.LorvoBex.sansinternet.AudioCacheUpdater.broadcast.ERROR");
            updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updateFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Clean up the downloader receiver.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Clean up the saver receiver.
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saverFilename = "";
        }

        // Clean up the loader receiver.
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }

        // Clean up the updater receiver.
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the current cache.
        saveIfChanged();

        // Clean up the listeners.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.eventListener = null;
        }

        // Clean up the cache.
        cacheMap = null;

        // Call up the parent.
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // START only brings the service up; every other action is handled below, and unknown
        // actions are ignored.
        if (!action.equals("com.LorvoBex.sansinternet.AudioCache.action.START")) {
            if (action.equals("com.LorvoBex.sansinternet.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.LorvoBex.sansinternet.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }

                boolean onlyIfChanged = intent.getBooleanExtra("com.LorvoBex.sansinternet.extra.ONLY_IF_CHANGED", false);
                // Without ONLY_IF_CHANGED the save always runs. If no filename is given and none
                // is current, saveCache returns without doing anything.
                if (!onlyIfChanged || hasChangedSinceSave()) {
                    saveFile(filename);
                }
            } else if (action.equals("com.LorvoBex.sansinternet.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.LorvoBex.sansinternet.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }

                startLoader(filename);
            } else if (action.equals("com.LorvoBex.sansinternet.AudioCache.action.SET_ITEM")) {
                // Nothing to do for this action.
            } else if (action.equals("com.LorvoBex.sansinternet.AudioCache.action.DOWNLOAD")) {
                String fromUri = intent.getStringExtra("com.LorvoBex.sansinternet.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.LorvoBex.sansinternet.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.LorvoBex.sansinternet.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.LorvoBex.sansinternet.extra.AUTOPLAY_INTENT");
                download(fromUri, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("com.LorvoBex.sansinternet.AudioCache.action.DELETE")) {
                String fromUri = intent.getStringExtra("com.LorvoBex.sansinternet.extra.FROM_URI");
                deleteCache(fromUri);
            }
        }

        // The service is not restarted automatically if it gets killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true requests onRebind() for later clients.
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Helper Methods                                                        //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Returns the specified path without the directory name (e.g. /path/to/audio.mp3 returns
     * audio.mp3).
     * @param sourcePath The path to parse.
     * @return The filename without the parent directory information.
     */
    private static String fileNameOf(String sourcePath) {
        // Strips everything up to the last separator. A backslash is only used when no forward
        // slash exists: "C:\a\b.mp3" gives "b.mp3", while "x/y\z.mp3" gives "y\z.mp3". A name
        // without separators is returned unchanged.
        if (sourcePath == null) {
            return "";
        } else {
            int pos = sourcePath.lastIndexOf('/');
            if (pos < 0) {
                pos = sourcePath.lastIndexOf('\\');
            }
            if (pos >= 0) {
                sourcePath = sourcePath.substring(pos + 1);
            }
        }
        return sourcePath;
    }

    /**
     * Decrements the number of active downloads. When this count reaches zero the cache is saved
     * if it changed and the foreground service notification is dismissed.
     */
    private void finishDownload() {
        // The count never goes below zero. With 1 active, a finish drops it to 0, saves if changed
        // and removes the notification. A stray finish at 0 goes to -1, is reset to 0 and repeats
        // the save check and stopForeground.
        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Removes a pending download item from the list of download items.
     * @param key A unique identifier for the item.
     */
    private void removePendingDownload(final String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            // The set is dropped when it becomes empty, so isPendingDownload and
            // addPendingDownload must handle a null set.
            if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
        }
    }

    /**
     * Indicates whether or not the specified key is a pending download.
     */
    final boolean isPendingDownload(final String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Called to indicate the file is downloading.
     * @param key A unique identifier for the item.
     * @param path The path to the file (if known).
     */
    private void broadcastDownloading(final String key, final String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.LorvoBex.sansinternet.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.LorvoBex.sansinternet.extra.FROM_URI", key);
        broadcast.putExtra("com.LorvoBex.sansinternet.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Notifies anyone who cares that the file has been downloaded to the local device.
     * @param key A unique identifier for the item.
     * @param path The filename of the downloaded file.
     */
    final void broadcastDownloaded(final String key, final String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.LorvoBex.sansinternet.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.LorvoBex.sansinternet.extra.FROM_URI", key);
        broadcast.putExtra("com.LorvoBex.sansinternet.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Notifies anyone who cares that the specified item is already in the cache.
     * @param key A unique identifier for the item.
     * @param path The local path of the cached file.
     */
    private void broadcastAlreadyInCache(final String key, final String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.LorvoBex.sansinternet.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.LorvoBex.sansinternet.extra.FROM_URI", key);
        broadcast.putExtra("com.LorvoBex.sansinternet.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Reports that a cache item or file was removed.
     * @param key A unique identifier for the item.
     * @param path The local filename of the file that was deleted.
     */
    final void broadcastDeleted(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.LorvoBex.sansinternet.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.LorvoBex.sansinternet.extra.FROM_URI", key);
        broadcast.putExtra("com.LorvoBex.sansinternet.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastStatusChanged(final String key, final CacheItem.Status status) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.LorvoBex.sansinternet.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The key travels in the FILE extra here, not in FROM_URI as in the download broadcasts.
        broadcast.putExtra("com.LorvoBex.sansinternet.extra.STATUS", status.name());
        broadcast.putExtra("com.LorvoBex.sansinternet.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Notifies anyone that loading or saving the specified cache file was cancelled.
     */
    final void broadcastCancelled(String key) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.LorvoBex.sansinternet.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.LorvoBex.sansinternet.extra.FILENAME", key);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Broadcasts an error without a message to the listeners.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.LorvoBex.sansinternet.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries an empty FILE extra so listeners reading FILE always find a value.
        broadcast.putExtra("com.LorvoBex.sansinternet.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(final String key, final String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.LorvoBex.sansinternet.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.LorvoBex.sansinternet.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.LorvoBex.sansinternet.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Notifies the listeners that the specified cache file was loaded.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.LorvoBex.sansinternet.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.LorvoBex.sansinternet.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Saves the cache map to disk.
     * @param filename The filename of the cache map to save.
     * @param map A reference to the map.
     */
    private void saveCache(String filename, AudioCacheMap map) {
        // Make sure we have a filename.
        if (filename == null || filename.length() <= 0 || map == null) { return; }

        // Save the contents of the map.
        if (!filename.equals(saverFilename)) {
            Intent saver = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the filename before the saver starts, so
            // getCache(filename) returns this map while the save runs.
            putCache(filename, map);
            saver.putExtra("com.LorvoBex.sansinternet.extra.FILENAME", filename);
            saverFilename = filename;
            android.support.v4.content.ContextCompat.startForegroundService(this, saver);
        }
    }

    /**
     * Only saves when a status change is newer than the last confirmed save. Both times start at
     * 0, so a service with no changes never saves.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            saveCache(currentFilename, cacheMap);
        }
    }

    /**
     * Hands a downloaded item of another cache file to the background updater.
     * @param filename The filename of the cache the item belongs to.
     * @param fromUri The address the item was downloaded from.
     * @param cachePath The local path of the downloaded file.
     * @param sourceIntent The broadcast whose extras are passed on, if any.
     */
    private void updateCacheEntry(String filename, final String fromUri, final String cachePath, Intent sourceIntent) {
        // Make sure we have all the information we need.
        if (filename == null || filename.isEmpty() || fromUri == null || fromUri.isEmpty() || cachePath == null || cachePath.isEmpty()) {
            // Nothing is sent when the downloader omitted TO_PATH or the file is unknown. The
            // owning cache file then keeps its old entry.
            return;
        }

        // Delegate to the updater.
        Intent updater = new Intent("com.LorvoBex.sansinternet.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
        // The extras of the source broadcast are copied first, so AUTOPLAY and AUTOPLAY_INTENT
        // travel with the update. The three explicit extras below are put afterwards so they
        // override any copied values under the same names.
        if (sourceIntent != null) {
            updater.putExtras(sourceIntent.getExtras());
        }
        updater.putExtra("com.LorvoBex.sansinternet.extra.AUDIO_CACHE_FILENAME", filename);
        updater.putExtra("com.LorvoBex.sansinternet.extra.KEY", fromUri);
        updater.putExtra("com.LorvoBex.sansinternet.extra.PATH", cachePath);
        // On Android O and later, a service started this way must call startForeground shortly
        // after it starts, or the system stops it.
        android.support.v4.content.ContextCompat.startForegroundService(this, updater);
    }

    /**
     * Loads the specified cache map from disk.
     */
    final void startLoader(String filename) {
        // Make sure we have a filename.
        if (filename == null || filename.length() <= 0) { return; }

        // Load from the specified filename.
        if (!filename.equals(loaderFilename)) {
            // Load up the cache asynchronously.
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.LorvoBex.sansinternet.extra.FILENAME", filename);
            loaderFilename = filename;
            startService(loader);

            // If applicable, stop keeping track of the pending load.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Folds a separately loaded cache file into the file in use. The other file's map absorbs the
     * current entries, becomes the current map and is stored under currentFilename. The other file
     * is then deleted, marked missing and dropped from cacheMaps. Returns false for an empty name,
     * for the current file itself, or when no map is stored under filename.
     */
    private boolean mergeCache(String filename) {
        // Make sure we have a filename.
        if (filename == null || filename.length() <= 0 || filename.equals(currentFilename)) { return false; }

        // Load up any existing cache map.
        AudioCacheMap map = getCache(filename);
        if (map != null) {
            // Merge the current map into the loaded map and switch to it.
            if (map != null) {
                map.eventListener = cacheListener;
                map.statusListener = statusListener;
                if (map != cacheMap && cacheMap != null) {
                    map.merge(cacheMap);
                }
                cacheMap = map;

                // Store the merged map under the current filename.
                putCache(currentFilename, cacheMap);
            }

            // Delete the merged cache file.
            File file = getFileStreamPath(filename);
            String path = file.getAbsolutePath();
            if (file.exists()) {
                // Delete the file asynchronously so we don't block the main thread.
                AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                    /**
                     * Called after the file has been deleted.
                     * @param success Whether or not the file was successfully deleted.
                     */
                    @Override
                    public final void onComplete(final boolean success) {
                        // The result is ignored.
                    }
                });
                deleter.execute(path);
            }

            // Remember that this cache file no longer exists.
            setNotFound(AudioCacheService.this, filename);

            if (filename != null && filename.length() > 0) {
                // Remove the merged map from the static cache.
                if (cacheMaps != null) {
                    // Dropping the entry by its old name leaves the merged map reachable only
                    // under currentFilename.
                    cacheMaps.remove(filename);
                }
            }
            return true;
        }

        // No map was found.
        return false;
    }
}
