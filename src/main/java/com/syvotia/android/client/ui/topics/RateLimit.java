package com.syvotia.android.client.ui.topics;

import android.os.SystemClock;

import com.syvotia.android.client.ui.ZynappActivity;

import java.util.HashMap;

public class RateLimit
{
    static HashMap<Integer, Long> mTimeLastRun = new HashMap<Integer, Long>();

    /**
     * Each interval value keeps its own schedule. If the last run is older than the interval, r
     * runs now; otherwise it runs one interval after the last scheduled run. Example: interval
     * 100, last 1000, now 1050 gives 1100; now 1200 gives 1200.
     */
    public static void post(Runnable r, int interval)
    {
        // Do we run now, or is there a delay?
        long now = SystemClock.uptimeMillis();

        Long timeLastRun = mTimeLastRun.get(interval);
        if (timeLastRun == null) {
            timeLastRun = 0L;
        }

        timeLastRun = timeLastRun < now - interval ? now : timeLastRun + interval;

        ZynappActivity.getHandler().postAtTime(r, timeLastRun);

        // and store the actual last-run time, so we can figure out the next run.
        mTimeLastRun.put(interval, timeLastRun);
    }
}
