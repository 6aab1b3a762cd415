/*
 * Records a finished download in an audio cache map and writes that map to disk, on an
 * IntentService worker thread. A registered map is updated in memory as well. Otherwise a map read
 * from the file, or a new one, is updated and saved but not registered. The reply always echoes
 * KEY; on success it adds PATH and the autoplay extras so the receiver can start playback.
 */
package com.quavebex.koplorel;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY with PATH as downloaded in the cache file AUDIO_CACHE_FILENAME (the
 * map registered under it, else the file, else a new map), writes that file and replies SAVED, or
 * ERROR when it fails. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.quavebex.koplorel.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_worker_notification, AudioCacheSaver.workerNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a reply.
        if (intent == null
                || ! "com.quavebex.koplorel.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "KEY", key);
        try {
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            // Only a missing file starts a fresh map; any other read error goes to the outer catch
            // and replies ERROR.
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Path and downloaded flag are set before the status, so a statusCallback that reads
            // the item already sees both. Adding a new key can evict the least recently used entry
            // and delete its file.
            cache.setItemPath(key, path);
            cache.markDownloaded(key, true);
            cache.setItemStatus(key, CacheItem.ItemState.DOWNLOADED);
            cache.save(this, filename);

            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            reply.setAction("com.quavebex.koplorel.AudioCacheUpdater.broadcast.SAVED");
            reply.putExtra(EXTRA + "PATH", path);
            reply.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            reply.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        } catch (IOException e) {
            e.printStackTrace();
            reply.setAction("com.quavebex.koplorel.AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
