/*
 * Shows a location dent by fetching its data from OS and parsing it as GPX. The title gets the
 * start coordinates, or "parse error", and the text view gets a monospace summary of the start
 * point, the end point and the creator. A counter captured per request makes callbacks that belong
 * to a rebound holder return without drawing.
 */
package com.syvotia.android.client.ui.feed;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvotia.android.client.R;
import com.syvotia.android.client.data.OS;
import com.syvotia.android.client.data.Presley;
import com.syvotia.android.client.dent.LocationDent;
import com.syvotia.android.client.ui.ImageUtils;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class  LocationHolder extends DentHolder {
    private int mGpxRequestSequenceNumber = 0;
    private RelativeLayout fullTextLayout;
    private WebView htmlContent;
    private TextView textContent;

    public LocationHolder(ViewGroup view) {
        super(view);
        htmlContent = (WebView) view.findViewById(R.id.html_text_content);
        fullTextLayout = (RelativeLayout) view.findViewById(R.id.full_text_layout);
        // Fixes the text area at 60dp high across the full width. These params are LinearLayout
        // ones, so the parent must be a LinearLayout.
        fullTextLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)ImageUtils.pxFromDp(60)));
        htmlContent.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        textContent = (TextView) view.findViewById(R.id.plain_text_content);
    }


    @Override
    public void setDentPreviewData() {
        // Keep track of which GPX data we need to show on the card.
        final int sequenceNumber = ++mGpxRequestSequenceNumber;
        textContent.setVisibility(View.VISIBLE);
        // Only the text view is used here; the WebView stays hidden.
        htmlContent.setVisibility(View.INVISIBLE);
        // Fetch the GPX data.
        OS.i().getData(mDentEntry.getDigest(), mDentEntry.getUrl(), new Presley.Listener<OS.Data>() {
            @Override
            public void onResponse(OS.Data data, boolean immediate) {
                // Check the response is for the latest request and carries the GPX.
                if (sequenceNumber != mGpxRequestSequenceNumber || data.getBytes() == null)
                    return;

                // Parse the GPX.
                textContent.setTypeface(Typeface.MONOSPACE);
                LocationDent.Gpx gpx = LocationDent.parseGpx(new String(data.getBytes(), StandardCharsets.UTF_8));
                if (gpx == null) {
                    mTitle.setText("parse error");
                } else {
                    // Locale.US forces "." as the decimal separator, with seven decimals, as in
                    // "52.3702157, 4.8951679".
                    mTitle.setText(String.format(Locale.US, "%.7f, %.7f", gpx.start.getLatitude(), gpx.start.getLongitude()));
                }

                // A failed parse leaves the text view showing whatever text it held before.
                if (gpx == null)
                    return;

                // Formats in the device's default locale and time zone, for example "2020/01/31
                // 14:05:09".
                SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                // Each summary line begins with a newline, so the text starts with an empty line;
                // the end line appears only when the GPX has an end point.
                String str = "\n" + df.format(gpx.start.getTime()) + " " + gpx.start.getLatitude() + " " + gpx.start.getLongitude();
                if (gpx.end != null) {
                    str += "\n" + df.format(gpx.end.getTime()) + " " + gpx.end.getLatitude() + " " + gpx.end.getLongitude();
                }
                // Last line is creator and version joined by a colon.
                str += "\n" + gpx.creator + ":" + gpx.version;
                textContent.setText(str);
            }
        });
    }

    @Override
    void setSubViewType(FeedAdapter.SubviewType subViewType, DentEntry dentEntry, int pos) {
        super.setSubViewType(subViewType, dentEntry, pos);
        fullTextLayout.setVisibility(subViewType == FeedAdapter.SubviewType.LIST ? View.GONE : View.VISIBLE);
    }
}
