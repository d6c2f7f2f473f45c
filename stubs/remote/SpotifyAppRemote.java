// Stand-in for the Spotify App Remote SDK's SpotifyAppRemote (outside code): a live connection to
// the Spotify app, and the scheduler that hands the app's answers to the main thread.
package remote;

import android.os.Handler;
import android.os.Looper;

import com.spotify.android.appremote.api.Connector;
import com.spotify.music.SpotifyApp;

import connection.SpotifyConnection;

public class SpotifyAppRemote {
    public final Scheduler scheduler = new Scheduler();
    public final SpotifyConnection connection;
    public final Connector connector;
    public boolean connected = true;

    public SpotifyAppRemote(SpotifyApp app) {
        connection = new SpotifyConnection(app, scheduler);
        connector = connection;
    }

    public static final class Scheduler {
        private final Handler main = new Handler(Looper.getMainLooper());

        public void post(Runnable task) {
            main.post(task);
        }

        /** Answers not yet handed on are dropped. */
        public void shutdown() {
            main.removeCallbacksAndMessages(null);
        }
    }
}
