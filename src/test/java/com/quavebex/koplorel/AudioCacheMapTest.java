/*
 * Checks AudioCacheMap with a capacity of two entries and an eviction listener that records each
 * dropped key. download() builds a downloaded entry in a fixed order: generate a path, create the
 * file there, record the path, mark it downloaded. The tests then add entries to force eviction,
 * merge one map into another, and check the generated file names.
 */
package com.quavebex.koplorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final List<String> deleted = new ArrayList<>();
    /**
     * The listener adds " failed" when its third argument is false, so the expected lists also
     * show that every file deletion succeeded.
     */
    private final AudioCacheMap map = new AudioCacheMap(2,
            (key, path, ok) -> deleted.add(key + (ok ? "" : " failed")));

    private File download(String key) throws Exception {
        File f = new File(map.generateItemPath(key));
        f.getParentFile().mkdirs();
        assertTrue(f.createNewFile());
        map.setItemPath(key, f.getPath());
        map.markDownloaded(key, true);
        return f;
    }

    @Test
    public void theLeastRecentlyUsedEntryIsDroppedWithItsFile() throws Exception {
        File a = download("http://h/a.mp3");
        File b = download("http://h/b.mp3");
        map.getItem("http://h/a.mp3"); // a is now used more recently than b

        // A third entry exceeds the capacity of two, and b is the one used least recently, so b
        // and its file go.
        map.setItemStatus("http://h/c.mp3", CacheItem.ItemState.QUEUED);
        assertFalse(b.exists() || map.containsItem("http://h/b.mp3"));
        assertTrue(a.exists());
        assertEquals(List.of("http://h/b.mp3"), deleted);

        // c, with no downloaded file, goes without a deletion
        map.setItemStatus("http://h/d.mp3", CacheItem.ItemState.QUEUED);
        // After d and e have been added, both a and c have been pushed out, but only a had a file,
        // so deleted gains only a.
        map.setItemStatus("http://h/e.mp3", CacheItem.ItemState.QUEUED);
        assertFalse(a.exists());
        assertEquals(List.of("http://h/b.mp3", "http://h/a.mp3"), deleted);
    }

    @Test
    public void mergeFromReplacesEntriesWithTheSameKey() {
        // Capacity 4 and a null listener, so nothing in other is evicted or reported.
        AudioCacheMap other = new AudioCacheMap(4, null);
        map.setItemSizeAndStatus("same", 1, CacheItem.ItemState.QUEUED);
        other.setItemSizeAndStatus("same", 2, CacheItem.ItemState.DOWNLOADED);
        map.mergeFrom(other);

        assertEquals(2, map.getItem("same").size);
        assertEquals(CacheItem.ItemState.DOWNLOADED, map.getItem("same").state);
        // Changing other after the merge must leave map's entry at size 2, so the merged entry
        // must not be shared between the two maps.
        other.setItemSize("same", 3);
        assertEquals(2, map.getItem("same").size);
    }

    @Test
    public void generatedPathsKeepTheExtensionAndClashWithNothing() throws Exception {
        // The query string does not affect the name, which still ends in .mp3.
        File first = download("http://h/song.mp3?x=1");
        String queued = map.generateItemPath("http://h/other.mp3");
        // The path is recorded but no file is created, and the asserts below still expect a2.mp3
        // for it, so a recorded path is enough to take the name.
        map.setItemPath("http://h/other.mp3", queued);

        // Expected names: the first .mp3 gets a1.mp3, the recorded path for other.mp3 makes the
        // next one a2.mp3, and t.ogg gets a1.ogg because no .ogg name is taken yet.
        assertEquals(new File(map.getCacheDirectory(), "a1.mp3"), first);
        assertEquals(new File(map.getCacheDirectory(), "a2.mp3").getPath(), queued);
        assertEquals(new File(map.getCacheDirectory(), "a1.ogg").getPath(), map.generateItemPath("http://h/t.ogg"));
        assertEquals("a1.mp3", map.getItemName("http://h/song.mp3?x=1"));
    }
}
