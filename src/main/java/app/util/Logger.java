package app.util;

import android.util.Log;

/** The app's diagnostic log. */
public final class Logger {
    public static void log(String message) {
        Log.w("spinjam", message);
    }
}
