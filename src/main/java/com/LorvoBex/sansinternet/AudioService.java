package com.LorvoBex.sansinternet;

/**
 * Told by the playlist managers of each playlist they load or expand. It keeps the one it was
 * given last; nothing plays yet.
 */
public final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
