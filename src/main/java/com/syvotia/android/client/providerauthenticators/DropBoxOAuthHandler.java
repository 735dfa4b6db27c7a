/*
 * Starts the Dropbox SDK OAuth2 flow in the constructor. On the next onSendCredentials it looks up
 * the account with the resulting token, then posts the email and token as credential type 3.
 */
package com.syvotia.android.client.providerauthenticators;

import android.content.Intent;
import android.widget.Toast;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;
import com.syvotia.android.client.ui.ZynappActivity;
import com.syvotia.android.client.ui.apps.ProviderSettingsActivity;

public class DropBoxOAuthHandler extends AbstractAuthenticationHandler
{
    /**
     * Set once auth starts and cleared in finally, so only the first onSendCredentials after
     * construction does any work, whether it succeeds or not.
     */
    private boolean finishDropBoxOAuth = false;

    public DropBoxOAuthHandler(ProviderSettingsActivity callback,String providerName, String providerDisplayname, int providerType)
    {
        super(callback, providerName, providerDisplayname, providerType);
        Auth.startOAuth2Authentication(callback, "YOUR_DROPBOX_APP_KEY");
        finishDropBoxOAuth = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){}

    @Override
    public void onSendCredentials()
    {
        if (!finishDropBoxOAuth)
            return;

        try
        {
            // The account lookup runs as its own task, and its onComplete adds the email and token
            // and posts. Errors sent to onError are ignored; only exceptions thrown while creating
            // the task show a toast.
            new DropboxGetCurrentAccountTask(new DbxClientV2(new DbxRequestConfig("dropbox/sample-app"), Auth.getOAuth2Token()), new DropboxGetCurrentAccountTask.Callback()
            {
                @Override
                public void onComplete(final FullAccount result)
                {
                    putCredential("credential_type", 3);
                    putCredential("account_name", result.getEmail());
                    putCredential("access_token", Auth.getOAuth2Token());
                    execute();
                }

                @Override
                public void onError(Exception e) {}
            }).execute();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            notifyDropBoxFailure(e.getLocalizedMessage());
        }
        finally
        {
            // Cleared even on failure, so retrying needs a new handler.
            finishDropBoxOAuth = false;
        }
    }

    public void notifyDropBoxFailure(String error)
    {
        Toast.makeText(ZynappActivity.getInstance(), error, Toast.LENGTH_LONG).show();
    }
}
