/*
 * Writes one registered AudioCacheMap to its file on an IntentService worker thread and reports
 * the outcome by local broadcast, with FILENAME echoed. The map is looked up through
 * AudioCacheService.findCache, so a map that was never registered yields ERROR without the file
 * being touched. The class also supplies the notification that AudioCacheUpdater shows.
 */
package com.quavebex.koplorel;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name and replies
 * SAVED, or ERROR when nothing is registered or writing fails. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification a worker started with startForegroundService shows while it works, on the
     * channel AudioCacheService creates.
     */
    static Notification workerNotification(Context c) {
        // setOnlyAlertOnce keeps a repeated post of this notification from sounding or vibrating
        // again.
        return new NotificationCompat.Builder(c, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started with startForegroundService must call startForeground soon after it
        // starts or the system stops it; onCreate runs once per instance, before any request is
        // handled.
        startForeground(R.id.audio_cache_worker_notification, workerNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.quavebex.koplorel.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        String result = "ERROR";
        if (cache != null) {
            try {
                // save holds the map's lock while writing, so updates from other threads wait and
                // the file gets one consistent snapshot.
                cache.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.quavebex.koplorel.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.quavebex.koplorel.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
