/*
 * Links a Spotify account through the Spotify auth SDK. The constructor fetches the scope list
 * from /clientidsandscopes and opens the SDK login with request code 1138. onActivityResult turns
 * that result into a token or a code and calls onSendCredentials. onSendCredentials passes
 * whichever is set, along with the fixed redirect URI, to execute().
 */
package com.syvotia.android.client.providerauthenticators;

import android.content.Intent;
import android.widget.Toast;

import com.syvotia.android.client.AbstractSimpleHttpWorker;
import com.syvotia.android.client.SignInHandler;
import com.syvotia.android.client.ui.ZynappActivity;
import com.syvotia.android.client.ui.account.AccountCommon;
import com.syvotia.android.client.ui.apps.ProviderSettingsActivity;
import com.spotify.sdk.android.auth.AuthorizationClient;
import com.spotify.sdk.android.auth.AuthorizationRequest;
import com.spotify.sdk.android.auth.AuthorizationResponse;

import java.io.IOException;

import org.json.JSONObject;

public class SpotifyAuthHandler extends AbstractAuthenticationHandler{
    String mToken;
    String mCode;
    /**
     * Fixed redirect used both in the login request and in the credentials sent afterwards.
     */
    final String REDIRECT_URI = "com.syvotia.android.client.production.v2://spotify";

    public SpotifyAuthHandler(ProviderSettingsActivity callback, String providerName, String providerDisplayName, int providerType){
        super(callback, providerName, providerDisplayName, providerType);
        final AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder("YOUR_SPOTIFY_CLIENT_ID",
                AuthorizationResponse.Type.CODE, REDIRECT_URI);
        new SignInHandler(AccountCommon.getDarcyUrl(), new AbstractSimpleHttpWorker.HttpCallback() {
            @Override
            public void onResponse(AbstractSimpleHttpWorker httpWorker, String response, int responseCode) {
                try {
                    JSONObject object = new JSONObject(httpWorker.getResult());
                    // Scopes come as one string split on runs of whitespace, so "a  b c" gives [a,
                    // b, c].
                    String[] SPOTIFY_AUTHENTICATION_SCOPE = object.optJSONObject("spotify").getString("scope").split("\\s+");

                    builder.setScopes(SPOTIFY_AUTHENTICATION_SCOPE);
                    AuthorizationRequest request = builder.build();
                    // 1138 is the request code of the Spotify login
                    AuthorizationClient.openLoginActivity(callback, 1138, request);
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
    public void onSendCredentials(){
        // Either a token or a code is enough; the missing one is put as null.
        if(mToken == null && mCode == null) return;
        putCredential("credential_type", 12);
        putCredential("code", mCode);
        putCredential("token", mToken);
        putCredential("redirect_uri", REDIRECT_URI);
        // Both are cleared before execute(), so even if it throws, a second call returns early
        // instead of sending the same values again.
        mToken = null;
        mCode = null;
        execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the Spotify login result is handled; other request codes are ignored.
        if (requestCode == 1138) {
            AuthorizationResponse response = AuthorizationClient.getResponse(resultCode, intent);
            switch (response.getType()) {
                case TOKEN:
                    mToken = response.getAccessToken();
                    onSendCredentials();
                    break;
                case ERROR:
                    Toast.makeText(ZynappActivity.getInstance(), response.getError(), Toast.LENGTH_LONG).show();
                    break;
                case CODE:
                    mCode = response.getCode();
                    onSendCredentials();
                    break;
                default:
                // other response types are ignored
            }
        }

    }


}
