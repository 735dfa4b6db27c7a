/*
 * Binds a contact feed entry: its content is shown as plain text and cleared when null, and its
 * image, if any, is shown as a rounded drawable, with the picture view removed from the layout
 * otherwise.
 */
package com.syvotia.android.client.ui.feed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.ImageUtils;

public class ContactHolder extends DentHolder {

    public ContactHolder(ViewGroup rootView) {
        super(rootView);
        textContent = rootView.findViewById(R.id.text_content);
        personImage = rootView.findViewById(R.id.person_image);
    }

    @Override
    public void setDentPreviewData() {
        // Clears any compound drawable that a recycled view may still carry from an earlier
        // binding.
        textContent.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        // With null content the text is cleared.
        if (mDentEntry.getContent() != null) {
            textContent.setText(mDentEntry.getContent());
        } else {
            textContent.setText("");
        }
        if (mDentEntry.getImage() != null) {
            RoundedBitmapDrawable drawable = ImageUtils.getRoundedBitmapDrawable(personImage.getContext(), mDentEntry.getImage());
            personImage.setVisibility(View.VISIBLE);
            personImage.setImageDrawable(drawable);
        } else {
            personImage.setVisibility(View.GONE);
        }
    }

    private TextView textContent;
    private ImageView personImage;
}
