/*
 * Runs a Microsoft OAuth2 authorization-code flow in a full-screen WebView dialog and forwards the
 * code to the credentials endpoint. The constructor fetches the client ID and this provider type's
 * scopes from "/clientidsandscopes". Once the scopes are read, it opens the dialog at the
 * authorize URL with a random state. A redirect to the app's scheme is re-sent as a VIEW intent. A
 * later onSendCredentials reads code and state from the activity's intent, checks the state and
 * posts.
 */
package com.syvotia.android.client.providerauthenticators;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.syvotia.android.client.AbstractSimpleHttpWorker;
import com.syvotia.android.client.R;
import com.syvotia.android.client.SignInHandler;
import com.syvotia.android.client.ui.account.AccountCommon;
import com.syvotia.android.client.ui.apps.ProviderSettingsActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Handles Microsoft OAuth through https://login.microsoftonline.com */
public class AzureOAuthHandler extends AbstractAuthenticationHandler
{
    /**
     * Set only in showOAuth2Dialog; onSendCredentials dismisses it after queuing the post.
     */
    private Dialog dialog;
    private String mClientID, mScopes;
    private final String REDIRECT_URL="com.syvotia.DidiClient://azure";
    private static final String TAG="DIDI";
    /**
     * 130 random bits written in base 32, sent as the OAuth state and compared with the value that
     * comes back in the redirect.
     */
    private final String mState = new BigInteger(130, new SecureRandom()).toString(32);

    public AzureOAuthHandler(ProviderSettingsActivity callback, String providerName, String providerDisplayname,int providerType)
    {
        super(callback, providerName, providerDisplayname, providerType);
        mProviderType = providerType;
        getClientIDAndScopes();
    }

    /**
     * Joins each item's string form with the delimiter; it returns null if an item can't be read,
     * which leaves mScopes null so no dialog opens. Example: ["a","b"] with " " gives "a b", and
     * an empty array gives "".
     */
    private String joinJSONArray(JSONArray jsonArray, String delimiter) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < jsonArray.length(); i++) {
            if (i > 0) {
                stringBuffer.append(delimiter);
            }
            try {
                stringBuffer.append(jsonArray.get(i).toString());
            } catch (JSONException e) {
                return null;
            }
        }
        return stringBuffer.toString();
    }

    private void getClientIDAndScopes()
    {
        // Expects microsoft.applicationId plus microsoft.scopeByType keyed by the provider type as
        // a string. If "microsoft" is missing, optJSONObject returns null and the next call
        // throws; the catch shows the message as a toast.
        final SignInHandler handler = new SignInHandler(AccountCommon.getDarcyUrl(), new HttpCallback()
        {
            @Override
            public void onResponse(AbstractSimpleHttpWorker worker, String data, int status)
            {
                try
                {
                    JSONObject ids = new JSONObject(worker.getResult());
                    mClientID = ids.optJSONObject("microsoft").getString("applicationId");
                    JSONArray scopeJSON = ids.optJSONObject("microsoft").getJSONObject("scopeByType").getJSONArray(String.valueOf(mProviderType));
                    mScopes = joinJSONArray(scopeJSON, " ");
                }
                catch(Exception e)
                {
                    // The dialog opens only if the scopes were read.
                    Toast.makeText((ProviderSettingsActivity)callback, e.getMessage(), Toast.LENGTH_LONG).show();
                }

                if (mScopes != null)
                    showOAuth2Dialog((ProviderSettingsActivity)callback);
            }

            @Override
            public void onIOException(IOException e) {
                Toast.makeText((ProviderSettingsActivity)callback, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
        handler.execute("/clientidsandscopes");
    }

    private void showOAuth2Dialog(final ProviderSettingsActivity callback)
    {
        dialog = new Dialog(callback, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.azure_auth_layout);
        dialog.setCancelable(true);

        WebView webView = (WebView) dialog.findViewById(R.id.web_view);

        webView.setScrollbarFadingEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        // Returns true for every URL, so the WebView never loads on its own; URLs starting with
        // the redirect URL, compared case-insensitively, leave the WebView.
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                if (url != null && url.toLowerCase().startsWith(REDIRECT_URL.toLowerCase()))
                {

                    // Redirect back into the app, handled by the activity's intent filter
                    callback.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                else
                {
                    // Normal loading of url
                    view.loadUrl(url);
                }
                return true;
            }
        });

        try
        {
            // Redirect URI and scopes are URL-encoded; client ID and state are inserted as they
            // are. response_mode=query puts code and state in the redirect's query string, which
            // is where onSendCredentials reads them.
            webView.loadUrl("https://login.microsoftonline.com/common/oauth2/v2.0/authorize?client_id=" + mClientID + "&response_type=code&redirect_uri=" + URLEncoder.encode(REDIRECT_URL, "UTF-8") + "&response_mode=query&scope=" + URLEncoder.encode(mScopes, "UTF-8") + "&state=" + mState);
        }
        catch(UnsupportedEncodingException e)
        {
            // Java platforms must support UTF-8, so this branch is not expected to run.
            throw new RuntimeException(e);
        }

        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {}

    @Override
    public void onSendCredentials()
    {
        // Reads the callback activity's current intent; with no data URI there is nothing to send
        // yet.
        Uri intentData = ((Activity) callback).getIntent().getData();

        if (intentData == null)
            return;

        // Only accept redirects carrying the state this handler sent
        String state = intentData.getQueryParameter("state");
        if (state == null || !state.equals(mState))
        {
            Log.e(TAG, "invalid state " + state);
            return;
        }
        String redirect_url;
        try
        {
            redirect_url = URLEncoder.encode(REDIRECT_URL, "UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
            throw new RuntimeException(exception);
        }

        // Credential type 11 marks the Microsoft code flow. Under OAuth2 the token exchange must
        // use the same redirect URI as the authorize request, so it is encoded the same way here.
        putCredential("credential_type", 11);
        putCredential("code", intentData.getQueryParameter("code"));
        putCredential("provider_type_ids", new long[] { mProviderType});
        putCredential("redirect_url", redirect_url);

        execute();
        dialog.dismiss();
    }
}
