/*
 * Launches each of three player activities the way the launcher would and checks the result under
 * Robolectric. Each test gets a fresh Host. Each launch looks up the activity among the package's
 * launcher entries, builds it and takes it through setup. The host then delivers the services the
 * activity started and drains the loopers, so playlist work has finished before any assertion. The
 * tests cover building and then reloading the playlist, the info dialog or toast after tapping a
 * track, and the number of grid columns. They share the app's files folder and its playlist
 * resources.
 */
package com.LorvoBex.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v24Tag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * The three player screens, launched for real; the host delivers what they start.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * The runner makes one test instance per row and passes the row's single string to the
     * constructor; the {0} pattern puts that string in each test's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audioplayer_1583445786_55090ace38"}, {"Audioplayer_1583447671_e6025f9ad8"},
                {"Audioplayer_1583449137_a45aab481c"}});
    }

    /**
     * The activity's simple class name; launch() adds the package to it to find the launcher
     * entry.
     */
    private final String screen;
    private Host host;

    public PlayerScreenTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // A fresh Host also clears the LocalBroadcastManager instance, so receivers registered by
        // an earlier test don't collect this test's broadcasts.
        host = new Host();
    }

    /** Launches the screen as the launcher would: from its entry among the launcher's activities. */
    private ActivityController<? extends AudioplayerActivity> launch() throws Exception {
        // Limiting the query to the app's own package keeps other launchers' activities out; the
        // same intent, with its class set, then becomes the launch intent.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        // The match is on the full class name; a screen with no launcher entry fails as an
        // AssertionError naming it.
        ActivityInfo entry = host.app.getPackageManager().queryIntentActivities(main, 0).stream().map(info -> info.activityInfo)
                .filter(info -> info.name.equals("com.LorvoBex.sansinternet." + screen)).findFirst()
                .orElseThrow(() -> new AssertionError(screen + " has no launcher entry"));
        Class<? extends AudioplayerActivity> type = Class.forName(entry.name).asSubclass(AudioplayerActivity.class);
        // setup() takes the activity through its lifecycle to visible, so its views exist and any
        // services it starts are queued with the host.
        ActivityController<? extends AudioplayerActivity> controller = Robolectric.buildActivity(type, main.setClassName(entry.packageName, entry.name)).setup();
        // Delivers and runs everything the activity started, so each launch returns only after the
        // playlist work is done.
        host.run();
        return controller;
    }

    static RecyclerView grid(AudioplayerActivity activity) {
        return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void theFirstStartBuildsThePlaylistAndTheNextLoadsIt() throws Exception {
        // The first launch builds the playlist and is used here only for its prefix; the recorder
        // is registered afterwards, so that launch's broadcasts are not counted.
        String prefix = launch().get().getManagerPrefix();
        List<Intent> events = host.record(prefix + "broadcast.PLAYLIST_LOADED");
        String[] titles = host.app.getResources().getStringArray(R.array.playlist_titles);

        AudioplayerActivity activity = launch().get();
        // Only the second launch is recorded, and it must load the saved playlist exactly once.
        assertEquals(1, events.size());
        RecyclerView grid = grid(activity);
        assertEquals(titles.length, grid.getAdapter().getItemCount());
        assertEquals(titles[1], ((TextView) grid.findViewHolderForAdapterPosition(1).itemView).getText().toString());
    }

    /** Writes MPEG audio frames to the app's files folder, with the tag in front if there is one. */
    static void writeTrack(Context context, String name, ID3v24Tag tag) throws Exception {
        // The tag's bytes come first, then ten frames of 417 bytes each; only the first three
        // bytes of each frame are set and the rest stay zero, which gives 4170 bytes after the
        // tag.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        if (tag != null) {
            data.write(tag.toBytes());
        }
        for (int i = 0; i < 10; i++) {
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            data.write(frame);
        }
        // MODE_PRIVATE replaces any existing file of that name.
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            data.writeTo(out);
        }
    }

    /** Taps the track and returns the text of dialog 2, or null when none showed. */
    static String tap(Host host, AudioplayerActivity activity, int position) throws Exception {
        // Clearing toasts stops one from an earlier tap from ending this tap's wait at once.
        ShadowToast.reset();
        grid(activity).findViewHolderForAdapterPosition(position).itemView.performClick();
        // The click must put up a progress dialog straight away, before any work runs.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        // The wait ends on a toast (failure) or when the latest dialog is no longer the progress
        // dialog (info shown); the host times out after ten seconds.
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null || !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        // If a toast ended the wait, the progress dialog is still the latest one, so the result is
        // null.
        return info instanceof ProgressDialog ? null : shadowOf(info).getMessage().toString();
    }

    @Test
    public void tappingATrackShowsItsInfo() throws Exception {
        String[] files = host.app.getResources().getStringArray(R.array.playlist_files);
        String[] titles = host.app.getResources().getStringArray(R.array.playlist_titles);
        String[] descriptions = host.app.getResources().getStringArray(R.array.playlist_descriptions);
        ID3v24Tag tag = new ID3v24Tag();
        tag.setTitle("Tag title");
        tag.setArtist("Tag artist");
        tag.setAlbum("Tag album");
        tag.setYear("1999");
        tag.setGenreDescription("Jazz");
        // Track 0 gets frames with a full tag, track 1 frames without one, and track 2 has no file
        // yet.
        writeTrack(host.app, files[0], tag);
        writeTrack(host.app, files[1], null);
        AudioplayerActivity activity = launch().get();

        String info = tap(host, activity, 0);
        assertTrue(info, info.startsWith(titles[0] + "\n"));
        assertTrue(info, info.contains("Tag artist\nTag album\n"));
        // The message ends with either the file name or the resource description.
        assertTrue(info, info.endsWith("\n" + files[0]) || info.endsWith("\n" + descriptions[0]));

        info = tap(host, activity, 1);
        assertTrue(info, info.equals(titles[1] + "\n" + files[1]) || info.equals(titles[1] + "\n" + descriptions[1]));

        // A missing file, then one that is not audio.
        assertNull(tap(host, activity, 2));
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Creates an empty file for track 2, so the second tap reads a file with no audio in it
        // and must fail the same way.
        host.app.openFileOutput(files[2], Context.MODE_PRIVATE).close();
        assertNull(tap(host, activity, 2));
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inLandscapeTheGridHasMoreColumns() throws Exception {
        int portrait = ((GridLayoutManager) grid(launch().get()).getLayoutManager()).getSpanCount();
        // Later launches get landscape resources, so the second launch builds its grid in that
        // configuration.
        RuntimeEnvironment.setQualifiers("land");
        RecyclerView grid = grid(launch().get());
        int landscape = ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
        assertEquals(3, portrait);
        assertTrue(landscape + " columns", landscape > portrait);

        // Attached again, the grid keeps its count.
        ViewGroup parent = (ViewGroup) grid.getParent();
        // Removing the grid and adding it again detaches and reattaches it; the span count must
        // survive this.
        parent.removeView(grid);
        parent.addView(grid);
        assertEquals(landscape, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }
}
