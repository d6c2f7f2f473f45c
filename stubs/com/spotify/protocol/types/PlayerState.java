// Stand-in for the Spotify App Remote SDK's PlayerState and Track (outside code).
package com.spotify.protocol.types;

public final class PlayerState {
    public final Track track;
    public final long playbackPosition;
    public final boolean isPaused;

    public PlayerState(String uri, long playbackPosition, boolean isPaused) {
        this.track = uri == null ? null : new Track(uri);
        this.playbackPosition = playbackPosition;
        this.isPaused = isPaused;
    }

    public static final class Track {
        public final String uri;

        Track(String uri) {
            this.uri = uri;
        }
    }
}
