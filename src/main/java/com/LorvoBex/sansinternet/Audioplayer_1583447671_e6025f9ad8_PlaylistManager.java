/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and stores a status enum in SharedPreferences so
 * other components can query progress through the static helpers without holding a service
 * instance. onHandleIntent dispatches on the intent action, while onStartCommand catches CANCEL
 * intents on the main thread and flags the loader or expander that a running job is using. The
 * static sharedPlaylist field holds the playlist that EXPAND and SAVE work on. It is filled by a
 * successful LOAD or EXPAND, or by setSharedPlaylist, so one of these must happen before EXPAND or
 * SAVE can succeed. setStatus keeps the in-memory status and the stored one in step, and
 * broadcastError reads the in-memory copy.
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

public class Audioplayer_1583447671_e6025f9ad8_PlaylistManager extends IntentService {
    /**
     * Only action names and the preferences file are built from this prefix. EXTRA_PREFIX is a
     * separate string without it, so senders must use these constants instead of rebuilding the
     * keys.
     */
    private static final String PACKAGE_NAME =
            "com.LorvoBex.sansinternet.Audioplayer_1583447671_e6025f9ad8";

    private static final String ACTION_PREFIX =
            PACKAGE_NAME + ".PlaylistManager.";

    /**
     * LOAD, EXPAND and SAVE are handled in onHandleIntent. CANCEL is acted on in onStartCommand
     * and reaches onHandleIntent only as a no-op.
     */
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ACTION_PREFIX =
            ACTION_PREFIX + "broadcast.";

    /**
     * Every broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so receivers must
     * be registered with that manager in this process.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            BROADCAST_ACTION_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX =
            "com.LorvoBex.sansinternet.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME     = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID  = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS       = EXTRA_PREFIX + "STATUS";
    /**
     * A value of 0 or less turns off the age check. onHandleIntent falls back to one day when the
     * extra is absent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * These are string-array resource IDs read by EXPAND. Each defaults to 0 when the extra is
     * missing.
     */
    private static final String EXTRA_FILES_RES_ID        = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID       = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final long MILLISECS_PER_DAY = DateUtils.DAY_IN_MILLIS;

    private static final String PREFS_NAME =
            PACKAGE_NAME + ".PlaylistManager";
    /**
     * The value is stored as the enum constant's name, and readStatus parses it back with valueOf.
     */
    private static final String PREFS_STATUS = "STATUS";

    /**
     * This field is static, so it outlives any single service instance. LOAD and EXPAND replace it
     * only on success, while SAVE and EXPAND read it.
     */
    private static Playlist sharedPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand writes cancel state on the main thread
     * while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Nothing in this class resets the flag. Once set, later LOAD and EXPAND intents handled by
     * the same instance end as cancelled.
     */
    private volatile boolean cancelRequested;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1583447671_e6025f9ad8_PlaylistManager() {
        super(Audioplayer_1583447671_e6025f9ad8_PlaylistManager.class.getSimpleName());
    }

