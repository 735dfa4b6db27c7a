/*
 * Restores call log entries from JSON records into the system call log through the shared Restorer
 * machinery, which receives each row through put and asks makeKey for a key per row. Each record
 * gives a date in seconds, a peer, a type and a duration; dates are stored in milliseconds, and
 * keys convert them back to seconds.
 */
package com.syvotia.android.client.ui.apps;

import android.content.ContentValues;
import android.content.Context;
import android.provider.CallLog;
import android.util.Log;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class CallLogRestorer extends Restorer {

    private static Restorer instance = null;

    public CallLogRestorer(Context context) {
        super(context, CallLog.Calls.CONTENT_URI, CONTENT_TYPE, "call log entries");
    }

    private static final String CONTENT_TYPE = "application/x.call-log";

    /**
     * A record that fails to parse, or lacks any of the four fields, is logged and skipped, so
     * nothing is written for it.
     */
    @Override
    protected void add(String json) {
        try {
            JSONObject jo = new JSONObject(json);
            add(jo.getLong("date"), jo.getString("peer"), jo.getLong("type"), jo.getLong("duration"));
        } catch (JSONException e) {
            Log.e("ZYNRST", "parse failed: "+json, e);
        }
    }

    private void add(long date, String peer, long type, long duration) {
        ContentValues cv = new ContentValues();
        // The incoming date is in seconds and the call log column holds milliseconds, so 5 becomes
        // 5000.
        cv.put(CallLog.Calls.DATE, date * 1000);
        cv.put(CallLog.Calls.NUMBER, peer);
        cv.put(CallLog.Calls.TYPE, type);
        cv.put(CallLog.Calls.DURATION, duration);
        put(cv);
    }

    /**
     * The first caller's context builds the one shared instance; later calls return it and ignore
     * their argument.
     */
    public static Restorer getInstance(Context context) {
        if (instance == null) {
            instance = new CallLogRestorer(context);
        }
        return instance;
    }

    static private class CallLogKey extends Key<CallLogKey> {
        public CallLogKey(ContentValues cv) {
            // Integer division drops the milliseconds, so stored values 5000 and 5999 both give
            // key date 5, matching a record restored with date 5.
            date = cv.getAsLong(CallLog.Calls.DATE) / 1000;
            type = cv.getAsLong(CallLog.Calls.TYPE);
            // A row with no duration gets 0L as the coalesce fallback.
            duration = coalesce(cv.getAsLong(CallLog.Calls.DURATION), 0L);
            peer = cv.getAsString(CallLog.Calls.NUMBER);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CallLogKey that = (CallLogKey) o;
            return date == that.date &&
                    type == that.type &&
                    duration == that.duration &&
                    Objects.equals(peer, that.peer);
        }

        @Override
        public int hashCode() {

            return Objects.hash(date, type, duration, peer);
        }

        /**
         * Orders by date alone, so two keys from the same second compare as 0 even when equals,
         * which also checks type, duration and peer, is false.
         */
        @Override
        public int compareTo(CallLogKey that) {
            return date != that.date ? date < that.date ? -1 : 1 : 0;
        }

        public String toString() {
            return "date " + date + " type " + type + " duration " + duration + " peer " + peer;
        }

        long date;
        long type;
        long duration;
        String peer;
    }

    @Override
    protected Key makeKey(ContentValues cv) {
        return new CallLogKey(cv);
    }
}
