/*
 * A frame layout that shows terms text in a web view, with an optional title, icon and
 * accept/decline buttons, and records which button the user pressed. Both constructors funnel into
 * init, which inflates the layout, fills in whichever optional parts were supplied and wires the
 * buttons. A button press stores the choice and then triggers the hosting activity's back
 * handling, so the view's context must be an Activity. getAgreement stays UNDECIDED until a button
 * is pressed.
 */
package com.syvotia.android.client.ui.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvotia.android.client.R;

public class TermsAndConditions extends FrameLayout
{
    private WebView mWebView;
    public enum     State
    {
        UNDECIDED,
        AGREE,
        DECLINE
    }
    State   mState = State.UNDECIDED;
    public TermsAndConditions(Context context)
    {
        super(context);
        // With no attributes the title, icon and URL steps are skipped and the button row is
        // hidden.
        init(null, -1, null, false);
    }

    public TermsAndConditions(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.NavigationBarView,
                0, 0);
        // Attribute indices: title, icon, url, show buttons
        try
        {
            init(
                a.getString(28),
                a.getResourceId(29, -1),
                a.getString(30),
                a.getBoolean(27, false));
        }
        finally
        {
            // Recycling in finally returns the typed array even if init throws.
            a.recycle();
        }
    }

    public State getAgreement()
    {
        return mState;
    }

    public void loadUrl(String url)
    {
        mWebView.loadUrl(url);
    }

    void init(String title, int icon, String url, boolean showButtons)
    {

        LayoutInflater inflater =
                (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        addView(inflater.inflate(R.layout.termsandconditions, null));
        mWebView = (WebView)findViewById(R.id.webview);
        if (title != null)
        {
            TextView    tv = (TextView)findViewById(R.id.title);
            tv.setText(title);
        }
        if (icon != -1)
        {
            View        tv = findViewById(R.id.icon);
            tv.setBackgroundResource(icon);
        }
        if (url != null)
            loadUrl(url);
        // The listeners below are attached whether or not the row is visible.
        findViewById(R.id.button_layout).setVisibility(showButtons ? VISIBLE : GONE);
        findViewById(R.id.accept_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The state is set before going back so that code reading getAgreement after the
                // screen closes sees the choice.
                mState = State.AGREE;
                ((Activity)getContext()).onBackPressed();
            }
        });
        findViewById(R.id.decline_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                mState = State.DECLINE;
                ((Activity)getContext()).onBackPressed();
            }
        });

    }

}
