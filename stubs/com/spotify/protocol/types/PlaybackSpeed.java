// Stand-in for the Spotify App Remote SDK's PlaybackSpeed parameter (outside code): 0 pauses.
package com.spotify.protocol.types;

public final class PlaybackSpeed {
    public final int speed;

    public PlaybackSpeed(int speed) {
        this.speed = speed;
    }
}
