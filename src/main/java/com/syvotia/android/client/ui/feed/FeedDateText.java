/*
 * Shows a time given in Unix seconds as text relative to now, at minute resolution, such as
 * minutes or hours ago.
 */
package com.syvotia.android.client.ui.feed;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Date;

public class FeedDateText extends AppCompatTextView {

    public FeedDateText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private long mMilliseconds;

    protected void setSeconds(long seconds) {
        mMilliseconds = seconds * 1000;
        setDate();
    }

    public void setDate() {
        CharSequence date;
        String dateString;

        // Each call measures against the current clock, so calling it again brings stale text up
        // to date.
        date = DateUtils.getRelativeTimeSpanString(new Date(mMilliseconds).getTime(), new Date().getTime(), DateUtils.MINUTE_IN_MILLIS, 0);
        dateString = date.toString();
        setText(dateString);
    }
}
