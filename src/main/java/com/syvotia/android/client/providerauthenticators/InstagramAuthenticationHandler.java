/*
 * Connects an Instagram account by opening the authorize page in a browser and picking up the
 * returned code. The constructor fetches the client id from /clientidsandscopes and builds the
 * authorize URL with a redirect under the getDarcyUrl base. onNewIntent stores the code from the
 * redirect, and onSendCredentials sends it with the same redirect URI through execute().
 */
package com.syvotia.android.client.providerauthenticators;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.syvotia.android.client.AbstractSimpleHttpWorker;
import com.syvotia.android.client.SignInHandler;
import com.syvotia.android.client.ui.account.AccountCommon;
import com.syvotia.android.client.ui.apps.ProviderSettingsActivity;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class InstagramAuthenticationHandler extends AbstractAuthenticationHandler{
    String mCode;
    public InstagramAuthenticationHandler(ProviderSettingsActivity callback, String providerName, String providerDisplayName, int providerType){
        super(callback, providerName, providerDisplayName, providerType);
        Log.d("BLAH", AccountCommon.getDarcyUrl(callback));
        new SignInHandler(AccountCommon.getDarcyUrl(), new AbstractSimpleHttpWorker.HttpCallback() {
            @Override
            public void onResponse(AbstractSimpleHttpWorker httpWorker, String response, int responseCode) {
                try {
                    JSONObject object = new JSONObject(httpWorker.getResult());
                    String instagramClientId = object.optJSONObject("instagram").getString("applicationId");
                    String requestURL = String.format(
                            "https://api.instagram.com/oauth/authorize/?client_id=%s&redirect_uri=%s&response_type=code",
                            instagramClientId,
                            URLEncoder.encode(String.format("%s/oauth/instagram/android", AccountCommon.getDarcyUrl(callback)), StandardCharsets.UTF_8.name()));
                    Intent browser = new Intent(Intent.ACTION_VIEW);
                    browser.setData(Uri.parse(requestURL));
                    callback.startActivity(browser);
                } catch (Exception e) {
                    Toast.makeText(callback, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onIOException(IOException e) {

            }
        }).execute("/clientidsandscopes");
    }

    @Override
    public void onSendCredentials() {
        // Either no redirect has arrived yet or it held no code parameter, so there is nothing to
        // send.
        if(mCode == null) return;
        try{
            putCredential("credential_type", 16);
            putCredential("code", mCode);
            putCredential("redirect_uri",String.format("%s/oauth/instagram/android", AccountCommon.getDarcyUrl(ProviderSettingsActivity.getInstance())));
            execute();
        }catch(Exception e){
        }
        // Any exception above is dropped without notice, and the code is cleared either way, so
        // each code is tried once.
        mCode=  null;
    }

    @Override
    public void onActivityResult(int i, int i1, Intent intent) {

    }


    @Override
    public void onNewIntent(Intent intent) {
        // getQueryParameter returns null when the redirect has no code parameter, which
        // onSendCredentials treats as nothing to send.
        mCode = intent.getData().getQueryParameter("code");
    }
}
