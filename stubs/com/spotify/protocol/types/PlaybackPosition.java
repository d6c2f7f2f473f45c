// Stand-in for the Spotify App Remote SDK's PlaybackPosition parameter (outside code).
package com.spotify.protocol.types;

public final class PlaybackPosition {
    public final long position;

    public PlaybackPosition(long position) {
        this.position = position;
    }
}
