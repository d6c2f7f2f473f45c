// Stand-in for the Spotify App Remote SDK's connection to the Spotify app (outside code): the
// player API that the plugin's remote calls go through.
package connection;

import com.spotify.android.appremote.api.PlayerApi;

public class SpotifyConnection {
    public PlayerApi playerApi;
}
