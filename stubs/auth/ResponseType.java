// Stand-in for the Spotify Auth SDK's response type (outside code), in the SDK's order.
package auth;

public enum ResponseType {
    CODE, TOKEN, ERROR, EMPTY, UNKNOWN
}
