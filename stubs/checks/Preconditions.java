// Stand-in for the Spotify SDK's Preconditions (outside code).
package checks;

public final class Preconditions {
    public static <T> T checkNotNull(T value) {
        if (value == null) throw new NullPointerException();
        return value;
    }
}
