// Stand-in for the Spotify App Remote SDK's "Spotify app not found" error (outside code).
package errors;

public class LocatorMissingException extends RuntimeException {
    public LocatorMissingException() {
        super("Could not find the Spotify app");
    }
}