    /**
     * The max age is 0, so loadPlaylist accepts the file whatever its timestamp is.
     */
    static Intent createLoadIntent(Context context,
                                   String filename) {
        Intent intent = new Intent(Audioplayer_1583447671_e6025f9ad8_PlaylistManager.ACTION_LOAD,
                null,
                context,
                Audioplayer_1583447671_e6025f9ad8_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or hits an I/O error.
     * Every case except cancel also records its own status.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillisecs) {
        Playlist p = null;
        this.playlistFile = new Playlist.PlaylistLoader();
        if (this.playlistFile != null) {
            try {
                // The time is taken before load so that the time spent reading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
                // A cancelled load leaves the status at LOADING, a failed one sets ERROR_LOADING.
                // The caller decides between cancelled and not-loaded.
                if (this.playlistFile.isCancelled() ||
                        this.playlistFile.isFailed()) {
                    if (this.playlistFile.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return p;
                }
                // For example, a timestamp one hour old with a one-day limit gives FRESH. A
                // timestamp in the future gives a negative age, which counts as STALE whenever a
                // positive limit is set.
                long ageMillisecs = now - this.playlistFile.timestamp;
                if ((maxAgeMillisecs <= 0) ||
                        ((ageMillisecs >= 0) &&
                                (ageMillisecs <= maxAgeMillisecs))) {
                    p = this.playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before this method returns. The
                    // LOADED broadcast is sent later by onHandleIntent.
                    AudioService.onPlaylistLoaded(p);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * The result is UNKNOWN when nothing has been stored yet. valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(PREFS_STATUS)) {
                status = PlaylistStatus.valueOf(sharedPrefs.getString(PREFS_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that a later SAVE or EXPAND intent will use.
     */
    static void setSharedPlaylist(Playlist p) {
        sharedPlaylist = p;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
     * broadcast. A successful save ends in SAVED and a SAVED broadcast.
     */
    private void savePlaylist(Playlist p,
                              String filename) {
        if ((p != null) &&
                (filename != null) &&
                !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader from any earlier load. While the status is SAVING,
            // onDestroy leaves it unflagged.
            this.playlistFile = new Playlist.PlaylistLoader(p);
            if (this.playlistFile == null) {
                return;
            }
            try {
                this.playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached both for invalid arguments and after an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,
                null);
    }

    /**
     * Update this field and the preference together. Both the static helpers and broadcastError
     * depend on them matching.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref(PREFS_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously on the worker thread, so the new status is stored before the job
     * goes on.
     */
    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The extra carries the current status, so receivers can tell which kind of failure or
     * cancellation happened. Callers therefore call setStatus first.
     */
    private void broadcastError(String filename,
                                String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * These helpers read the stored value, not the field. If the process dies during a job, the
     * stored LOADING, SAVING or EXPANDING stays until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must be set before any intent is handled, because every broadcast uses it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is flagged as cancelled when the service is destroyed, but not while the
        // status is SAVING.
        if ((this.status != PlaylistStatus.SAVING) &&
                (this.playlistFile != null) &&
                (this.playlistFile.isPending() ||
                        this.playlistFile.isRunning())) {
            this.playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if ((this.playlistExpander != null) &&
                (this.playlistExpander.isPending() ||
                        this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is stored first so that isLoadingOrExpanding reports true for the whole
            // load.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        MILLISECS_PER_DAY);

                Playlist loadedPlaylist = null;
                // A missing or empty filename is reported as ERROR_LOADING with no load attempt.
                if ((filename != null) && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,
                            null);
                    return;
                }

                // Any cancel signal overrides the status loadPlaylist recorded. For example, a
                // cancel during load leaves LOADING, returns null and ends here as
                // CANCELLED_LOADING with an error broadcast.
                if (!this.cancelRequested &&
                        ((this.playlistFile == null) ||
                                !this.playlistFile.isCancelled()) &&
                        ((this.playlistExpander == null) ||
                                !this.playlistExpander.isCancelled())) {
                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast is sent, so
                            // receivers calling getSharedPlaylist see the new one.
                            sharedPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status extra tells receivers whether the cause was STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename,
                            null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistID = null;
                Playlist p = sharedPlaylist;
                Playlist expandedPlaylist = null;
                if (p == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,
                            null);
                } else {
                    playlistID = p.id;
                    // The resource IDs are passed straight to getStringArray, so the sender must
                    // supply all four.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so a save may still be attempted, and
                    // savePlaylist then records ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before this point ends the job before any resources
                    // are read.
                    if (this.cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                playlistID);
                        return;
                    } else if (p != null) {
                        Resources res = getResources();
                        if (res != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(p.id,
                                    p.title);
                            if (this.playlistExpander != null) {
                                String[] files = res.getStringArray(filesResID);
                                String[] titles = res.getStringArray(titlesResID);
                                String[] descriptions = res.getStringArray(descriptionsResID);
                                String[] trackTypes = res.getStringArray(trackTypesResID);

                                // Metadata and id come from the source playlist, and the tracks
                                // come from the resource arrays.
                                this.playlistExpander.description = p.description;
                                this.playlistExpander.coverImage = p.coverImage;
                                this.playlistExpander.author = p.author;
                                this.playlistExpander.category = p.category;
                                expandedPlaylist = this.playlistExpander.addTracks(files,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked first, so a cancel during addTracks wins even if
                    // build returned a playlist.
                    if ((this.playlistExpander != null) &&
                            this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                playlistID);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the EXPANDED broadcast and before any
                        // save.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving moves the stored status on from EXPANDED to SAVING, then to SAVED
                        // or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,
                                playlistID);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The shared playlist is saved, so with none set this ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This method runs on the main thread before the intent is queued, which lets a cancel
        // reach a job already running on the worker thread. The intent is still passed to super
        // and queued.
        if ((intent != null) &&
                ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelRequested = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancel checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
