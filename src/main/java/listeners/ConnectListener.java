package listeners;

import app.audio2.SpotifyRemotePlugin;

import com.spotify.android.appremote.api.Connector;

import io.flutter.plugin.common.MethodChannel.Result;

import remote.SpotifyAppRemote;

/** Answers the connect call: a connection becomes the plugin's appRemote, a failure an error. */
public final class ConnectListener implements Connector.ConnectionListener {
    public SpotifyRemotePlugin plugin;
    public Result result;

    @Override
    public void onConnected(SpotifyAppRemote appRemote) {
        plugin.appRemote = appRemote;
        result.success(null);
    }

    @Override
    public void onFailure(Throwable error) {
        result.error("CONNECT_FAILED", error.getMessage(), null);
    }
}
