/*
 * Binds a feed entry to a row with a text line and an optional round person picture. Document
 * entries show a file icon above empty text. Other entries decode their content by content type: a
 * call log becomes the peer name plus a duration, an SMS its body cut to 100 characters, a
 * calendar entry empty text, and any other type the raw string. The picture is shown when the
 * entry has an image and removed from the layout otherwise.
 */
package com.syvotia.android.client.ui.feed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.ImageUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Call and SMS dent view holder.
 */
public class CallHolder extends DentHolder {

    /**
     * The layout passed in must contain all three ids, or the matching fields stay null.
     */
    public CallHolder(ViewGroup rootView) {
        super(rootView);
        textContent = rootView.findViewById(R.id.text_content);
        personImage = rootView.findViewById(R.id.person_image);
        textContentLayout = rootView.findViewById(R.id.text_content_layout);
    }

    @Override
    public void setDentPreviewData() {
        // The icon sits above the text, and the else branch clears it because a recycled row may
        // still carry it from an earlier document binding.
        if (mDentEntry.getCategory().equals("document")) {
            textContent.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.file_icon_halfsize, 0, 0);
            textContent.setText("");
        } else {
            textContent.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            if (mDentEntry.getContent() != null) {
                setContent(mDentEntry.getContent(), mDentEntry.getContentType());
            }
        }
        if (mDentEntry.getImage() != null) {
            RoundedBitmapDrawable drawable = ImageUtils.getRoundedBitmapDrawable(personImage.getContext(), mDentEntry.getImage());
            personImage.setVisibility(View.VISIBLE);
            personImage.setImageDrawable(drawable);
        } else {
            // GONE rather than INVISIBLE lets the text take the space the picture would use.
            personImage.setVisibility(View.GONE);
        }
    }

    public TextView textContent;
    public ImageView personImage;
    public RelativeLayout textContentLayout;

    /**
     * A JSONException from malformed content or a missing required key is printed and swallowed,
     * so the text keeps whatever it showed before.
     */
    private void setContent(String encodedContent, String contentType) {
        try {
            switch (contentType) {
                case "application/x.call-log":
                    JSONObject callContent = new JSONObject(encodedContent);
                    if (callContent.getLong("type") == 2) {
                    }
                    String name = callContent.getString("peer");
                    long duration = callContent.getLong("duration");
                    // Duration is in seconds and is split into hours, minutes and seconds; for
                    // example 3725 gives 1, 2 and 5, shown as 01:02:05, and 100 or more hours
                    // prints with extra digits.
                    int hours = (int) (duration / 3600);
                    int minutes = (int) ((duration % 3600) / 60);
                    int seconds = (int) (duration % 60);
                    String durationString = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                    textContent.setText(name + " " + durationString);
                    break;
                // Calendar content shows empty text.
                case "application/calendar+json":
                    textContent.setText("");
                    break;
                case "application/x.sms":
                    JSONObject smsContent = new JSONObject(encodedContent);
                    // A missing content key gives an empty body, while a missing inbound key
                    // throws and lands in the catch below.
                    String body = smsContent.has("content") ? smsContent.getString("content") : "";
                    boolean inbound = smsContent.getBoolean("inbound");
                    // Math.min keeps substring in range for short bodies: a 40 character body is
                    // shown whole, and a 250 character one is cut to its first 100.
                    textContent.setText(body.substring(0, Math.min(body.length(), 100)));
                    break;
                default:
                    textContent.setText(encodedContent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
