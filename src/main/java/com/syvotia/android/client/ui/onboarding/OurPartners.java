/*
 * Shows the partner consent layout. Its accept and decline buttons record an AGREE or DECLINE
 * choice and then trigger the host Activity's back handling, so the choice can be read through
 * getAgreement. If neither button is pressed, the state stays UNDECIDED.
 */
package com.syvotia.android.client.ui.onboarding;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.syvotia.android.client.R;

public class OurPartners extends FrameLayout {

    State mState = State.UNDECIDED;
    public enum State
    {
        UNDECIDED,
        AGREE,
        DECLINE
    }

    public OurPartners(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated layout is added as the only child, and the findViewById lookups below
        // search it.
        addView(inflater.inflate(R.layout.our_partners, null));

        findViewById(R.id.accept_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mState = State.AGREE;
                   ((Activity)getContext()).onBackPressed();
            }
        });
        findViewById(R.id.decline_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mState = State.DECLINE;
                ((Activity)getContext()).onBackPressed();
            }
        });
    }

    public State getAgreement()
    {
        return mState;
    }
}
