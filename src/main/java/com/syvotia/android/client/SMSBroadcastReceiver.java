package com.syvotia.android.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The SMS_DELIVER receiver that Android asks of a default SMS app (Restorer takes that role while
 * it writes texts back). Does nothing with received broadcasts, as MMSBroadcastReceiver.
 */
public class SMSBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
