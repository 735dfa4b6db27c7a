package com.syvotia.android.client.ui.feed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CalendarUtilsTest {
    private TimeZone zone;
    private Locale locale;

    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        locale = Locale.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Locale.setDefault(Locale.UK);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    private static long noon(LocalDate d) {
        return d.atTime(12, 0).toEpochSecond(ZoneOffset.UTC);
    }

    private static String weekday(LocalDate d) {
        return d.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.UK);
    }

    private static String month(LocalDate d) {
        return d.getMonth().getDisplayName(TextStyle.FULL, Locale.UK);
    }

    /**
     * Feed day headers: today, yesterday, the weekday within the last week, weekday and date from a week back within
     * this year, the year added before it. Days count between local midnights, so a 23-hour day at the summer time
     * change is still one day.
     */
    @Test
    public void headersNameTheDayByItsDistanceFromToday() {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        assertEquals("Today", CalendarUtils.getDateHeaderText(today.atStartOfDay().toEpochSecond(ZoneOffset.UTC)));
        assertEquals("Yesterday", CalendarUtils.getDateHeaderText(today.atStartOfDay().toEpochSecond(ZoneOffset.UTC) - 60));
        LocalDate threeDays = today.minusDays(3), lastYear = today.minusDays(400);
        assertEquals(weekday(threeDays), CalendarUtils.getDateHeaderText(noon(threeDays)));
        // a day of this year at least a week away (Jan 1 or Jul 1)
        LocalDate sameYear = today.getDayOfYear() > 7 ? today.withDayOfYear(1) : today.withMonth(7).withDayOfMonth(1);
        assertEquals(weekday(sameYear) + ", " + sameYear.getDayOfMonth() + " " + month(sameYear), CalendarUtils.getDateHeaderText(noon(sameYear)));
        assertEquals(weekday(lastYear) + ", " + lastYear.getDayOfMonth() + " " + month(lastYear) + " " + lastYear.getYear(),
                CalendarUtils.getDateHeaderText(noon(lastYear)));

        // a zone whose clocks went forward at 01:00 yesterday: yesterday had 23 hours
        LocalDate yesterday = today.minusDays(1);
        TimeZone.setDefault(new SimpleTimeZone(0, "Test/Summer", yesterday.getMonthValue() - 1, yesterday.getDayOfMonth(), 0, 3600_000,
                (yesterday.getMonthValue() + 5) % 12, 1, 0, 0));
        assertEquals("Yesterday", CalendarUtils.getDateHeaderText(noon(yesterday) - 3600));
    }
}
