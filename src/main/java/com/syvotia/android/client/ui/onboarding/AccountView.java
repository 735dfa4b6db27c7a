/*
 * Builds the onboarding screen for creating an account, logging in and resetting a password by
 * inflating one layout and exposing its widgets as public fields for other code to drive. init
 * runs from the constructor and wires the click handlers. The terms and partners texts open their
 * full-screen views and hide the navigation bar, which is looked up only once the view is attached
 * to a window. A hidden tap sequence reveals the server and Mixpanel settings, and editing the
 * server address pings that server and brightens its icon on a good reply.
 */
package com.syvotia.android.client.ui.onboarding;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.syvotia.android.client.AbstractSimpleHttpWorker;
import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.PasswordToggleButton;
import com.syvotia.android.client.ui.ZynappActivity;
import com.syvotia.android.client.ui.ZynappButton;
import com.syvotia.android.client.ui.apps.ProviderSettingsActivity;

import java.io.IOException;

public class AccountView extends FrameLayout {
    View mViewGroup;
    public CheckBox mMixPanel;
    public LinearLayout mCreateLayout;
    public LinearLayout mLoginLayout;
    public LinearLayout mResetLayout;
    public LinearLayout mPasswordLayout;
    public EditText mEditText_mailAddress;
    public EditText mEditText_password;
    public EditText mEditText_server;
    public ZynappButton mCreateAccount1Button;
    public ZynappButton mResetPasswordButton;
    public ZynappButton mLogin2;
    public NavigationBarView mNavigationBar;
    public TACCheckBox mPrivacyPolicyAndTermsAndConditionsCheckBox;
    public TACCheckBox mPartnersCheckBox;
    public TermsAndConditions mPrivacyPolicyAndTermsAndConditionsView;
    public OurPartners mPartnersView;

    int mServerDialogEasterEgg;
    AttributeSet mAttributeSet;

