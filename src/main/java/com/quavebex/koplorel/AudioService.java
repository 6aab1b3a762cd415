/*
 * Holds the latest playlist PlaylistManager loaded or expanded.
 */
package com.quavebex.koplorel;

/**
 * The player's side of the playlist manager: it keeps the playlist it is told of as the one to
 * play.
 */
public final class AudioService {
    /**
     * volatile because the worker thread writes it and other threads read it.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
