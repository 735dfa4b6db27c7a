/*
 * Sends a purchase receipt to the server's credentials endpoint on a background worker. When the
 * reply body is "ok" in any letter case, it runs the caller's onVerified action and asks
 * PQFActivity to check premium status again. The constructor collects the credential fields,
 * doInBackground posts them as one JSON object, and onPostExecute checks the result. The handler
 * is its own callback, and both callback methods do nothing.
 */
package com.syvotia.android.client.premium;

import com.syvotia.android.client.AbstractSimpleHttpWorker;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.ZynappActivity;
import com.syvotia.android.client.ui.account.AccountCommon;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PurchaseAuthenticationHandler extends AbstractSimpleHttpWorker
        implements AbstractSimpleHttpWorker.HttpCallback {

    private Map<String, Object> mCredentials = new HashMap<>();

    private final Runnable onVerified;

    public PurchaseAuthenticationHandler(final String token, final String sku, final Runnable onVerified) {
        super(AccountCommon.getDarcyUrl() + "/credentials", null);
        this.onVerified = onVerified;
        // The callback is set after super, since this cannot be passed into the super call.
        this.callback = this;

        // If no user id is stored, an empty uuid is sent.
        putCredential("uuid", ZynappActivity.getPrefs().getString("user_id", ""));
        putCredential("package_name", PQFActivity.getInstance().getApplicationContext().getPackageName());
        putCredential("product_id", sku);
        putCredential("credential_type", 14);
        putCredential("receipt_token", token);
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            url = new URL(path);
            // The credential map is turned into one JSON object on the worker thread.
            String body = new JSONObject(mCredentials).toString();
            return simplePost(body);
        } catch (IOException e) {
            // After an I/O failure null is returned, so the "ok" check fails and onVerified does
            // not run.
            exception = e;
            e.printStackTrace();
        }
        return null;
    }

    void putCredential (String key, Object value) {
        mCredentials.put(key, value);
    }

    @Override
    public void onIOException(IOException e) {
    }

    @Override
    public void onResponse(AbstractSimpleHttpWorker httpWorker, String response, int code) {
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Calling equalsIgnoreCase on the literal handles a null result without an exception.
        if ("ok".equalsIgnoreCase(result)) {
            // onVerified runs before the premium recheck.
            onVerified.run();
            PQFActivity.checkFreeOrPremium();
        }
    }
}
