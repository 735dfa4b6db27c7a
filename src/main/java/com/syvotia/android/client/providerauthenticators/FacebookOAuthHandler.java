/*
 * Connects a Facebook account through the browser OAuth dialog. The constructor asks the server's
 * /clientidsandscopes endpoint for the Facebook scope, then opens the dialog URL in a browser. The
 * redirect comes back to onNewIntent, which stores the code in mCode. onSendCredentials later
 * passes that code, with a matching redirect URI, to execute(). The app id in id is set inside the
 * server callback, before the browser opens, so it is in place by the time a code can arrive;
 * onTemporaryFailure adds an in-app notice on top of the base handling.
 */
package com.syvotia.android.client.providerauthenticators;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.syvotia.android.client.AbstractSimpleHttpWorker;
import com.syvotia.android.client.R;
import com.syvotia.android.client.SignInHandler;
import com.syvotia.android.client.ui.account.AccountCommon;
import com.syvotia.android.client.ui.apps.ProviderSettingsActivity;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Handle the set up of authenticated providers
 */
public class FacebookOAuthHandler extends AbstractAuthenticationHandler {

    /**
     * Authorization code cut from the redirect URI; null means there is nothing to send, and
     * onSendCredentials resets it after each attempt.
     */
    String mCode;
    /**
     * App id read from string resources, used both in the dialog request and in the redirect_uri
     * sent later, in the form fb<id>://authorize/.
     */
    String id;

    public FacebookOAuthHandler(ProviderSettingsActivity callback, String providerName, String providerDisplayName, int providerType) {
        super(callback, providerName, providerDisplayName, providerType);

        new SignInHandler(AccountCommon.getDarcyUrl(), new AbstractSimpleHttpWorker.HttpCallback() {
            @Override
            public void onResponse(AbstractSimpleHttpWorker httpWorker, String response, int responseCode) {

                id = callback.getResources().getString(R.string.facebook_app_id);
                try {
                    JSONObject object = new JSONObject(httpWorker.getResult());
                    // A response without a facebook object makes optJSONObject return null; the
                    // resulting exception lands in the catch below and is shown as a toast.
                    String facebookApplicationId = object.optJSONObject("facebook").getString("applicationId");
                    String facebookScope = object.optJSONObject("facebook").getString("scope");

                    String requestURL = String.format(
                            "https://www.facebook.com/v3.1/dialog/oauth?client_id=%s&display=popup&response_type=code&redirect_uri=%s&scope=%s",
                            id,
                            URLEncoder.encode(String.format("fb%s://authorize/", id), StandardCharsets.UTF_8.name()),
                            URLEncoder.encode(facebookScope, StandardCharsets.UTF_8.name()));

                    Intent browser = new Intent(Intent.ACTION_VIEW);
                    browser.setData(Uri.parse(requestURL));
                    callback.startActivity(browser);

                } catch (Exception e) {
                    Toast.makeText(callback, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            // Network failures are ignored, so no browser opens and no code can arrive.
            @Override
            public void onIOException(IOException exception) {
                // nothing to do yet after failure
            }
        }).execute("/clientidsandscopes");
    }

    @Override
    public void onSendCredentials() {

        // Without a code from the redirect there is nothing to send.
        if (mCode == null)
            return;

        try {

            putCredential("credential_type", 15);
            putCredential("code", mCode);
            // Repeats exactly the redirect URI built for the dialog request, because the code
            // exchange expects the two to match.
            putCredential("redirect_uri", String.format("fb%s://authorize/", id));

            execute();
        } catch (Exception e) {
            Toast.makeText((ProviderSettingsActivity) callback, e.getMessage(), Toast.LENGTH_LONG).show();
        }
        // Cleared whether or not execute() threw, so each stored code is used for one attempt
        // only.
        mCode = null;
    }

    @Override
    public void onActivityResult(int i, int i1, Intent intent){
        // don't do anything
    }

    @Override
    public void onNewIntent(Intent intent) {

        // the code sits between the first '=' and the '#' (or the end) of the redirect URI
        Uri data = intent.getData();
        String url = data.toString();
        int codeStart = url.indexOf("=");
        int codeEnd = url.indexOf("#");
        if (codeEnd < 0)
            codeEnd = url.length();
        String code = url.substring(codeStart + 1, codeEnd);
        mCode = code;
    }

    @Override
    void onTemporaryFailure() {
        // The base handling runs first, and the notice below is extra UI on top of it.
        super.onTemporaryFailure();

        // show an in-app notification
        final com.syvotia.android.client.ui.Dialog appDialog = new com.syvotia.android.client.ui.Dialog((ProviderSettingsActivity) callback, R.layout.in_app_notify, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        appDialog.getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.cancel();
            }
        });

        // Tapping the dialog view cancels the dialog.
        appDialog.findViewById(R.id.dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appDialog.getDialog().cancel();
            }
        });

        String title = ((ProviderSettingsActivity) callback).getResources().getString(R.string.notification_facebook_temporaryFailure_title);
        String body = ((ProviderSettingsActivity) callback).getResources().getString(R.string.notification_facebook_temporaryFailure_body);

        // Swaps the emoji slot for the Facebook logo so the notice shows which provider failed.
        appDialog.findViewById(R.id.emoji).setVisibility(View.GONE);
        appDialog.findViewById(R.id.icon).setVisibility(View.VISIBLE);
        appDialog.findViewById(R.id.icon).setBackgroundResource(R.drawable.logo_facebook);

        ((TextView) appDialog.findViewById(R.id.messagetitle)).setText(title);
        ((TextView) appDialog.findViewById(R.id.messagebody)).setText(body);

        appDialog.show();
    }
}
