/*
 * Stands for a day header in the feed, keyed by the local midnight of a time given in epoch
 * seconds, and tests whether another time falls within that day.
 */
package com.syvotia.android.client.ui.feed;

import java.util.Calendar;
import java.util.Date;

public class DateHeaderEntry extends DentEntry {
    /**
     * One Calendar in the default time zone is shared by every call, so calls from several threads
     * must not overlap.
     */
    private static Calendar calendar = Calendar.getInstance();

    /**
     * The input is whole seconds, so the millisecond field is already zero and the result is an
     * exact midnight.
     */
    static long getSecondsRoundedToDay(long seconds) {
        calendar.setTime(new Date(seconds * 1000));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTime().getTime() / 1000;
    }

    public boolean contains(long seconds) {
        // The upper bound is the next local midnight, found by stepping past it and rounding back
        // down to the day.
        return seconds >= this.mSeconds && seconds < getSecondsRoundedToDay(mSeconds + 25 * 3600); // +25 hours should put us in the next day most of the time.
    }

    public DateHeaderEntry(long seconds) {
        // Storing the rounded value gives every time within the same day the same header id.
        this.mSeconds = getSecondsRoundedToDay(seconds);
    }

    @Override
    public int getViewHolderType() {
        return 7;
    }

    @Override
    public long getDentId() {
        return 0;
    }

    @Override
    long getId() {
        // The id is the day's midnight, which differs per day, while getDentId is 0 for every
        // header.
        return this.mSeconds;
    }
}
