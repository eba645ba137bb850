package com.LorvoBex.sansinternet;

import android.content.Context;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the ID3 tag of a track's file off the main thread.
 */
public final class TrackFetcher {
    public interface LoadCallback {
        void onLoaded(LoadResult result);

        void onMessage(String message, int code);
    }

    private TrackFetcher() {
    }

    /**
     * Reads the item's file on a worker thread. The callback is called on that thread:
     * onMessage(message, -1) when the file is missing, onMessage(message, -3) when it can't be
     * read, then onLoaded with the result.
     * @param context The context whose files folder holds relative paths.
     */
    public static void fetch(final Context context, final AudioItem item, final LoadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.onLoaded(read(context, item, callback));
            }
        }).start();
    }

    private static LoadResult read(Context context, AudioItem item, LoadCallback callback) {
        File file = new File(item.path);
        if (!file.isAbsolute()) {
            file = new File(context.getFilesDir(), item.path);
        }
        if (!file.isFile()) {
            callback.onMessage("File not found: " + file, -1);
            return new LoadResult(-1, null);
        }
        try {
            Mp3File mp3 = new Mp3File(file);
            // An ID3v2 tag holds all that an ID3v1 tag does and is preferred.
            ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
            return new LoadResult(0, tag == null ? null : new TrackInfo(tag.getTitle(), tag.getArtist(),
                    tag.getAlbum(), tag.getYear(), tag.getGenreDescription()));
        } catch (IOException | UnsupportedTagException | InvalidDataException | IllegalArgumentException e) {
            // mp3agic throws IllegalArgumentException for a file that holds no audio frames.
            callback.onMessage("Unable to read " + file + ": " + e.getMessage(), -3);
            return new LoadResult(-3, null);
        }
    }
}
