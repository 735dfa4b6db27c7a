/*
 * Drives the contacts screen and its merge flow. onCreateView stacks one PeopleView per sort key
 * in a FrameLayout and leaves only the current one visible. In selection mode, clickPerson toggles
 * contacts in mSelected, which maps each id to a prepared MergeContactItemView row, and mirrors
 * the check mark across all three views. With two or more selected, the select bar opens a merge
 * dialog that lists those rows. Choosing one left and one right checkbox across the rows fills
 * mLeftChecked and mRightChecked. Once both are set, OK runs mergeContacts, which sends a
 * MergeContactRequest and, on an "ok" reply, refreshes the lists and clears the selection.
 */
package com.syvotia.android.client.ui.deets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.PendingPresleyStringRequest;
import com.syvotia.android.client.R;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.MergeContactsView;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.ZynappButton;
import com.syvotia.android.client.ui.ZynappStyle;
import com.syvotia.android.client.ui.wheelviewv2.WheelViewV2;

import java.util.HashMap;

import org.json.JSONObject;

public class PeopleViewController extends DeetViewController {

	@Override
    protected int getTitle() {
        return R.string.title_contacts;
    }

	@Override
	public String getContentDisplayValue() {
		return null;
	}

	@Override
	public String getContentProperty(String name) {
		return null;
	}

	@Override
	protected PQFActivity.ViewControllerType getType() {
		return PQFActivity.ViewControllerType.PEOPLE;
	}

	@Override
	public View onCreateView( LayoutInflater inflater) {
		// Rebuilt on each call, so views from an earlier creation drop out of the map.
		mViews = new HashMap<String, DeetView>();
		mRootView = new FrameLayout(getContext());
		mRootView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		String[] sortTypes = getSubmenuStrings();
		// All three views are created up front and hidden; onSubMenuChanged later flips visibility
		// between them.
		for (String sortType : sortTypes) {
			PeopleView tv = new PeopleView(getContext(), sortType, this);
			tv.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			tv.setVisibility(View.INVISIBLE);
			mViews.put(sortType, tv);
			((ViewGroup)mRootView).addView(tv);
		}
		mViews.get(getSortOrder()).setVisibility(View.VISIBLE);
        return mRootView;
	}

