package com.syvotia.android.client;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// Stub service; binding is not supported.
public class HeadlessSmsSendService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
