/*
 * Holds an immutable playlist and two ways to produce one. PlaylistFile reads or writes a binary
 * private file, and the public constructor turns a loaded file into a Playlist. PlaylistExpander
 * collects tracks from parallel arrays and builds a new Playlist. Both carry a volatile state that
 * another thread may set to CANCELLED; the track loops in PlaylistFile.load and addTracks check it
 * and stop early. A cancelled run still returns normally, so callers must check isCancelled
 * afterwards.
 */
package com.quavebex.koplorel;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its description and its tracks. It is made from a loaded PlaylistFile or built by a
 * PlaylistExpander.
 */
public class Playlist {
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String title;
    public final String author;
    public final String artwork;
    public final String description;
    public final String category;
    public final List<Track> tracks;

    private Playlist(String id, String title, String author, String artwork, String description,
                     String category, List<Track> tracks) {
        this.id = id;
        this.title = title;
        this.author = author;
        this.artwork = artwork;
        this.description = description;
        this.category = category;
        // Copies the list, so later changes to a file's or expander's list never reach this
        // playlist, and wraps it so callers cannot change it.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * The playlist a loaded file holds; the context and flags are taken as the manager passes them.
     */
    public Playlist(PlaylistFile file, Context context, byte flags) {
        this(file.id, file.title, file.author, file.artwork, file.description, file.category,
                file.tracks);
    }

    /**
     * A playlist's stored form, a private file of the app that also keeps the time it was saved.
     */
    public static class PlaylistFile {
        public enum FileState { PENDING, RUNNING, CANCELLED, FAILED, DONE }

        /**
         * volatile so that a CANCELLED written by another thread is seen by the read loop in load.
         */
        public volatile FileState state = FileState.PENDING;
        /**
         * Milliseconds since the epoch when the file was saved; load sets it from the file.
         */
        public long timestamp;

        /**
         * Empty by default; PlaylistFile(Playlist) may copy nulls in, and save writes those as
         * empty text.
         */
        String id = "", title = "", author = "", artwork = "", description = "", category = "";
        final List<Track> tracks = new ArrayList<>();

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.id = playlist.id;
            this.title = playlist.title;
            this.author = playlist.author;
            this.artwork = playlist.artwork;
            this.description = playlist.description;
            this.category = playlist.category;
            this.tracks.addAll(playlist.tracks);
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        private static String text(String s) {
            return s != null ? s : "";
        }

        /**
         * FileNotFoundException when there is no such file; a cancel between tracks stops reading.
         */
        public void load(Context context, String name) throws IOException {
            // A file cancelled before starting is not read and no exception is thrown, so the
            // caller must test isCancelled.
            if (isCancelled()) return;
            state = FileState.RUNNING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                    context.openFileInput(name)))) {
                // Field order must match save: timestamp, six texts, track count, then four texts
                // per track.
                timestamp = in.readLong();
                id = in.readUTF();
                title = in.readUTF();
                author = in.readUTF();
                artwork = in.readUTF();
                description = in.readUTF();
                category = in.readUTF();
                // Tracks are appended to the existing list, so each PlaylistFile is meant to be
                // loaded once. A cancel here keeps the tracks read so far and leaves the state
                // CANCELLED.
                for (int n = in.readInt(); n > 0 && ! isCancelled(); n--) {
                    tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
            } catch (IOException e) {
                // A cancel during reading stays CANCELLED rather than FAILED; the exception is
                // rethrown either way.
                if (! isCancelled()) state = FileState.FAILED;
                throw e;
            }
            if (! isCancelled()) state = FileState.DONE;
        }

        public void save(Context context, String name) throws IOException {
            // save does not check for a cancel and ends in DONE or FAILED, whatever state it
            // started from.
            state = FileState.RUNNING;
            timestamp = System.currentTimeMillis();
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(name, Context.MODE_PRIVATE)))) {
                out.writeLong(timestamp);
                // text turns null into empty text, because writeUTF throws on null.
                for (String s : new String[] { id, title, author, artwork, description, category })
                    out.writeUTF(text(s));
                out.writeInt(tracks.size());
                for (Track t : tracks) {
                    out.writeUTF(text(t.file));
                    out.writeUTF(text(t.title));
                    out.writeUTF(text(t.description));
                    out.writeUTF(text(t.type));
                }
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
            state = FileState.DONE;
        }
    }

    /**
     * Builds a playlist with the given id and title from arrays of track files, titles,
     * descriptions and types; a cancel stops adding tracks.
     */
    public static class PlaylistExpander {
        /**
         * No failure state: a build either completes or is cancelled.
         */
        public enum ExpanderState { PENDING, RUNNING, CANCELLED, DONE }

        public volatile ExpanderState state = ExpanderState.PENDING;
        /**
         * Copied into the built playlist as they are, null if never set.
         */
        public String author, artwork, description, category;

        private final String id;
        private final String title;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            if (! isCancelled()) state = ExpanderState.RUNNING;
            // files.length drives the loop, so the other arrays must be at least as long: with
            // three files and two titles, ArrayIndexOutOfBoundsException is thrown at i = 2.
            for (int i = 0; i < files.length && ! isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        public Playlist build() {
            // Still returns a playlist after a cancel, holding the tracks added before it; only
            // the state tells the two cases apart.
            if (! isCancelled()) state = ExpanderState.DONE;
            return new Playlist(id, title, author, artwork, description, category, tracks);
        }
    }
}
