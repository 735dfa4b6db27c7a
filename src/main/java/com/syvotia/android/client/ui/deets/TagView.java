/*
 * Tag list variant of DeetView. It adds per-tag icons and a bold typeface for one tag name, on top
 * of its route, request parameters and blue accent colour.
 */
package com.syvotia.android.client.ui.deets;

import android.content.Context;
import android.graphics.Typeface;

import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.ZynappStyle;

public class TagView extends DeetView {
	@Override
	String getNoResultsText() {
		return "No Tags";
	}

	@Override
	String getIndexRequestRoute() {
		return "gettagindex";
	}


	@Override
	boolean hasDrawable() {
		return true;
	}

	/**
	 * Null is checked first because switching on a null string throws. Names that match no case
	 * fall past the switch: ("event", 2) gives the auto event icon, and ("place", 1) gives the
	 * plain tag icon.
	 */
	@Override
	int getDrawable(String name, int autotag) {
		if(name == null) {
			return R.drawable.tag_icon;
		}
		else {
			switch(name) {
			case "name":
			case "playlist": 
			case "artist": 
				return R.drawable.search_music_icon;
			case "person":  
				return (autotag == 2) ? R.drawable.tag_icon_contact_auto : R.drawable.tag_icon_person;
			case "event": 
				return (autotag == 2) ? R.drawable.tag_icon_event_auto : R.drawable.tag_icon_event;
			}
		}
		return (autotag == 2) ? R.drawable.tag_icon_auto : R.drawable.tag_icon;
	}

	@Override
	Typeface getTypeface(String name) {
		if (name != null && name.equals("tagmalte")) {
			return ZynappStyle.FontBold();
		}
		return ZynappStyle.FontRegular();
	}

	@Override
	String[] getDeetJsonRequestParams(int offset, int limit, String sorting, String filter) {
		// Sends a fixed "and" filter with no conjuncts; the filter argument is not used.
		return new String[] {"which", "list",  "{\"operation\":\"and\",\"conjuncts\":[]}", String.valueOf(offset), String.valueOf(limit), sorting};
	}

	@Override
	int getMainViewColor() {
		return 0xFF347591;
	}

	public TagView(Context context, String sortOrder, DeetViewController viewController) {
        super( context, sortOrder, viewController);
    }
}
