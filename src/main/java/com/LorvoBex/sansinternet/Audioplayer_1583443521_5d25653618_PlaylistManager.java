/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A LOAD reads a named playlist file, rejects it
 * when it is older than a maximum age, and stores it in the static currentPlaylist. An EXPAND
 * builds a larger playlist from that current one plus four string-array resources, and can then
 * save it. A SAVE writes the current playlist to a file. Every step records a PlaylistStatus both
 * in a field and in SharedPreferences, so other components can read it through the static readers;
 * a CANCEL caught in onStartCommand flags the running loader or expander, which the worker checks
 * once the load or expansion returns.
 */
package com.LorvoBex.sansinternet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1583443521_5d25653618_PlaylistManager extends IntentService {
    /**
     * Shared-preferences file that holds the persisted status under the key STATUS; getPrefix
     * returns this name with a trailing dot.
     */
    private static final String PREFS_NAME = "com.LorvoBex.sansinternet.Audioplayer_1583443521_5d25653618.PlaylistManager";
    /**
     * Request actions are this prefix plus LOAD, EXPAND, SAVE or CANCEL; broadcast actions use
     * BROADCAST_PREFIX plus PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED,
     * PLAYLIST_SAVED or ERROR.
     */
    private static final String ACTION_PREFIX = "com.LorvoBex.sansinternet.Audioplayer_1583443521_5d25653618.PlaylistManager.action.";
    private static final String BROADCAST_PREFIX = "com.LorvoBex.sansinternet.Audioplayer_1583443521_5d25653618.PlaylistManager.broadcast.";
    /**
     * Extras in both requests and broadcasts are named with this prefix, so senders and receivers
     * must build the same keys.
     */
    private static final String EXTRA_PREFIX = "com.LorvoBex.sansinternet.PlaylistManager.extra.";

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader for the current load or, after savePlaylist, the loader that wraps the
     * playlist being saved.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent; LOAD and EXPAND check it to report a cancelled outcome.
     */
    private volatile boolean cancelled;

    /**
     * Static so the loaded or expanded playlist outlives one service instance; EXPAND and SAVE act
     * on it, and other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1583443521_5d25653618_PlaylistManager() {
        super("Audioplayer_1583443521_5d25653618_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance; every broadcast in this class goes through it, so
        // results reach only receivers registered in this app's process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, loader holds the saver created in savePlaylist, so it is left alone and an
        // in-progress write is not marked cancelled; a load in progress is stopped by setting its
        // state directly.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // An unfinished expansion is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
        // instead of waiting behind the request that is running.
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + "CANCEL").equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still passed on and queued; a queued CANCEL reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if ((ACTION_PREFIX + "LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            // Defaults to one day when the extra is absent; a value of 0 or less turns the age
            // check off, as createLoadIntent does.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS",
                                                          DateUtils.DAY_IN_MILLIS);

            // A missing or empty file name fails at once with ERROR_LOADING and an ERROR
            // broadcast.
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

            // Cancellation is checked before the result, so a cancelled run reports
            // CANCELLED_LOADING even when loadPlaylist returned a playlist; the expander check
            // also picks up an expander left cancelled by an earlier EXPAND.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);

            } else if (playlist != null) {

                if (playlist != null) {
                    final Intent broadcast = new Intent();

                    broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // Only a successful load replaces the shared current playlist; receivers get
                    // its id, while the playlist itself stays reachable through
                    // getCurrentPlaylist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
                    broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);

                    broadcastManager.sendBroadcast(broadcast);
                }

            } else {
                // A null result that was not cancelled carries the status loadPlaylist left
                // behind, such as NOT_FOUND, STALE or ERROR_LOADING, so receivers can tell why.
                final Intent broadcast = new Intent();

                broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                broadcast.putExtra(EXTRA_PREFIX + "FILENAME", fileName);

                broadcastManager.sendBroadcast(broadcast);
            }

        } else if ((ACTION_PREFIX + "EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            // Copied to a local so the whole expansion works on one playlist even if the static
            // field is replaced meanwhile.
            final Playlist currPlaylist = currentPlaylist;

            // EXPAND needs a playlist from an earlier LOAD, EXPAND or setCurrentPlaylist; without
            // one it fails with ERROR_EXPANDING.
            if (currPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = currPlaylist.id;
            // Each id must name a string-array resource; the default of 0 names none, and
            // getStringArray throws Resources.NotFoundException for it.
            final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
            // Saving happens only when SAVE_AFTER_EXPANDING is true and the file name is not
            // empty: FILENAME "" with the flag true gives false, while a missing FILENAME keeps
            // the flag as sent and savePlaylist then rejects the null name.
            final boolean saveAfterExpanding = "".equals(intent.getStringExtra(EXTRA_PREFIX + "FILENAME"))
                                                 ? false
                                                 : intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
            final String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");

            // A CANCEL that arrived before expansion started skips the resource reads entirely.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currPlaylist.id);
                return;

            } else {
                Resources res = currPlaylist != null ? getResources() : null;

                if (res != null) {
                    // A new expander replaces any earlier one, so onDestroy and CANCEL act on this
                    // expansion.
                    expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist
                            .title);

                    if (expander != null) {
                        String[] filesArray = res.getStringArray(filesResId);
                        String[] titlesArray = res.getStringArray(titlesResId);
                        String[] descArray = res.getStringArray(descriptionsResId);
                        String[] typesArray = res.getStringArray(trackTypesResId);

                        // Metadata is copied so the expanded playlist keeps the original's
                        // author, info, description and coverImage.
                        expander.author = currPlaylist.author;
                        expander.info = currPlaylist.info;
                        expander.description = currPlaylist.description;
                        expander.coverImage = currPlaylist.coverImage;
                        playlist = expander.addTracks(filesArray, titlesArray, descArray, typesArray)
                                .build();
                    }
                }
            }

            // As in LOAD, a cancel during expansion wins over a playlist that was built.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);

            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is told before the broadcast goes out, so it already has the
                // expanded playlist when receivers react.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    Intent broadcast = new Intent();

                    broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // The expanded playlist replaces the current one, so a later SAVE writes the
                    // expanded version.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);

                    broadcastManager.sendBroadcast(broadcast);
                }

                // Saving runs on this worker thread after the broadcast and reports its own
                // PLAYLIST_SAVED or ERROR.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, fileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if ((ACTION_PREFIX + "SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; savePlaylist rejects a null playlist or a
            // missing or empty name with ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));

        } else if ((ACTION_PREFIX + "CANCEL").equals(action)) {
            // Cancelling is handled in onStartCommand.

        }

    }

    /**
     * Puts a fresh loader in the shared field so CANCEL and onDestroy can reach it, then sets one
     * outcome status (ERROR_LOADING, STALE, FRESH or NOT_FOUND, or none when the loader was
     * cancelled) and returns the playlist only when it is fresh.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {
                // Time is taken before loading, so a slow read does not add to the measured age.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);

                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); }
                    return null;
                }

                // With a positive maximum age, playlists that are too old or dated in the future are stale.
                final long ageInMilliseconds = now - loader.timestamp;
                // Example: maxAgeMillis 86,400,000 and a timestamp two days before now give an age
                // of 172,800,000, over the limit, so STALE.
                if (maxAgeMillis > 0 && (ageInMilliseconds < 0 || ageInMilliseconds > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                final Playlist playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService hears only about fresh playlists, and before the caller checks for
                // cancellation.
                AudioService.onPlaylistLoaded(playlist);

                return playlist;

            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND; this catch must come first because
                // FileNotFoundException is an IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Every status change is written through to SharedPreferences, so readStatus in other
     * components sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    public static String getPrefix() {
        return PREFS_NAME + ".";
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // SAVING is set before the loader field is replaced, so onDestroy, which checks the
        // status, does not mark this saver cancelled.
        setStatus(PlaylistStatus.SAVING);
        // The saver takes over the loader field, dropping any earlier loader.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Builds a LOAD request with a maximum age of 0, which turns off the staleness check so a
     * saved playlist loads whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent;
        intent = new Intent(ACTION_PREFIX + "LOAD", null, context,
                            Audioplayer_1583443521_5d25653618_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences settings;

        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                                                                        Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                final String statusName = settings.getString("STATUS",
                                                             PlaylistStatus.UNKNOWN.name());

                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * These readers use the persisted value, so they work from any context without a reference to
     * the service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    private void broadcastPlaylistSaved(String fileName) {
        final Intent intent;
        intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every error broadcast carries the current status name so receivers can tell load, expand and
     * save failures apart; file name and playlist id are added only when not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent intent;
        intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());

        if (fileName != null) {
            intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the playlist set by the last successful LOAD or EXPAND, or by setCurrentPlaylist;
     * null before any of these.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that the next EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

}
