/*
 * Base for provider sign-in handlers that gather credentials in a map and POST them as JSON to
 * "/credentials" on a background worker. Each new handler registers itself in a static list. The
 * activity fans sendCredentials, sendActivityResult and sendNewIntent out to every registered
 * handler. A handler leaves the list when its post completes. Subclasses add fields with
 * putCredential and call execute from onSendCredentials.
 */
package com.syvotia.android.client.providerauthenticators;

import android.content.Intent;

import com.syvotia.android.client.AbstractSimpleHttpWorker;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.ui.ZynappActivity;
import com.syvotia.android.client.ui.account.AccountCommon;
import com.syvotia.android.client.ui.apps.ProviderSettingsActivity;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class AbstractAuthenticationHandler extends AbstractSimpleHttpWorker
{
    /**
     * POST body; it starts with uuid from the stored prefs, or an empty string if none is stored.
     * A later put with the same key replaces the earlier value.
     */
    private Map<String,Object> mCredentials = new HashMap<>();
    protected int mProviderType;
    String mProviderName, mProviderDisplayName;
    /**
     * Shared by all handlers: each constructed handler stays here until its post finishes, so one
     * that never posts stays registered.
     */
    private static List<AbstractAuthenticationHandler> mHandlers = new ArrayList<>();


    AbstractAuthenticationHandler(HttpCallback _callback, String providerName, String providerDisplayname, int providerType)
    {
        super(AccountCommon.getDarcyUrl() + "/credentials",_callback);
        mProviderType = providerType;
        mProviderName = providerName;
        mProviderDisplayName = providerDisplayname;
        putCredential("uuid",ZynappActivity.getPrefs().getString("user_id", ""));

        mHandlers.add(this);
    }

    void putCredential(String key, Object o)
    {
        mCredentials.put(key, o);
    }

    @Override
    protected String doInBackground(String... params)
    {
        try
        {
            // Builds the URL from the path given to the superclass. On IOException the error is
            // stored and null is returned, which matches neither result string in onPostExecute.
            this.url=new URL(this.path);
            return simplePost(new JSONObject(mCredentials).toString());
        }
        catch (IOException e)
        {
            this.exception=e;
            e.printStackTrace();
            return null;
        }
    }

    /** Collects the provider's credentials and posts them. */
    abstract public void onSendCredentials();

    /** Receives activity results forwarded by sendActivityResult(). */
    abstract public void onActivityResult(int requestCode, int resultCode, Intent intent);

    /** Receives intents forwarded by sendNewIntent(). */
    public void onNewIntent(Intent intent) {}

    public static void sendCredentials()
    {
        for (AbstractAuthenticationHandler handler: mHandlers)
            handler.onSendCredentials();
    }

    public static void sendActivityResult(int requestCode, int resultCode, Intent data)
    {
        for (AbstractAuthenticationHandler handler: mHandlers)
            handler.onActivityResult(requestCode, resultCode, data);
    }

    public static void sendNewIntent(Intent intent)
    {
        for (AbstractAuthenticationHandler handler: mHandlers)
            handler.onNewIntent(intent);
    }

    /**
     * Records a completed provider event, prefixed "onboarding" in FULL_FREE_ONBOARDING mode and
     * "apps" otherwise.
     */
    void onOk()
    {
        String preFix;

        if (ProviderSettingsActivity.mMode == ProviderSettingsActivity.Mode.FULL_FREE_ONBOARDING ||
                ProviderSettingsActivity.mMode == ProviderSettingsActivity.Mode.FULL_FREE_ONBOARDING)
            preFix= "onboarding";
        else
            preFix="apps";

        Mixpanel.trackProvider(ZynappActivity.getInstance(),mProviderDisplayName, preFix, null, "completed");
    }

    /**
     * Hook for subclasses; by default it does nothing.
     */
    void onTemporaryFailure() {}

    @Override
    protected void onPostExecute(String result)
    {
        super.onPostExecute(result);
        // Removed before the result is handled, so later broadcasts no longer reach a finished
        // handler.
        mHandlers.remove(this);

        // Only the exact strings "ok" and "temporaryFailure" trigger hooks; any other result,
        // including null from a failed post, does nothing more.
        if ("ok".equals(result))
            onOk();

        if ("temporaryFailure".equals(result))
            onTemporaryFailure();
    }
}
