/*
 * Keeps one DeetView per sort key in mViews and shows only the one matching the chosen submenu
 * entry, so changing the sort order swaps visibility instead of rebuilding a list. The submenu
 * index picks both the label and the key. Subclasses fill mViews and handle clickPerson. When the
 * activity's top padding changes, the visible views are redrawn.
 */
package com.syvotia.android.client.ui.deets;

import android.view.View;
import android.widget.LinearLayout;

import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.PQFViewController;
import com.syvotia.android.client.ui.ZynappButton;

import java.util.HashMap;

public abstract class DeetViewController extends PQFViewController {
	HashMap<String, DeetView> mViews;
	LinearLayout insideScroll;
	String mLeftChecked;
	String mRightChecked;
	ZynappButton ok_button;

	@Override
	public Padding needsPadding() {
		return Padding.NONE;
	}

	@Override
	protected Object getState() {
		return null;
	}

	@Override
	protected void setState(Object state) {
	}

	@Override
	protected boolean hasCategoryFilter() {
		return false;
	}

	@Override
	protected boolean hasFilterLayout() {
		return true;
	}

	@Override
	protected Object[] getSubmenuOptions() {
		return new Object[] {"Common", "Latest", "All"};
	}
	
	@Override
	protected String[] getSubmenuStrings() {
		// Keys are index-aligned with getSubmenuOptions, so index 1 pairs "Latest" with "time".
		return new String[] {"count", "time", "alphabetic"};
	}

	HashMap<String, Object> mSelected = new HashMap<String, Object>();

	@Override
	public String getSubmenuString() {
		switch(mSubMenuOptionSelected) {
		case 1: return "latest";
		case 2: return "all";
		default: return "most common";
		}
	}
	
	/**
	 * Looks up the key by the submenu index, so 2 gives "alphabetic"; the index must stay within
	 * 0..2.
	 */
	protected String getSortOrder() {
		return getSubmenuStrings()[mSubMenuOptionSelected];
	}
	
	@Override
	protected void onSubMenuChanged() {
		for (DeetView view : mViews.values()) {
			view.setVisibility(View.INVISIBLE);
		}
		// mViews must hold a view for every key, or get returns null and this call throws.
		mViews.get(getSortOrder()).setVisibility(View.VISIBLE);
		mViews.get(getSortOrder()).refresh();
	}
	
	@Override
	public void fetchData() {
		for (DeetView view : mViews.values()) {
			view.refresh();
		}
	}

	@Override
	public void onFilterChanged() {

	}

	/**
	 * Starts at 0, so the first call with a non-zero padding triggers a redraw.
	 */
	int mOldPadding;
	@Override
	protected void paddingMayHaveChanged() {
		if(mOldPadding != PQFActivity.getInstance().mMainViewTopPadding) {
			mOldPadding = PQFActivity.getInstance().mMainViewTopPadding;
			for (DeetView view : mViews.values()) {
				if(view.getVisibility() == View.VISIBLE) {
					view.invalidate();
				}
			}
		}
	}

	abstract void clickPerson(DeetView.ItemView iv);

}
