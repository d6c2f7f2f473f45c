// Stand-in for the Spotify Auth SDK's sign-in options (outside code); the plugin sets none.
package options;

public final class AuthOptions {
}
