package com.syvotia.android.client.dent.api19;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.syvotia.android.client.dent.AbstractDentJsonFormatter;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Formats ContactsContract.Contacts rows. Like ImageDent's file path, the content is only a
 * reference, the contact's lookup key: ContactDarcyHttpPostCaller reads the contact and sends it
 * as jCard.
 */
public class ContactDent extends AbstractDentJsonFormatter {

    public ContactDent(Context ctx, String pkg) {
        super(ctx, pkg);
    }

    @Override
    public String getMimeType() {
        return "application/vcard+json";
    }

    @Override
    protected Set<Mapping> getDeetMapping() {
        // Name, numbers and addresses are all in the jCard itself.
        return new HashSet<>();
    }

    @Override
    protected String createDentContent(Context ctx, Cursor cursor, JSONObject jo) {
        return (String) getCursorColumnValue(cursor, ContactsContract.Contacts.LOOKUP_KEY);
    }
}
