/*
 * Runs AudioCacheService end to end under Robolectric, against a local HTTP server that serves two
 * audio bodies and one HTML page. Each test starts the service and then plays the system's part:
 * runNext takes the next service intent the code started, checks its class and runs it to the end,
 * idling the worker and main loopers so that broadcasts and listeners have fired. Local broadcasts
 * are collected in order and read back by received(), which extracts the key each one carries.
 * Static state, meaning the broadcast manager instance and the service's cache registry, is reset
 * before each test.
 */
package com.quavebex.koplorel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio cache jobs, run as Android runs them: the test does the system's part of starting each
 * service that AudioCacheService asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes for extra, action and broadcast names; each is joined with a suffix such as
     * FROM_URI, DOWNLOAD or SAVED.
     */
    private static final String EXTRA = "com.quavebex.koplorel.extra.";
    private static final String ACTION = "com.quavebex.koplorel.AudioCache.action.";
    private static final String BROADCAST = "com.quavebex.koplorel.AudioCache.broadcast.";
    /**
     * The two bodies differ in length, and AUDIO_A's length is later checked as the notification's
     * progress maximum.
     */
    private static final byte[] AUDIO_A = "first audio bytes".getBytes();
    private static final byte[] AUDIO_B = "second, longer audio bytes".getBytes();

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Every local broadcast whose action the filter lists, in the order received.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every service controller this test started; tearDown destroys them all.
     */
    private final List<ServiceController<?>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clearing the singleton gives each test a new LocalBroadcastManager, so receivers
        // registered by earlier tests are not kept.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Clears the static cache registry so that maps from an earlier test are not found by
        // name.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        // Storage must read as mounted, or enqueueDownload refuses, as the end of
        // aFailedDownloadEndsAsError shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run on the calling thread, so their work has finished when the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : new String[] { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR",
                "DELETED", "SAVED", "LOADED", "STATUS_CHANGE" })
            filter.addAction(BROADCAST + a);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) { broadcasts.add(intent); }
        }, filter);

        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/a.mp3", 200, "audio/mpeg", AUDIO_A);
        serve("/b.mp3", 200, "audio/mpeg", AUDIO_B);
        // An HTML content type at an .mp3 path, so the download succeeds at the HTTP level but is
        // expected to end in ERROR.
        serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
        for (ServiceController<?> c : started) c.destroy();
    }

    /**
     * Every request to path gets the same status, content type and body; passing body.length sets
     * the Content-Length.
     */
    private void serve(String path, int code, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
    }

    /**
     * Creates the service with the intent and delivers one start command with start id 1. For an
     * IntentService, idling its worker looper runs onHandleIntent to the end; idling the main
     * looper afterwards delivers posted work and broadcasts.
     */
    private <T extends Service> T start(Class<T> cls, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(cls, intent).create();
        started.add(controller);
        T service = controller.startCommand(0, 1).get();
        // mServiceLooper is the IntentService's private worker looper, read by reflection.
        if (service instanceof IntentService)
            shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** The system's part: runs the next service that was started, which must be of this class. */
    private <T extends Service> T runNext(Class<T> cls) {
        // Removes the oldest intent from the queue of started services; if none was started the
        // result is null and the next line fails.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return start(cls, intent);
    }

    private AudioCacheService cacheService(Intent intent) {
        return start(AudioCacheService.class, intent);
    }

    private static Intent action(String name) {
        return new Intent(ACTION + name);
    }

    private List<String> received(String name) {
        List<String> keys = new ArrayList<>();
        for (Intent i : broadcasts) {
            if (!i.getAction().equals(BROADCAST + name)) continue;
            // STATUS_CHANGE and ERROR carry their key in FILE, the other actions in FROM_URI; when
            // that extra is absent the FILENAME extra is used, as for SAVED and LOADED.
            String key = i.getStringExtra(EXTRA + (name.equals("STATUS_CHANGE") || name.equals("ERROR") ? "FILE" : "FROM_URI"));
            keys.add(key != null ? key : i.getStringExtra(EXTRA + "FILENAME"));
        }
        return keys;
    }

    /**
     * Makes an entry look downloaded without using the network: writes AUDIO_A to a file in the
     * cache directory named after the key with slashes turned into underscores, records the path
     * and marks the entry downloaded.
     */
    private File cachedFile(AudioCacheService service, String key) throws Exception {
        File f = new File(service.cacheMap.getCacheDirectory(), key.replace('/', '_'));
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), AUDIO_A);
        service.cacheMap.setItemPath(key, f.getPath());
        service.markDownloaded(key, true);
        return f;
    }

    @Test
    public void downloadsIntoTheCacheAndSavesItWhenTheLastEnds() throws Exception {
        // START only brings the service up; the tests then call it directly or send it further
        // intents.
        AudioCacheService service = cacheService(action("START"));
        List<CacheItem.ItemState> states = new ArrayList<>();
        // Records, in order, only the states of keys ending in a.mp3.
        service.setStatusListener((key, status) -> { if (key.endsWith("a.mp3")) states.add(status); });
        // Switching to a cache that is not yet loaded starts AudioCacheLoader, and runNext runs it
        // before any download.
        service.switchCache("downloads", false);
        runNext(AudioCacheLoader.class);

        String a = base + "/a.mp3", b = base + "/b.mp3";
        // The broadcast that autoplay is expected to send; its action "play" is checked once a's
        // download has run.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", a)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play), 0, 2);
        assertTrue(service.enqueueDownload(b));
        assertTrue(service.enqueueDownload(a)); // pending: no second request
        assertEquals(CacheItem.ItemState.QUEUED, service.getItem(a).state);

        // Only two FileDownloader runs come before the saver, so the second request for a must not
        // have started a third downloader.
        runNext(FileDownloader.class);
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // After a's download the notification's progress maximum equals a's byte count, and the
        // "play" broadcast has gone out.
        Notification n = notifications.getNotification(R.id.audio_download_notification);
        assertEquals(AUDIO_A.length, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        runNext(FileDownloader.class);
        // The saver is expected only after the last download has ended, and it writes the current
        // cache file "downloads".
        runNext(AudioCacheSaver.class);

        // a went through exactly QUEUED, DOWNLOADING, DOWNLOADED, with no other state reported in
        // between.
        assertEquals(List.of(CacheItem.ItemState.QUEUED, CacheItem.ItemState.DOWNLOADING,
                CacheItem.ItemState.DOWNLOADED), states);
        assertEquals(List.of(a, b), received("DOWNLOADED"));
        assertArrayEquals(AUDIO_B, Files.readAllBytes(new File(service.getItemPath(b)).toPath()));
        assertTrue(service.isCached(a) && service.isCached(b));
        assertEquals(List.of("downloads"), received("SAVED"));
        // A fresh load of the saved file shows that the save reached storage.
        assertTrue(AudioCacheMap.load(app, "downloads").isCached(b));
        assertNull(notifications.getNotification(R.id.audio_download_notification));

        // Enqueueing a key that is already cached returns true but only broadcasts
        // ALREADY_IN_CACHE: no service starts and no notification appears.
        assertTrue(service.enqueueDownload(a));
        // That broadcast is posted, so the main looper has to run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(a), received("ALREADY_IN_CACHE"));
        assertNull(notifications.getNotification(R.id.audio_download_notification));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aFailedDownloadEndsAsError() {
        AudioCacheService service = cacheService(action("START"));
        // No context serves /missing.mp3, so HttpServer answers 404.
        String missing = base + "/missing.mp3", page = base + "/page.mp3";
        service.enqueueDownload(missing);
        service.enqueueDownload(page);
        // One downloader per URL, run in the order the URLs were enqueued.
        runNext(FileDownloader.class);
        runNext(FileDownloader.class);

        assertEquals(CacheItem.ItemState.ERROR, service.getItem(missing).state);
        assertEquals(CacheItem.ItemState.ERROR, service.getItem(page).state);
        assertEquals(List.of(missing, page), received("ERROR"));
        Intent error = broadcasts.stream().filter(i -> i.getAction().equals(BROADCAST + "ERROR")).findFirst().get();
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("HTTP 404"));
        // Nothing is left behind for the rejected page: neither the final path nor that path with
        // ".part" appended exists.
        assertFalse(new File(service.getItemPath(page)).exists());
        assertFalse(new File(service.getItemPath(page) + ".part").exists());

        // An empty URL is refused outright.
        assertFalse(service.enqueueDownload(""));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, even a URL that would work is refused.
        assertFalse(service.enqueueDownload(base + "/b.mp3"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        AudioCacheService service = cacheService(action("START"));
        service.switchCache("old", false);
        runNext(AudioCacheLoader.class);
        String a = base + "/a.mp3";
        service.enqueueDownload(a);
        // The switch happens after a was enqueued under "old", so the finished download still
        // belongs to "old".
        service.switchCache("new", false);

        // Started services run in the order they were started: the downloader, then the loader for
        // "new", then AudioCacheUpdater, and DOWNLOADED is broadcast only once the updater has
        // run.
        runNext(FileDownloader.class);
        runNext(AudioCacheLoader.class);
        assertTrue(received("DOWNLOADED").isEmpty());
        runNext(AudioCacheUpdater.class);

        assertEquals(List.of(a), received("DOWNLOADED"));
        // The entry reached the "old" file as downloaded, while the current "new" map never
        // received it.
        AudioCacheMap old = AudioCacheMap.load(app, "old");
        assertTrue(old.isCached(a));
        assertEquals(CacheItem.ItemState.DOWNLOADED, old.getItem(a).state);
        assertFalse(service.containsItem(a));
    }

    @Test
    public void deletesACachedFile() throws Exception {
        AudioCacheService service = cacheService(action("START"));
        String key = base + "/a.mp3";
        File f = cachedFile(service, key);

        // DELETE names the key in FROM_URI.
        service.onStartCommand(action("DELETE").putExtra(EXTRA + "FROM_URI", key), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(f.exists());
        assertEquals(List.of(key), received("DELETED"));
        assertFalse(service.isCached(key));
        // A second delete of the same key returns false because nothing is left to delete.
        assertFalse(service.deleteCachedFile(key));
    }

    @Test
    public void savesAndLoadsTheCacheInAFreshService() throws Exception {
        AudioCacheService first = cacheService(action("START"));
        String key = base + "/a.mp3";
        File f = cachedFile(first, key);
        // Size 17 is checked again after reloading, to show that sizes survive a save and a load.
        first.setItemSizeAndStatus(key, 17, CacheItem.ItemState.DOWNLOADED);
        first.onStartCommand(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved"), 0, 2);
        // The pause makes the READY change happen at a later time than the save request.
        Thread.sleep(2);
        first.setItemStatus(key, CacheItem.ItemState.READY); // a change while the save runs
        runNext(AudioCacheSaver.class);
        // ONLY_IF_CHANGED still saves here: the change made after the first request counts as
        // unsaved, as the second SAVED broadcast shows.
        first.onStartCommand(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 3);
        runNext(AudioCacheSaver.class);
        assertEquals(List.of("saved", "saved"), received("SAVED"));

        // With the registry cleared, the next service finds no "saved" map in memory and has to
        // read the file.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        AudioCacheService fresh = cacheService(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "saved"));
        runNext(AudioCacheLoader.class);

        assertEquals(List.of("saved"), received("LOADED"));
        assertTrue(fresh.isCached(key));
        assertEquals(f.getPath(), fresh.getItemPath(key));
        assertEquals(17, fresh.getItem(key).size);
        // The loaded map is registered under its file name and is the same object the service
        // uses.
        assertSame(AudioCacheService.findCache("saved"), fresh.cacheMap);

        // Loading a file that does not exist broadcasts ERROR rather than LOADED.
        fresh.onStartCommand(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "nothing"), 0, 3);
        runNext(AudioCacheLoader.class);
        assertEquals(1, received("ERROR").size());
    }

    @Test
    public void mergesAnOldCacheFileAndDeletesIt() throws Exception {
        AudioCacheService service = cacheService(action("START"));
        service.switchCache("current", false);
        runNext(AudioCacheLoader.class);
        service.setItemStatus("mine", CacheItem.ItemState.READY);
        AudioCacheMap old = new AudioCacheMap(4, null);
        // A key different from the current map's, so the merged result can show both.
        old.setItemStatus("theirs", CacheItem.ItemState.DOWNLOADED);
        old.save(app, "old");

        // With MERGE_AND_DELETE the loader adds "old" into the current map instead of switching to
        // it, then removes the file from app storage.
        Intent merge = new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MERGE_AND_DELETE", true);
        start(AudioCacheLoader.class, merge);

        assertTrue(service.containsItem("mine") && service.containsItem("theirs"));
        // "current" stays registered, and "old" is never registered as a cache of its own.
        assertSame(service.cacheMap, AudioCacheService.findCache("current"));
        assertNull(AudioCacheService.findCache("old"));
        assertFalse(app.getFileStreamPath("old").exists());
        assertEquals(List.of("old"), received("LOADED"));

        // A second merge of a newly saved "old" is expected to add no second LOADED broadcast.
        old.save(app, "old");
        start(AudioCacheLoader.class, merge);
        assertEquals(1, received("LOADED").size());
    }

    @Test
    public void switchesToAnUnknownOrARegisteredCache() {
        AudioCacheService service = cacheService(action("START"));
        // An unknown name gets an empty map registered at once, and a loader is started for that
        // file name.
        service.switchCache("unknown", false);

        assertSame(service.cacheMap, AudioCacheService.findCache("unknown"));
        assertFalse(service.containsItem("x"));
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
        assertEquals("unknown", load.getStringExtra(EXTRA + "FILENAME"));

        AudioCacheMap registered = new AudioCacheMap(4, null);
        // A map that is already registered is used as it is: no loader starts, and changes to it
        // are broadcast as STATUS_CHANGE.
        AudioCacheService.registerCache("registered", registered);
        service.switchCache("registered", false);
        assertSame(registered, service.cacheMap);
        service.setItemStatus("x", CacheItem.ItemState.READY);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("x"), received("STATUS_CHANGE"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aBoundClientReadsAndChangesEntries() throws Exception {
        // Created but never sent a start command; the client reaches the service only through
        // onBind.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        started.add(controller);
        @SuppressWarnings("unchecked")
        AudioCacheService service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
        List<String> heard = new ArrayList<>();
        service.setStatusListener((key, status) -> heard.add(key + "=" + status));

        service.setItemStatus("k", CacheItem.ItemState.QUEUED);
        // SET_ITEM takes the key in FROM_URI and the name of the new state in STATUS.
        service.onStartCommand(action("SET_ITEM").putExtra(EXTRA + "FROM_URI", "k")
                .putExtra(EXTRA + "STATUS", "CANCELLED"), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItem.ItemState.CANCELLED, service.getItem("k").state);
        // Both changes reach the listener and are broadcast, whether made by a direct call or
        // through an intent.
        assertEquals(List.of("k=QUEUED", "k=CANCELLED"), heard);
        assertEquals(List.of("k", "k"), received("STATUS_CHANGE"));

        // one entry over the capacity drops the least recently used one and deletes its file
        File f = cachedFile(service, "k");
        // k plus defaultCacheSize() new keys make one entry more than the capacity, and k, the
        // oldest, is the only one dropped.
        for (int i = 1; i <= AudioCacheService.defaultCacheSize(); i++)
            service.setItemSize("k" + i, i);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(f.exists() || service.containsItem("k"));
        assertEquals(List.of("k"), received("DELETED"));
    }
}
