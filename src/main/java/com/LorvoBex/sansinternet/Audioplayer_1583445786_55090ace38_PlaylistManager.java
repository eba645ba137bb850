/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts named with the action prefix. onHandleIntent
 * dispatches on the action: LOAD reads a saved playlist through Playlist.PlaylistLoader, EXPAND
 * rebuilds the current playlist with tracks from string-array resources, and SAVE writes the
 * current playlist out. The loaded or expanded playlist is kept in a static field shared with the
 * rest of the package, so EXPAND and SAVE need an earlier LOAD or setCurrentPlaylist. Every status
 * change goes through setStatus, which also persists it to shared preferences so other components
 * can poll it with readStatus. CANCEL is handled in onStartCommand on the main thread, which sets
 * volatile flags that the worker checks.
 */
package com.LorvoBex.sansinternet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1583445786_55090ace38_PlaylistManager
    extends IntentService
{

    /**
     * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
     * broadcast.ERROR, so senders and receivers must build names the same way.
     */
    public static String getActionPrefix()
    {
        return "com.LorvoBex.sansinternet.Audioplayer_1583445786_55090ace38.PlaylistManager.";
    }

    /**
     * Reports whatever status is current, so callers set the failure status first; the file name
     * and playlist id extras are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LorvoBex.sansinternet.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null)
            intent.putExtra("com.LorvoBex.sansinternet.PlaylistManager.extra.FILENAME", fileName);
        if(playlistId != null)
            intent.putExtra("com.LorvoBex.sansinternet.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after loader.save returned without an IOException.
     */
    private void broadcastPlaylistSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LorvoBex.sansinternet.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null until a LOAD succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, unreadable, too old, cancelled or failed. A cancelled
     * load throws nothing here and leaves the status as the caller set it; a failed one sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist playlist = null;
        // Stored in the field rather than a local so onStartCommand and onDestroy can mark this
        // load cancelled from the main thread.
        loader = new Playlist.PlaylistLoader();
        if(loader == null)
            return playlist;
        PlaylistStatus playliststatus;
        try
        {
            // Taken before the load, so the age is measured from when the request began.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
            if(!loader.isCancelled() && !loader.isFailed())
            {
                // A non-positive max age accepts a saved copy of any age
                long age = now - loader.timestamp;
                // With the one-day default, a copy saved two days ago gives age 172800000 >
                // 86400000 and is STALE; a timestamp later than now gives a negative age and is
                // also STALE.
                if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            }
            if(loader.isFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
        catch(FileNotFoundException filenotfoundexception)
        {
            // A missing file is reported as NOT_FOUND without a stack trace, which keeps it apart
            // from a read failure.
            playliststatus = PlaylistStatus.NOT_FOUND;
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
            playliststatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(playliststatus);
        return playlist;
    }

    /**
     * Sets the playlist that EXPAND and SAVE act on without needing a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty name and an IOException all end in ERROR_SAVING and
     * broadcastError; only a completed save reaches SAVED and PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if(playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field while saving; onDestroy checks for SAVING and then leaves
            // this loader alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
                return;
            try
            {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the in-memory field that broadcasts read and the persisted copy that readStatus
     * reads, always together.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        saveStatus("STATUS", playliststatus);
    }

    private void saveStatus(String key, PlaylistStatus playliststatus)
    {
        // commit() writes synchronously, so readStatus sees the new value once this returns.
        SharedPreferences sharedpreferences = getSharedPreferences("com.LorvoBex.sansinternet.Audioplayer_1583445786_55090ace38.PlaylistManager", MODE_PRIVATE);
        if(sharedpreferences == null)
            return;
        SharedPreferences.Editor editor = sharedpreferences.edit();
        if(editor == null)
        {
            return;
        } else
        {
            // Stored as the enum name so readStatus can map it back with valueOf.
            editor.putString(key, playliststatus.name());
            editor.commit();
            return;
        }
    }

    /**
     * Static so other components can query the status without the service; it reflects the last
     * setStatus from any instance, since the preferences outlive it, and gives UNKNOWN when
     * nothing was stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.LorvoBex.sansinternet.Audioplayer_1583445786_55090ace38.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    /**
     * True only while the last stored status is LOADING or EXPANDING; every finished, failed or
     * cancelled state gives false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * An EXPAND that saves afterwards moves from EXPANDING to SAVING within one request.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets max age 0, which loadPlaylist treats as no limit, so this intent accepts a saved copy
     * of any age, unlike a LOAD intent without the extra, which gets the one-day default.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audioplayer_1583445786_55090ace38_PlaylistManager.class);
        intent.putExtra("com.LorvoBex.sansinternet.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.LorvoBex.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Status starts UNKNOWN in memory, while the persisted value keeps whatever an earlier
     * instance wrote.
     */
    public Audioplayer_1583445786_55090ace38_PlaylistManager()
    {
        super("Audioplayer_1583445786_55090ace38_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created in onCreate rather than the constructor because the service has no Context until
        // it is attached.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left running; any other pending or running load or expansion is
        // marked cancelled.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if((getActionPrefix() + "action.LOAD").equals(action))
            {
                // Set before the file name is checked, so an empty name still passes through
                // LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.LorvoBex.sansinternet.PlaylistManager.extra.FILENAME");
                // The default of one day applies only when the extra is absent.
                long maxAgeMillis = intent.getLongExtra("com.LorvoBex.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if(fileName != null && !"".equals(fileName))
                {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Any cancellation overrides the status loadPlaylist set, even if it returned
                    // a playlist, which is then dropped.
                    if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    if(playlist != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers that call getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.LorvoBex.sansinternet.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.LorvoBex.sansinternet.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                        return;
                    } else
                    {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries what loadPlaylist set: NOT_FOUND, STALE or ERROR_LOADING.
                        notLoadedIntent.putExtra("com.LorvoBex.sansinternet.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.LorvoBex.sansinternet.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                        return;
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
            }
            if((getActionPrefix() + "action.EXPAND").equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the whole expansion works on one snapshot even if
                // setCurrentPlaylist runs meanwhile.
                Playlist current = currentPlaylist;
                String playlistId;
                Playlist expanded;
                String saveFileName;
                boolean saveAfterExpanding;
                if(current != null)
                {
                    playlistId = current.id;
                    // Each of the four extras is expected to name a string-array resource; the
                    // four arrays are handed to addTracks together.
                    int filesResId = intent.getIntExtra("com.LorvoBex.sansinternet.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.LorvoBex.sansinternet.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.LorvoBex.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.LorvoBex.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.LorvoBex.sansinternet.PlaylistManager.extra.FILENAME");
                    boolean save;
                    // A null file name passes this test, so save can be true with no name;
                    // savePlaylist then reports ERROR_SAVING.
                    if(!"".equals(fileName) && intent.getBooleanExtra("com.LorvoBex.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                        save = true;
                    else
                        save = false;
                    // Checked before any resources are read, so a CANCEL that arrived earlier
                    // skips the expansion.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else
                    if(current != null)
                    {
                        Resources resources = getResources();
                        if(resources != null)
                        {
                            expander = new Playlist.PlaylistExpander(current.id, current.title);
                            if(expander != null)
                            {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                // The id and title go to the constructor, and these four fields
                                // are copied from the current playlist as well.
                                expander.description = current.description;
                                expander.category = current.category;
                                expander.author = current.author;
                                expander.coverImage = current.coverImage;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else
                            {
                                expanded = null;
                            }
                        } else
                        {
                            expanded = null;
                        }
                    } else
                    {
                        expanded = null;
                    }
                    saveFileName = fileName;
                    saveAfterExpanding = save;
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Checked after build, so a cancel that lands during addTracks discards the
                // result.
                if(expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if(expanded != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist, which becomes currentPlaylist below.
                    AudioService.onPlaylistExpanded(expanded);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    expandedIntent.putExtra("com.LorvoBex.sansinternet.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                    // Without a save, the request ends with status EXPANDED.
                    if(saveAfterExpanding)
                    {
                        savePlaylist(expanded, saveFileName);
                        return;
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else
            if((getActionPrefix() + "action.SAVE").equals(action))
            {
                // savePlaylist sets SAVING again and, if no playlist is current, ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.LorvoBex.sansinternet.PlaylistManager.extra.FILENAME"));
                return;
            } else
            if((getActionPrefix() + "action.CANCEL").equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so it can flag a LOAD or EXPAND
        // already running on the worker; the CANCEL intent is still queued and does nothing there.
        if(intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if(expander != null)
                expander.cancel();
            // Stopping the service leads to onDestroy, which repeats the cancellation checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so it is shared by every instance of the service and read through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These are volatile because onStartCommand and onDestroy read and cancel them on the main
     * thread while onHandleIntent writes them on the worker.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Set in onCreate; every broadcast from this class stays inside the app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;

}
