// Stand-in for the Spotify SDK's Logger (outside code).
package logging;

import android.util.Log;

public final class Logger {
    public static void warn(String message) {
        Log.w("SpotifySdk", message);
    }
}