    public AccountView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        mAttributeSet = attributeSet;
        init();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The navigation bar is a sibling, found through the parent. Until attachment this field
        // is null, so the terms and partners click handlers must not fire before then.
        mNavigationBar = (NavigationBarView) ((ViewGroup) getParent()).findViewById(R.id.navigationbar);
    }

    /**
     * Posting to the parent defers the work until after layout, when the hit rect has real bounds,
     * and the rect then grows 100 pixels on each side. A parent holds a single TouchDelegate, so
     * if both checkboxes share one parent the second call replaces the first.
     */
    void expandHitArea (View aView) {
        final View viewFinal = aView;
        final View parent = (View) aView.getParent();
        parent.post( new Runnable() {
            public void run() {
                Rect r = new Rect();
                viewFinal.getHitRect(r);

                r.top -= 100;
                r.left -= 100;
                r.bottom += 100;
                r.right += 100;

                parent.setTouchDelegate(new TouchDelegate(r, viewFinal));
            }
        } );
    }

    void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mViewGroup = inflater.inflate(R.layout.ob_create_login_account, null);
        // Inflating with a null root drops the layout's own size attributes, so width and height
        // are set here: full width, with height fitting the content.
        mViewGroup.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        addView(mViewGroup);
        mCreateLayout = (LinearLayout) mViewGroup.findViewById(R.id.account1);
        mLoginLayout = (LinearLayout) mViewGroup.findViewById(R.id.account2);
        mResetLayout = (LinearLayout) mViewGroup.findViewById(R.id.resetpassword);
        mPasswordLayout = (LinearLayout) mViewGroup.findViewById(R.id.password_layout);
        mEditText_mailAddress = (EditText) mViewGroup.findViewById(R.id.mail_address);
        mEditText_password = (EditText) mViewGroup.findViewById(R.id.password);
        PasswordToggleButton passwordToggle = (PasswordToggleButton) mViewGroup.findViewById(R.id.password_show_toggle);
        // The show-password toggle is bound only when both views exist in the inflated layout.
        if (null != mEditText_password && null != passwordToggle) {
            passwordToggle.setPasswordField(mEditText_password);
        }
        mCreateAccount1Button = (ZynappButton) mViewGroup.findViewById(R.id.createaccount1);
        mResetPasswordButton = (ZynappButton) mViewGroup.findViewById(R.id.resetpasswordbutton);
        mLogin2 = (ZynappButton) mViewGroup.findViewById(R.id.login2);

        mViewGroup.findViewById(R.id.iaccepttandctext).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mPrivacyPolicyAndTermsAndConditionsView.setVisibility(VISIBLE);
                mNavigationBar.setVisibility(GONE);
            }
        });
        mViewGroup.findViewById(R.id.iacceptprivacytext).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mPartnersView.setVisibility(VISIBLE);
                mNavigationBar.setVisibility(GONE);
            }
        });
        // Searched from this view, which reaches into the inflated child. These are assigned after
        // the listeners above, which only read them on a later click.
        mPrivacyPolicyAndTermsAndConditionsView = (TermsAndConditions) findViewById(R.id.tandcwebview);
        mPartnersView = (OurPartners) findViewById(R.id.ourpartners);
        mPrivacyPolicyAndTermsAndConditionsCheckBox = (TACCheckBox) mViewGroup.findViewById(R.id.termsandconditionscheck);
        mPartnersCheckBox = (TACCheckBox) mViewGroup.findViewById(R.id.partnerscheck);

        expandHitArea(mPrivacyPolicyAndTermsAndConditionsCheckBox);
        expandHitArea(mPartnersCheckBox);

        // Hidden settings: with the easter egg typed as mail address, repeated taps
        // on the info area toggle the server and Mixpanel options.
        mViewGroup.findViewById(R.id.account_info).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String easterEgg = "easteregg";
                if (!mEditText_mailAddress.getText().toString().equals(easterEgg)) return;
                View serverLayout = mViewGroup.findViewById(R.id.server_address_layout);
                View mixpanelLayout = mViewGroup.findViewById(R.id.mixpanel_layout);
                // The counter only advances while the mail field holds the trigger text. Both
                // layouts show when the count mod 12 is 10 or 11: taps 10 and 11 reveal them, tap
                // 12 hides them (remainder 0), and taps 22 and 23 reveal them again.
                mServerDialogEasterEgg++;
                serverLayout.setVisibility(9 < (mServerDialogEasterEgg % 12) ? VISIBLE : GONE);
                mixpanelLayout.setVisibility(9 >= (mServerDialogEasterEgg % 12) ? GONE : VISIBLE);
            }
        });
        mEditText_server = (EditText) mViewGroup.findViewById(R.id.server_address);
        mEditText_server.setBackground(null);
        mEditText_server.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                final String text = s.toString();
                // Each edit dims the icon to a quarter opacity and pings the new address. The text
                // is captured so the response can be matched against the field later.
                mViewGroup.findViewById(R.id.server_icon).setAlpha(0.25f);
                ZynappActivity.pingDarcy(s.toString(), new AbstractSimpleHttpWorker.HttpCallback() {
                    @Override
                    public void onResponse(AbstractSimpleHttpWorker aCaller, String anHtmlResponse, int anResponseCode) {
                        if (anResponseCode == 200 && anHtmlResponse.equals("OK")) {
                            // Only a 200 response with body OK for the text still in the field
                            // restores full opacity. Replies for older text are ignored, and the
                            // icon stays dimmed.
                            if (mEditText_server.getText().toString().equals(text)) {
                                mViewGroup.findViewById(R.id.server_icon).setAlpha(1.0f);
                            }
                        }
                    }

                    @Override
                    public void onIOException(IOException e) {
                        Log.d("ONBO", "exception!");
                    }
                });
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Setting the default address fires the watcher above, so a first ping starts during init.
        mEditText_server.setText("https://backend.example:8443/Darcy");

        mMixPanel = (CheckBox) mViewGroup.findViewById(R.id.mixpanel_checkbox);
        View mixpanelId = mViewGroup.findViewById(R.id.mixpanel_id);
        mixpanelId.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the mixpanel_id view flips the checkbox.
                mMixPanel.setChecked(!mMixPanel.isChecked());
            }
        });

        switch (ProviderSettingsActivity.mMode) {
            case FULL_FREE_ONBOARDING:
                break;
        }
        // The partners row is hidden in every mode once setup finishes.
        findViewById(R.id.partners_layout).setVisibility(GONE);
    }
}
