/*
 * Shows a full-screen search overlay with a rounded search box (text field plus a button that
 * shares its slot with a spinner) above a list of autocomplete suggestions. Each text change
 * rebuilds the shared mItems list with a free-text entry first, then any cached suggestions, and
 * after a one-second pause asks AutoComplete.getItems, dropping replies whose tag no longer
 * matches the field. Picking a row, pressing the button or the keyboard's search action runs
 * ftsSearch or tagSearch on the current view controller, then closes the keyboard and hides the
 * overlay. The view is its own Choreographer frame callback, which turns the spinner, and it
 * places its children by hand in doLayout from mItemHeight and the list's capped height.
 */
package com.syvotia.android.client.ui.search;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.ZynappActivity;
import com.syvotia.android.client.ui.ZynappStyle;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchView extends FrameLayout implements Choreographer.FrameCallback {

    /**
     * Single-line field with a search keyboard action; the constructor adds the field to the given
     * parent, so building it also places it in the search box.
     */
    class SearchEdit extends AppCompatEditText {

        SearchEdit(ViewGroup parent) {
            super(parent.getContext());
            setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            setImeActionLabel("Search", EditorInfo.IME_ACTION_SEARCH);
            setHint("Search");
            setFocusable(true);
            setFocusableInTouchMode(true);
            setInputType(InputType.TYPE_CLASS_TEXT);
            setBackground(null);
            setMaxLines(1);
            setTextColor(0xFF36314C);
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
            setTypeface(ZynappStyle.FontRegular());

            parent.addView(this);

            addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after){}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count){
                    // The lowercased text is used both as the cache key and to compare against the
                    // field later, so a change of case alone does not cancel a pending request.
                    final String tag = s.toString().toLowerCase();
                    // The list is rebuilt on every change, and empty text leaves it empty, shows
                    // the button again and dims it.
                    mItems.clear();

                    if (tag.length() < 1) {
                        setSpinnerVisibility(View.INVISIBLE);
                        ((AutocompleteListAdapter) mAutocompleteListView.getAdapter()).notifyDataSetChanged();
                        mSearchBox.mSearchButton.setAlpha(0.5f);
                        return;
                    }
                    mSearchBox.mSearchButton.setAlpha(1f);
                    // While there is text, a free-text entry holding the typed text always sits at
                    // position 0, ahead of any suggestions.
                    AutoComplete.ListItem fts_item = new AutoComplete.ListItem();
                    fts_item.mDisplayValue = tag;
                    fts_item.mName = "fts";
                    mItems.add(fts_item);
                    ((AutocompleteListAdapter) mAutocompleteListView.getAdapter()).notifyDataSetChanged();
                    setSpinnerVisibility(View.VISIBLE);
                    // A cached reply is shown at once; if it is younger than 60000 ms (1000 * 60)
                    // no server query is made, otherwise it stays on screen while a fresh query
                    // runs.
                    AutoComplete.Response response = AutoComplete.getItemsInCache(tag);
                    if (response != null && response.mListItems != null) {
                        Collections.addAll(mItems, response.mListItems);
                        ((AutocompleteListAdapter)mAutocompleteListView.getAdapter()).notifyDataSetChanged();
                        if (response.getAge() < 1000 * 60) {
                            setSpinnerVisibility(View.INVISIBLE);
                            return;
                        }
                    }

                    // Query the server only once the text has stayed unchanged for a second
                    ZynappActivity.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Every keystroke posts its own runnable, and only the one whose text
                            // still matches the field goes on; typing "a" then "ab" quickly posts
                            // both, and the "a" runnable returns here.
                            if (!tag.equals(SearchEdit.this.getText().toString().toLowerCase())) {
                                return;
                            }
                            AutoComplete.getItems(tag, new AutoComplete.Listener() {
                                @Override
                                public void onResponse(AutoComplete.Response response) {
                                    // A reply can arrive after further typing, so one whose tag
                                    // differs from the current text is dropped and cannot
                                    // overwrite newer results.
                                    if (!response.mTag.equals(SearchEdit.this.getText().toString().toLowerCase())) {
                                        return;
                                    }
                                    // The list is rebuilt from scratch, so cached items added
                                    // earlier are replaced, not duplicated.
                                    mItems.clear();
                                    AutoComplete.ListItem fts_item = new AutoComplete.ListItem();
                                    fts_item.mDisplayValue = tag;
                                    fts_item.mName = "fts";
                                    mItems.add(fts_item);
                                    Collections.addAll(mItems, response.mListItems);
                                    setSpinnerVisibility(View.INVISIBLE);
                                    ((AutocompleteListAdapter)mAutocompleteListView.getAdapter()).notifyDataSetChanged();
                                }
                            });

                        }
                    }, 1000);
                }
                @Override
                public void afterTextChanged(Editable s){}
            });

            this.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Returning false for other actions or empty text leaves the event to default
                    // handling.
                    if (actionId != EditorInfo.IME_ACTION_SEARCH || mSearchBox.mSearchEdit.getText().length() <= 0) return false;
                    ftsSearch(SearchView.this.mSearchBox.mSearchEdit.getText().toString());
                    closeKeyboard();
                    SearchView.this.setVisibility(View.GONE);
                    return true;
                }
            });
        }
    }
    /**
     * Suggestion list; its constructor installs the adapter and adds the list to the parent.
     */
    class AutocompleteListView extends ListView {
        AutocompleteListView(ViewGroup parent) {
            super(parent.getContext());

            setAdapter(new AutocompleteListAdapter());
            parent.addView(this);

            setDivider(null);
            setDividerHeight(0);
            setScrollBarStyle(0x01000000);
        }
        /**
         * Up to four rows the height fits them exactly, beyond that it shows four and a half rows;
         * with a 120 px row, 3 items give 360 px, 7 items give 540 px, and no items give 0.
         */
        int _getMeasuredHeight() {
            if (getAdapter().getCount() <= 4) return (getAdapter()).getCount() * mItemHeight;
            return(int)((float)mItemHeight * 4.5f);
        }
    }
    /**
     * One suggestion row; mPosition, fixed at construction, decides which corners are rounded and
     * whether a separator is drawn.
     */
    class AutocompleteListViewItemView extends FrameLayout {

        Paint mPaint = new Paint();
        ImageView mIcon;
        TextView mText;
        ImageView mArrow;
        View mView;
        int mPosition;

        AutocompleteListViewItemView(Context context, int position, final AutoComplete.ListItem item) {
            super(context);

            mPosition = position;

            setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, mItemHeight));

            // A "tagUuid" item whose display value is "zynapp:who-is-this?" and whose category is
            // not 1 gets the contact icon and the label "Who is this?"; any other "tagUuid" falls
            // through to the tag icon, as does any unknown name.
            boolean whoIsThis = false;
            switch (item.mName) {
                case "tagUuid":
                    if (item.mDisplayValue.equals("zynapp:who-is-this?") && item.mCategory != 1) {
                        mIcon = new ImageView(getContext());
                        mIcon.setImageResource(R.drawable.search_contactsearch_icon);
                        whoIsThis = true;
                        break;
                    } // else - treat as tag and use tag icon
                default:
                case "tag":
                    mIcon = new ImageView(getContext());
                    mIcon.setImageResource(R.drawable.search_tagsearch_icon);
                    break;
                case "fts":
                    mIcon = new ImageView(getContext());
                    mIcon.setImageResource(R.drawable.search_freetext_icon);
                    break;
                case "person":
                case "contact":
                    mIcon = new ImageView(getContext());
                    mIcon.setImageResource(R.drawable.search_contactsearch_icon);
                    break;
                case "name":
                case "artist":
                case "playlist":
                    mIcon = new ImageView(getContext());
                    mIcon.setImageResource(R.drawable.search_music_icon);
                    break;
            }
            addView(mIcon);

            mText = new TextView(getContext());
            mText.setText(whoIsThis ? "Who is this?" : item.mDisplayValue);
            mText.setGravity(Gravity.CENTER_VERTICAL);
            mText.setTextColor(0xFF36314C);
            mText.setTypeface(ZynappStyle.FontRegular());
            mText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            mText.setMaxLines(1);
            addView(mText);

            mArrow = new ImageView(context);
            mArrow.setImageResource(R.drawable.searchresult_arrow);
            mArrow.setScaleX(0.8f);
            mArrow.setScaleY(0.8f);
            addView(mArrow);

            // Transparent overlay added last and laid out over the whole row, so it sits on top
            // and takes the click for the row.
            mView = new View(context);
            addView(mView);

            mView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Free-text rows search on their display value; every other row becomes a
                    // one-item tag filter.
                    switch (item.mName) {
                        case "fts":
                            ftsSearch(item.mDisplayValue);
                            break;
                        default:
                            tagSearch(item);
                            break;
                    }
                    closeKeyboard();
                    SearchView.this.setVisibility(View.GONE);
                }
            });
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            mPaint.setColor(0xFFffFFff);
            // A lone row is fully rounded; the first row draws a rounded rect over its upper half
            // plus 8dp and a square rect over its lower half, which hides the bottom corners, and
            // the last row mirrors this. With 3 rows: row 0 rounded on top, row 1 square, row 2
            // rounded at the bottom.
            if (SearchView.this.mAutocompleteListView.getAdapter().getCount() == 1) {
                canvas.drawRoundRect(0f, 0f, getWidth(), getHeight(), (int)ImageUtils.pxFromDp(8), (int)ImageUtils.pxFromDp(8), mPaint);
            } else if (mPosition == 0) {
                canvas.drawRoundRect(0f, 0f, getWidth(), getHeight() / 2 + ImageUtils.pxFromDp(8), (int)ImageUtils.pxFromDp(8), (int)ImageUtils.pxFromDp(8), mPaint);
                canvas.drawRect(0f, getHeight()/2, getWidth(), getHeight(), mPaint);
            } else if (mPosition + 1 == SearchView.this.mAutocompleteListView.getAdapter().getCount()) {
                canvas.drawRect(0f, 0f, getWidth(), getHeight() / 2 + ImageUtils.pxFromDp(8), mPaint);
                canvas.drawRoundRect(0f, getHeight()/2, getWidth(), getHeight(), (int)ImageUtils.pxFromDp(8), (int)ImageUtils.pxFromDp(8), mPaint);
            } else {
                canvas.drawRect(0f, 0f, getWidth(), getHeight(), mPaint);
            }
            mPaint.setColor(0xFF36314C);
            // A 1dp separator inset 16dp on each side is drawn under every row but the last.
            if (mPosition + 1 < SearchView.this.mAutocompleteListView.getAdapter().getCount()) {
                canvas.drawRect(ImageUtils.pxFromDp(16), getHeight() - ImageUtils.pxFromDp(1), getWidth() - ImageUtils.pxFromDp(16), getHeight(), mPaint);
            }

            super.dispatchDraw(canvas);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);

            // Width the list has beyond its rows; doLayout narrows the search box by this so its
            // right edge lines up with the rows.
            SearchView.this.mScrollBarWidth = mAutocompleteListView.getWidth() - getWidth();

            // Positions follow the row height h; with h = 120 px the icon is 60 px square at x 40,
            // y 30, the text spans 140 to width-120, and the arrow spans width-80 to width-40.
            float iconWidth = getHeight() * 0.5f;
            int iconLeft = getHeight() / 3;
            int iconTop = (int)(getHeight() - iconWidth) / 2;
            mIcon.layout(iconLeft, iconTop, (int)(iconLeft + iconWidth), (int)(iconTop + iconWidth));
            mText.layout((int)(iconLeft * 2 + iconWidth), 0, getWidth() - iconLeft * 3, getHeight());
            mArrow.layout(getWidth() - iconLeft * 2, iconTop, getWidth() - iconLeft, (int)(iconTop + iconWidth));
            mView.layout(0, 0, getWidth(), getHeight());
        }
    }
    /**
     * Reads mItems directly, so notifyDataSetChanged must follow each change to that list.
     */
    class AutocompleteListAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            // Items are never fetched through the adapter; rows take their data from mItems in
            // getView.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is built on every call and convertView is not reused, so each row carries
            // its own position.
            View itemView = new AutocompleteListViewItemView(getContext(), position, mItems.get(position));
            return itemView;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }
    }

    /**
     * Holds the field, the button and the spinner; the spinner is added last so it draws above the
     * button in the same slot.
     */
    class SearchBox extends FrameLayout {

        SearchEdit mSearchEdit;
        ImageButton mSearchButton;
        BitmapView mSpinner;
        Paint mPaint = new Paint();

        SearchBox(ViewGroup parent) {
            super(parent.getContext());

            mSearchButton = new ImageButton(parent.getContext());
            mSearchButton.setImageResource(R.drawable.searchspace_button_);
            mSearchButton.setBackgroundColor(0x00ffFFff);
            mSearchButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            mSearchButton.setScaleX(1.5f);
            mSearchButton.setScaleY(1.5f);
            mSearchButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSearchBox.mSearchEdit.getText().length() == 0) return;
                    ftsSearch(mSearchBox.mSearchEdit.getText().toString());
                    closeKeyboard();
                    SearchView.this.setVisibility(GONE);
                }
            });
            addView(mSearchButton);

            mSearchEdit = new SearchEdit(this);

            mSpinner = new BitmapView(getContext(), ImageUtils.getBitmapFromResource(R.drawable.activity_indicator));
            mSpinner.setVisibility(View.INVISIBLE);
            addView(mSpinner);

            parent.addView(this);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            mPaint.setColor(0xffffffff);
            // White background with 8dp corners, drawn before the children so they appear on top
            // of it.
            canvas.drawRoundRect(0f, 0f, getWidth(), getHeight(), (int)ImageUtils.pxFromDp(8), (int)ImageUtils.pxFromDp(8), mPaint);
            super.dispatchDraw(canvas);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Button and spinner both take the rightmost square whose side is the box height; the
            // field fills the space to its left, inset 4dp and 2dp.
            mSearchButton.layout(getWidth() - getHeight(), 0, getWidth(), getHeight());
            mSpinner.layout(getWidth() - getHeight(), 0, getWidth(), getHeight());
            setLayoutParams(new LayoutParams(getWidth() - getHeight() - (int)ImageUtils.pxFromDp(10), getHeight()));
            mSearchEdit.layout((int)ImageUtils.pxFromDp(4), (int)ImageUtils.pxFromDp(2), getWidth()- getHeight(), getHeight());
        }
    }

    /**
     * Draws a bitmap stretched to fill the view, each axis scaled independently.
     */
    class BitmapView extends View {
        Matrix mMatrix;
        Bitmap mBitmap;
        Paint mPaint;

        BitmapView(Context context, Bitmap bitmap) {
            super(context);
            mBitmap = bitmap;
            mMatrix = new Matrix();
            mPaint = new Paint();
            mPaint.setAntiAlias(true);
        }
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // A 64 x 64 bitmap in a 120 x 80 view is scaled by 1.875 across and 1.25 down.
            mMatrix.setScale((float)getWidth() / mBitmap.getWidth(), (float)getHeight() / mBitmap.getHeight());
            canvas.drawBitmap(mBitmap, mMatrix, mPaint);
        }
    }

    int mFrameCount;
    @Override
    public void doFrame(long frameTimeNanos) {
        // Each call schedules the next frame, so this runs on every frame while attached.
        Choreographer.getInstance().postFrameCallback(this);
        // Rotate the spinner on every fourth frame only
        if (mFrameCount++ % 4 != 0) return;
        // Each update turns the spinner 30 degrees, so a full turn takes 12 updates, that is 48
        // frames.
        mSearchBox.mSpinner.setRotation(mSpinnerRotation);
        mSpinnerRotation += 30;
        mSearchBox.mSpinner.setRotation(mSpinnerRotation);
        mSearchBox.mSpinner.setScaleX(0.6f);
        mSearchBox.mSpinner.setScaleY(0.6f);
    }

    float mSpinnerRotation = 0f;
    int mKeyboardHeight;
    int mScrollBarWidth;
    /**
     * Written by the field's text watcher and read by the adapter and by each row's drawing and
     * click code.
     */
    ArrayList<AutoComplete.ListItem> mItems = new ArrayList<>();
    /**
     * Height of both the search box and each suggestion row.
     */
    final int mItemHeight = (int)ImageUtils.pxFromDp(40);
    Paint mPaint= new Paint();
    /**
     * Field initializers run after the super constructor and before the constructor body, so the
     * box is added as a child before the list, and both exist before the frame callback is posted.
     */
    SearchBox mSearchBox = new SearchBox(this);
    AutocompleteListView mAutocompleteListView = new AutocompleteListView(this);

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts the spinner loop; the attach and detach handlers below restart and stop it.
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first keeps the constructor's callback and this one from both being pending.
        Choreographer.getInstance().removeFrameCallback(this);
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        Choreographer.getInstance().removeFrameCallback(this);
        super.onDetachedFromWindow();
    }

    void closeKeyboard() {
        // Focus is cleared from the field, then the soft keyboard is hidden using this view's
        // window token.
        mSearchBox.mSearchEdit.clearFocus();
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    void ftsSearch(String query) {
        // Splitting on a single space keeps empty words from repeated spaces: "red car" gives
        // ["red", "car"], "a  b" gives ["a", "", "b"].
        String[] words = query.split(" ");
        PQFActivity.getCurrentViewController().onExcecuteSearchFTS(words);
    }

    /**
     * Copies the item's four fields into a JSON search token; on JSONException the stack trace is
     * printed and null is returned, which tagSearch adds to the filter as is.
     */
    private JSONObject getFilter_inSearchToken(AutoComplete.ListItem item) {
        try {
            JSONObject searchToken = new JSONObject();
            searchToken.put("displayValue", item.mDisplayValue);
            searchToken.put("name", item.mName);
            searchToken.put("category", item.mCategory);
            searchToken.put("value", item.mValue);
            return searchToken;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    void tagSearch(AutoComplete.ListItem item) {
        ArrayList<JSONObject> filter = new ArrayList<>();
        filter.add(getFilter_inSearchToken(item));
        PQFActivity.getCurrentViewController().onExecuteSearch(filter);
    }

    void doLayout() {
        // The content is 3/4 of the view wide and centred, and the box, a 16dp gap and the list
        // are centred as one block; in a 1080 x 1920 view with 120 px rows, a 48 px gap and 3
        // items, w = 810, x = 135, y = (1920 - 528) / 2 = 696, so the list spans 864 to 1224.
        int w = getWidth() * 3 / 4;
        int x = (getWidth() - w) / 2;
        int y = (getHeight() - (mItemHeight + 0 + (int)ImageUtils.pxFromDp(16) + mAutocompleteListView._getMeasuredHeight())) / 2;

        mAutocompleteListView.setLayoutParams(new LayoutParams(w, (int)mAutocompleteListView._getMeasuredHeight()));

        mAutocompleteListView.layout(
                x,
                y + mItemHeight + (int)ImageUtils.pxFromDp(16),
                x + w,
                y + mItemHeight + (int)ImageUtils.pxFromDp(16) + mAutocompleteListView._getMeasuredHeight()
        );
        // The box's right edge is pulled in by mScrollBarWidth, which the rows measure during
        // their own layout.
        mSearchBox.layout(
                x,
                y,
                x + w - mScrollBarWidth,
                y + mItemHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        doLayout();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Fills the whole view with a mostly opaque dark colour before the children draw.
        mPaint.setColor(0xF236314C);
        canvas.drawRect(0f, 0f, getWidth(), getHeight(), mPaint);
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);


        Rect r = new Rect();
        View rootview = ((Activity)getContext()).getWindow().getDecorView();
        rootview.getWindowVisibleDisplayFrame(r);

        // Always returning true consumes every touch on the overlay, so nothing beneath it
        // receives them.
        return true;
    }

    void setSpinnerVisibility(int visibility) {
        // Spinner and button share one slot and only one of them is shown; values other than
        // VISIBLE and INVISIBLE, such as GONE, change nothing.
        switch (visibility) {
            case View.VISIBLE:
                mSearchBox.mSpinner.setVisibility(View.VISIBLE);
                mSearchBox.mSearchButton.setVisibility(View.INVISIBLE);
                break;
            case View.INVISIBLE:
                mSearchBox.mSpinner.setVisibility(View.INVISIBLE);
                mSearchBox.mSearchButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The checks guard against calls that come before the field initializers have run.
        if (mSearchBox == null || mSearchBox.mSearchEdit == null) return;
        // The text is cleared on each visibility change, both show and hide; this fires the text
        // watcher, which empties the suggestion list.
        mSearchBox.mSearchEdit.setText("");
        // The keyboard is raised only when both the changed view and this overlay are visible.
        if (visibility != View.VISIBLE || getVisibility() != View.VISIBLE) return;
        mSearchBox.mSearchEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
                InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
}
