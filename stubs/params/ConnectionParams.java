// Stand-in for the Spotify App Remote SDK's ConnectionParams (outside code).
package params;

public final class ConnectionParams {
    public final String clientId;
    public final String redirectUri;

    public ConnectionParams(String clientId, String redirectUri) {
        this.clientId = clientId;
        this.redirectUri = redirectUri;
    }
}
