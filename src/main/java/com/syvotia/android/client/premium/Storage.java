/*
 * Holds a storage quota read from a server JSON reply, formats it for display, and offers a dialog
 * that leads to the premium screen. getStorage queues a request whose URI is the base URL plus
 * "storage" and the session. The JSON reply goes to the Storage constructor, and the new object is
 * passed to the caller's listener. The getters, fractions and string methods read only the three
 * byte counts and the cutoff time, which that constructor sets once.
 */
package com.syvotia.android.client.premium;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;

import com.android.volley.Response;
import com.syvotia.android.client.PendingJsonObjectRequest;
import com.syvotia.android.client.R;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.notifications.Message;
import com.syvotia.android.client.ui.Dialog;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.ZynappActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

public class Storage {
    /**
     * Unit step for size formatting: each unit is 1024 times the one below it.
     */
    static final long thousand = 1024;
    /**
     * Byte counts; mLeft is limit minus used, clamped at zero, so it is never negative even when
     * used exceeds limit.
     */
    private long mLimit, mUsed, mLeft;
    /**
     * Cutoff time in milliseconds, the JSON value times 1000; 0 means no cutoff.
     */
    private long cutoff_date;
    Random r = new Random();

    /**
     * Before showing the dialog, marks every storagelimit message read and turns off the storage
     * notice. Tapping ok_click opens the premium activity, and 250 ms later on the main handler it
     * closes the left drawer without animation.
     */
    public static void showDialog(final Context context) {
        Mixpanel.trackData(context);
        Message.markasReadAll(Message.Type.storagelimit);
        Message.setShowStorage(false);
        Dialog d = new Dialog(context, R.layout.storage_advert, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.ok_click) {
                    ZynappActivity.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PQFActivity.mDrawerLayout.closeDrawer(Gravity.LEFT, false);
                        }
                    }, 250);
                    PremiumActivity.startActivity(context);
                }
            }
        });
        d.show();
    }

    public long getLeft() {
        return mLeft;
    }

    public long getLimit() {
        return mLimit;
    }

    /**
     * A zero limit, whether missing or unset, returns 0.5 instead of dividing by zero. Example:
     * used 3 and limit 4 give 0.75.
     */
    public float getUsedFraction() {
        if (mLimit == 0)
            return 0.5f;

        return (float) ((double) mUsed / (double) mLimit);
    }

    /**
     * Same zero guard as above; when used exceeds limit, mLeft is 0, so this returns 0.
     */
    public float getLeftFraction() {
        if (mLimit == 0)
            return 0.5f;

        return (float) ((double) mLeft / (double) mLimit);
    }

    /**
     * A null object leaves every field at zero, so the fractions return 0.5 and getDateString
     * returns null. optLong gives 0 for missing keys. Example: limit 100 and used 120 give mLeft
     * 0.
     */
    Storage(JSONObject object) {
        if (object != null) {
            mLimit = object.optLong("limit");
            cutoff_date = object.optLong("cutoff_date") * 1000;
            mUsed = object.optLong("used");
            mLeft = mLimit - mUsed;
            if (mLeft < 0)
                mLeft = 0;
        }
    }

    /**
     * Returns null when there is no cutoff; otherwise it formats the time in the device's default
     * time zone with a fixed US pattern.
     */
    public String getDateString() {
        if (cutoff_date == 0)
            return null;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        Date resultdate = new Date(cutoff_date);
        return sdf.format(resultdate);
    }

    public String getLimitString() {
        return getSpaceString(mLimit);
    }

    public String getUsedString() {
        return getSpaceString(mUsed);
    }

    /**
     * With no limit, only usage is shown; both forms wrap the text in asterisks.
     */
    public String getStatsString() {
        if (mLimit == 0)
            return String.format(Locale.US, "*%s used*", getUsedString());
        else
            return String.format(Locale.US, "*%s of %s used*", getUsedString(), getLimitString());
    }

    /**
     * Picks the largest unit the size reaches and divides by it; whole results print with no
     * decimals, others with one. Examples: 1536 gives "1.5 KB", 2048 gives "2 KB", 500 gives "500
     * B". A non-breaking space joins value and unit so they don't wrap apart.
     */
    private static String getSpaceString(long size) {
        String s = "B";

        double kb = thousand;
        double mb = kb * thousand;
        double gb = mb * thousand;
        double tb = gb * thousand;

        double limit = size;

        if (limit >= tb) {
            s = "TB";
            limit = limit / tb;
        } else if (limit >= gb) {
            s = "GB";
            limit = limit / gb;
        } else if (limit >= mb) {
            s = "MB";
            limit = limit / mb;
        } else if (limit >= kb) {
            s = "KB";
            limit = limit / kb;
        }

        String result;
        if (Math.floor(limit) == limit) {
            result = String.format(Locale.ENGLISH, "%d", (int) limit);
        } else {
            result = String.format(Locale.ENGLISH, "%.1f", limit);
        }

        result += "\u00A0" + s;
        return result;
    }

    /**
     * Errors go straight to the given error listener; on success the reply is wrapped in a Storage
     * before the listener sees it.
     */
    public static void getStorage(final Response.Listener<Storage> listener, Response.ErrorListener error) {
        new GetStorage(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Storage storage = new Storage(response);
                listener.onResponse(storage);
            }
        }, error).addToQueue();
    }

    /**
     * Request with an empty parameter array whose path ends in storage followed by the session.
     */
    private static class GetStorage extends PendingJsonObjectRequest {
        public GetStorage(Response.Listener<JSONObject> listener, Response.ErrorListener error) {
            super(listener, error, new String[]{});
        }

        @Override
        public String getUri(String session) {
            // The session is appended as its own encoded path segment after "storage".
            String temp = Uri.parse(getDarcyUrl()).buildUpon().
                    appendPath("storage").
                    appendPath(session).build().toString();
            return temp;
        }
    }
}
