/*
 * Stores per-URI download records in an access-ordered LinkedHashMap. Every get or put moves that
 * key to the most recently used end, and a put past capacity evicts the least recently used entry
 * inside that same put, deleting its downloaded file. Every setter goes through obtain, which
 * creates a READY entry for an unknown key, so setting anything on a new key can evict another
 * entry. save writes the entries in that order and load reads them back, so the recency order
 * survives a restart.
 */
package com.quavebex.koplorel;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries keyed by URI, least recently used first. It holds at most its capacity: one
 * more entry drops the least recently used one, and that entry's downloaded file is deleted. The
 * workers reach a map from their own threads, so every access is synchronized.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * With capacity 0 every put evicts the entry it just added, so this map never holds anything:
     * setters change a throwaway item and getItem always returns a new empty one.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    AudioCacheApi.StatusListener statusCallback;
    DeleteListener               deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument true selects access order. Example with capacity 2: put A, put B, get
        // A, then put C; B is now least recently used and is evicted.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) return false;
                onEvicted(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void onEvicted(String key, CacheItem item) {
        // Only a downloaded entry with a non-empty path owns a file; when that file is already
        // gone, nothing is deleted and the listener is not told.
        if (! item.downloaded || item.path == null || item.path.length() <= 0) return;
        File f = new File(item.path);
        if (! f.exists()) return;
        boolean deleted = f.delete();
        if (deleteListener != null) deleteListener.onFileDeleted(key, item.path, deleted);
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setItemStatus(String key, CacheItem.ItemState status) {
        obtain(key).state = status;
        if (statusCallback != null) statusCallback.onStatusChanged(key, status);
    }

    public synchronized void setItemSize(String key, int size) {
        obtain(key).size = size;
    }

    public synchronized void setItemSizeAndStatus(String key, int size, CacheItem.ItemState status) {
        obtain(key).size = size;
        setItemStatus(key, status);
    }

    public synchronized void markDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public synchronized void setItemPath(String key, String path) {
        obtain(key).path = path;
    }

    /**
     * Uses get, so even a read marks a known key recently used; an unknown key gets a fresh item
     * that is not added to the map.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized String getItemPath(String key) {
        return getItem(key).path;
    }

    public synchronized String getItemName(String key) {
        return new File(getItemPath(key)).getName();
    }

    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * A path in the cache directory that neither an existing file nor another entry holds, ending
     * with the extension of the URI's last segment: a1.mp3, a2.mp3 and so on.
     */
    public synchronized String generateItemPath(String uri) {
        // Example: a last segment song.mp3 gives .mp3, archive.tar.gz gives .gz, and a URI with no
        // path or no dot gives an empty extension.
        String name = Uri.parse(uri).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? name.substring(dot) : "";

        // Takes the lowest free number: if a1.mp3 exists on disk and a2.mp3 is some entry's path,
        // the result is a3.mp3.
        for (int i = 1; ; i++) {
            String path = new File(getCacheDirectory(), "a" + i + extension).getAbsolutePath();
            if (new File(path).exists()) continue;
            boolean held = false;
            for (CacheItem item : items.values()) held |= path.equals(item.path);
            if (! held) return path;
        }
    }

    /**
     * Copies the other map's entries in, replacing those with the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        // The other map is copied under its own lock, and that lock is released before this one is
        // taken. No thread holds both, so two maps merging into each other cannot deadlock.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : entries) {
                CacheItem item = e.getValue();
                // Each item is copied, so the maps never share a CacheItem. Entries arrive least
                // recently used first and end up as this map's most recent; each new key can evict
                // one of this map's entries, and statusCallback is not fired.
                items.put(e.getKey(), new CacheItem(item.path, item.size, item.state, item.downloaded));
            }
        }
    }

    /**
     * Writes the entries, least recently used first, to the app's private file of that name.
     */
    synchronized void save(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            // Layout: entry count, then for each entry its key, path, size, state name and
            // downloaded flag; load must read the same fields in the same order. writeUTF throws
            // an IOException for a string over 65535 encoded bytes.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                out.writeUTF(e.getKey());
                // A null path is stored as empty text and so loads back as an empty path.
                out.writeUTF(item.path != null ? item.path : "");
                out.writeInt(item.size);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.downloaded);
            }
        }
    }

    /**
     * Reads a map that save wrote; FileNotFoundException when there is no such file.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // The loaded map has no deleteListener or statusCallback. If the file holds more entries
        // than this capacity, the earliest are evicted while reading, which deletes their
        // downloaded files.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(filename)))) {
            for (int n = in.readInt(); n > 0; n--) {
                String key = in.readUTF();
                map.items.put(key, new CacheItem(in.readUTF(), in.readInt(),
                        CacheItem.ItemState.valueOf(in.readUTF()), in.readBoolean()));
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
