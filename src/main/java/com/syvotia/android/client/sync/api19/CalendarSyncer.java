package com.syvotia.android.client.sync.api19;

import android.content.Context;
import android.provider.CalendarContract;

import com.syvotia.android.client.dent.AbstractDentJsonFormatter;
import com.syvotia.android.client.dent.api19.CalendarDent;
import com.syvotia.android.client.sync.ContentProviderSyncer;

/**
 * Syncs calendar events. Its preference key "application/calendar+json" enables it in shouldSync.
 * Made by CalendarSyncerFactoryImpl.
 */
public class CalendarSyncer extends ContentProviderSyncer {

    public CalendarSyncer() {
        super(CalendarContract.Events.CONTENT_URI, new String[] { CalendarContract.Events._ID, CalendarContract.Events.TITLE,
                CalendarContract.Events.DESCRIPTION, CalendarContract.Events.EVENT_LOCATION, CalendarContract.Events.DTSTART,
                CalendarContract.Events.DTEND, CalendarContract.Events.DURATION, CalendarContract.Events.ALL_DAY }, null, null,
                CalendarContract.Events.DTSTART + " DESC");
    }

    @Override
    protected AbstractDentJsonFormatter createDentImpl(Context c, String providerName) {
        return new CalendarDent(c, providerName);
    }

    @Override
    protected String getFriendlyName() {
        return "calendar";
    }

    @Override
    protected String getPreferenceKey() {
        return "application/calendar+json";
    }
}
