package com.LorvoBex.sansinternet;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * A playlist: its id, title and metadata, and its tracks.
 */
public class Playlist {
    public final String id;
    public final String title;
    public String description;
    public String category;
    public String author;
    public String coverImage;
    public String language;
    public String info;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Loads a playlist from, or saves one to, a file in the app's files folder. The file records
     * when it was saved.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Set to CANCELLED by another thread to stop a load that has not finished.
         */
        public volatile LoadState state = LoadState.PENDING;

        /**
         * When the loaded or saved file was saved, in milliseconds since the epoch.
         */
        public long timestamp;

        private Playlist playlist;

        /**
         * A loader for {@link #load(Context, String)}.
         */
        public PlaylistLoader() {
        }

        /**
         * A loader that saves the playlist with {@link #save(Context, String)}.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        /**
         * Reads the file. A file that is not a saved playlist leaves the loader failed.
         * @throws java.io.FileNotFoundException If the file does not exist.
         */
        public void load(Context context, String fileName) throws IOException {
            if (state == LoadState.CANCELLED) { return; }
            state = LoadState.RUNNING;
            try (InputStream in = context.openFileInput(fileName)) {
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                JSONObject json = new JSONObject(scanner.hasNext() ? scanner.next() : "");
                Playlist loaded = new Playlist(json.getString("id"), json.optString("title", null));
                loaded.description = json.optString("description", null);
                loaded.category = json.optString("category", null);
                loaded.author = json.optString("author", null);
                loaded.coverImage = json.optString("coverImage", null);
                loaded.language = json.optString("language", null);
                loaded.info = json.optString("info", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length() && state == LoadState.RUNNING; i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(track.optString("title", null), track.optString("path", null),
                            track.optString("description", null), track.optString("trackType", null)));
                }
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                if (state == LoadState.RUNNING) { state = LoadState.DONE; }
            } catch (JSONException e) {
                state = LoadState.FAILED;
            } finally {
                if (state == LoadState.RUNNING) { state = LoadState.FAILED; }
            }
        }

        /**
         * @return The playlist that was loaded (or is to be saved).
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist with the time of saving.
         */
        public void save(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", track.title).put("path", track.path)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp)
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("category", playlist.category)
                        .put("author", playlist.author).put("coverImage", playlist.coverImage)
                        .put("language", playlist.language).put("info", playlist.info)
                        .put("tracks", tracks);
                out.write(json.toString().getBytes("UTF-8"));
                state = LoadState.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                if (state == LoadState.RUNNING) { state = LoadState.FAILED; }
            }
        }
    }

    /**
     * Builds a playlist's tracks from the string arrays the app ships.
     */
    public static class PlaylistExpander {
        public String description;
        public String category;
        public String author;
        public String coverImage;
        public String language;
        public String info;

        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        /**
         * Stops adding tracks.
         */
        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        /**
         * Adds one track for each file; the other arrays hold the title, description and track
         * type at the same index.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == PlaylistLoader.LoadState.PENDING) { state = PlaylistLoader.LoadState.RUNNING; }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * @return The playlist with the expander's id, title, metadata and tracks.
         */
        public Playlist build() {
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.coverImage = coverImage;
            playlist.language = language;
            playlist.info = info;
            playlist.tracks.addAll(tracks);
            if (state == PlaylistLoader.LoadState.RUNNING) { state = PlaylistLoader.LoadState.DONE; }
            return playlist;
        }
    }
}
