/*
 * Sends a request that removes a provider for a device, with the provider and device UUIDs stored
 * at construction and placed in the request path.
 */
package com.syvotia.android.client.ui.apps;

import android.net.Uri;

import com.android.volley.Response;
import com.syvotia.android.client.PendingPresleyStringRequest;

public class RemoveProviderByType extends PendingPresleyStringRequest {
    String mProviderUuid;
    String mDeviceUuid;

    RemoveProviderByType(Response.Listener<String> listener, Response.ErrorListener errorListener,
                         String providerUuid, String deviceUuid) {
        super(listener, errorListener, null);
        mProviderUuid = providerUuid;
        mDeviceUuid = deviceUuid;
    }

    /**
     * Builds base/removeproviderbytype/session/providerUuid/deviceUuid, each value encoded as its
     * own path segment, so the two UUIDs must be given to the constructor in provider-then-device
     * order.
     */
    @Override
    public String getUri(String session) {
        return Uri.parse(getDarcyUrl()).buildUpon()
                .appendPath("removeproviderbytype")
                .appendPath(session)
                .appendPath(mProviderUuid)
                .appendPath(mDeviceUuid)
                .build()
                .toString();
    }
}
