/*
 * Sends credentials for a provider tied to this device rather than to an online sign-in. Only
 * send() puts and sends anything: the provider type as the credential type, the device's Android
 * id and the provider type uuid. onOk and onSendCredentials are empty, so callers have to call
 * send() themselves.
 */
package com.syvotia.android.client.providerauthenticators;

import android.content.Context;
import android.content.Intent;

import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.ui.apps.ProviderSettingsActivity;

/**
 * Sends the credentials of providers tied to this device
 */
public class LocalProviderCredentials extends AbstractAuthenticationHandler {

    private String mUuid;

    public LocalProviderCredentials(ProviderSettingsActivity providerSettings, String providerName, String providerDisplayName, int providerType, String uuid) {
        super(providerSettings, providerName, providerDisplayName, providerType);
        mUuid = uuid;
    }

    public void send(Context context){
        putCredential("credential_type", mProviderType);
        putCredential("device_uuid", DarcyUtils.getAndroidId(context));
        putCredential("provider_type_uuid", mUuid);
        execute();
    }

    @Override
    void onOk() {
    }


    @Override
    public void onSendCredentials(){

    }

    public void onActivityResult(int i, int j, Intent intent) {}
}
