// Stand-in for the Spotify App Remote SDK's connection to the Spotify app (outside code): the
// player API that the plugin's remote calls go through. Commands run in the app at once; their
// answers come on the main thread through the scheduler.
package connection;

import com.spotify.android.appremote.api.Connector;
import com.spotify.android.appremote.api.PlayerApi;
import com.spotify.music.SpotifyApp;
import com.spotify.protocol.types.PlaybackSpeed;

import java.util.ArrayList;
import java.util.List;

import calls.CallResult;
import calls.PlayerStateSubscription;
import remote.SpotifyAppRemote;

public class SpotifyConnection implements Connector {
    public PlayerApi playerApi;
    public final SpotifyApp app;
    public final SpotifyAppRemote.Scheduler scheduler;
    public final List<PlayerStateSubscription> subscriptions = new ArrayList<>();

    public SpotifyConnection(SpotifyApp app, SpotifyAppRemote.Scheduler scheduler) {
        this.app = app;
        this.scheduler = scheduler;
        this.playerApi = new PlayerApi(this);
    }

    public CallResult setPlaybackSpeed(PlaybackSpeed speed) {
        return send("com.spotify.set_playback_speed", speed);
    }

    public CallResult send(String command, Object parameter) {
        CallResult result = new CallResult();
        Throwable error = null;
        try {
            app.command(command, parameter);
        } catch (RuntimeException e) {
            error = e;
        }
        Throwable answer = error;
        scheduler.post(() -> result.answer(answer));
        return result;
    }

    public void unsubscribe(PlayerStateSubscription subscription) {
        subscriptions.remove(subscription);
        app.unsubscribe(subscription.subscription);
    }

    /** Leaves the app; a subscription still open hears of it through its error callback. */
    @Override
    public void disconnect() {
        for (PlayerStateSubscription s : new ArrayList<>(subscriptions)) {
            unsubscribe(s);
            if (s.errorCallback != null) s.errorCallback.onError(new IllegalStateException("Disconnected from Spotify"));
        }
    }
}
