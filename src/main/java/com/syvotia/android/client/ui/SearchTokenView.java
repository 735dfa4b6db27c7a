/*
 * Chip-like view group that lays out a square icon, a label and, in edit mode, a square delete
 * button in one row, with a fixed 3 dp padding around them. Measuring and layout both first
 * measure the label with no constraints, so the chip's size follows from the label's natural size.
 * setSearchToken picks the icon and background from the token's "name" and "category", sets the
 * label, stores the token as the view tag and then lays the children out at once.
 */
package com.syvotia.android.client.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.R;

import org.json.JSONObject;

public class SearchTokenView extends ViewGroup {

    View mIconView;
    TextView mTextView;
    View mDeleteTagButton;
    int mPaddingInPixels;
    boolean mEditMode;

    /**
     * Uses ZynappActivity.getInstance() as the context, so an activity of that class must already
     * have been constructed.
     */
    public static SearchTokenView create(JSONObject tag, boolean isFeed, boolean editMode) {
        SearchTokenView v = new SearchTokenView(ZynappActivity.getInstance());
        v.setTag(tag);
        v.setSearchToken(tag, isFeed, editMode);
        return v;
    }

    public SearchTokenView(Context context) {
        super(context);
        // pxFromDp converts 3 dp to pixels; the int cast drops any fraction.
        mPaddingInPixels = (int) ImageUtils.pxFromDp(3);
        init();
    }

    private void init() {
        mTextView = new TextView(getContext());
        mTextView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(mTextView);
        mIconView = new ImageView(getContext());
        addView(mIconView);

        // A plain View whose only content is its background drawable; setSearchToken makes it
        // visible only in edit mode.
        mDeleteTagButton = new View(getContext());
        addView(mDeleteTagButton);
        mDeleteTagButton.setBackgroundResource(R.drawable.tag_delete_tag_button);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        doLayout();
    }

    /**
     * Children sit left to right with padding p before each and at the top. The icon and delete
     * button are squares whose side is the label's measured height. Example with p = 3 and a 40 by
     * 20 label: icon 3..23, label 26..66, delete button 69..89, all starting at top 3.
     */
    void doLayout() {
        // A measure spec of 0 is UNSPECIFIED, so the label reports its natural unconstrained size.
        mTextView.measure(0, 0);
        mIconView.layout(mPaddingInPixels, mPaddingInPixels, mTextView.getMeasuredHeight() + mPaddingInPixels, mTextView.getMeasuredHeight() + mPaddingInPixels);
        int left = mIconView.getRight() + mPaddingInPixels;
        int top = mPaddingInPixels;

        mTextView.layout(left, top, left + mTextView.getMeasuredWidth(), top + mTextView.getMeasuredHeight());
        if (mEditMode) {
            left = mTextView.getRight() + mPaddingInPixels;
            top = mPaddingInPixels;
            mDeleteTagButton.layout(left, top, left + mTextView.getMeasuredHeight(), top + mTextView.getMeasuredHeight());
        }
    }

    /**
     * Label height plus padding above and below; with a 20 px label and p = 3 this is 26.
     */
    int calcMeasuredHeight() {
        return mTextView.getMeasuredHeight() + mPaddingInPixels * 2;
    }

    int calcMeasuredWidth() {
        // Padding, then the icon square with its trailing padding (calcMeasuredHeight), the label,
        // and in edit mode the button plus trailing padding. With a 40 by 20 label and p = 3: 3 +
        // 26 + 40 = 69, plus 23 = 92 in edit mode, which is the layout's rightmost edge 89 plus
        // padding.
        return mPaddingInPixels + calcMeasuredHeight() + mTextView.getMeasuredWidth() + (mEditMode ? calcMeasuredHeight() - mPaddingInPixels : 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's constraints entirely and reports the size derived from the label.
        mTextView.measure(0, 0);
        setMeasuredDimension(calcMeasuredWidth(), calcMeasuredHeight());
    }

    public void setSearchToken(JSONObject tag, boolean isFeed, boolean editMode) {
        boolean isWhoIsThisToken = false;
        // Stored before layout so that doLayout and calcMeasuredWidth know whether to place and
        // count the delete button.
        mEditMode = editMode;

        mDeleteTagButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
        // Dispatches on the token's "name". In the event, person and default branches, category 2
        // together with isFeed selects the auto-tagging icon variant.
        switch (DarcyUtils.optString(tag, "name")) {
            case "artist":
            case "playlist":
            case "name":
                mIconView.setBackgroundResource(R.drawable.search_music_icon);
                setBackgroundResource(R.drawable.search_token_white);
                break;
            case "event":
                //if its event from auto tagging display tag_icon_event_auto
                mIconView.setBackgroundResource(tag.optInt("category") == 2 && isFeed ? R.drawable.tag_icon_event_auto : R.drawable.tag_icon_event);
                setBackgroundResource(R.drawable.search_token_white);
                break;
            case "person":
                //if its contact from auto tagging display tag_icon_contact_auto
                mIconView.setBackgroundResource(tag.optInt("category") == 2 && isFeed ? R.drawable.tag_icon_contact_auto : R.drawable.tag_icon_person);
                setBackgroundResource(R.drawable.search_token_white);
                break;
            case "tag":
                // The special who-is-this tag gets the blue style only outside edit mode and when
                // category isn't 3; otherwise it falls through and looks like any other tag.
                if (!editMode && DarcyUtils.optString(tag, "displayValue").equals("zynapp:who-is-this?") && tag.optInt("category") != 3) {
                    // whoisthis tag
                    mIconView.setBackgroundResource(R.drawable.tag_whoisthis_tag_icon);
                    setBackgroundResource(R.drawable.search_token_blue);
                    isWhoIsThisToken = true;
                    break;
                }
                // Fall through
            default:
                //if its a tag from auto tagging display tag_icon_auto
                mIconView.setBackgroundResource(tag.optInt("category") == 2 && isFeed ? R.drawable.tag_icon_auto : R.drawable.tag_icon);
                setBackgroundResource(R.drawable.search_token_white);
                break;
        }

        // The who-is-this token shows fixed text in white instead of its displayValue.
        String tagText = isWhoIsThisToken ? "Who is this?" : DarcyUtils.optString(tag, "displayValue");
        mTextView.setText(tagText);
        mTextView.setTextColor(isWhoIsThisToken ? Color.WHITE : ZynappStyle.Colors("zynappBlue"));
        mTextView.setGravity(Gravity.CENTER);
        // Bold only when name is "tagmalte"; every other name uses the regular font.
        mTextView.setTypeface(DarcyUtils.optString(tag, "name").equals("tagmalte") ? ZynappStyle.FontBold() : ZynappStyle.FontRegular());
        setTag(tag);
        // Positions the children immediately instead of waiting for a layout pass.
        doLayout();
    }
}
