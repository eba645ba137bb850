package com.LorvoBex.sansinternet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the player screens share: a grid of the playlist's tracks, kept by the screen's own
 * playlist manager, and the track info dialogs (2 shows the info, 3 is shown while it loads).
 */
abstract class AudioplayerActivity extends Activity {
    private static final String EXTRA_PREFIX = "com.LorvoBex.sansinternet.PlaylistManager.extra.";

    final List<AudioItem> tracks = new ArrayList<>();
    RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    /**
     * @return The prefix of the actions and broadcasts of the screen's playlist manager.
     */
    abstract String getManagerPrefix();

    abstract Intent createLoadIntent(String fileName);

    abstract Playlist getPlaylist();

    abstract void setPlaylist(Playlist playlist);

    /**
     * Starts TrackFetcher on the item with the screen's own callback.
     */
    abstract void fetchTrack(AudioItem item);

    /**
     * @return The text of dialog 2.
     */
    abstract CharSequence getTrackInfo();

    /**
     * Runs the screen's callback for a fetched track on the UI thread: onInfo when the file's tag
     * was read, noTag when the file has none, failed when the file can't be read.
     */
    static void showTrackResult(Activity activity, final LoadResult result, final ResultCallback onInfo,
                                Runnable noTag, Runnable failed) {
        activity.runOnUiThread(result.code != 0 ? failed : result.trackInfo == null ? noTag : new Runnable() {
            @Override
            public void run() {
                onInfo.onResult(result.trackInfo);
            }
        });
    }

    /**
     * @return The fields that are not empty, one a line.
     */
    static String lines(String... fields) {
        List<String> lines = new ArrayList<>();
        for (String field : fields) {
            if (!TextUtils.isEmpty(field)) {
                lines.add(field);
            }
        }
        return TextUtils.join("\n", lines);
    }

    private String getPlaylistFile() {
        return getClass().getSimpleName() + ".playlist";
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // No saved playlist yet: build it from the arrays the app ships and save it, so
                // the next start loads it.
                setPlaylist(new Playlist(getPlaylistFile(), getTitle().toString()));
                Intent expand = new Intent(getManagerPrefix() + "action.EXPAND");
                expand.setComponent(createLoadIntent(getPlaylistFile()).getComponent());
                expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
                expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
                expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
                expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
                expand.putExtra(EXTRA_PREFIX + "FILENAME", getPlaylistFile());
                expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else {
                tracks.clear();
                tracks.addAll(getPlaylist().tracks);
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView grid = new RecyclerView(this);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 3));
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView view = new TextView(parent.getContext());
                view.setPadding(24, 24, 24, 24);
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final AudioItem item = tracks.get(position);
                ((TextView) holder.itemView).setText(item.title);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDialog(3);
                        fetchTrack(item);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return tracks.size();
            }
        };
        grid.setAdapter(adapter);
        setContentView(grid);

        IntentFilter filter = new IntentFilter();
        filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        startService(createLoadIntent(getPlaylistFile()));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(getTrackInfo()).create();
        } else if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }
}
