/*
 * Fills one feed row with a text preview of the entry held in mDentEntry, which the DentHolder
 * superclass supplies. The constructor looks up the text view, its layout and a person image once.
 * setDentPreviewData then picks what the text shows by category and content type, passing to
 * setContent for the type-specific cases, and either shows a rounded person image or hides it.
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

public class TextHolder extends DentHolder {
    public RelativeLayout textContentLayout;
    public TextView textContent;
    public ImageView personImage;

    public TextHolder(ViewGroup container) {
        super(container);
        textContent = (TextView) container.findViewById(R.id.text_content);
        personImage = (ImageView) container.findViewById(R.id.person_image);
        textContentLayout = (RelativeLayout) container.findViewById(R.id.text_content_layout);
    }

    /**
     * Each branch sets or clears both the top icon and the text, so nothing from an earlier call
     * on these same views carries over.
     */
    @Override
    public void setDentPreviewData() {
        if (mDentEntry.getCategory().equals("document")) {
            textContent.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.file_icon_halfsize, 0, 0);
            textContent.setText("");
        } else {
            textContent.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            // With null content, the text is cleared.
            if (mDentEntry.getContent() != null) {
                setContent(mDentEntry.getContent(), mDentEntry.getContentType());
            } else {
                textContent.setText("");
            }
        }

        // Without an image the view is set to GONE rather than left empty, so it takes no space in
        // the row.
        if (mDentEntry.getImage() != null) {
            RoundedBitmapDrawable roundedBitmapDrawable = ImageUtils.getRoundedBitmapDrawable(
                    personImage.getContext(),
                    mDentEntry.getImage());
            personImage.setVisibility(View.VISIBLE);
            personImage.setImageDrawable(roundedBitmapDrawable);
        } else {
            personImage.setVisibility(View.GONE);
        }
    }

    /**
     * Turns a content type into display text: calendar entries show nothing, call logs show peer
     * and duration, SMS shows at most 100 characters, and any other type shows the raw content.
     * Malformed JSON or a missing required key lands in the catch and leaves the text empty.
     */
    private void setContent(String content, String contentType) {
        try {
            switch (contentType) {
                case "application/calendar+json": {
                    // Calendar entries show empty text.
                    textContent.setText("");
                    return;
                }

                case "application/x.call-log": {
                    JSONObject jsonObject = new JSONObject(content);
                    jsonObject.getLong("type");
                    String contact = jsonObject.getString("peer");
                    // Duration is in seconds and is split into hours, minutes and seconds; for
                    // example 3725 becomes 1, 2 and 5, so the text is the peer followed by
                    // 01:02:05.
                    long duration = jsonObject.getLong("duration");
                    int hours = (int) (duration / 3600);
                    int minutes = (int) ((duration % 3600) / 60);
                    int seconds = (int) (duration % 60);
                    String time = contact + " " + String.format("%02d:%02d:%02d", hours, minutes, seconds);
                    textContent.setText(time);
                    return;
                }
                case "application/x.sms": {
                    JSONObject jsonObject = new JSONObject(content);
                    String text = "";
                    if (jsonObject.has("content")) {
                        text = jsonObject.getString("content");
                    }
                    jsonObject.getBoolean("inbound");
                    // A missing content key gives an empty string, and longer texts are cut to
                    // their first 100 characters.
                    textContent.setText(text.substring(0, Math.min(text.length(), 100)));
                    return;
                }
            }
            textContent.setText(content);
        } catch (JSONException e) {
            e.printStackTrace();
            textContent.setText("");
        }
    }
}
