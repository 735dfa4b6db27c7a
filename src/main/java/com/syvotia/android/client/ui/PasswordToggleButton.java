/*
 * An image button that toggles a linked password field between masked and plain text. Each click
 * flips the checked flag, updates the field's transformation and refreshes the drawable state, so
 * a state_checked selector can change the image. setPasswordField applies the current state at
 * once, so a newly linked field starts masked.
 */
package com.syvotia.android.client.ui;

import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatImageView;

public class PasswordToggleButton extends AppCompatImageView {
    private final int[] DRAWABLE_STATE_CHECKED = new int[] { android.R.attr.state_checked };

    private EditText mPasswordField;
    private boolean mChecked = false;

    public PasswordToggleButton(final Context context, final AttributeSet attributeSet, final int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init();
    }

    public PasswordToggleButton(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public PasswordToggleButton(final Context context) {
        super(context);
        init();
    }

    public void init() {
        // mListener is a field initializer, which runs before the constructor body, so it is
        // already set here; replacing the click listener elsewhere would stop the toggling.
        setOnClickListener(mListener);
    }

    public void setPasswordField(final EditText editText) {
        mPasswordField = editText;
        refreshPasswordTransformation();
    }

    public void refreshPasswordTransformation() {
        if(mPasswordField != null) {
            // Each branch changes the field only when it disagrees with the flag, so repeated
            // calls leave an existing transformation alone.
            if(mChecked && hasPasswordTransformation()) {
                mPasswordField.setTransformationMethod(null);
            } else if(!mChecked && !hasPasswordTransformation()) {
                mPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        }
    }

    private boolean hasPasswordTransformation() {
        return mPasswordField != null
                && mPasswordField.getTransformationMethod() instanceof PasswordTransformationMethod;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        if (mChecked) {
            // Reserves room for the extra state before merging it into the returned array.
            final int[] drawableStates = super.onCreateDrawableState(extraSpace + DRAWABLE_STATE_CHECKED.length);
            mergeDrawableStates(drawableStates, DRAWABLE_STATE_CHECKED);
            return drawableStates;
        }
        else {
            return super.onCreateDrawableState(extraSpace);
        }
    }

    private OnClickListener mListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mChecked = !mChecked;
            refreshPasswordTransformation();
            refreshDrawableState();
        }
    };
}
