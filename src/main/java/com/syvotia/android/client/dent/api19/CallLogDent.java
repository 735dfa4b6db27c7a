package com.syvotia.android.client.dent.api19;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import com.syvotia.android.client.dent.AbstractDentJsonFormatter;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Formats CallLog.Calls rows. The content is the JSON that CallLogRestorer and the feed holders
 * read: date in seconds, peer, type (CallLog.Calls.TYPE) and duration in seconds.
 */
public class CallLogDent extends AbstractDentJsonFormatter {

    public CallLogDent(Context ctx, String pkg) {
        super(ctx, pkg);
    }

    @Override
    public String getMimeType() {
        return "application/x.call-log";
    }

    @Override
    protected Set<Mapping> getDeetMapping() {
        Set<Mapping> set = new HashSet<>();
        set.add(longMillisToSecondsMapping("date", CallLog.Calls.DATE, "1"));
        return set;
    }

    @Override
    protected String createDentContent(Context ctx, Cursor cursor, JSONObject jo) throws JSONException {
        jo.put("date", millisToSeconds((Long) getCursorColumnValue(cursor, CallLog.Calls.DATE)));
        jo.put("peer", getCursorColumnValue(cursor, CallLog.Calls.NUMBER));
        jo.put("type", getCursorColumnValue(cursor, CallLog.Calls.TYPE));
        jo.put("duration", getCursorColumnValue(cursor, CallLog.Calls.DURATION));
        return jo.toString();
    }
}
