package com.syvotia.android.client.ui.apps;

import android.content.ContentValues;
import android.content.Context;
import android.provider.Telephony;
import android.util.Log;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsRestorer extends Restorer {

    /** Lazily created shared instance.  */
    private static Restorer instance = null;

    private Context context;
    private static final String CONTENT_TYPE = "application/x.sms";

    public SmsRestorer(Context context) {
        super(context, Telephony.Sms.CONTENT_URI, CONTENT_TYPE, "SMS texts");
        this.context = context;
    }

    @Override
    protected void add(String entryJson) {
        try {
            JSONObject entry = new JSONObject(entryJson);
            add(
                entry.getLong("date"),
                entry.getLong("dateSent"),
                entry.getString("peer"),
                entry.getBoolean("inbound"),
                entry.getString("content"));
        } catch (JSONException e) {
            // A missing or mistyped field drops only this entry; the restore goes on.
            Log.e(TAG, "parse failed", e);
        }
    }

    /**
     * zynapp dates are in seconds, so 1500000000 is stored as 1500000000000. The product is
     * computed as a long.
     */
    private void add(long date, long dateSent, String peer, boolean inbound, String content) {
        ContentValues values = new ContentValues();

        // android's date fields are in milliseconds.
        values.put(Telephony.Sms.Conversations.DATE, 1000 * date);
        values.put(Telephony.Sms.Conversations.DATE_SENT, 1000 * dateSent);
        values.put(Telephony.Sms.Conversations.ADDRESS, peer);
        values.put(Telephony.Sms.Conversations.TYPE, inbound ? Telephony.Sms.MESSAGE_TYPE_INBOX : Telephony.Sms.MESSAGE_TYPE_SENT);
        values.put(Telephony.Sms.BODY, content);
        put(values);
    }

    private static class SmsKey extends Key<SmsKey> {

        long date;
        boolean inbound;
        String peer;

        public SmsKey(ContentValues values) {
            super();
            // This divides back to seconds so device rows in milliseconds and zynapp rows meet on
            // one scale; 1500000000789 and 1500000000000 both give 1500000000. DATE and TYPE must
            // be present, since unboxing a missing value throws.
            date = values.getAsLong(Telephony.Sms.Conversations.DATE) / 1000;
            inbound = values.getAsLong(Telephony.Sms.Conversations.TYPE) == Telephony.Sms.MESSAGE_TYPE_INBOX;
            peer = values.getAsString(Telephony.Sms.ADDRESS);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SmsKey smsKey = (SmsKey) o;
            return date == smsKey.date &&
                    inbound == smsKey.inbound &&
                    Objects.equals(peer, smsKey.peer);
        }

        @Override
        public int hashCode() {
            return Objects.hash(date, inbound, peer);
        }

        @Override
        public int compareTo(SmsKey smsKey) {
            // Only the date in seconds orders keys, and Restorer's TreeMap relies on compareTo
            // alone. So two messages in the same second count as duplicates whatever their peer or
            // direction.
            if (date == smsKey.date) return 0;
            return date < smsKey.date ? -1 : 1;
        }

        @Override
        public String toString() {
            return "date " + date + " inbound " + inbound + " peer " + peer;
        }
    }

    public static Restorer getInstance(Context context) {
        // The first caller's context is kept; later contexts are ignored.
        if (instance == null) instance = new SmsRestorer(context);
        return instance;
    }

    protected Restorer.Key makeKey(ContentValues values) {
        return new SmsKey(values);
    }
}
