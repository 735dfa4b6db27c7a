/*
 * Stand-in for FirebaseInstanceIdService, which no registry serves (firebase-iid 20.0.1 lacks
 * it). A plain Service with an empty onTokenRefresh for the app to override; binds nothing.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
