package com.syvotia.android.client.dent.api19;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

import com.syvotia.android.client.dent.AbstractDentJsonFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Formats CalendarContract.Events rows as jCal (application/calendar+json): one vcalendar holding
 * one vevent. Times are written in UTC; all-day events as dates.
 */
public class CalendarDent extends AbstractDentJsonFormatter {

    public CalendarDent(Context ctx, String pkg) {
        super(ctx, pkg);
    }

    @Override
    public String getMimeType() {
        return "application/calendar+json";
    }

    @Override
    protected Set<Mapping> getDeetMapping() {
        Set<Mapping> set = new HashSet<>();
        set.add(longMillisToSecondsMapping("date", CalendarContract.Events.DTSTART, "1"));
        set.add(createDefaultMapping("summary", CalendarContract.Events.TITLE, "1"));
        return set;
    }

    @Override
    protected String createDentContent(Context ctx, Cursor cursor, JSONObject jo) throws JSONException {
        Long allDay = (Long) getCursorColumnValue(cursor, CalendarContract.Events.ALL_DAY);
        boolean isAllDay = allDay != null && allDay == 1;

        JSONArray event = new JSONArray();
        event.put(property("uid", "text", String.valueOf(getCursorColumnValue(cursor, CalendarContract.Events._ID))));
        event.put(property("dtstart", isAllDay ? "date" : "date-time",
                formatTime((Long) getCursorColumnValue(cursor, CalendarContract.Events.DTSTART), isAllDay)));
        Long end = (Long) getCursorColumnValue(cursor, CalendarContract.Events.DTEND);
        Object duration = getCursorColumnValue(cursor, CalendarContract.Events.DURATION);
        if (end != null) {
            event.put(property("dtend", isAllDay ? "date" : "date-time", formatTime(end, isAllDay)));
        } else if (duration != null) {
            // Repeating events have a DURATION (RFC 5545 text) instead of DTEND.
            event.put(property("duration", "duration", duration));
        }
        putText(event, "summary", getCursorColumnValue(cursor, CalendarContract.Events.TITLE));
        putText(event, "description", getCursorColumnValue(cursor, CalendarContract.Events.DESCRIPTION));
        putText(event, "location", getCursorColumnValue(cursor, CalendarContract.Events.EVENT_LOCATION));

        JSONArray calendarProperties = new JSONArray()
                .put(property("version", "text", "2.0"))
                .put(property("prodid", "text", ctx.getPackageName()));
        JSONArray components = new JSONArray()
                .put(new JSONArray().put("vevent").put(event).put(new JSONArray()));
        return new JSONArray().put("vcalendar").put(calendarProperties).put(components).toString();
    }

    private static JSONArray property(String name, String type, Object value) {
        return new JSONArray().put(name).put(new JSONObject()).put(type).put(value);
    }

    private static void putText(JSONArray event, String name, Object value) {
        if (value instanceof String && !((String) value).isEmpty()) {
            event.put(property(name, "text", value));
        }
    }

    private static String formatTime(Long millis, boolean isAllDay) {
        if (millis == null) {
            return null;
        }
        // All-day events are stored at UTC midnight.
        SimpleDateFormat format = new SimpleDateFormat(isAllDay ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
