// Stand-in for the Spotify App Remote SDK's player API (outside code).
package com.spotify.android.appremote.api;

import calls.CallResult;

public class PlayerApi {
    /** Skips to the next track. */
    public CallResult call() {
        throw new UnsupportedOperationException("not connected");
    }

    public CallResult sendCommand(String command, Object parameter) {
        throw new UnsupportedOperationException("not connected");
    }
}