	protected void mergeContacts() {

		getActivity().mTitle.setAllCaps(false);
		// Counts every selected contact, not just the two chosen in the dialog.
		getActivity().mTitle.setText(String.format("Merging %d contacts...", mSelected.size()));
		String mergeIds = getSelectedIdsAsCommaDelimitedList();
		String leftId = mLeftChecked;
		String rightId = mRightChecked;
		
		// The order is ids, right, left, and getUri turns these into path segments in that order:
		// with ids "7,9", right "9" and left "7", the path ends /7,9/9/7.
		String[] parms = new String[] { mergeIds, rightId, leftId };


        com.android.volley.Response.Listener<String> listener = new com.android.volley.Response.Listener<String>() {
			public void onResponse(String response) {
				// Only a body equal to "ok", ignoring case, counts as success; any other reply is
				// dropped without feedback.
				if("ok".equalsIgnoreCase(response)) {
					
					// Skips the UI update when the screen is no longer shown.
					if(!isVisible()) {
						return;
					}

					if(mInSelectionMode) {
						PeopleViewController.this.getActivity().mTitle.setText(String.format("Merge contacts successful!"));
					}
					
					for (DeetView deets : mViews.values()) {
						deets.refresh();
					}

					// Clearing first leaves the size at 0, so the merge icon below dims to 0.5
					// here.
					mSelected.clear();
					PeopleViewController.this.getActivity().findViewById(R.id.merge_icon).setAlpha((mSelected.size() >= 2) ?  1.0f : 0.5f);
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			public void onErrorResponse(VolleyError volleyError) {
				Log.d("contactmerge", "error!");
				// The failure title appears only while the screen is visible and still in
				// selection mode.
				if(isVisible() && mInSelectionMode) {
					PeopleViewController.this.getActivity().mTitle.setText("Merge contacts failed!");
				}
			}
		};
		MergeContactRequest eventRequest = new MergeContactRequest(listener, error, parms);
		eventRequest.addToQueue();
	}

    String getSelectedIdsAsCommaDelimitedList() {
		String result = "";
    	// Joins keys in HashMap iteration order, not selection order: keys 7 and 9 build "7,9,"
    	// and the trailing comma is cut to give "7,9".
    	for (String id : mSelected.keySet()) {
    		result += id + ",";
    	}
    	// An empty map would give an end index of -1 and throw; the merge path reaches here only
    	// through the dialog, which opens with two or more selections.
    	return result.substring(0, result.length()-1);
    }

	@Override
	protected void selectionMode() {
		// Selections are dropped on each mode change, and every view gets the mode flag as it
		// stands after the superclass call.
		super.selectionMode();
		mSelected.clear();
		for (DeetView deets : mViews.values()) {
			deets.setSelectionMode(mInSelectionMode);
		}
		// Hides the other toolbar actions so the merge icon is the only one of these left showing.
		getActivity().findViewById(R.id.topics_share_button).setVisibility(View.GONE);
		getActivity().findViewById(R.id.topics_edit_button).setVisibility(View.GONE);
		getActivity().findViewById(R.id.topics_save_button).setVisibility(View.GONE);
		getActivity().findViewById(R.id.topics_delete_button).setVisibility(View.GONE);
		getActivity().findViewById(R.id.merge_icon).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.feed_select_share_icon).setVisibility(View.GONE);
		getActivity().findViewById(R.id.feed_select_create_icon).setVisibility(View.GONE);
		getActivity().findViewById(R.id.feed_select_tag_icon).setVisibility(View.GONE);
		getActivity().findViewById(R.id.feed_select_hide_icon).setVisibility(View.GONE);

		View mergeIcon = getActivity().findViewById(R.id.merge_icon);
		mergeIcon.setVisibility(View.VISIBLE);
		// Dimmed until two contacts are selected, the same rule clickPerson applies.
		mergeIcon.setAlpha(0.5f);

		// Setting the listener again replaces the earlier one, so repeated mode changes do not
		// stack handlers.
		getActivity().findViewById(R.id.select_button_bar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mInSelectionMode) {
					// With fewer than two selections, a tap does nothing.
					if(mSelected.size() >= 2) {
						final MergeContactsView mergeView = (MergeContactsView)getActivity().findViewById(R.id.merge_contacts_view);
						
						TextView summary = (TextView) mergeView.findViewById(R.id.merge_contacts_text_summary);
						summary.setTypeface(ZynappStyle.FontSemiBold());
						summary.setText(String.format("%d contacts selected", mSelected.size()));

						TextView helpText = (TextView)mergeView.findViewById(R.id.merge_contacts_help_text);
						helpText.setTypeface(ZynappStyle.FontRegular());

						View closeButton = (View) mergeView.findViewById(R.id.merge_contacts_close_button);

						TextView mergeText = (TextView)mergeView.findViewById(R.id.merge_contacts_merge_text);
						mergeText.setTypeface(ZynappStyle.FontRegular());
						
						// Kept in a field so the row checkbox handlers can change its alpha; 0.3
						// marks it as not ready.
						ok_button = (ZynappButton)mergeView.findViewById(R.id.merge_ok_button);
						ok_button.setAlpha(0.3f);
						ok_button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Alpha doubles as the enabled flag: only 1.0, which is set once
								// both a left and a right contact are chosen, lets the merge run.
								if(v.getAlpha() == 1.0f) {
									mergeView.setVisibility(View.GONE);
									mergeContacts();
								}
							}
						});

						ZynappButton cancel_button = (ZynappButton) mergeView.findViewById(R.id.merge_cancel_button);
						
						insideScroll = (LinearLayout)mergeView.findViewById(R.id.merge_contacts_insidescroll);
						// The rows are the same objects stored in mSelected, so old children are
						// removed before the rows are added again; a view cannot be added while it
						// still has a parent.
						insideScroll.removeAllViews();
						
						// alternate row background colours
						int color = 0xFFFFFFFF;
						for (Object itemView : mSelected.values()) {
							((MergeContactItemView)itemView).mColor = color;
							insideScroll.addView((MergeContactItemView) itemView);
							// Rows alternate in colour: the first is white, the second 0xFFF0F0F0
							// and the third white again.
							color = (color == 0xFFFFFFFF) ? 0xFFF0F0F0 : 0xFFFFFFFF;
						}
						
						cancel_button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mergeView.setVisibility(View.GONE);
							}
						});
						
						closeButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mergeView.setVisibility(View.GONE);
							}
						});
						mergeView.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}
	
	/**
	 * One row in the merge dialog. It paints its own background, a dark vertical bar and an avatar
	 * circle or bitmap. It splits into a left tap area on the avatar side and a right one on the
	 * name side, each tied to its checkbox.
	 */
	class MergeContactItemView extends FrameLayout {

		TextView mFullName;
		TextView mDetails;
		Paint mPaint = new Paint();
		float linePos;
		View mLeftView;
		View mRightView;
		float circle_x;
		float circle_y;
		float circle_radius;
		CheckBox mLeftCheckBox;
		CheckBox mRightCheckBox;
		int mColor;
		Bitmap mBitmap;
		String mId;
		TextView mAbbreviatedName;

		/**
		 * Copies what the row needs from a list item; the abbreviation shows only when there is no
		 * bitmap.
		 */
		void bind(DeetView.ItemView iv) {
			mBitmap = iv.mBitmap;
			mId = iv.mItem.mId;
			mAbbreviatedName.setText(iv.mAbbreviatedName.getText().toString());
			mAbbreviatedName.setVisibility(((mBitmap == null) ? VISIBLE : GONE));
			mFullName.setText(iv.mItem.mFullName);
			// Phones come first, then emails, each ending in a newline: two phones and one email
			// give three lines, the most mDetails shows.
			String details = "";
			if(iv.mItem.mPhones != null) {
				for (String phone : iv.mItem.mPhones) {
					details += phone + "\n";
				}
			}
			if(iv.mItem.mEmails != null) {
				for (String email : iv.mItem.mEmails) {
					details += email + "\n";
				}
			}
			mDetails.setText(details);
			setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) ImageUtils.pxFromDp(100)));
		}

		/**
		 * Takes this row's id as the left choice when its box is checked and unchecks the left box
		 * on every other row. It then rescans all rows for the checked right box to refill
		 * mRightChecked, so at most one left choice exists and both fields match the boxes.
		 */
		void doLeftCheck() {
			mLeftChecked = mLeftCheckBox.isChecked() ? mId : null;
			mRightChecked = null;
			for(int i=0;i<insideScroll.getChildCount();i++) {
				MergeContactItemView other = (MergeContactItemView)insideScroll.getChildAt(i);
				if(other.mRightCheckBox.isChecked()) {
					mRightChecked = other.mId;
				}
				if(other != this) {
					other.mLeftCheckBox.setChecked(false);
				}
			}
			ok_button.setAlpha(mLeftChecked != null && mRightChecked != null ? 1.0f : 0.3f);
		}

		/**
		 * Mirror of doLeftCheck for the right column.
		 */
		void doRightCheck() {
			mRightChecked = mRightCheckBox.isChecked() ? mId : null;
			mLeftChecked = null;
			for(int i=0;i<insideScroll.getChildCount();i++) {
				MergeContactItemView other = (MergeContactItemView)insideScroll.getChildAt(i);
				if(other.mLeftCheckBox.isChecked()) {
					mLeftChecked = other.mId;
				}
				if(other != this) {
					other.mRightCheckBox.setChecked(false);
				}
			}
			ok_button.setAlpha(mLeftChecked != null && mRightChecked != null ? 1.0f : 0.3f);
		}

		MergeContactItemView(Context context) {
			super(context);

			// Added first so the checkboxes and texts lie above these tap areas; a tap elsewhere
			// on either half toggles that side's box and runs the same check logic.
			mLeftView = new View(context);
			addView(mLeftView);
			mRightView = new View(context);
			addView(mRightView);
			
			mLeftView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mLeftCheckBox.setChecked(!mLeftCheckBox.isChecked());
					doLeftCheck();
				}
			});

			mRightView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mRightCheckBox.setChecked(!mRightCheckBox.isChecked());
					doRightCheck();
				}
			});

	    	mAbbreviatedName = new TextView(context);
	    	mAbbreviatedName.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    	mAbbreviatedName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
	    	mAbbreviatedName.setTextColor(0xFFFFFFFF);
	    	mAbbreviatedName.setTypeface(ZynappStyle.FontSemiBold());
	    	addView(mAbbreviatedName);

			mLeftCheckBox = new CheckBox(context);
			mLeftCheckBox.setBackground(ContextCompat.getDrawable(context, R.drawable.contacts_checkbox_selector));
			mLeftCheckBox.setButtonDrawable(null);
			// A CheckBox toggles itself before its click listener runs, so doLeftCheck sees the
			// new state.
			mLeftCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doLeftCheck();
				}
			});
			addView(mLeftCheckBox);

			mRightCheckBox = new CheckBox(context);
			mRightCheckBox.setBackground(ContextCompat.getDrawable(context, R.drawable.contacts_checkbox_selector));
			mRightCheckBox.setButtonDrawable(null);
			mRightCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doRightCheck();
				}
			});
			addView(mRightCheckBox);

	    	mFullName = new TextView(context);
	    	mFullName.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    	mFullName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
	    	mFullName.setTextColor(0xFF7CB93C);
	    	mFullName.setMaxLines(1);
	    	mFullName.setTypeface(ZynappStyle.FontRegular());
	    	addView(mFullName);

	    	mDetails = new TextView(context);
	    	mDetails.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    	mDetails.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
	    	mDetails.setTextColor(0xFF36314C);
	    	mDetails.setTypeface(ZynappStyle.FontRegular());
	    	mDetails.setMaxLines(3);
	    	addView(mDetails);
		}

		/**
		 * Paints before super.dispatchDraw so the child views appear on top, using the circle and
		 * line positions set in onLayout. A row without an id draws a faint circle.
		 */
		@Override
		protected void dispatchDraw(Canvas canvas) {
			mPaint.setColor(mColor);
			canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
			mPaint.setColor(0xFF36314C);
			canvas.drawRect(linePos, 0, linePos + ImageUtils.pxFromDp(4.0f), getHeight(), mPaint);
			mPaint.setColor(mId == null ? 0x307CB93C : 0xFF7CB93C);
			if(mBitmap == null) {
				canvas.drawCircle(circle_x, circle_y, circle_radius, mPaint);
			}
			else {
				canvas.drawBitmap(mBitmap, circle_x-circle_radius, circle_y-circle_radius, mPaint);
			}
			super.dispatchDraw(canvas);
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			// Worked example at a height of 100 px: g = 12, radius = 38, linePos = 100 and the
			// circle centre is (50, 50). The left tap area spans 0..100, and the right one starts
			// after the 4dp bar.
			int g = (int) (getHeight() * 0.125f);
			mLeftCheckBox.layout(g, g, g + (int)ImageUtils.pxFromDp(25), g + (int)ImageUtils.pxFromDp(25));
			circle_radius = 0.5f * (getHeight() - 2 * g);
			linePos = g * 2 + 2 * circle_radius;
			mRightCheckBox.layout((int)(ImageUtils.pxFromDp(4) + linePos + g), g, (int)(ImageUtils.pxFromDp(4) + linePos + g + ImageUtils.pxFromDp(25)), g + (int)ImageUtils.pxFromDp(25));
			mLeftView.layout(0, 0, (int)linePos, getHeight());
			mRightView.layout((int)(ImageUtils.pxFromDp(4) + linePos), 0, getWidth(), getHeight());
			
			circle_x = g + circle_radius;
			circle_y = getHeight() * 0.5f;

			// Centres the abbreviation on the avatar circle using the measured sizes.
			float nameWidth = mAbbreviatedName.getMeasuredWidth();
			float nameHeight = mAbbreviatedName.getMeasuredHeight();
			float nameX = circle_x - 0.5f * nameWidth;
			float nameY = circle_y - 0.5f * nameHeight;
			mAbbreviatedName.layout((int)(nameX), (int)(nameY), (int)(nameX + nameWidth), (int)(nameY + nameHeight));

			float fullNameWidth = mFullName.getMeasuredWidth();
			float fullNameHeight = mFullName.getMeasuredHeight();
			// The name sits to the right of the right checkbox, centred on it vertically; the
			// details start below that checkbox at its left edge.
			float fullNameX = mRightCheckBox.getRight() + ImageUtils.pxFromDp(4);
			float fullNameY = 0.5f * (mRightCheckBox.getTop() + mRightCheckBox.getBottom()) - 0.5f * fullNameHeight;
			mFullName.layout((int)(fullNameX), (int)(fullNameY), (int)(fullNameX + fullNameWidth), (int)(fullNameY + fullNameHeight));

			float detailsWidth = mDetails.getMeasuredWidth();
			float detailsHeight = mDetails.getMeasuredHeight();
			float detailsX = mRightCheckBox.getLeft();
			float detailsY = mRightCheckBox.getBottom();
			mDetails.layout((int)(detailsX), (int)(detailsY), (int)(detailsX + detailsWidth), (int)(detailsY + detailsHeight));
		}
	}
	
	@Override
	protected MenuItemInfo[] getMenuItems() {
		// The same item id serves both states; only the icon and the final number differ.
		if(mInSelectionMode) {
			return new MenuItemInfo[] {
					new MenuItemInfo(R.id.selection_mode, R.drawable.mapviewcloseicon, "Select", 1.0f)
			};
		}
		else return new MenuItemInfo[] {
				new MenuItemInfo(R.id.selection_mode, R.drawable.select_button, "Select", 1.5f)
		};
			
	}

	@Override
	public void onDrillDownClick(JSONObject[] filter) {
		// Records the drill-down after the superclass handling, with the flag false for short
		// clicks and true for long clicks.
		super.onDrillDownClick(filter);
		Mixpanel.trackFilter(this.getContext(), "taglist", false,  "contacts");
	}

	@Override
	public void onDrillDownLongClick(JSONObject[] filter, WheelViewV2.Content content) {
		super.onDrillDownLongClick(filter, content);
		Mixpanel.trackFilter(this.getContext(), "taglist", true,  "contacts");
	}
	
	@Override
	void clickPerson(DeetView.ItemView iv) {
		// Items without an id cannot be selected.
		if(iv.mItem.mId == null) {
			return;
		}
		// Toggles the contact: a known id is removed, and a new one gets a fresh row bound to this
		// item. Every view is told, so the mark shows under every sort order.
		if(mSelected.get(iv.mItem.mId) != null) {
			mSelected.remove(iv.mItem.mId);
			for (DeetView deets : mViews.values()) {
				deets.setChecked(iv.mItem.mId, false);
			}
		}
		else {
			MergeContactItemView mitm = new MergeContactItemView(getContext());
			mitm.bind(iv);
			mSelected.put(iv.mItem.mId, mitm);
			for (DeetView deets : mViews.values()) {
				deets.setChecked(iv.mItem.mId, true);
			}
		}
		getActivity().findViewById(R.id.merge_icon).setAlpha((mSelected.size() >= 2) ?  1.0f : 0.5f);
		if(mSelected.size() == 0) {
			getActivity().mTitle.setText("Select");
		}
		else {
			// One selection reads "1 contact selected" and three read "3 contacts selected"; none
			// restores "Select".
			getActivity().mTitle.setText(String.format("%d contact%s selected", mSelected.size(), (mSelected.size() > 1) ? "s" : ""));
		}
	}

    class MergeContactRequest extends PendingPresleyStringRequest {
        public MergeContactRequest(com.android.volley.Response.Listener<String> responseListener, com.android.volley.Response.ErrorListener errorListener, String[] parameters) {
            super(responseListener, errorListener, parameters);
        }

        /**
         * The path is mergecontacts, the user id and the three arguments in order; only the first
         * is added as already encoded, and appendPath percent-encodes the other two.
         */
        @Override
        public String getUri(String user_id) {
            // the id list is already comma-delimited, so it is appended encoded
            String uri = Uri.parse(getDarcyUrl())
                    .buildUpon()
                    .appendPath("mergecontacts")
                    .appendPath(user_id)
                    .appendEncodedPath(presleyArguments[0])
                    .appendPath(presleyArguments[1])
                    .appendPath(presleyArguments[2])
                    .build().toString();
            return uri;
        }
    }
}
