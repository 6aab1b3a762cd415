/*
 * Returns false for every external storage state but MEDIA_MOUNTED, including a read-only mount.
 */
package com.quavebex.koplorel;

import android.os.Environment;

/**
 * Tells whether the external storage that holds the cache directory can be written.
 */
public final class StorageChecker {
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
