/*
 * Runs a foreground Android service that keeps a keyed map of audio items (AudioCacheMap), hands
 * downloading, loading, saving and updating of that map to separate worker services, and relays
 * their replies as local broadcasts. Requests arrive as onStartCommand actions or through the
 * AudioCacheApi methods. download() queues an item, starts FileDownloader and counts the request
 * in activeDownloads and pendingDownloads; the receivers count replies back down, and at zero they
 * save the map and leave foreground mode. Maps are shared by cache file name through a static map,
 * and savingFilename and loadingFilename keep to one save and one load per name at a time.
 * onCreate must run first, because it creates broadcastManager and registers the four receivers
 * that onDestroy unregisters.
 */
package com.quavebex.koplorel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every AudioCacheApi query and setter here delegates to cacheMap and returns an empty string,
 * false or CacheItem.empty() when cacheMap is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager        notificationManager;
    /**
     * Download requests that have raised the foreground notification and have had no final reply
     * yet. startForegroundNotification adds one per request, the receivers subtract one per final
     * reply, and the count is clamped at zero.
     */
    private int                        activeDownloads;

    /**
     * lastChangeTime is stamped by statusCallback and by the loader receiver. lastSaveTime takes
     * savingStartTime only when the saver confirms that save, so a change made while a save runs
     * stays newer than lastSaveTime.
     */
    private long                  lastChangeTime;
    private long                  lastSaveTime;
    private long                  savingStartTime;

    /**
     * URIs requested and not yet finished. The receivers reset the set to null once the last entry
     * is removed, so null and empty mean the same thing to isPending.
     */
    private Set<String>           pendingDownloads;

    private AudioCacheSaverReceiver     saverReceiver;
    private FileDownloaderReceiver      downloaderReceiver;
    private AudioCacheLoaderReceiver    loaderReceiver;
    private AudioCacheUpdaterReceiver   updaterReceiver;
    /**
     * File names whose load or save is in flight, with "" meaning none. loadCache and startSaving
     * refuse to start a second run for the same name, and the receivers clear these fields when a
     * matching reply arrives.
     */
    private String                      loadingFilename;
    private String                      savingFilename;
    /**
     * When non-empty, names a load that the saver receiver starts once the running save ends,
     * whether that save succeeds, is cancelled or fails.
     */
    private String                      pendingLoadFilename = "";
    /**
     * Called after the STATUS_CHANGE broadcast for every status change on the map in use.
     */
    private StatusListener              externalStatusListener;
    LocalBroadcastManager broadcastManager;

    /**
     * Name of the cache file that cacheMap belongs to. A downloader reply tagged with this name
     * counts as belonging to the current cache even if its URI is not in the map.
     */
    String currentFilename = "";

    /**
     * Static, so maps outlive any one service instance. The map is created on the first
     * registerCache call, and findCache returns null until then.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Size argument passed to every AudioCacheMap this service constructs.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Each call counts one download. Because the same notification id is reused, repeated calls
     * update the one foreground notification instead of adding new ones.
     */
    private void startForegroundNotification(Notification n) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, n);
    }

    /**
     * A null or empty name is ignored. A null cache removes the entry, so registerCache(name,
     * null) unregisters a map; ConcurrentHashMap accepts neither null keys nor null values.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) return;

        if (caches == null) caches = new ConcurrentHashMap<>();
        if (caches == null) return;

        if (cache != null) caches.put(filename, cache);
        else               caches.remove(filename);
    }

    /**
     * Stores a true flag under the key "notfound_" plus the file name, for example "notfound_x",
     * in the private preferences file "AudioCacheService". apply() writes it asynchronously.
     */
    private static void markNotFound(Context c, String filename) {
        if (filename == null || filename.length() <= 0) return;

        SharedPreferences prefs = c.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;

        String key = "notfound_" + filename;
        editor.putBoolean(key, true);

        editor.apply();
    }

    /**
     * A save of the same name already in flight is not started twice. The map is registered under
     * the name before the saver starts so it can be looked up by that name. Starting a save for a
     * different name replaces savingFilename, so later replies for the earlier name fail the
     * receiver's match and are dropped.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0
                || cache == null
                || filename.equals(savingFilename)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cache);
        intent.putExtra("com.quavebex.koplorel.extra.FILENAME", filename);
        savingFilename = filename;
        // Stamped before the saver starts, so any change made after this moment is newer than the
        // lastSaveTime the confirmation will set.
        savingStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap findCache(String filename) {
        if (filename == null || filename.length() <= 0) return null;
        if (caches == null) return null;
        return caches.get(filename);
    }

    /**
     * Example: a change at 1000 and a confirmed save that started at 900 give lastSaveTime 900,
     * which is less than 1000, so the map still counts as unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        // lastChangeTime is stamped on every status change, and lastSaveTime only when the saver
        // confirms the file being saved, with the time that save started. Both start at zero, so
        // nothing is saved before the first change.
        if (!hasUnsavedChanges()) return;

        // Writes the map in use under currentFilename. While currentFilename is still "",
        // startSaving returns without doing anything.
        startSaving(currentFilename, cacheMap);
    }

    /**
     * Sent by download() in place of starting the downloader when the cached file already exists.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.koplorel.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.quavebex.koplorel.extra.FROM_URI", fromUri);
        intent.putExtra("com.quavebex.koplorel.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Built once and reused, so each caller changes the shared builder's text or progress before
     * calling build(). The channel id "audio_cache" matches the channel that onCreate creates on
     * API 26 and up.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set ignores duplicates, so the add here and the one made by the DOWNLOADING reply leave
     * a single entry for a URI.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Always saves the map in use, under the given name, which may differ from currentFilename.
     */
    final void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    public final void setItemSize(String key, int size) {
        if (cacheMap != null) cacheMap.setItemSize(key, size);
    }

    public final void setItemSizeAndStatus(String key, int size, CacheItem.ItemState status) {
        if (cacheMap != null) cacheMap.setItemSizeAndStatus(key, size, status);
    }

    public final void setItemStatus(String key, CacheItem.ItemState status) {
        if (cacheMap != null) cacheMap.setItemStatus(key, status);
    }

    /**
     * Used both for downloads finished for the current map and for those recorded by the updater
     * into another cache file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.koplorel.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavebex.koplorel.extra.FROM_URI", fromUri);
        intent.putExtra("com.quavebex.koplorel.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Attached to every map this service uses. Each change stamps lastChangeTime so the next
     * saveIfChanged writes the map, broadcasts the state's enum name with the item key, and then
     * forwards the change to the external listener.
     */
    AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener() {
        @Override public final void onStatusChanged(String key, CacheItem.ItemState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.quavebex.koplorel.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.quavebex.koplorel.extra.STATUS", status.name());
            intent.putExtra("com.quavebex.koplorel.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (externalStatusListener != null) externalStatusListener.onStatusChanged(key, status);
        }
    };

    /**
     * With no map registered under the name, a fresh map is created, registered and filled later
     * through loadCache's reply. Otherwise the registered map is reused and gets this service's
     * listeners. currentFilename is updated in either case.
     */
    final void switchCache(String filename, boolean loadedFromFile) {
        AudioCacheMap newCache = findCache(filename);

        if (newCache == null) {
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
            cacheMap.statusCallback = statusCallback;
            registerCache(filename, cacheMap);
            loadCache(filename);
        }
        else {
            newCache.deleteListener = this.deleteListener;
            newCache.statusCallback = statusCallback;
            // Only after a load from file, and only when the loaded map is a different object, is
            // the map being replaced passed to mergeFrom on the loaded one.
            if (loadedFromFile && cacheMap != null && newCache != cacheMap) {
                newCache.mergeFrom(cacheMap);
            }
            cacheMap = newCache;
        }

        currentFilename = filename;
    }

    /**
     * Returns true when the URI is already pending, when the cached file is present, or when a
     * download starts. Returns false when there is no map, the URI is empty or storage is
     * unavailable. force skips the cache check and downloads again.
     */
    public final boolean download(String fromUri, boolean force,
                                  boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before anything else, so a repeated request for a pending URI neither restarts
        // the download nor raises the count again.
        if (isPending(fromUri)) return true;

        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) return false;

        // A cached entry whose file no longer exists on disk falls through to a fresh download. A
        // present file only sets READY and reports ALREADY_IN_CACHE.
        if (! force && cacheMap.isCached(fromUri)) {
            String toPath = cacheMap.getItemPath(fromUri);
            File f = new File(toPath);
            if (f.exists()) {
                cacheMap.setItemStatus(fromUri, CacheItem.ItemState.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }

        // Returns false before any status change or notification, so activeDownloads is not raised
        // for a request that is never sent.
        if (! StorageChecker.isAvailable()) return false;

        // Started only for a request that reaches the downloader, whose reply ends it.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        startForegroundNotification(notification);

        cacheMap.setItemStatus(fromUri, CacheItem.ItemState.QUEUED);

        // Creates the cache directory and any missing parents before a path inside it is handed to
        // the downloader.
        new File(cacheMap.getCacheDirectory()).mkdirs();
        // The generated path is stored on the item first, so the TO_PATH extra below reads back
        // the same value the map holds.
        String path = cacheMap.generateItemPath(fromUri);
        cacheMap.setItemPath(fromUri, path);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.quavebex.koplorel.extra.FROM_URI", fromUri);
        intent.putExtra("com.quavebex.koplorel.extra.TO_PATH", cacheMap.getItemPath(fromUri));
        intent.putExtra("com.quavebex.koplorel.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.quavebex.koplorel.extra.AUTOPLAY", autoplay);
        // Tags the request with the cache file name at this moment, which lets the receiver tell,
        // after a switch to another file, whether the reply belongs to the map in use.
        intent.putExtra("com.quavebex.koplorel.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.quavebex.koplorel.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) intent.putExtra("com.quavebex.koplorel.extra.AUTOPLAY_INTENT", autoplayIntent);

        intent.putExtra("com.quavebex.koplorel.extra.OVERWRITE", false);

        // Tells the downloader that text/html responses are unacceptable for an audio request.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.quavebex.koplorel.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        startService(intent);

        // Added after the service starts. The DOWNLOADING reply adds the same URI again, which
        // leaves one entry.
        addPendingDownload(fromUri);

        return true;
    }

    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getCacheDirectory() : "";
    }

    /**
     * Refuses a null or empty name and a name whose load is already in flight. loadingFilename
     * stays set until the loader receiver handles a matching reply. A deferred load for the same
     * name is cleared because it has now started.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.quavebex.koplorel.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);

        if (filename.equals(pendingLoadFilename)) pendingLoadFilename = "";
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.koplorel.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavebex.koplorel.extra.FROM_URI", fromUri);
        intent.putExtra("com.quavebex.koplorel.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    public final void markDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) cacheMap.markDownloaded(key, downloaded);
    }

    /**
     * Set on the maps this service uses. Relays the outcome of a deletion made by the map as a
     * DELETED broadcast, or as an ERROR broadcast with a formatted message that names the path.
     */
    AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override public final void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) broadcastDeleted(key, path);
            else         broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Field initializers run in textual order, so deleteListener, declared above, is already
     * assigned when this map is built; moving this line above it would construct the map with a
     * null listener. statusCallback is attached later, in onCreate.
     */
    AudioCacheMap  cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);

    /**
     * Generic error with an empty FILE extra and no message, used when there is no text to report.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.koplorel.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavebex.koplorel.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileKey, String error) {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.koplorel.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavebex.koplorel.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.quavebex.koplorel.extra.FILE", fileKey);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setStatusListener(StatusListener listener) {
        externalStatusListener = listener;
    }

    /**
     * False for a null URI and whenever the set is null.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Plain download request: no forced download, no autoplay and no autoplay intent.
     */
    public final boolean enqueueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns false when the name is empty, no map exists, storage is unavailable or the item is
     * not cached. Otherwise returns true, which means deletion was started or the entry was reset,
     * not that the file is already gone.
     */
    public final boolean deleteCachedFile(final String filename) {
        if (filename == null || filename.length() <= 0
                || cacheMap == null
                || ! StorageChecker.isAvailable()
                || ! cacheMap.isCached(filename)) return false;

        // final so the anonymous callback below can capture it. An empty or null path returns true
        // without changing the entry.
        final String toPath = cacheMap.getItemPath(filename);
        if (toPath != null && toPath.length() > 0) {
            File f = new File(toPath);
            if (f.exists()) {
                // Deletion runs in FileDeleteTask. Only on success is the entry marked not
                // downloaded, set to READY and reported as DELETED; a failure is reported as an
                // error naming the path.
                new FileDeleteTask( new FileDeleteTask.FileDeleteCallback () {
                    @Override public final void onDeleteResult(boolean success) {
                        if (success) {
                            cacheMap.markDownloaded(filename, false);
                            cacheMap.setItemStatus(filename, CacheItem.ItemState.READY);
                            broadcastDeleted(filename, toPath);
                        }
                        else {
                            broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, toPath));
                        }
                    }
                }).execute(toPath);
            }
            else {
                // The file is already gone, so only the entry is reset, and no DELETED broadcast
                // is sent.
                cacheMap.markDownloaded(filename, false);
                cacheMap.setItemStatus(filename, CacheItem.ItemState.READY);
            }
        }

        return true;
    }

    public final CacheItem getItem(String key) {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean containsItem(String key) {
        return cacheMap != null ? cacheMap.containsItem(key) : false;
    }

    public final boolean isCached(String key) {
        return cacheMap != null ? cacheMap.isCached(key) : false;
    }

    public final String getItemPath(String key) {
        return cacheMap != null ? cacheMap.getItemPath(key) : "";
    }

    public final String getItemName(String key) {
        return cacheMap != null ? cacheMap.getItemName(key) : "";
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.koplorel.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavebex.koplorel.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled replies from both the saver and the loader, carrying the file name.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.koplorel.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavebex.koplorel.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /********* Service lifecycle ***********/

    @Override
    public IBinder onBind(Intent intent) { // this is where binding occurs
        // Every bind gets a new ServiceBinder wrapping this service. Because onUnbind returns
        // true, later binds after all clients leave are delivered to onRebind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, because every receiver registration below and every broadcast this
        // service sends uses broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // prepare the notification channel (for API 26 and up)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low-importance channel, hidden on the lock screen, with no badge, lights or
            // vibration. Its id must match the one getNotificationBuilder uses.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared AudioCacheMap.EMPTY_MAP, so that statusCallback is
        // attached to a map of this service's own.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP)
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
        cacheMap.statusCallback = statusCallback;

        // Each receiver is created and registered only while its field is null, so a receiver is
        // never registered twice. This one listens for the downloader's five reply actions.
        if (downloaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.quavebex.koplorel.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.quavebex.koplorel.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.quavebex.koplorel.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.quavebex.koplorel.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.quavebex.koplorel.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.quavebex.koplorel.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.quavebex.koplorel.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.quavebex.koplorel.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // No save counts as in flight for a newly registered receiver, so the first
                // startSaving is not blocked.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.quavebex.koplorel.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.quavebex.koplorel.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.quavebex.koplorel.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.quavebex.koplorel.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // No load counts as in flight for a newly registered receiver, so the first
                // loadCache is not blocked.
                loadingFilename = "";
            }
        }

        // Listens for the replies from AudioCacheUpdater, which records downloads into other cache
        // files.
        if (updaterReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.quavebex.koplorel.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.quavebex.koplorel.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.quavebex.koplorel.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Each receiver is unregistered only if registered, and its field is nulled so that a
        // later onCreate registers it again.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the name here means startSaving in saveIfChanged below is not blocked by an
            // earlier save of the same file that never replied.
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs before the map is released so unsaved changes are written under currentFilename.
        saveIfChanged();

        // Maps can stay in the static caches after this service ends. Detaching the callbacks
        // stops them from calling into the destroyed service, and the null field turns the API
        // methods into no-ops.
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START does nothing beyond bringing the service up, and unknown
        // actions are ignored.
        String action = intent.getAction();

        if (action.equals("com.quavebex.koplorel.AudioCache.action.START")) {
        }
        else if (action.equals("com.quavebex.koplorel.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing FILENAME falls back to currentFilename. With ONLY_IF_CHANGED
            // true, the save runs only when a change is newer than the last confirmed save.
            String filename = intent.getStringExtra("com.quavebex.koplorel.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            boolean onlyIfChanged = intent.getBooleanExtra("com.quavebex.koplorel.extra.ONLY_IF_CHANGED", false);
            if (! onlyIfChanged || hasUnsavedChanges()) saveCache(filename);
        }
        else if (action.equals("com.quavebex.koplorel.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.quavebex.koplorel.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // A load already in flight for this name makes this call a no-op.
            loadCache(filename);
            // The loader's plain LOADED reply is applied only for the current file.
            if (filename != null) currentFilename = filename;
        }
        else if (action.equals("com.quavebex.koplorel.AudioCache.action.SET_ITEM")) {
            // STATUS must be the exact name of an ItemState. Enum.valueOf throws
            // IllegalArgumentException for an unknown name and NullPointerException for null.
            setItemStatus(intent.getStringExtra("com.quavebex.koplorel.extra.FROM_URI"),
                    CacheItem.ItemState.valueOf(intent.getStringExtra("com.quavebex.koplorel.extra.STATUS")));
        }
        else if (action.equals("com.quavebex.koplorel.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE becomes download's force flag. AUTOPLAY_INTENT is passed on only if the
            // caller supplied one.
            String fromUri = intent.getStringExtra("com.quavebex.koplorel.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.quavebex.koplorel.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.quavebex.koplorel.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.quavebex.koplorel.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.quavebex.koplorel.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.quavebex.koplorel.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated unless new start
        // intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /*************** END Service lifecycle **************/

    /************* Broadcast receivers *****************/

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * A reply counts for the map in use when it is tagged with currentFilename or its URI is
         * already an item of cacheMap. Otherwise a DOWNLOADED reply is handed to the updater for
         * the tagged file.
         */
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();

            String fromUri = null;
            String toPath = null;
            String audioCacheFilename =
                    intent.getStringExtra("com.quavebex.koplorel.extra.AUDIO_CACHE_FILENAME");
            // A missing tag never counts as current.
            boolean belongsToCurrent = audioCacheFilename != null
                    && audioCacheFilename.equals(currentFilename);

            if ("com.quavebex.koplorel.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.quavebex.koplorel.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (belongsToCurrent
                        || cacheMap.containsItem(fromUri))) {
                    toPath = intent.getStringExtra("com.quavebex.koplorel.extra.TO_PATH");

                    // Status moves to DOWNLOADING, and the URI is added to the pending set so that
                    // its final reply takes the decrement path through isPending.
                    cacheMap.setItemStatus(fromUri, CacheItem.ItemState.DOWNLOADING);

                    addPendingDownload(fromUri);
                    // Relayed under this service's own DOWNLOADING action with the same URI and
                    // path.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.quavebex.koplorel.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.quavebex.koplorel.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.quavebex.koplorel.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }

            if ("com.quavebex.koplorel.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.quavebex.koplorel.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (belongsToCurrent || cacheMap.containsItem(fromUri)) {
                        toPath = intent.getStringExtra("com.quavebex.koplorel.extra.TO_PATH");
                        // The item is marked downloaded before its status changes, so a status
                        // listener already sees it as downloaded.
                        cacheMap.markDownloaded(fromUri, true);
                        cacheMap.setItemStatus(fromUri, CacheItem.ItemState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.quavebex.koplorel.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.quavebex.koplorel.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // send() throws CanceledException if the pending intent was
                                    // cancelled. The exception is ignored so the rest of the reply
                                    // still runs.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the URI is removed from the set, since isPending would
                        // be false afterward.
                        boolean changeActiveStatus = belongsToCurrent || isPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);
                        // Count reaching zero triggers a save of any changes and then
                        // stopForeground(true), which also removes the notification. The clamp
                        // keeps extra replies from going negative: with count 1, two replies give
                        // 0 and then -1, which is reset to 0.
                        if (changeActiveStatus) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // the download belongs to another cache file: let the updater record it there
                    if (! belongsToCurrent) {
                        // Runs for every reply not tagged with the current file, including one
                        // whose URI is also in cacheMap and was handled above. It needs a
                        // non-empty tag, URI and path.
                        toPath = intent.getStringExtra("com.quavebex.koplorel.extra.TO_PATH");
                        if (audioCacheFilename != null && ! audioCacheFilename.isEmpty() &&
                                fromUri != null && ! fromUri.isEmpty() &&
                                toPath != null && ! toPath.isEmpty()) {
                            Intent setDownloadedIntent =
                                    new Intent("com.quavebex.koplorel.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheUpdater.class);
                            // Copies all of the reply's extras, then sets the target cache file,
                            // KEY and PATH explicitly before starting the updater as a foreground
                            // service.
                            if (intent != null) setDownloadedIntent.putExtras(intent.getExtras());
                            setDownloadedIntent.putExtra("com.quavebex.koplorel.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            setDownloadedIntent.putExtra("com.quavebex.koplorel.extra.KEY", fromUri);
                            setDownloadedIntent.putExtra("com.quavebex.koplorel.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
                        }
                    }
                }
            }

            if ("com.quavebex.koplorel.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.quavebex.koplorel.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (belongsToCurrent
                        || cacheMap.containsItem(fromUri))) {
                    // Both byte counts default to 0 when missing, which gives a progress bar with
                    // 0 of 0.
                    long progress = intent.getLongExtra("com.quavebex.koplorel.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.quavebex.koplorel.extra.TOTAL_BYTES", 0);
                    toPath = intent.getStringExtra("com.quavebex.koplorel.extra.TO_PATH");
                    String fileName = "";
                    // Keeps the part after the last '/', or after the last '\' if there is no '/'.
                    // For example, "/a/b/song.mp3" gives "song.mp3"; a path with neither separator
                    // is used whole.
                    if (toPath != null) {
                        fileName = toPath;
                        int i = toPath.lastIndexOf('/');
                        if (i < 0) i = toPath.lastIndexOf('\\');
                        if (i >= 0) fileName = toPath.substring(i + 1);
                    }
                    Notification n = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Same id as startForeground, so this updates the foreground notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            }

            if ("com.quavebex.koplorel.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.quavebex.koplorel.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (belongsToCurrent || cacheMap.containsItem(fromUri)) {
                        // Status moves to CANCELLED. The count drops only for a reply tagged with
                        // the current file or for a pending URI, matching how DOWNLOADED is
                        // handled.
                        cacheMap.setItemStatus(fromUri, CacheItem.ItemState.CANCELLED);
                        if (belongsToCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.quavebex.koplorel.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.quavebex.koplorel.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (belongsToCurrent || cacheMap.containsItem(fromUri)) {
                        cacheMap.setItemStatus(fromUri, CacheItem.ItemState.ERROR);
                        // A non-empty message is relayed with the URI as FILE. Otherwise the
                        // generic error with an empty FILE is sent.
                        String errorMessage = intent.getStringExtra("com.quavebex.koplorel.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.quavebex.koplorel.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.quavebex.koplorel.extra.FILE", fromUri);
                            broadcast.putExtra("com.quavebex.koplorel.extra.ERROR_MESSAGE", errorMessage);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        else
                            broadcastError();
                        // Same decrement rule as CANCELLED. The item's ERROR status is set before
                        // the count, and possibly a save, is handled.
                        if (belongsToCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on replies for the name in savingFilename; others are dropped. Every matching
     * outcome clears savingFilename and starts a deferred load if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            String filename = null;

            if ("com.quavebex.koplorel.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.quavebex.koplorel.extra.FILENAME");
                if (filename == null || ! filename.equals(savingFilename)) return;

                // Changes made after the save started are not in it and stay unsaved.
                lastSaveTime = savingStartTime;

                // Relayed under this service's own SAVED action after lastSaveTime has been
                // updated.
                Intent broadcast = new Intent();
                broadcast.setAction("com.quavebex.koplorel.AudioCache.broadcast.SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.quavebex.koplorel.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);

                savingFilename = "";

                // Runs the load deferred during the save now that the file is no longer being
                // written by this save.
                if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                    loadCache(pendingLoadFilename);
                    pendingLoadFilename = "";
                }
            }
            else if ("com.quavebex.koplorel.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.quavebex.koplorel.extra.FILENAME");
                if (filename == null || ! filename.equals(savingFilename)) return;

                // Reported as this service's CANCELLED with the file name, and lastSaveTime is
                // left unchanged, so the changes still count as unsaved.
                broadcastCancelled(filename);
                savingFilename = "";

                if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                    loadCache(pendingLoadFilename);
                    pendingLoadFilename = "";
                }
            }
            else if ("com.quavebex.koplorel.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.quavebex.koplorel.extra.FILENAME");
                if (filename == null || ! filename.equals(savingFilename)) return;

                // Reported as the generic error with an empty FILE. lastSaveTime is left
                // unchanged, so the next saveIfChanged tries again.
                broadcastError();
                savingFilename = "";

                if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                    loadCache(pendingLoadFilename);
                    pendingLoadFilename = "";
                }
            }
        }
    }

    /**
     * A reply with MERGE_AND_DELETE folds another cache file into the current one. Any other reply
     * applies a load or ends it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            String filename = null;

            if ("com.quavebex.koplorel.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.quavebex.koplorel.extra.FILENAME");
                if (filename == null || filename.length() <= 0) return;

                boolean mergeAndDelete = intent.getBooleanExtra("com.quavebex.koplorel.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Merging the current file into itself is refused.
                    if (filename == null || filename.length() <= 0 || filename.equals(currentFilename)) return;
                    AudioCacheMap cache = AudioCacheService.findCache(filename);
                    // With no map registered under the old name, the reply is dropped and no file
                    // is deleted.
                    if (cache == null) return;

                    if (cache != null) {
                        // The old file's map is adopted as the map in use: it gets this service's
                        // listeners, the current map is passed to its mergeFrom, and it is
                        // registered under currentFilename.
                        cache.deleteListener = deleteListener;
                        cache.statusCallback = statusCallback;
                        if (cache != cacheMap && cacheMap != null) cache.mergeFrom(cacheMap);
                        cacheMap = cache;
                        AudioCacheService.registerCache(currentFilename, cacheMap);
                    }

                    // delete file after merging its data
                    File f = getFileStreamPath(filename);
                    String toPath = f.getAbsolutePath();
                    if (f.exists()) {
                        new FileDeleteTask( new FileDeleteTask.FileDeleteCallback () {
                            @Override public final void onDeleteResult(boolean success) {
                            }
                        }).execute(toPath);
                    }

                    // Flags the old name as not found and drops its registration, so only
                    // currentFilename now refers to the merged map.
                    markNotFound(AudioCacheService.this, filename);
                    if (filename != null && filename.length() > 0 && caches != null)
                        caches.remove(filename);

                    // Stamped so the merged map counts as changed and the next saveIfChanged
                    // writes it under currentFilename. LOADED carries the old file's name.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                }
                else {
                    // A plain load is applied only while it is still for the current cache file;
                    // replies for a file switched away from are ignored, but end its load.
                    if (! filename.equals(currentFilename)) {
                        if (filename.equals(loadingFilename)) loadingFilename = "";
                        return;
                    }
                    // The map registered under the name replaces the one in use, and the one in
                    // use is passed to mergeFrom. A matching deferred load is cleared because this
                    // load has finished.
                    switchCache(filename, true);
                    if (filename.equals(pendingLoadFilename)) pendingLoadFilename = "";
                    // Stamped so the loaded and merged map is written by the next saveIfChanged.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.quavebex.koplorel.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.quavebex.koplorel.extra.FILENAME");
                // Only the load in flight can be cancelled, and the reply is relayed with the file
                // name.
                if (filename == null || ! filename.equals(loadingFilename)) return;
                broadcastCancelled(filename);
                loadingFilename = "";
            }
            else if ("com.quavebex.koplorel.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.quavebex.koplorel.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.quavebex.koplorel.extra.MERGE_AND_DELETE", false);

                // For a merge no load is in flight, so only the not-found flag is stored, and
                // loadingFilename stays as it is.
                if (mergeAndDelete) {
                    // only mark for not needing to load it again
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                // A non-merge miss for the load in flight is reported as the generic error and
                // ends that load.
                if (filename == null || ! filename.equals(loadingFilename)) return;

                broadcastError();
                loadingFilename = "";
            }
            else if ("com.quavebex.koplorel.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.quavebex.koplorel.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.quavebex.koplorel.extra.MERGE_AND_DELETE", false);
                // Merge errors are dropped without any broadcast. Other errors for the load in
                // flight end it with the generic error.
                if (mergeAndDelete) return;
                if (filename == null || ! filename.equals(loadingFilename)) return;
                broadcastError();
                loadingFilename = "";
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, keyed by KEY, for downloads recorded into another
     * cache file. All three outcomes decrement the count only for a key still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            String key = null;
            String path = null;

            if ("com.quavebex.koplorel.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.quavebex.koplorel.extra.KEY");
                if (key == null || key.length() <= 0) return;

                path = intent.getStringExtra("com.quavebex.koplorel.extra.PATH");

                // Autoplay is fired here as well, since a download handed to the updater never
                // reaches the autoplay step in FileDownloaderReceiver.
                boolean autoplay = intent.getBooleanExtra("com.quavebex.koplorel.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent =
                            intent.getParcelableExtra("com.quavebex.koplorel.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try { autoplayIntent.send(); }
                        catch (PendingIntent.CanceledException e) { }
                    }
                }

                // A pending key finishes its entry and lowers the count, saving and leaving
                // foreground mode at zero. Both branches report DOWNLOADED.
                boolean changeActiveStatus = isPending(key);

                if (changeActiveStatus) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    broadcastDownloaded(key, path);

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                else {
                    broadcastDownloaded(key, path);
                }
            }
            else if ("com.quavebex.koplorel.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only releases the pending entry and the count; no broadcast
                // is sent.
                key = intent.getStringExtra("com.quavebex.koplorel.extra.KEY");
                if (key == null || key.length() <= 0) return;

                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.quavebex.koplorel.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update releases the pending entry and the count in the same way, also
                // without a broadcast.
                key = intent.getStringExtra("com.quavebex.koplorel.extra.KEY");
                if (key == null || key.length() <= 0) return;

                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /*********** END Broadcast Receivers ***********/
}
