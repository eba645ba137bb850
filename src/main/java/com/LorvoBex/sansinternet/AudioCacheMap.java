package com.LorvoBex.sansinternet;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * The entries of one audio cache, keyed by the address each file was downloaded from. The
 * capacity is a count of files: past it, the least recently used entry is dropped and its file
 * deleted.
 */
public class AudioCacheMap {
    /**
     * Told when a cached file is deleted to make room.
     */
    public interface CacheEventListener {
        void onDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public CacheEventListener eventListener;
    public AudioCacheManager.StatusListener statusListener;

    private final int capacity;

    /**
     * Kept in access order, so the eldest entry is the least recently used one.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= capacity) { return false; }
            final String key = eldest.getKey();
            final String path = eldest.getValue().path;
            if (eldest.getValue().cached) {
                new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                    @Override
                    public void onComplete(boolean success) {
                        if (eventListener != null) {
                            eventListener.onDeleted(key, path, success);
                        }
                    }
                }).execute(path);
            }
            return true;
        }
    };

    public AudioCacheMap(int capacity, CacheEventListener eventListener) {
        this.capacity = capacity;
        this.eventListener = eventListener;
    }

    /**
     * Returns the entry for the key, adding it if it is not tracked yet.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized String getCachePath(String key) {
        return getItem(key).path;
    }

    public synchronized void setCachePath(String key, String path) {
        item(key).path = path;
    }

    /**
     * Builds a path in the cache directory for the address: a hash of the whole address, so that
     * addresses ending in the same file name get different files, followed by that file name.
     */
    public String buildCachePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        return getDirectory() + "/" + Integer.toHexString(key.hashCode()) + (name != null ? "_" + name : "");
    }

    public String getCacheFileName(String key) {
        return new File(getCachePath(key)).getName();
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * @return The folder the audio files go to.
     */
    public String getDirectory() {
        return new File(AudioApplication.getContext().getFilesDir(), "audio").getAbsolutePath();
    }

    /**
     * Copies the other map's entries into this one; they replace entries under the same key.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /**
     * Reads a map saved with {@link #write(Context, String)} from the app's files folder.
     * @throws java.io.FileNotFoundException If the file does not exist.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        try (InputStream in = context.openFileInput(filename)) {
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            JSONArray array = new JSONArray(scanner.hasNext() ? scanner.next() : "");
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                CacheItem item = map.item(entry.getString("key"));
                item.path = entry.getString("path");
                item.cached = entry.getBoolean("cached");
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * Writes the map to the app's files folder as a JSON array, least recently used entry first.
     */
    synchronized void write(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path)
                        .put("cached", item.cached).put("status", item.status.name()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }
}
