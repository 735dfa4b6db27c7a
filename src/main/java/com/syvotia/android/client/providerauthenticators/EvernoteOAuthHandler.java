/*
 * Authenticates through an Evernote SDK session started in the constructor. Once the session holds
 * an authentication result, it posts the user ID and auth token as credential type 6.
 */
package com.syvotia.android.client.providerauthenticators;

import android.content.Intent;

import com.evernote.client.android.EvernoteSession;
import com.syvotia.android.client.ui.ZynappActivity;
import com.syvotia.android.client.ui.apps.ProviderSettingsActivity;

public class EvernoteOAuthHandler extends AbstractAuthenticationHandler
{
    private static final String EVERNOTE_CONSUMER_KEY = "YOUR_EVERNOTE_CONSUMER_KEY";
    private static final String EVERNOTE_CONSUMER_SECRET = "YOUR_EVERNOTE_CONSUMER_SECRET";
    private static final EvernoteSession.EvernoteService EVERNOTE_SERVICE = EvernoteSession.EvernoteService.PRODUCTION;
    private EvernoteSession mEvernoteSession;

    public EvernoteOAuthHandler(ProviderSettingsActivity callback, String providerName, String providerDisplayname, int providerType)
    {
        super(callback, providerName, providerDisplayname, providerType);
        // asSingleton also registers this session as the SDK's shared instance.
        mEvernoteSession = new EvernoteSession.Builder(callback)
                .setEvernoteService(EVERNOTE_SERVICE)
                .setSupportAppLinkedNotebooks(true)
                .build(EVERNOTE_CONSUMER_KEY, EVERNOTE_CONSUMER_SECRET)
                .asSingleton();
        // Authentication is launched from ZynappActivity's instance, not from the callback
        // activity.
        mEvernoteSession.authenticate(ZynappActivity.getInstance());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {}

    @Override
    public void onSendCredentials()
    {
        // Unlike the other handlers there is no one-shot flag: it posts whenever a result exists,
        // and returns quietly before then.
        if (mEvernoteSession == null || mEvernoteSession.getAuthenticationResult() == null)
            return;

        putCredential("credential_type", 6);
        putCredential("account_name",mEvernoteSession.getAuthenticationResult().getUserId());
        putCredential("access_token",mEvernoteSession.getAuthenticationResult().getAuthToken());
        execute();
    }
}
