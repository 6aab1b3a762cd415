/*
 * Mutable record of one cache entry, written and read field by field by AudioCacheMap.
 */
package com.quavebex.koplorel;

/**
 * One entry of an AudioCacheMap: where its file is, how big it is, its state and whether its file
 * has been downloaded.
 */
public class CacheItem {
    /**
     * Saved by name, so renaming a constant makes files written earlier fail to load.
     */
    public enum ItemState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Empty text by default, for a new or unknown entry.
     */
    public String    path = "";
    public int       size;
    public ItemState state = ItemState.READY;
    public boolean   downloaded;

    public CacheItem() {
    }

    public CacheItem(String path, int size, ItemState state, boolean downloaded) {
        this.path = path;
        this.size = size;
        this.state = state;
        this.downloaded = downloaded;
    }

    /**
     * The entry given for an unknown key: no path, READY, not downloaded.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
