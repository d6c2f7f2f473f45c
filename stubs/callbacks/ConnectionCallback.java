// Stand-in for the Spotify App Remote SDK's connection callback (outside code): a reached app
// becomes a SpotifyAppRemote for the listener, a failure goes to it as it is.
package callbacks;

import com.spotify.android.appremote.api.Connector;
import com.spotify.music.SpotifyApp;

import connector.ConnectionBuilder;
import remote.SpotifyAppRemote;

public final class ConnectionCallback {
    private final ConnectionBuilder builder;
    public final int kind;
    private final Connector.ConnectionListener listener;

    public ConnectionCallback(ConnectionBuilder builder, int kind, Connector.ConnectionListener listener) {
        this.builder = builder;
        this.kind = kind;
        this.listener = listener;
    }

    public void onResult(Throwable error) {
        if (error != null) listener.onFailure(error);
        else listener.onConnected(new SpotifyAppRemote(SpotifyApp.of(builder.context)));
    }
}
