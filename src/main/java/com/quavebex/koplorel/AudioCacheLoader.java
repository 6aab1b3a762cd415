/*
 * Handles one load request at a time on an IntentService worker thread. In merge mode, when the
 * file is marked missing, it skips the read. Otherwise it reads the map with AudioCacheMap.load
 * and passes it to AudioCacheService.registerCache. Either way it sends exactly one local
 * broadcast whose action ends in the result. The reply echoes FILENAME and MERGE_AND_DELETE so the
 * receiver can match it to its request; this class itself neither merges nor deletes anything.
 */
package com.quavebex.koplorel;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map, registers it under that name and replies
 * LOADED; FILE_NOT_FOUND for a missing file, ERROR for an unreadable one. MERGE_AND_DELETE goes
 * back in every reply; in that mode a file AudioCacheService has marked "notfound_" is not read.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.quavebex.koplorel.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.quavebex.koplorel.extra.MERGE_AND_DELETE", false);
        String result;
        // The marker lives in the AudioCacheService preferences file and is consulted only in
        // merge mode; a plain load always tries the file.
        if (mergeAndDelete && getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_" + filename, false)) {
            result = "FILE_NOT_FOUND";
        }
        else {
            try {
                // registerCache runs only when load returns, so a missing or unreadable file
                // registers nothing.
                AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.quavebex.koplorel.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.quavebex.koplorel.extra.FILENAME", filename);
        reply.putExtra("com.quavebex.koplorel.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
