package com.syvotia.android.client;

import android.net.Uri;
import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks a PIN with the server: POSTs {"secret": Base64(SHA-256(pin))}, hashed as PinChangeRequest
 * stores it, to authenticate/<session>. The server answers "true" when the PIN matches.
 */
public class AuthenticateRequest extends AbstractPendingRequest<String> {

    private final JSONObject mBody = new JSONObject();

    public AuthenticateRequest(final AuthenticateCallback callback, String pin) {
        super(null, null);
        mListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                callback.onAuthenticateResponse(AuthenticateRequest.this, response);
            }
        };
        mErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onAuthenticateError(AuthenticateRequest.this, error);
            }
        };

        final MessageDigest secretDigester;
        try {
            secretDigester = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        byte[] secretDigest = secretDigester.digest(pin.getBytes(StandardCharsets.UTF_8));
        try {
            mBody.put("secret", Base64.encodeToString(secretDigest, Base64.NO_WRAP));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getUri(String session) {
        return Uri.parse(getDarcyUrl()).buildUpon()
                .appendPath("authenticate")
                .appendPath(session)
                .build().toString();
    }

    @Override
    public Request<String> buildRequest(String session) {
        Map<String, String> headers = new HashMap<>();
        headers.put(X_PRESLEY_VERSION_HEADER, "13");
        return new CustomHeaderStringRequest(mBody, Request.Method.POST, getUri(session), mListener, getRetryListener(session), headers);
    }

    public interface AuthenticateCallback {
        void onAuthenticateResponse(AuthenticateRequest request, String response);

        void onAuthenticateError(AuthenticateRequest request, VolleyError error);
    }
}
