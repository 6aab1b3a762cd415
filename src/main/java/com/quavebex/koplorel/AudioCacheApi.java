/*
 * Declares the callback AudioCacheMap.setItemStatus calls, with this map's lock held, passing the
 * key and its new state.
 */
package com.quavebex.koplorel;

/**
 * What AudioCacheService offers its clients: the listener through which they hear of every status
 * change in the current cache.
 */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.ItemState status);
    }
}
