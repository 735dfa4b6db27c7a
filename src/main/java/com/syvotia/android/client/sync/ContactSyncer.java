package com.syvotia.android.client.sync;

import android.accounts.Account;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.dent.AbstractDentJsonFormatter;
import com.syvotia.android.client.dent.api19.ContactDarcyHttpPostCaller;
import com.syvotia.android.client.dent.api19.ContactDent;
import com.syvotia.android.client.dent.api19.DarcyHttpPostCaller;

/**
 * Syncs device contacts. Its preference key "contacts" enables it in shouldSync.
 */
public class ContactSyncer extends ContentProviderSyncer {


	public ContactSyncer(){
		// Rows are read by _ID and LOOKUP_KEY, with the most recently contacted first.
		super(ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY}, null, null,
				ContactsContract.Contacts.LAST_TIME_CONTACTED + " DESC");
	}
	public ContactSyncer(Uri contentUri, String[] projections, String selection,
			String[] selectionArgs, String sortOrder) {
		super(contentUri, projections, selection, selectionArgs, sortOrder);
	}

	@Override
	protected AbstractDentJsonFormatter createDentImpl(Context c,
			String providerType) {
		return new ContactDent(c, providerType);
	}

	@Override
	protected DarcyHttpPostCaller getHttpPostCaller(String darcyUrl,
			Account account) {
		return new ContactDarcyHttpPostCaller(darcyUrl, account);
	}
	
	@Override
	protected String getFriendlyName() {
		return "contacts";
	}
	
	
  @Override
  protected boolean isMobileDataPreventingUpload(Context context) {
    // Upload is blocked only when Wi-Fi is off and the "mobiledata" preference is not set.
    return !DarcyUtils.wifiConnected(context) && !isMobileDataEnabled(context) ;
  }

	@Override
	protected String getPreferenceKey() {
		return "contacts";
	}
}
