/*
 * A frame layout that inflates an account intro panel and fills its description text and large
 * icon from XML attributes read in the constructor.
 */
package com.syvotia.android.client.ui.onboarding;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.account.RichTextView;

public class AccountInfo extends FrameLayout {
    TextView mRichTextView;
    View mRootView;
    ImageView mBigIcon;

    /**
     * Inflates the panel with no root and adds it as the only child, then fills the description
     * view and the icon. The constructor calls it once, after reading the attributes.
     */
    void init(String aDescription, int aBigIconResourceId) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRootView = inflater.inflate(R.layout.accountinfo, null);
        addView(mRootView);
        mRichTextView = (RichTextView) mRootView.findViewById(R.id.description);
        // white with zero alpha, i.e. fully transparent
        mRichTextView.setBackgroundColor(0x00FFFFFF);
        mRichTextView.setText(aDescription);
        mBigIcon = (ImageView) mRootView.findViewById(R.id.icon);
        mBigIcon.setImageResource(aBigIconResourceId);
    }

    public AccountInfo(Context aContext, AttributeSet aAttrs) {
        super(aContext, aAttrs);
        TypedArray a = aContext.getTheme().obtainStyledAttributes(aAttrs, R.styleable.AccountIntro, 0, 0);
        // Index 1 of the styleable holds the description and index 0 the icon. A missing icon
        // falls back to the vault drawable, and a missing description yields null.
        String description = a.getString(1);
        int bigIconId = a.getResourceId(0, R.drawable.onboarding_account_big_vault_icon);
        a.recycle();
        init(description, bigIconId);
    }
}
