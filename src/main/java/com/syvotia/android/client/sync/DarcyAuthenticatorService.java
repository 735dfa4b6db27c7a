package com.syvotia.android.client.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands DarcyAuthenticator to the system, which binds it for the account type
 * com.syvotia.android.client.production.v2.
 */
public class DarcyAuthenticatorService extends Service {

    private DarcyAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        mAuthenticator = new DarcyAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
