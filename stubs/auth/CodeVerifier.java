// Stand-in for the Spotify Auth SDK's PKCE code verifier (outside code).
package auth;

public final class CodeVerifier {
    public final String verifier;
    public final String challenge;
    public final String method;

    public CodeVerifier(String verifier, String challenge, String method) {
        this.verifier = verifier;
        this.challenge = challenge;
        this.method = method;
    }
}
