package com.syvotia.android.client.dent.api19;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a syncer's upload statistics to providerparameters/<session token>. The provider and the
 * device it ran on travel in the body with the statistics.
 */
public class ProviderParameters extends DarcyHttpPostCaller {
    private String providerTable;
    private String deviceUniqueToken;

    public ProviderParameters(String darcyUrl, Account account, String providerTable, String deviceUniqueToken) {
        super(darcyUrl + "/providerparameters", account);
        this.providerTable = providerTable;
        this.deviceUniqueToken = deviceUniqueToken;
    }

    @Override
    public String post(JSONObject parameters, Context context) throws IOException, OperationCanceledException, AuthenticatorException {
        try {
            parameters.put("provider", providerTable);
            parameters.put("originator", deviceUniqueToken);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return super.post(parameters, context);
    }
}
