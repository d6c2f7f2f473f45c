// Stand-in for the Spotify App Remote SDK's player state subscription (outside code): the app's
// states reach the listener on the main thread; notifyListener hands it the latest one.
package calls;

import com.spotify.music.SpotifyApp;
import com.spotify.protocol.types.PlayerState;

import connection.SpotifyConnection;

public class PlayerStateSubscription {
    public EventCallback listener;
    public SpotifyApp.Subscriber subscription;
    public boolean cancelled;
    public final SpotifyConnection remoteClient;
    public CallResult.ErrorCallback errorCallback;
    private PlayerState latest;

    public PlayerStateSubscription(SpotifyConnection remoteClient) {
        this.remoteClient = remoteClient;
        subscription = remoteClient.app.subscribe(this::deliver);
        latest = remoteClient.app.state();
        remoteClient.subscriptions.add(this);
    }

    private void deliver(PlayerState state) {
        remoteClient.scheduler.post(() -> {
            latest = state;
            notifyListener();
        });
    }

    public void notifyListener() {
        if (!cancelled && listener != null && latest != null) listener.onEvent(latest);
    }

    public PlayerStateSubscription setErrorCallback(CallResult.ErrorCallback callback) {
        errorCallback = callback;
        return this;
    }

    public interface EventCallback {
        void onEvent(Object data);
    }
}
