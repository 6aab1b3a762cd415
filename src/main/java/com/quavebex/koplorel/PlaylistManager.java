/*
 * Keeps one current playlist per process, set by successful LOAD and EXPAND requests on the
 * service's worker thread or directly through setCurrentPlaylist. LOAD reads a PlaylistFile into a
 * Playlist, hands it to AudioService, makes it current and broadcasts. EXPAND builds a new
 * playlist from the current one's details and four string-array resources, does the same and may
 * save it. SAVE writes the current playlist to a file, so EXPAND and SAVE need an earlier
 * successful LOAD or setCurrentPlaylist call. CANCEL is acted on in onStartCommand, which flags
 * the in-flight PlaylistFile and PlaylistExpander so that their loops stop and the worker reports
 * a cancelled status.
 */
package com.quavebex.koplorel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs load, expand and save requests one at a time on its worker thread and
 * reports each result as a local broadcast. The status is also stored in shared preferences, so
 * the static getters can read it from other components without binding to the service.
 */
public class PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name below is this prefix followed by action. or broadcast. and a
     * name, written out in full, so changing the prefix means changing each of them.
     */
    private static final String PREFIX = "com.quavebex.koplorel.Audioplayer_1578053349_f49c141313_cacfdfbd57.PlaylistManager.";
    private static final String ACTION_LOAD = "com.quavebex.koplorel.Audioplayer_1578053349_f49c141313_cacfdfbd57.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.quavebex.koplorel.Audioplayer_1578053349_f49c141313_cacfdfbd57.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.quavebex.koplorel.Audioplayer_1578053349_f49c141313_cacfdfbd57.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.quavebex.koplorel.Audioplayer_1578053349_f49c141313_cacfdfbd57.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.quavebex.koplorel.Audioplayer_1578053349_f49c141313_cacfdfbd57.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.quavebex.koplorel.Audioplayer_1578053349_f49c141313_cacfdfbd57.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.quavebex.koplorel.Audioplayer_1578053349_f49c141313_cacfdfbd57.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.quavebex.koplorel.Audioplayer_1578053349_f49c141313_cacfdfbd57.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.quavebex.koplorel.Audioplayer_1578053349_f49c141313_cacfdfbd57.PlaylistManager.broadcast.ERROR";
    /**
     * The extras use a shorter prefix than the actions and broadcasts; receivers must use these
     * exact names.
     */
    private static final String EXTRA_FILENAME = "com.quavebex.koplorel.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.quavebex.koplorel.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.quavebex.koplorel.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quavebex.koplorel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.quavebex.koplorel.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Milliseconds; zero or less accepts a file of any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.quavebex.koplorel.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Ignored when FILENAME is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quavebex.koplorel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Name of a PlaylistStatus constant, sent with ERROR and PLAYLIST_NOT_LOADED.
     */
    private static final String EXTRA_STATUS = "com.quavebex.koplorel.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.quavebex.koplorel.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PREF_STATUS = "STATUS";
    private static final String PREFS_NAME = "com.quavebex.koplorel.Audioplayer_1578053349_f49c141313_cacfdfbd57.PlaylistManager";
    /**
     * Static, so it outlives a single service instance. It is replaced only after a successful
     * load or expand, and it is what expand and save work on.
     */
    private static Playlist currentPlaylist = null; // The currently loaded playlist
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because CANCEL sets these from onStartCommand on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Set by EXPAND and kept afterwards. CANCEL calls cancel on it whatever its state, while
     * onDestroy only touches a pending or running one.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Points to the file of the latest load or save, so a CANCEL can mark a save's file too.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Each new instance starts at UNKNOWN whatever the preferences hold; onDestroy reads this copy
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Builds an explicit LOAD request for this service, which the caller then starts. The result
     * comes back as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the age check in loadPlaylist off, so a file of any age is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, cancelled, FAILED or too old. The status
     * is set here for NOT_FOUND, ERROR_LOADING, STALE and FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // A new PlaylistFile for each load, stored in the field so a CANCEL on the main thread can
        // reach it.
        if ((playlistFile = new Playlist.PlaylistFile()) != null) {
            try {
                // Taken before reading, so the file's age is measured from when the request
                // started.
                long now = System.currentTimeMillis();

                // Sets the file's state; a CANCEL on the main thread can flip it to CANCELLED
                // while this runs.
                playlistFile.load(this, filename);

                // When load stopped because of a cancel, nothing is built and no status is set
                // here; onHandleIntent reports the cancel.
                if (!playlistFile.isCancelled() &&
                        (playlistFile.state != Playlist.PlaylistFile.FileState.FAILED)) {

                    // Example: with now at 1000000 and a timestamp of 400000, the age is 600000
                    // ms, which is FRESH under no limit or any limit of at least 600000.
                    long fileageMillisecs = now - playlistFile.timestamp;

                    // A negative age (timestamp after now) counts as stale once a limit is set.
                    // Example: limit 86400000, file written 90000000 ms ago gives STALE.
                    if (maxAgeMillisecs <= 0 ||
                            (fileageMillisecs >= 0 && fileageMillisecs <= maxAgeMillisecs)) {

                        playlist = new Playlist(playlistFile, this, (byte) 0);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears about the playlist before the caller makes it current
                        // and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // openFileInput throws FileNotFoundException when the private file does not exist.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Any other read failure, such as a truncated file ending in EOFException, becomes
                // ERROR_LOADING.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Gives UNKNOWN when no status was ever written. valueOf throws on a stored name that is not a
     * PlaylistStatus constant, and only setStatus writes this key.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) { // Static method for querying status
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Exposes the text that every action and broadcast name here starts with.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Replaces the shared playlist without notifying AudioService or sending a broadcast.
     */
    static void setCurrentPlaylist(Playlist inPlaylist) { // Use with care!
        currentPlaylist = inPlaylist;
    }

    /**
     * Runs on the worker thread for SAVE, and for EXPAND when saving is on; it ends in SAVED or
     * ERROR_SAVING, each with one broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename ends as ERROR_SAVING with an error
        // broadcast, and nothing is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Stored in the field, so a CANCEL marks it, but PlaylistFile.save ignores that state and
        // the write runs to the end.
        playlistFile = new Playlist.PlaylistFile(playlist);

        if (playlistFile != null) {
            try {
                playlistFile.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                // Receivers get ERROR_SAVING in the STATUS extra, along with the filename.
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every state change goes through here, so the in-memory and persisted status always agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        saveStatusPref(PREF_STATUS, status);
    }

    /**
     * Carries only the filename; unlike PLAYLIST_LOADED, it has no playlist id.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatusPref(String prefKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(prefKey, status.name());
                // commit() writes synchronously, so a static status query made after this returns
                // sees the new value. All callers run on the worker thread.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure happened. Filename and
     * playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so each caller sets the failure status first.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Null until a LOAD or EXPAND succeeds in this process or setCurrentPlaylist runs.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist; // May be null
    }

    /**
     * These read the persisted status, the last one written, so they give the same answer from any
     * component and do not show whether the service is running now.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) { // Static method for querying expanding status
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) { // Static method for querying loading/expanding status
        PlaylistStatus status = getStatus(contextWrapper);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) { // Static method for querying saving/expanding status
        PlaylistStatus status = getStatus(contextWrapper);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // All broadcast helpers rely on this, so none may run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a pending or running load file is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if ((playlistFile.state == Playlist.PlaylistFile.FileState.PENDING) ||
                        (playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING)) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
            }
        }

        // The expander is cancelled whatever the status. After an EXPAND with saving, it is
        // already DONE when SAVING begins, so it is left alone.
        if (playlistExpander != null) {
            if ((playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) ||
                    (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
                playlistExpander.cancel();
            }
        }

        // IntentService quits its worker looper here: the request being handled runs to its end,
        // and queued ones are not handled.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // All work runs here on the single worker thread, so requests never overlap; each
            // branch sets a working status first so the static queries report it while the work
            // runs.
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set before the filename check, so even a bad request passes through LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms (24 h) applies only when the extra is missing.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

                Playlist playlist = null;

                // A null or empty filename sends ERROR, not PLAYLIST_NOT_LOADED.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                }

                // Cancellation wins even if a playlist was already loaded and passed to
                // AudioService. In that case currentPlaylist stays unchanged.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                // The status stays FRESH, as set in loadPlaylist; there is no separate loaded
                // status.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Made current before the broadcast goes out, so a receiver that calls
                        // getCurrentPlaylist sees this playlist.
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached after NOT_FOUND, STALE or ERROR_LOADING from reading; those send
                    // this broadcast rather than ERROR.
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded, for example NOT_FOUND or
                    // STALE.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set before the null check, so even a failed request passes through EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the shared playlist, so a reassignment during expansion does not
                // change what is expanded.
                final Playlist inPlaylist = currentPlaylist;

                if (inPlaylist != null) {
                    // Kept so that the cancel and failure broadcasts below can name the input
                    // playlist.
                    final String playlistId = inPlaylist.id;
                    // 0 is not a valid resource id, so callers must supply all four array ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null filename passes this check but
                    // then ends as ERROR_SAVING in savePlaylist.
                    final boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist playlist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inPlaylist.id);
                    } else if (inPlaylist != null) {
                        final Resources res = getResources();

                        if (res != null) {
                            // Stored in the field before the work starts, so a CANCEL arriving now
                            // cancels this expander.
                            playlistExpander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.title);

                            if (playlistExpander != null) {
                                final String[] files =
                                        res.getStringArray(filesResId);
                                final String[] titles =
                                        res.getStringArray(titlesResId);
                                final String[] descriptions =
                                        res.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        res.getStringArray(trackTypesResId);

                                // A single read of the volatile field for the whole build.
                                final Playlist.PlaylistExpander expander = playlistExpander;

                                // The new playlist keeps the input's id, title, author, artwork,
                                // description and category, but its tracks come only from the four
                                // arrays; the input's own tracks are not copied.
                                expander.author = inPlaylist.author;
                                expander.artwork = inPlaylist.artwork;
                                expander.description = inPlaylist.description;
                                expander.category = inPlaylist.category;

                                // A cancel during addTracks stops adding, yet build still returns
                                // a playlist; the check below decides what happens to it.
                                playlist =
                                        expander.addTracks(files, titles, descriptions,
                                                        trackTypes)
                                                .build();
                            }
                        }
                    }

                    // A cancel during building takes precedence over any playlist that was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // AudioService hears of the expanded playlist before it becomes current
                        // and before the broadcast is sent.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Made current before saving, so a later SAVE writes the expanded
                            // version.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Example: EXPAND with SAVE_AFTER_EXPANDING true and a writable filename
                        // goes EXPANDING, EXPANDED, SAVING, SAVED, and receivers get
                        // PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
                        if (saveAfterExpanding) {
                            // savePlaylist sets SAVING, so onDestroy will not cancel this save.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when nothing was built, for example when getResources gave null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist: there is nothing to expand and no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here and again inside savePlaylist when the arguments are valid; a null
                // current playlist or a missing filename ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // currentPlaylist is read at this point, so a SAVE queued behind an EXPAND writes
                // the expanded version.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start request, before the intent is queued for the
        // worker.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Stays true for the rest of this instance's life; nothing here clears it.
                cancelled = true;

                // Marks whatever file the field holds, even a finished one or one being saved; a
                // load in progress stops before its next track.
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stops the service regardless of start id. onDestroy then cancels any pending or
                // running expander.
                stopSelf(); // Explicitly stop the service
            }
        }

        // The intent is still queued. When CANCEL reaches onHandleIntent it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
