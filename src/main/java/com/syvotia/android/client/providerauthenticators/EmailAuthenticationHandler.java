/*
 * Collects mail account details in a dialog and posts them as credential type 4. The constructor
 * shows the dialog; OK sets the confirmation flag and starts ProviderSettingsActivity. A later
 * onSendCredentials reads the fields once for each confirmation.
 */
package com.syvotia.android.client.providerauthenticators;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.syvotia.android.client.AbstractSimpleHttpWorker;
import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.ZynappActivity;
import com.syvotia.android.client.ui.apps.ProviderSettingsActivity;

public class EmailAuthenticationHandler extends AbstractAuthenticationHandler
{
    /**
     * Created with the handler; its view fields stay null until onCreateDialog has run.
     */
    EmailAuthDialog mDialog = new EmailAuthDialog();

    public EmailAuthenticationHandler(AbstractSimpleHttpWorker.HttpCallback _callback, String providerName, String providerDisplayname, int providerId)
    {
        super(_callback, providerName, providerDisplayname, providerId);
        mDialog.show(ZynappActivity.getInstance().getFragmentManager(), "emailOnboarding");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {}

    @Override
    public void onSendCredentials()
    {
        if (!mDialog.mUserConfirmed)
            return;

        // Reset before posting, so one OK yields one post even if sendCredentials is called again.
        mDialog.mUserConfirmed = false;

        putCredential("credential_type", 4);
        putCredential("mail_address", mDialog.mAddress.getText().toString());
        putCredential("password", mDialog.mPassword.getText().toString());
        putCredential("host", mDialog.mHost.getText().toString());
        // The IMAP button maps to "imaps"; any other choice, including none (-1), gives "pop3".
        putCredential("store", mDialog.mStore.getCheckedRadioButtonId() == R.id.imap ? "imaps" : "pop3");
        execute();
    }

    public static class EmailAuthDialog extends DialogFragment
    {
        protected EditText mAddress, mPassword, mHost;
        protected RadioGroup mStore;
        /**
         * Set only by OK; cancel leaves it false, so onSendCredentials does nothing.
         */
        protected boolean mUserConfirmed;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            View view = getActivity().getLayoutInflater().inflate(R.layout.email_credential_dialog,null);
            mAddress = (EditText) view.findViewById(R.id.mail_address);
            mPassword = (EditText) view.findViewById(R.id.mail_password);
            mHost = (EditText) view.findViewById(R.id.host_name);
            mStore = (RadioGroup) view.findViewById(R.id.store);

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    mUserConfirmed = true;
                    // In Android, a negative request code makes startActivityForResult act like
                    // startActivity, so no result comes back.
                    getActivity().startActivityForResult(new Intent(getActivity(), ProviderSettingsActivity.class), -1);
                }
            };
            return new AlertDialog.Builder(getActivity()).setTitle(R.string.email_onboarding_title).setView(view).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, null).create();
        }
    }
}
