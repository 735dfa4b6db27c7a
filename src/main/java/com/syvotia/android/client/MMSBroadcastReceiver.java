/*
 * Registers a broadcast receiver with an empty onReceive body, so any delivered broadcast is
 * accepted without effect.
 */
package com.syvotia.android.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MMSBroadcastReceiver extends BroadcastReceiver {
    // Intentionally does nothing with received broadcasts.

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
