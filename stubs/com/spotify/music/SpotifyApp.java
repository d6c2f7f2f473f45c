// Stand-in for the Spotify app (outside: another app on the device), one per application context:
// a player that plays, queues, pauses, resumes, skips and seeks, and tells subscribers its state.
// No sound is made; the position moves with the clock while playing.
package com.spotify.music;

import android.content.Context;
import android.os.SystemClock;

import com.spotify.protocol.types.PlaybackPosition;
import com.spotify.protocol.types.PlaybackSpeed;
import com.spotify.protocol.types.PlayerState;
import com.spotify.protocol.types.Uri;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

public final class SpotifyApp {
    public static final String PACKAGE = "com.spotify.music";
    /**
     * Kept in this process only, so the player starts over when the process ends, unlike the real
     * app, which runs in a process of its own.
     */
    private static final Map<Context, SpotifyApp> running = new WeakHashMap<>();

    private final ArrayDeque<String> queue = new ArrayDeque<>();
    private final List<Subscriber> subscribers = new ArrayList<>();
    private String uri;
    private long position;
    private long since;
    private boolean paused = true;

    public static synchronized SpotifyApp of(Context context) {
        return running.computeIfAbsent(context.getApplicationContext(), c -> new SpotifyApp());
    }

    public synchronized PlayerState state() {
        long now = SystemClock.uptimeMillis();
        // While playing, the position grows without end; no track finishes or moves on to the
        // queue by itself, and only a skip does that here.
        return new PlayerState(uri, paused || uri == null ? position : position + now - since, paused);
    }

    /** Runs one remote command; a bad command or URI throws, which is the call's error. */
    public synchronized void command(String name, Object parameter) {
        PlayerState before = state();
        switch (name) {
            case "com.spotify.play_spotify_uri":
                uri = spotifyUri(parameter);
                position = 0;
                paused = false;
                break;
            case "com.spotify.queue_spotify_uri":
                queue.add(spotifyUri(parameter));
                return;
            case "com.spotify.skip_next":
                uri = queue.poll();
                position = 0;
                paused = uri == null;
                break;
            case "com.spotify.set_playback_speed":
                position = before.playbackPosition;
                paused = ((PlaybackSpeed) parameter).speed == 0;
                break;
            case "com.spotify.set_playback_position":
                position = ((PlaybackPosition) parameter).position;
                break;
            default:
                throw new UnsupportedOperationException("Unknown command " + name);
        }
        since = SystemClock.uptimeMillis();
        PlayerState state = state();
        for (Subscriber s : subscribers) s.to.accept(state);
    }

    private static String spotifyUri(Object parameter) {
        String id = ((Uri) parameter).id;
        if (!id.startsWith("spotify:")) throw new IllegalArgumentException("Not a Spotify URI: " + id);
        return id;
    }

    public synchronized Subscriber subscribe(Consumer<PlayerState> to) {
        Subscriber s = new Subscriber(to);
        subscribers.add(s);
        return s;
    }

    public synchronized void unsubscribe(Subscriber s) {
        s.active = false;
        subscribers.remove(s);
    }

    public static final class Subscriber {
        final Consumer<PlayerState> to;
        boolean active = true;

        Subscriber(Consumer<PlayerState> to) {
            this.to = to;
        }

        public boolean isActive() {
            return active;
        }
    }
}
