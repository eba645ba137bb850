package com.LorvoBex.sansinternet;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v24Tag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here (an example, not a test): writes sample tracks,
 * launches each player screen, lets the host deliver what the screen starts, and prints the track
 * grid and the info dialog of the first track. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        String[] files = host.app.getResources().getStringArray(R.array.playlist_files);
        for (int i = 0; i < files.length; i++) {
            ID3v24Tag tag = new ID3v24Tag();
            tag.setTitle("Sample song " + (i + 1));
            tag.setArtist("Sample artist");
            tag.setAlbum("Sample album");
            tag.setYear("2020");
            tag.setGenreDescription("Jazz");
            PlayerScreenTest.writeTrack(host.app, files[i], tag);
        }
        for (Class<? extends AudioplayerActivity> screen : java.util.Arrays.asList(Audioplayer_1583445786_55090ace38.class,
                Audioplayer_1583447671_e6025f9ad8.class, Audioplayer_1583449137_a45aab481c.class)) {
            AudioplayerActivity activity = Robolectric.buildActivity(screen).setup().get();
            host.run();
            RecyclerView grid = PlayerScreenTest.grid(activity);
            System.out.println(screen.getSimpleName() + " (" + ((GridLayoutManager) grid.getLayoutManager()).getSpanCount() + " columns):");
            for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
                System.out.println("  [" + ((TextView) grid.findViewHolderForAdapterPosition(i).itemView).getText() + "]");
            }
            System.out.println("  tapped the first track; " + activity.getString(R.string.track_info) + ":");
            System.out.println("    " + PlayerScreenTest.tap(host, activity, 0).replace("\n", "\n    "));
        }
    }
}
