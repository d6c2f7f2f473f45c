// Stand-in for the Spotify Auth SDK's sign-in session helpers (outside code).
package session;

import android.app.Activity;
import android.webkit.CookieManager;

import checks.Preconditions;
import options.AuthOptions;

public final class AuthSession {
    /** The sign-in needs an activity to start from. */
    public static void checkAuth(Activity activity, AuthOptions options) {
        Preconditions.checkNotNull(activity);
        Preconditions.checkNotNull(options);
    }

    /** Forgets the web sign-in of an earlier session. */
    public static void clearAuth(Activity activity) {
        CookieManager.getInstance().removeAllCookies(null);
    }
}
