// Stand-in for the Spotify App Remote SDK's Uri parameter (outside code).
package com.spotify.protocol.types;

public final class Uri {
    public final String id;

    public Uri(String id) {
        this.id = id;
    }
}
