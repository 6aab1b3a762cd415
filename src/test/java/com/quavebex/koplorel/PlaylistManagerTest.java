/*
 * Runs PlaylistManager through its load, save, expand and cancel actions and checks the local
 * broadcasts it sends, along with the static current playlist. setUp clears the broadcast
 * singleton and the current playlist, then records every matching broadcast into a list. handle
 * starts the service with all of a test's intents, runs them on its worker looper, delivers the
 * broadcasts on the main looper and destroys the service. last reduces a recorded broadcast to a
 * short "NAME detail" string for the assertions.
 */
package com.quavebex.koplorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The playlist jobs, each request handled by the manager as Android runs an IntentService.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are spelled out here rather than built from PREFIX, so the keys the tests put and
     * read are fixed strings.
     */
    private static final String EXTRA = "com.quavebex.koplorel.PlaylistManager.extra.";
    private static final String PREFIX = PlaylistManager.getPrefix();

    private Application app;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clearing the singleton gives each test a new LocalBroadcastManager, so receivers
        // registered by earlier tests no longer collect broadcasts into their own lists.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The current playlist is static, so a value left by one test would otherwise leak into
        // the next.
        PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // An intent matches a filter only if the filter holds all of the intent's categories, so
        // broadcasts sent with the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR" })
            filter.addAction(PREFIX + "broadcast." + b);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) { broadcasts.add(intent); }
        }, filter);
    }

    private static Intent action(String name) {
        return new Intent(PREFIX + "action." + name);
    }

    private static ShadowLooper worker(ServiceController<?> c) {
        // Reads the IntentService's private worker looper, the one its intents are handled on.
        return shadowOf((Looper) ReflectionHelpers.getField(c.get(), "mServiceLooper"));
    }

    /** Runs the manager with these intents, as the system starts it and as it stops itself. */
    private void handle(Intent... intents) {
        ServiceController<PlaylistManager> c =
                Robolectric.buildService(PlaylistManager.class).create();
        // Pausing the worker makes every intent queue before any of them runs, so a later CANCEL
        // is already waiting behind the LOAD it follows.
        worker(c).pause();
        // Start ids rise from 1, as the system assigns them.
        for (int i = 0; i < intents.length; i++) c.withIntent(intents[i]).startCommand(0, i + 1);
        worker(c).idle();
        // LocalBroadcastManager hands broadcasts to receivers through the main looper, so the list
        // stays empty until it runs.
        shadowOf(Looper.getMainLooper()).idle();
        c.destroy();
    }

    private String last() {
        return last(1);
    }

    /** The nth broadcast from the end: its name, then the status or playlist id it carries. */
    private String last(int n) {
        // With n = 1 this is the latest broadcast, and with n = 2 the one before it.
        Intent i = broadcasts.get(broadcasts.size() - n);
        // Dropping the prefix and "broadcast." leaves only the name, such as PLAYLIST_LOADED.
        String name = i.getAction().substring(PREFIX.length() + "broadcast.".length());
        // A broadcast with neither extra gets a null detail, which prints as "null", as in
        // "PLAYLIST_SAVED null".
        String detail = i.hasExtra(EXTRA + "STATUS") ? i.getStringExtra(EXTRA + "STATUS")
                : i.getStringExtra(EXTRA + "PLAYLIST_ID");
        return name + " " + detail;
    }

    /**
     * All playlists have id p1 and author Author, and each title also serves as its file stem and
     * fills the other arrays; playlist("one", "two") gives files one.mp3 and two.mp3.
     */
    private static Playlist playlist(String... titles) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "Playlist one");
        expander.author = "Author";
        String[] files = new String[titles.length];
        for (int i = 0; i < titles.length; i++) files[i] = titles[i] + ".mp3";
        return expander.addTracks(files, titles, titles, titles).build();
    }

    private static Playlist current() {
        return PlaylistManager.getCurrentPlaylist();
    }

    @Test
    public void savesThenLoadsAPlaylist() {
        PlaylistManager.setCurrentPlaylist(playlist("one", "two"));
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "list"));
        assertEquals("PLAYLIST_SAVED null", last());

        PlaylistManager.setCurrentPlaylist(null);
        handle(PlaylistManager.createLoadIntent(app, "list"));

        assertEquals("PLAYLIST_LOADED p1", last());
        assertEquals("Author", current().author);
        assertEquals("two.mp3", current().tracks.get(1).file);
        // Reading through a separate ContextWrapper shows the status does not depend on the
        // context object passed in.
        ContextWrapper other = new ContextWrapper(app);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(other));
        assertFalse(PlaylistManager.isSavingOrExpanding(other));
    }

    @Test
    public void aMissingStaleOrUnnamedFileIsNotLoaded() throws Exception {
        handle(PlaylistManager.createLoadIntent(app, "none"));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last());

        new Playlist.PlaylistFile(playlist("one")).save(app, "old");
        // Sleeping 20 ms makes the file older than the 10 ms maximum age passed next, so the load
        // reports STALE rather than loading it.
        Thread.sleep(20);
        handle(action("LOAD").putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("PLAYLIST_NOT_LOADED STALE", last());

        // An empty file name gives an error instead of NOT_FOUND, and the current playlist stays
        // null.
        handle(PlaylistManager.createLoadIntent(app, ""));
        assertEquals("ERROR ERROR_LOADING", last());
        assertNull(current());
    }

    @Test
    public void expandsTheCurrentPlaylistFromTheArrays() {
        // No current playlist is set yet, so there is nothing to expand.
        handle(expand());
        assertEquals("ERROR ERROR_EXPANDING", last());

        // The playlist starts with no tracks, so every track afterwards comes from the resource
        // arrays.
        PlaylistManager.setCurrentPlaylist(playlist());
        handle(expand().putExtra(EXTRA + "FILENAME", "expanded").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        // Saving after expanding sends two broadcasts, and their order is checked.
        assertEquals("PLAYLIST_EXPANDED p1", last(2));
        assertEquals("PLAYLIST_SAVED null", last(1));
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(titles.length, current().tracks.size());
        assertEquals(titles[1], current().tracks.get(1).title);
        assertEquals("Author", current().author);
        // Expanding also hands the very same playlist object to AudioService.
        assertSame(current(), AudioService.playlist);
    }

    private static Intent expand() {
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    @Test
    public void savingNothingOrToNoNameIsAnError() {
        // No current playlist is set, so the save fails.
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "list"));
        assertEquals("ERROR ERROR_SAVING", last());

        PlaylistManager.setCurrentPlaylist(playlist("one"));
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR ERROR_SAVING", last());
        // Neither failed save has left a file named "list" behind.
        assertFalse(app.getFileStreamPath("list").exists());
    }

    @Test
    public void cancelEndsAQueuedLoad() throws Exception {
        new Playlist.PlaylistFile(playlist("one")).save(app, "list");
        // Both intents are queued while the worker is paused, so CANCEL arrives while the load is
        // still waiting.
        handle(PlaylistManager.createLoadIntent(app, "list"),
                action("CANCEL"));
        assertEquals("ERROR CANCELLED_LOADING", last());
        assertNull(current());
    }
}
