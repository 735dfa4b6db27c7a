package com.syvotia.android.client.dent.api19;

import android.accounts.Account;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import ezvcard.Ezvcard;
import ezvcard.VCard;

/**
 * Posts contact dents. The dent's content names the contact by its lookup key (see ContactDent);
 * the contact is read as a vCard from the contacts provider and streamed as jCard
 * (application/vcard+json).
 */
public class ContactDarcyHttpPostCaller extends StreamingDarcyHttpPostCaller {

    public ContactDarcyHttpPostCaller(String darcyUrl, Account account) {
        super(darcyUrl, account);
    }

    @Override
    protected InputStream getDentContentInputStream(Context context, String lookupKey) throws IOException {
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
        VCard vcard;
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException(uri.toString());
        }
        try {
            vcard = Ezvcard.parse(in).first();
        } finally {
            in.close();
        }
        if (vcard == null) {
            throw new IOException("no vCard for contact " + lookupKey);
        }
        return new ByteArrayInputStream(Ezvcard.writeJson(vcard).go().getBytes("UTF-8"));
    }
}
