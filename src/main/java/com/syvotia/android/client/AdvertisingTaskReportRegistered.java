package com.syvotia.android.client;

import android.os.AsyncTask;

/**
 * Reports a completed registration (sign-up during onboarding) to Darcy as the event
 * reportevent/<session>/registered.
 */
public class AdvertisingTaskReportRegistered extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
        ReportEvent.send("registered", null);
        return null;
    }
}
