package com.syvotia.android.client.sync.api19;

import android.content.Context;
import android.provider.Telephony;

import com.syvotia.android.client.dent.AbstractDentJsonFormatter;
import com.syvotia.android.client.dent.api19.SmsDent;
import com.syvotia.android.client.sync.ContentProviderSyncer;

/**
 * Syncs received and sent SMS. Its preference key "application/x.sms" enables it in shouldSync.
 */
public class SmsSyncer extends ContentProviderSyncer {
    /** Only inbox and sent messages are offered; drafts, outbox and failed messages are not. */
    private static final String SENT_OR_RECEIVED = Telephony.Sms.TYPE + " IN (?, ?)";

    public SmsSyncer() {
        super(Telephony.Sms.CONTENT_URI, new String[] { Telephony.Sms._ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY,
                Telephony.Sms.DATE, Telephony.Sms.DATE_SENT, Telephony.Sms.TYPE }, SENT_OR_RECEIVED,
                new String[] { String.valueOf(Telephony.Sms.MESSAGE_TYPE_INBOX), String.valueOf(Telephony.Sms.MESSAGE_TYPE_SENT) },
                Telephony.Sms.DEFAULT_SORT_ORDER);
    }

    @Override
    protected AbstractDentJsonFormatter createDentImpl(Context c, String providerName) {
        return new SmsDent(c, providerName);
    }

    @Override
    protected String getFriendlyName() {
        return "sms";
    }

    @Override
    protected String getPreferenceKey() {
        return "application/x.sms";
    }
}
