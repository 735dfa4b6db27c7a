/*
 * Contact list variant of DeetView that supplies its empty-state text, index route, request
 * parameters and green accent colour.
 */
package com.syvotia.android.client.ui.deets;

import android.content.Context;

public class PeopleView extends DeetView {
	@Override
	String getNoResultsText() {
		return "No Contacts";
	}

	@Override
	String getIndexRequestRoute() {
		return "getpersonindex";
	}

	@Override
	String[] getDeetJsonRequestParams(int offset, int limit, String sorting, String filter) {
		// The filter argument is ignored and the third slot is always empty.
		return new String[] {"who", "list", "", String.valueOf(offset), String.valueOf(limit), sorting};
	}

	@Override
	int getMainViewColor() {
		return 0xFF7CB93C;
	}

	public PeopleView(Context context, String sortOrder, DeetViewController viewController) {
        super( context, sortOrder, viewController);
    }
}
