/*
 * Links a Twitter account with the Twitter SDK's login button, which is clicked in code as soon as
 * the handler is built. The login result has to be routed through onActivityResult to the button,
 * whose callback records success. onSendCredentials then takes the active session from TwitterCore
 * and sends its token and secret once through execute().
 */
package com.syvotia.android.client.providerauthenticators;

import android.content.Intent;
import android.util.Log;

import com.syvotia.android.client.ui.apps.ProviderSettingsActivity;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

public class TwitterAuthenticationHandler extends AbstractAuthenticationHandler {

    TwitterLoginButton mLoginButton;
    TwitterSession mSession;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The button needs the activity result to finish the login and fire its callback.
        mLoginButton.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * True after the last login succeeded; false before any login and after a failure.
     */
    boolean mTwitterSuccess;
    public TwitterAuthenticationHandler(ProviderSettingsActivity activity, String providerName, String providerDisplayName, int providerType) {
        super(activity, providerName, providerDisplayName, providerType);
        mLoginButton = new TwitterLoginButton(activity);

        mLoginButton.setCallback(new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                Log.d("DIDI", "Twitter Success");
                mTwitterSuccess=true;
            }

            @Override
            public void failure(TwitterException exception) {
                Log.d("DIDI", "Twitter Fail");
                mTwitterSuccess=false;
            }
        });
        // Starts the login flow without the button being shown or tapped.
        mLoginButton.callOnClick();
    }

    @Override
    public void onSendCredentials() {
        if(mSession != null || !mTwitterSuccess) return; // make sure we don't double send, nor send without a sign-in
        // The session comes from the session manager rather than from the success result. Once set
        // it stays, so later calls stop at the guard above.
        mSession = TwitterCore.getInstance().getSessionManager().getActiveSession();
        int providerType = 10;
        putCredential("credential_type", providerType);
        putCredential("oauth_token",((TwitterAuthToken) mSession.getAuthToken()).token);
        putCredential("oauth_token_secret", ((TwitterAuthToken) mSession.getAuthToken()).secret);
        execute();
    }
}
