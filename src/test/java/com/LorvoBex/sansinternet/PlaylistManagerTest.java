/*
 * Runs the same scenarios against four playlist manager services, one test instance per variant.
 * setUp binds each variant's class, prefix and static helpers to shared functional fields, so the
 * test bodies are the same for all variants. A test sets or clears the shared current playlist,
 * starts intents built from the prefix, and lets host.run deliver them and drain the workers and
 * the main looper. It then checks the local broadcasts recorded (action and STATUS extra), the
 * stored status, files in the app's folder and the current playlist. Broadcasts arrive in one list
 * in order, so event indices follow the order in which intents ran.
 */
package com.LorvoBex.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The four playlist managers, each run by the host: intent in, local broadcast and status out.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are this string plus a name, the same for all four variants; the broadcasts carry
     * STATUS, FILENAME and PLAYLIST_ID under it.
     */
    private static final String EXTRA = "com.LorvoBex.sansinternet.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> variants() {
        // Each string picks one case of the switch in setUp.
        return Arrays.asList(new Object[][] {{"5d25653618"}, {"55090ace38"}, {"e6025f9ad8"}, {"a45aab481c"}});
    }

    private final String variant;
    private Host host;
    private Class<? extends Service> type;
    private String prefix;
    /**
     * Builds the variant's own load intent for a file name, given a context.
     */
    private BiFunction<Context, String, Intent> loadIntent;
    /**
     * Reads and replaces the static playlist that the variant's service saves, expands and loads
     * into.
     */
    private Supplier<Playlist> current;
    private Consumer<Playlist> setCurrent;
    private Function<ContextWrapper, PlaylistStatus> readStatus;
    /**
     * These three predicates answer from the stored status; statusQueriesAnswerFromTheStoredStatus
     * shows which statuses count for each.
     */
    private Predicate<ContextWrapper> isLoading;
    private Predicate<ContextWrapper> isSaving;
    private Predicate<ContextWrapper> isExpanding;

    public PlaylistManagerTest(String variant) {
        this.variant = variant;
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // The variants name their helpers differently (getPrefix or getActionPrefix,
        // getSharedPlaylist, loadIntent, isLoading); each case maps them onto the same fields.
        switch (variant) {
            case "5d25653618":
                type = Audioplayer_1583443521_5d25653618_PlaylistManager.class;
                prefix = Audioplayer_1583443521_5d25653618_PlaylistManager.getPrefix();
                loadIntent = Audioplayer_1583443521_5d25653618_PlaylistManager::createLoadIntent;
                current = Audioplayer_1583443521_5d25653618_PlaylistManager::getCurrentPlaylist;
                setCurrent = Audioplayer_1583443521_5d25653618_PlaylistManager::setCurrentPlaylist;
                readStatus = Audioplayer_1583443521_5d25653618_PlaylistManager::readStatus;
                isLoading = Audioplayer_1583443521_5d25653618_PlaylistManager::isLoadingOrExpanding;
                isSaving = Audioplayer_1583443521_5d25653618_PlaylistManager::isSavingOrExpanding;
                isExpanding = Audioplayer_1583443521_5d25653618_PlaylistManager::isExpanding;
                break;
            case "55090ace38":
                type = Audioplayer_1583445786_55090ace38_PlaylistManager.class;
                prefix = Audioplayer_1583445786_55090ace38_PlaylistManager.getActionPrefix();
                loadIntent = Audioplayer_1583445786_55090ace38_PlaylistManager::createLoadIntent;
                current = Audioplayer_1583445786_55090ace38_PlaylistManager::getCurrentPlaylist;
                setCurrent = Audioplayer_1583445786_55090ace38_PlaylistManager::setCurrentPlaylist;
                readStatus = Audioplayer_1583445786_55090ace38_PlaylistManager::readStatus;
                isLoading = Audioplayer_1583445786_55090ace38_PlaylistManager::isLoadingOrExpanding;
                isSaving = Audioplayer_1583445786_55090ace38_PlaylistManager::isSavingOrExpanding;
                isExpanding = Audioplayer_1583445786_55090ace38_PlaylistManager::isExpanding;
                break;
            case "e6025f9ad8":
                type = Audioplayer_1583447671_e6025f9ad8_PlaylistManager.class;
                prefix = Audioplayer_1583447671_e6025f9ad8_PlaylistManager.getActionPrefix();
                loadIntent = Audioplayer_1583447671_e6025f9ad8_PlaylistManager::createLoadIntent;
                current = Audioplayer_1583447671_e6025f9ad8_PlaylistManager::getSharedPlaylist;
                setCurrent = Audioplayer_1583447671_e6025f9ad8_PlaylistManager::setSharedPlaylist;
                readStatus = Audioplayer_1583447671_e6025f9ad8_PlaylistManager::readStatus;
                isLoading = Audioplayer_1583447671_e6025f9ad8_PlaylistManager::isLoadingOrExpanding;
                isSaving = Audioplayer_1583447671_e6025f9ad8_PlaylistManager::isSavingOrExpanding;
                isExpanding = Audioplayer_1583447671_e6025f9ad8_PlaylistManager::isExpanding;
                break;
            // Catches "a45aab481c" and any other string.
            default:
                type = Audioplayer_1583449137_a45aab481c_PlaylistManager.class;
                prefix = Audioplayer_1583449137_a45aab481c_PlaylistManager.getPrefix();
                loadIntent = Audioplayer_1583449137_a45aab481c_PlaylistManager::loadIntent;
                current = Audioplayer_1583449137_a45aab481c_PlaylistManager::getCurrentPlaylist;
                setCurrent = Audioplayer_1583449137_a45aab481c_PlaylistManager::setCurrentPlaylist;
                readStatus = Audioplayer_1583449137_a45aab481c_PlaylistManager::readStatus;
                isLoading = Audioplayer_1583449137_a45aab481c_PlaylistManager::isLoading;
                isSaving = Audioplayer_1583449137_a45aab481c_PlaylistManager::isSaving;
                isExpanding = Audioplayer_1583449137_a45aab481c_PlaylistManager::isExpanding;
        }
    }

    private Intent action(String name) {
        // Makes an explicit intent whose action is the prefix, then "action.", then the name,
        // aimed at the variant's class; action("SAVE") gives prefix + "action.SAVE". Host.start
        // finds the service from that component.
        return new Intent(prefix + "action." + name, null, host.app, type);
    }

    private List<Intent> record() {
        // One receiver covers all five broadcast actions, so a single list holds them in arrival
        // order.
        return host.record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.ERROR");
    }

    private void assertBroadcast(Intent broadcast, String name, String status) {
        // A null status passes only when the broadcast has no STATUS extra, as success broadcasts
        // are expected to have.
        assertEquals(prefix + "broadcast." + name, broadcast.getAction());
        assertEquals(status, broadcast.getStringExtra(EXTRA + "STATUS"));
    }

    private Playlist playlist() {
        // Fixed values with one track; the load and expand tests compare against them.
        Playlist playlist = new Playlist("id", "Title");
        playlist.description = "About";
        playlist.coverImage = "cover.png";
        playlist.tracks.add(new AudioItem("One", "one.mp3", "First", "audio/mpeg"));
        return playlist;
    }

    private void save(Playlist playlist, String fileName) throws Exception {
        // A save writes whatever the static current playlist is, null included.
        setCurrent.accept(playlist);
        host.app.startService(action("SAVE").putExtra(EXTRA + "FILENAME", fileName));
        // Returns only once the SAVE has run, so the file and the broadcast already exist.
        host.run();
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        List<Intent> events = record();
        save(playlist(), "list");
        // Success carries no STATUS and echoes the file name it was given.
        assertBroadcast(events.get(0), "PLAYLIST_SAVED", null);
        assertEquals("list", events.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, readStatus.apply(host.app));
        assertTrue(host.app.getFileStreamPath("list").exists());
    }

    @Test
    public void saveWithoutAPlaylistOrAFileNameFails() throws Exception {
        List<Intent> events = record();
        // Fails first for lack of a playlist, then for lack of a file name; each gives one ERROR
        // broadcast.
        save(null, "list");
        save(playlist(), null);
        assertBroadcast(events.get(0), "ERROR", "ERROR_SAVING");
        assertBroadcast(events.get(1), "ERROR", "ERROR_SAVING");
        // The second failure leaves ERROR_SAVING as the stored status, and neither call creates
        // "list".
        assertEquals(PlaylistStatus.ERROR_SAVING, readStatus.apply(host.app));
        assertFalse(host.app.getFileStreamPath("list").exists());
    }

    @Test
    public void loadBringsTheSavedPlaylistBack() throws Exception {
        save(playlist(), "list");
        // With the current playlist cleared, whatever is current afterwards must come from the
        // file.
        setCurrent.accept(null);
        // Recording starts after the save, so the load's broadcast is events[0].
        List<Intent> events = record();
        host.app.startService(loadIntent.apply(host.app, "list"));
        host.run();

        assertBroadcast(events.get(0), "PLAYLIST_LOADED", null);
        assertEquals("list", events.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("id", events.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = current.get();
        assertEquals("Title", loaded.title);
        assertEquals("About", loaded.description);
        assertEquals("one.mp3", loaded.tracks.get(0).path);
        assertEquals("audio/mpeg", loaded.tracks.get(0).trackType);
        // After a load the stored status is FRESH, not the SAVED left by the save.
        assertEquals(PlaylistStatus.FRESH, readStatus.apply(host.app));
        // The loaded playlist is the very object AudioService.playlist refers to.
        assertSame(loaded, AudioService.playlist);
    }

    @Test
    public void loadOfAMissingOrStaleFileLoadsNothing() throws Exception {
        List<Intent> events = record();
        host.app.startService(loadIntent.apply(host.app, "missing"));
        host.run();
        // events[0] is this NOT_FOUND broadcast.
        assertBroadcast(events.get(0), "PLAYLIST_NOT_LOADED", "NOT_FOUND");

        // A file saved two days ago is too old for the default maximum age of a day.
        save(playlist(), "old");
        // The "\\A" delimiter makes next() return the whole file; the JSON's timestamp is then set
        // to 2 * 86400000 ms, which is 172800000 ms before now.
        String text = new Scanner(host.app.openFileInput("old")).useDelimiter("\\A").next();
        JSONObject json = new JSONObject(text).put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        try (FileOutputStream out = host.app.openFileOutput("old", Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        setCurrent.accept(null);
        // The save above added events[1] (PLAYLIST_SAVED), so this load's broadcast is events[2].
        host.app.startService(action("LOAD").putExtra(EXTRA + "FILENAME", "old"));
        host.run();
        assertBroadcast(events.get(2), "PLAYLIST_NOT_LOADED", "STALE");
        // A stale file leaves the current playlist cleared.
        assertNull(current.get());

        // A file that is not a saved playlist.
        try (FileOutputStream out = host.app.openFileOutput("bad", Context.MODE_PRIVATE)) {
            // Text that is not a saved playlist should end as events[3] with ERROR_LOADING.
            out.write("not a playlist".getBytes("UTF-8"));
        }
        host.app.startService(action("LOAD").putExtra(EXTRA + "FILENAME", "bad"));
        host.run();
        assertBroadcast(events.get(3), "PLAYLIST_NOT_LOADED", "ERROR_LOADING");
        assertEquals(PlaylistStatus.ERROR_LOADING, readStatus.apply(host.app));
    }

    @Test
    public void expandBuildsTheTracksFromTheArraysAndSaves() throws Exception {
        // Expanding works on the current playlist; its title, description and cover must survive.
        setCurrent.accept(playlist());
        List<Intent> events = record();
        // Four array resource ids give the tracks; the file name and the flag ask for a save once
        // expanding is done.
        host.app.startService(action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", "expanded")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        host.run();

        // PLAYLIST_EXPANDED has to come before PLAYLIST_SAVED, since the save follows the
        // expansion.
        assertBroadcast(events.get(0), "PLAYLIST_EXPANDED", null);
        assertEquals("id", events.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertBroadcast(events.get(1), "PLAYLIST_SAVED", null);
        Playlist expanded = current.get();
        String[] files = host.app.getResources().getStringArray(R.array.playlist_files);
        String[] titles = host.app.getResources().getStringArray(R.array.playlist_titles);
        // The track count must equal the files array length, so the single track from playlist()
        // is not kept next to the new ones.
        assertEquals(files.length, expanded.tracks.size());
        // Index 2 maps to files[2] and titles[2], so tracks follow the arrays' order.
        assertEquals(files[2], expanded.tracks.get(2).path);
        assertEquals(titles[2], expanded.tracks.get(2).title);
        assertEquals("Title", expanded.title);
        assertEquals("About", expanded.description);
        assertEquals("cover.png", expanded.coverImage);
        assertTrue(host.app.getFileStreamPath("expanded").exists());
        assertSame(expanded, AudioService.playlist);
    }

    @Test
    public void expandWithoutAPlaylistFails() throws Exception {
        // With no playlist and no extras at all, the expansion must fail.
        setCurrent.accept(null);
        List<Intent> events = record();
        host.app.startService(action("EXPAND"));
        host.run();
        assertBroadcast(events.get(0), "ERROR", "ERROR_EXPANDING");
        assertEquals(PlaylistStatus.ERROR_EXPANDING, readStatus.apply(host.app));
    }

    @Test
    public void aCancelBeforeALoadCancelsIt() throws Exception {
        save(playlist(), "list");
        List<Intent> events = record();
        // CANCEL is started before LOAD, and both reach onStartCommand in that order during one
        // host.start.
        host.app.startService(action("CANCEL"));
        host.app.startService(loadIntent.apply(host.app, "list"));
        host.run();
        assertBroadcast(events.get(0), "ERROR", "CANCELLED_LOADING");
        // The cancelled load must give only the ERROR broadcast, with no PLAYLIST_LOADED after it.
        assertEquals(1, events.size());
    }

    @Test
    public void statusQueriesAnswerFromTheStoredStatus() {
        // With nothing stored, the status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, readStatus.apply(host.app));
        // The preferences name is the prefix without its last character; a prefix "a.b." would
        // give "a.b".
        String prefs = prefix.substring(0, prefix.length() - 1);
        for (PlaylistStatus status : new PlaylistStatus[] {PlaylistStatus.LOADING, PlaylistStatus.SAVING, PlaylistStatus.EXPANDING, PlaylistStatus.FRESH}) {
            // commit() writes at once, so the next readStatus already sees the new value.
            host.app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", status.name()).commit();
            assertEquals(status, readStatus.apply(host.app));
            // EXPANDING counts as both loading and saving; FRESH counts as neither.
            assertEquals(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING, isLoading.test(host.app));
            assertEquals(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING, isSaving.test(host.app));
            assertEquals(status == PlaylistStatus.EXPANDING, isExpanding.test(host.app));
        }
    }
}
