// Stand-in for the Spotify Auth SDK's authorization response (outside code), LoginActivity's answer.
package auth;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * No CREATOR here, unlike the SDK's response, so it cannot be read back from a Parcel.
 */
public final class AuthResponse implements Parcelable {
    public final ResponseType type;
    public final String code;
    public final String accessToken;
    public final String state;
    public final String error;
    public final int expiresIn;
    public final String refreshToken;

    public AuthResponse(ResponseType type, String code, String accessToken, String state, String error,
            int expiresIn, String refreshToken) {
        this.type = type;
        this.code = code;
        this.accessToken = accessToken;
        this.state = state;
        this.error = error;
        this.expiresIn = expiresIn;
        this.refreshToken = refreshToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStringArray(new String[]{type.name(), code, accessToken, state, error, refreshToken});
        out.writeInt(expiresIn);
    }
}
