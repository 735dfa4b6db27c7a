package com.syvotia.android.client.dent.api19;

import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;

import com.syvotia.android.client.dent.AbstractDentJsonFormatter;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Formats Telephony.Sms rows. The content is the JSON that SmsRestorer and the feed holders read:
 * date and dateSent in seconds, peer, inbound and content.
 */
public class SmsDent extends AbstractDentJsonFormatter {

    public SmsDent(Context ctx, String pkg) {
        super(ctx, pkg);
    }

    @Override
    public String getMimeType() {
        return "application/x.sms";
    }

    @Override
    protected Set<Mapping> getDeetMapping() {
        Set<Mapping> set = new HashSet<>();
        set.add(longMillisToSecondsMapping("date", Telephony.Sms.DATE, "1"));
        return set;
    }

    @Override
    protected String createDentContent(Context ctx, Cursor cursor, JSONObject jo) throws JSONException {
        Long type = (Long) getCursorColumnValue(cursor, Telephony.Sms.TYPE);
        jo.put("date", millisToSeconds((Long) getCursorColumnValue(cursor, Telephony.Sms.DATE)));
        jo.put("dateSent", millisToSeconds((Long) getCursorColumnValue(cursor, Telephony.Sms.DATE_SENT)));
        jo.put("peer", getCursorColumnValue(cursor, Telephony.Sms.ADDRESS));
        jo.put("inbound", type != null && type == Telephony.Sms.MESSAGE_TYPE_INBOX);
        jo.put("content", getCursorColumnValue(cursor, Telephony.Sms.BODY));
        return jo.toString();
    }
}
