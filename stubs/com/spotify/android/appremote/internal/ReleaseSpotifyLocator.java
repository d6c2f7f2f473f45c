// Stand-in for the Spotify App Remote SDK's locator (outside code): the Spotify app's package when
// it is installed, else null.
package com.spotify.android.appremote.internal;

import android.content.Context;
import android.content.pm.PackageManager;

import com.spotify.music.SpotifyApp;

public final class ReleaseSpotifyLocator {
    public static String findSpotifyPackage(Context context) {
        try {
            context.getPackageManager().getPackageInfo(SpotifyApp.PACKAGE, 0);
            return SpotifyApp.PACKAGE;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
