/*
 * Collects an Apple ID and password in a dialog fragment, shown as soon as the handler is built.
 * Pressing OK marks the dialog as confirmed and starts ProviderSettingsActivity. onSendCredentials
 * then reads both fields once and puts them as credentials, clearing the flag so repeated calls
 * add nothing.
 */
package com.syvotia.android.client.providerauthenticators;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.syvotia.android.client.AbstractSimpleHttpWorker;
import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.ZynappActivity;
import com.syvotia.android.client.ui.apps.ProviderSettingsActivity;

public class IcloudOnboardingDialog extends AbstractAuthenticationHandler{
    /**
     * onSendCredentials reads this dialog's fields directly; they are only non-null once
     * onCreateDialog has run.
     */
    IcloudCredentialDialog mDialog;
    public static class IcloudCredentialDialog extends DialogFragment{
        private EditText mAddress;
        private EditText mPassword;
        /**
         * Set only by the OK button; cancelling leaves it false, so onSendCredentials does
         * nothing.
         */
        private boolean mUserConfirmed = false;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LayoutInflater i = getActivity().getLayoutInflater();
            View v = i.inflate(R.layout.icloud_credential_dialog, null);
            mAddress = (EditText) v.findViewById(R.id.apple_id);
            mPassword = (EditText) v.findViewById(R.id.icloud_password);
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.icloud_onboarding_title)
                    .setView(v)
                    .setPositiveButton(android.R.string.ok,
                           new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    mUserConfirmed = true;
                                    // A negative request code makes startActivityForResult behave
                                    // like startActivity, so no result comes back.
                                    getActivity().startActivityForResult(new Intent(getActivity(), ProviderSettingsActivity.class), -1);

                                }
                            }
                    )
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
    }


    public IcloudOnboardingDialog(AbstractSimpleHttpWorker.HttpCallback callback, String providerName, String providerDisplayName, int providerType){
        super(callback, providerName, providerDisplayName, providerType);
        mDialog = new IcloudCredentialDialog();
        // Shown through the main activity's fragment manager under the tag icloudOnboarding.
        mDialog.show(ZynappActivity.getInstance().getFragmentManager(), "icloudOnboarding");
    }

    @Override
    public void onSendCredentials() {
        if(!mDialog.mUserConfirmed)
            return;
        // Reset first so that each confirmation yields one set of credentials.
        mDialog.mUserConfirmed = false;
        putCredential("credential_type", 5);
        putCredential("apple_id", mDialog.mAddress.getText());
        putCredential("password", mDialog.mPassword.getText());
    }

    @Override
    public void onActivityResult(int i, int i1, Intent intent) {
        // nothing to do
    }
}
