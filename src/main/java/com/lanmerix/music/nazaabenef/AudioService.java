package com.lanmerix.music.nazaabenef;

/**
 * Receives the playlists the playlist manager loads and expands, and holds the last one.
 */
public class AudioService {
    /**
     * Volatile so other threads see the playlist last set from the playlist manager's worker
     * thread.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
