package com.syvotia.android.client.sync.api19;

import android.content.Context;
import android.provider.CallLog;

import com.syvotia.android.client.dent.AbstractDentJsonFormatter;
import com.syvotia.android.client.dent.api19.CallLogDent;
import com.syvotia.android.client.sync.ContentProviderSyncer;

/**
 * Syncs the call log. Its preference key "application/x.call-log" enables it in shouldSync.
 */
public class CallLogSyncer extends ContentProviderSyncer {

    public CallLogSyncer() {
        super(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE,
                CallLog.Calls.DURATION, CallLog.Calls.TYPE }, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
    }

    @Override
    protected AbstractDentJsonFormatter createDentImpl(Context c, String providerName) {
        return new CallLogDent(c, providerName);
    }

    @Override
    protected String getFriendlyName() {
        return "call-log";
    }

    @Override
    protected String getPreferenceKey() {
        return "application/x.call-log";
    }
}
