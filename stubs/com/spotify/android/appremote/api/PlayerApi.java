// Stand-in for the Spotify App Remote SDK's player API (outside code): commands and the player
// state subscription, sent to the app over the connection.
package com.spotify.android.appremote.api;

import calls.CallResult;
import calls.PlayerStateSubscription;
import connection.SpotifyConnection;

public class PlayerApi {
    private final SpotifyConnection connection;

    public PlayerApi(SpotifyConnection connection) {
        this.connection = connection;
    }

    /** Skips to the next track. */
    public CallResult call() {
        return connection.send("com.spotify.skip_next", null);
    }

    public CallResult sendCommand(String command, Object parameter) {
        return connection.send(command, parameter);
    }

    /** Only the player state topic exists here. */
    public PlayerStateSubscription subscribe(Class<?> type, String topic) {
        return new PlayerStateSubscription(connection);
    }
}
