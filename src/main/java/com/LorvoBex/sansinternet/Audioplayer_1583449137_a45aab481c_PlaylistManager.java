package com.LorvoBex.sansinternet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1583449137_a45aab481c_PlaylistManager extends IntentService {
    /**
     * Prefix shared by every action and broadcast name below; the extra keys use the shorter
     * "com.LorvoBex.sansinternet.PlaylistManager." prefix instead, so getPrefix() does not
     * match them.
     */
    private static final String ACTION_BASE = "com.LorvoBex.sansinternet.Audioplayer_1583449137_a45aab481c.PlaylistManager.";
    private static final String ACTION_LOAD = "com.LorvoBex.sansinternet.Audioplayer_1583449137_a45aab481c.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.LorvoBex.sansinternet.Audioplayer_1583449137_a45aab481c.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.LorvoBex.sansinternet.Audioplayer_1583449137_a45aab481c.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.LorvoBex.sansinternet.Audioplayer_1583449137_a45aab481c.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_LOADED = "com.LorvoBex.sansinternet.Audioplayer_1583449137_a45aab481c.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = "com.LorvoBex.sansinternet.Audioplayer_1583449137_a45aab481c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_SAVED = "com.LorvoBex.sansinternet.Audioplayer_1583449137_a45aab481c.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_EXPANDED = "com.LorvoBex.sansinternet.Audioplayer_1583449137_a45aab481c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.LorvoBex.sansinternet.Audioplayer_1583449137_a45aab481c.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.LorvoBex.sansinternet.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.LorvoBex.sansinternet.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.LorvoBex.sansinternet.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LorvoBex.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.LorvoBex.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.LorvoBex.sansinternet.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.LorvoBex.sansinternet.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LorvoBex.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.LorvoBex.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PREF_FILE = "com.LorvoBex.sansinternet.Audioplayer_1583449137_a45aab481c.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // Local broadcast manager.
    private LocalBroadcastManager broadcastManager;
    // Current playlist.
    private static Playlist currentPlaylist;
    // Operation status.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The playlist loader.
    private volatile Playlist.PlaylistLoader playlistStore;
    // The playlist expander.
    private volatile Playlist.PlaylistExpander expander;
    // Cancellation flag.
    private volatile boolean cancelled;

    /**
     * Default maximum age of a stored playlist when loading it
     */
    private static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;

    /**
     * Get the prefix of all package keys
     * @return The common key prefix.
     */
    public static String getPrefix() {
        return ACTION_BASE;
    }

    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(Audioplayer_1583449137_a45aab481c_PlaylistManager.ACTION_LOAD, null, context,
                Audioplayer_1583449137_a45aab481c_PlaylistManager.class);
        intent.putExtra(Audioplayer_1583449137_a45aab481c_PlaylistManager.EXTRA_FILENAME, filename);
        // 0 disables the age check, so a playlist loaded through this intent is accepted however
        // old it is; an intent without this extra gets the 24-hour default instead.
        intent.putExtra(Audioplayer_1583449137_a45aab481c_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audioplayer_1583449137_a45aab481c_PlaylistManager() {
        // Names the worker thread on which onHandleIntent runs, one intent at a time.
        super("Audioplayer_1583449137_a45aab481c_PlaylistManager");
    }

    /**
     * Load playlist
     * @param filename - The filename of the file to read
     * @param maxAgeInMilliSecs - The maximum age of the stored playlist, or 0 for any age
     * @return - The loaded playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
        // Create a new playlist loader.
        playlistStore = new Playlist.PlaylistLoader();
        // The playlist.
        Playlist list = null;
        if (playlistStore != null) {
            // Error status, if any.
            PlaylistStatus errorStatus;

            try {
                // Taken before the read so the time spent reading does not count toward the file's
                // age.
                long fileReadStartTime = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled read returns null without touching the status, so it stays LOADING as
                // set by onHandleIntent; a failed read sets ERROR_LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    long fileAge = fileReadStartTime - playlistStore.timestamp;
                    // Age is only checked when maxAgeInMilliSecs > 0. With the default of
                    // 86,400,000 ms, a file saved 25 hours before the read started is STALE, and
                    // so is one whose savedAt lies in the future (negative age). A STALE result
                    // returns null, so the caller broadcasts NOT_LOADED.
                    if (maxAgeInMilliSecs > 0L && (fileAge < 0 || fileAge > maxAgeInMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return list;
                    }
                    // The loaded playlist.
                    list = playlistStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the list here, before onHandleIntent stores it in
                    // currentPlaylist and before any cancellation check there.
                    AudioService.onPlaylistLoaded(list);
                }
                if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return list;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException exception) {
                exception.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Only reached after an exception; the caller then broadcasts NOT_LOADED carrying
            // NOT_FOUND or ERROR_LOADING.
            setStatus(errorStatus);
        }

        return list;
    }

    /**
     * Read the current playlist status.
     * @param context - The context
     * @return The status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // The returned status.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Get access to the shared preferences.
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        // Is the status stored?
        if (prefs != null && prefs.contains(PREF_STATUS))
            // Yes - return it.
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    /**
     * Set the current playlist.
     * @param playlist - The playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the playlist is shared by every instance of this service and outlives each
        // one for as long as the process lives.
        Audioplayer_1583449137_a45aab481c_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist list, String filename) {
        // A null list or a null or empty filename skips the write and falls through to
        // ERROR_SAVING plus an error broadcast, as an IOException does.
        if (list != null && filename != null && !"".equals(filename)) {
            // Update status.
            setStatus(PlaylistStatus.SAVING);
            // Set the playlist for the store operation.
            playlistStore = new Playlist.PlaylistLoader(list);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null/*playlistId*/);
    }

    /**
     * Set the status of playlist management operations.
     * @param status - The status to set.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        // Create intent.
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1583449137_a45aab481c_PlaylistManager.BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Filename.
        intent.putExtra(Audioplayer_1583449137_a45aab481c_PlaylistManager.EXTRA_FILENAME, filename);
        // Fire.
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        // Get preferences access.
        SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (prefs != null) {
            // Edit preferences.
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Put value.
                editor.putString(key, value.name());
                // Save.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // Create intent.
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1583449137_a45aab481c_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field when the broadcast is built, so callers must call setStatus before
        // broadcastError.
        intent.putExtra(Audioplayer_1583449137_a45aab481c_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(Audioplayer_1583449137_a45aab481c_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(Audioplayer_1583449137_a45aab481c_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        // Fire.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Get the current playlist.
     * @return The playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Check if a playlist is being expanded.
     * @param context - The context.
     * @return True if expanding, else false.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Check if a playlist is being loaded.
     * @param context - The context.
     * @return True if loading, else false.
     */
    static boolean isLoading(ContextWrapper context) {
        // The playlist status.
        PlaylistStatus status = readStatus(context);
        // An EXPANDING status counts as loading here and as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Check if a playlist is being saved.
     * @param context - The context.
     * @return True if saving, else false.
     */
    static boolean isSaving(ContextWrapper context) {
        // The playlist status.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel background playlist load if running and not saving.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
            // The loader is not cancelled while SAVING, so a write in progress can finish.
            playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // Cancel background playlist expansion if running.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Process intent.
        if (intent != null) {
            // Get the action.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Update status.
                setStatus(PlaylistStatus.LOADING);
                // Get filename.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Maximum age of the stored playlist.
                long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);
                    // Any cancellation, on this instance or on the loader or expander, turns even
                    // a loaded playlist into CANCELLED_LOADING, and currentPlaylist is left
                    // unchanged.
                    if (!cancelled && !(playlistStore != null && playlistStore.isCancelled()) &&
                            !(expander != null && expander.isCancelled())) {
                        if (playlist != null) {
                            // Create intent.
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audioplayer_1583449137_a45aab481c_PlaylistManager.BROADCAST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Store the playlist.
                            Audioplayer_1583449137_a45aab481c_PlaylistManager.currentPlaylist = playlist;
                            // Set filename.
                            broadcast.putExtra(Audioplayer_1583449137_a45aab481c_PlaylistManager.EXTRA_FILENAME, filename);
                            // Playlist ID.
                            broadcast.putExtra(Audioplayer_1583449137_a45aab481c_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            // Fire.
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            // Create intent.
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audioplayer_1583449137_a45aab481c_PlaylistManager.BROADCAST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason for the missing playlist, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra(Audioplayer_1583449137_a45aab481c_PlaylistManager.EXTRA_STATUS, status.name());
                            broadcast.putExtra(Audioplayer_1583449137_a45aab481c_PlaylistManager.EXTRA_FILENAME, filename);
                            // Fire.
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null/*playlistId*/);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null/*playlistId*/);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Update status.
                setStatus(PlaylistStatus.EXPANDING);
                // The current static playlist.
                Playlist list = Audioplayer_1583449137_a45aab481c_PlaylistManager.currentPlaylist;
                if (list != null) {
                    // The current playlist ID.
                    String playlistId = list != null ? list.id : null;
                    // If flagged, save after expanding flag.
                    boolean saveAfterExpanding = false;
                    // Filenames
                    String[] filenames = null;
                    // Titles.
                    String[] titles = null;
                    // Descriptions.
                    String[] descriptions = null;
                    // Track Types.
                    String[] trackTypes = null;
                    // Get resource IDs.
                    int filesResId = 0;
                    int titlesResId = 0;
                    int descriptionsResId = 0;
                    int trackTypesResId = 0;
                    // All four IDs default to 0, which is not a valid resource ID, so
                    // getStringArray below throws Resources.NotFoundException for any ID the
                    // caller leaves out; nothing here catches it.
                    filesResId = intent.getIntExtra(Audioplayer_1583449137_a45aab481c_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(Audioplayer_1583449137_a45aab481c_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(Audioplayer_1583449137_a45aab481c_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(Audioplayer_1583449137_a45aab481c_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    // Filename.
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Save after expanding?
                    if (!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The expanded playlist.
                    Playlist expandedList = null;
                    // If cancelled, report it.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null/*filename*/, list != null ? list.id : null);
                        return;
                    } else if (list != null) {
                        // The application resources.
                        Resources resources = getResources();
                        if (resources != null) {
                            // Create the expander.
                            expander = new Playlist.PlaylistExpander(list.id, list.title);
                            if (expander != null) {
                                // Get the file names from the resources.
                                filenames = resources.getStringArray(filesResId);
                                // Get the titles from the resources.
                                titles = resources.getStringArray(titlesResId);
                                // Get the descriptions from the resources.
                                descriptions = resources.getStringArray(descriptionsResId);
                                // Get the track types from the resources.
                                trackTypes = resources.getStringArray(trackTypesResId);
                                // Expand the playlist.
                                expander.description = list.description;
                                expander.category = list.category;
                                expander.coverImage = list.coverImage;
                                expander.language = list.language;
                                expandedList = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancelled?
                    if (expander != null && expander.isCancelled()) {
                        // Yes.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedList != null) {
                        // Update playlist status.
                        setStatus(PlaylistStatus.EXPANDED);
                        //noinspection ConstantConditions
                        AudioService.onPlaylistExpanded(expandedList);

                        if (expandedList != null) {
                            // Create intent.
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audioplayer_1583449137_a45aab481c_PlaylistManager.BROADCAST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Store the expanded the playlist.
                            Audioplayer_1583449137_a45aab481c_PlaylistManager.currentPlaylist = expandedList;
                            // Set playlist ID.
                            broadcast.putExtra(Audioplayer_1583449137_a45aab481c_PlaylistManager.EXTRA_PLAYLIST_ID, expandedList.id);
                            // Fire.
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Save expanded playlist if requested.
                        if (saveAfterExpanding)
                            savePlaylist(expandedList, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null/*filename*/, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null/*filename*/, null/*playlistId*/);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Update status.
                setStatus(PlaylistStatus.SAVING);
                // Get filename.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(Audioplayer_1583449137_a45aab481c_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check for cancellation.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread while onHandleIntent runs on the worker
            // thread; the volatile flags let the worker see the cancellation.
            cancelled = true;
            // Cancel background load and expansion.
            if (playlistStore != null)
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Stop the service.
            stopSelf();
        }

        // The CANCEL intent is still queued through super and reaches onHandleIntent, which
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
