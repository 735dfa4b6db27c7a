package com.syvotia.android.client.ui.feed;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Labels for the feed's day headers.
 */
public class CalendarUtils {

    /**
     * Returns "Today", "Yesterday", the weekday name for the rest of the last week, a date such as
     * "Monday, 3 March" within the current year, and a date with the year before that. The
     * seconds are epoch seconds, read in the default time zone.
     */
    public static String getDateHeaderText(long seconds) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(seconds * 1000);

        Calendar today = Calendar.getInstance();
        // Whole days between the two midnights, rounded so a daylight saving shift does not
        // change the count.
        long days = Math.round((startOfDay(today) - startOfDay(date)) / (24 * 3600 * 1000.0));

        if (days == 0) {
            return "Today";
        } else if (days == 1) {
            return "Yesterday";
        } else if (days > 1 && days < 7) {
            return new SimpleDateFormat("EEEE", Locale.getDefault()).format(date.getTime());
        } else if (date.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            return new SimpleDateFormat("EEEE, d MMMM", Locale.getDefault()).format(date.getTime());
        } else {
            return new SimpleDateFormat("EEEE, d MMMM yyyy", Locale.getDefault()).format(date.getTime());
        }
    }

    private static long startOfDay(Calendar calendar) {
        Calendar day = (Calendar) calendar.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }
}
