/*
 * Posts a credential update for the current account to the server's credentials endpoint and
 * reports the outcome to a callback. The constructor gathers the JSON fields once, doInBackground
 * sends them, and onPostExecute treats only a literal ok reply as success.
 */
package com.syvotia.android.client;

import android.content.Context;
import android.util.Base64;

import com.syvotia.android.client.ui.account.AccountCommon;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PinChangeRequest extends AbstractSimpleHttpWorker {

    private Map<String, Object> mCredentials = new HashMap<>();
    private PinChangeCallback mCallback;

    public PinChangeRequest(PinChangeCallback callback, String secretString, Context context) {
        super(AccountCommon.getDarcyUrl() + "/credentials", null);
        mCallback = callback;
        putCredential("uuid", AccountCommon.getAccountManager().getUserData(
                AccountCommon.getAccount(context), "uuid"));
        putCredential("credential_type", -3);
        // A null or empty secret leaves the secret field out entirely, rather than sending a hash
        // of the empty string.
        if (secretString != null && !secretString.isEmpty()) {

            final MessageDigest secretDigester;
            try {
                secretDigester = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }
            // The request carries a SHA-256 digest instead of the raw secret: 32 bytes, which
            // NO_WRAP Base64 renders as one 44-character line.
            byte[] secretDigest = secretDigester.digest(secretString.getBytes(StandardCharsets.UTF_8));
            String base64EncodedSecret = Base64.encodeToString(secretDigest, Base64.NO_WRAP);
            putCredential("secret", base64EncodedSecret);
        }
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            url = new URL(path);
            // On an IOException the error is kept in the exception field and null is returned,
            // which onPostExecute reports as a failure.
            return simplePost(new JSONObject(mCredentials).toString());
        } catch (IOException e) {
            exception = e;
            e.printStackTrace();
            return null;
        }
    }

    private void putCredential(String key, Object value) {
        mCredentials.put(key, value);
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        // Only an exact "ok" or "OK" counts as success; null, "Ok" or any other body goes to
        // onPinChangeFailure with the raw response.
        if (response != null && (response.equals("ok") || response.equals("OK"))) {
            mCallback.onPinChangeResponse(this, response);
        } else {
            mCallback.onPinChangeFailure(this, response);
        }
    }

    public interface PinChangeCallback {
        void onPinChangeResponse(PinChangeRequest request, String response);
        void onPinChangeFailure(PinChangeRequest request, String response);
    }
}
