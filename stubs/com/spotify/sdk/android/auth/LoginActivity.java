// Stand-in for the Spotify Auth SDK's LoginActivity and the sign-in behind it (outside code): the
// user signs in at once and the request is answered with a token response. A user who backs out
// leaves it unanswered (RESULT_CANCELED, no response).
package com.spotify.sdk.android.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.SecureRandom;

import auth.AuthRequest;
import auth.AuthResponse;
import auth.ResponseType;

public class LoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AuthRequest request = getIntent().getBundleExtra("EXTRA_AUTH_REQUEST").getParcelable("request");
        Bundle bundle = new Bundle();
        bundle.putParcelable("response", new AuthResponse(ResponseType.TOKEN, null, token(), request.state, null, 3600, token()));
        setResult(RESULT_OK, new Intent().putExtra("EXTRA_AUTH_RESPONSE", bundle));
        finish();
    }

    private static String token() {
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
