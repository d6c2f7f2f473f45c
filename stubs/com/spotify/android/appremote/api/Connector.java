// Stand-in for the Spotify App Remote SDK's Connector and its ConnectionListener (outside code).
package com.spotify.android.appremote.api;

import remote.SpotifyAppRemote;

public interface Connector {
    void disconnect();

    interface ConnectionListener {
        void onConnected(SpotifyAppRemote appRemote);

        void onFailure(Throwable error);
    }
}
