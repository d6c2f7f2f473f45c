// Stand-in for the Spotify Auth SDK's authorization request (outside code), handed to LoginActivity.
package auth;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

/**
 * Has no CREATOR, unlike the SDK's request, so this stub can be written to a Parcel but not read
 * back from one.
 */
public final class AuthRequest implements Parcelable {
    public final String clientId;
    public final String responseType;
    public final String redirectUri;
    public final String state;
    public final String[] scopes;
    public final boolean showDialog;
    public final Map<String, String> customParams;
    public final String campaign;
    public final CodeVerifier codeVerifier;

    public AuthRequest(String clientId, String responseType, String redirectUri, String state, String[] scopes,
            boolean showDialog, Map<String, String> customParams, String campaign, CodeVerifier codeVerifier) {
        this.clientId = clientId;
        this.responseType = responseType;
        this.redirectUri = redirectUri;
        this.state = state;
        this.scopes = scopes;
        this.showDialog = showDialog;
        this.customParams = customParams;
        this.campaign = campaign;
        this.codeVerifier = codeVerifier;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStringArray(new String[]{clientId, responseType, redirectUri, state, campaign,
                codeVerifier.verifier, codeVerifier.challenge, codeVerifier.method});
        out.writeStringArray(scopes);
        out.writeInt(showDialog ? 1 : 0);
        out.writeMap(customParams);
    }
}
