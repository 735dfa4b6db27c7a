/*
 * A horizontal tab bar that centers its MainMenuItem children, paints each item's colour band into
 * an offscreen bitmap, and highlights one selected item by scaling and fading the items and
 * sliding two cover views up to its edges. When a MainMenuItem is added, a text label and a badge
 * circle are created for it and recorded in two maps keyed by the item, and they are removed with
 * it. onLayout rebuilds the bitmap, places items, labels and badges, then reapplies the stored
 * selection through selectMenuItem. Touches are intercepted, and a down event clicks the first
 * visible item whose horizontal span contains it.
 */
package com.syvotia.android.client.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

import com.syvotia.android.client.R;

import java.util.HashMap;

public class MainMenuLayout extends ViewGroup {

    /**
     * Unselected items shrink to half size, move up by a tenth of their height and drop to half
     * opacity, and their labels stay at half opacity.
     */
    private static final float UNSELECTED_SCALE = 0.5f;
    private static final float UNSELECTED_TRANS_Y = -0.1f;
    private static final float UNSELECTED_ALPHA = 0.5f;
    private static final float TEXTVIEW_UNSELECTED_ALPHA = 0.5f;

    /**
     * The selected item is drawn at 0.65 scale, fully opaque and unshifted, and its label is
     * hidden with zero alpha.
     */
    private static final float SELECTED_SCALE = 0.65f;
    private static final float SELECTED_TRANS_Y = 0.0f;
    private static final float SELECTED_ALPHA = 1.0f;
    private static final float TEXTVIEW_SELECTED_ALPHA = 0.0f;

    /**
     * Offscreen bitmap the size of the layout, repainted in every onLayout and drawn by
     * BackgroundView.
     */
    private Bitmap mBackground;
    private Canvas mCanvas;
    /**
     * Resource id of the selection, reapplied after each layout so the transforms use current
     * positions and heights.
     */
    private int mSelectedId;

    private Paint mPaint;

    /**
     * Full-size overlays: the left one is shifted until its right edge meets the selected item's
     * left edge, and the right one until its left edge meets the item's right edge.
     */
    SlidingView mLeftSlidingView;
    SlidingView mRightSlidingView;

    /**
     * Filled by the MenuItemTextView and MenuItemBadgeView constructors themselves, and emptied in
     * onViewRemoved.
     */
    HashMap<MainMenuItem,MenuItemTextView> mTextViews = new HashMap<MainMenuItem, MenuItemTextView>();
    HashMap<MainMenuItem,MenuItemBadgeView> mBadgeViews = new HashMap<MainMenuItem, MenuItemBadgeView>();

    BackgroundView mBackgroundView;

    public void setBadgeAlpha (int resource, float alpha) {
        MainMenuItem mi = (MainMenuItem) findViewById(resource);
        if (mi == null)
            return;
        MenuItemBadgeView b = mBadgeViews.get(mi);
        b.setAlpha(alpha);
    }

    public void selectMenuItem (int resource) {

        // Stored before the lookup, so an id with no visible item is still remembered and retried
        // on the next layout.
        mSelectedId = resource;

        MainMenuItem selected = (MainMenuItem) findViewById(resource);
        // With no visible selection, both covers return to zero offset and cover the whole bar,
        // and every item and label is dimmed.
        if (selected == null || selected.getVisibility() != VISIBLE) {

            mLeftSlidingView.setTranslationX(0);
            mRightSlidingView.setTranslationX(0);

            for (int i = 0; i < this.getChildCount(); ++i) {
                View child = getChildAt(i);

                if (child instanceof MainMenuItem) {

                    child.setScaleX(UNSELECTED_SCALE);
                    child.setScaleY(UNSELECTED_SCALE);
                    child.setTranslationY(child.getHeight() * UNSELECTED_TRANS_Y);
                    child.setAlpha(UNSELECTED_ALPHA);

                } else if (child instanceof MenuItemTextView) {
                    child.setAlpha(TEXTVIEW_UNSELECTED_ALPHA);
                }
            }

        } else {

            // The topics tab shows its full icon only while it is the selection and its regular
            // icon otherwise.
            if (resource == R.id.main_menu_topics) {
                MainMenuItem menuItem = (MainMenuItem) findViewById(R.id.main_menu_topics);
                menuItem.setImageResource(R.drawable.feed_view_tab_topic_icon_full);
            } else {
                MainMenuItem menuItem = (MainMenuItem) findViewById(R.id.main_menu_topics);
                menuItem.setImageResource(R.drawable.main_menu_tab_topic_icon);
            }

            // Example: bar width 1000, selection spanning 400 to 600: the left cover moves by -600
            // and covers 0 to 400, and the right cover moves by 600 and covers 600 to 1000.
            mLeftSlidingView.setTranslationX(selected.getLeft() - getWidth());
            mRightSlidingView.setTranslationX(selected.getRight());

            for (int i = 0; i < this.getChildCount(); ++i) {
                View child = getChildAt(i);

                if (child instanceof MainMenuItem) {

                    MenuItemTextView textView = mTextViews.get((MainMenuItem)child);

                    if (selected == child) {
                        child.setScaleX(SELECTED_SCALE);
                        child.setScaleY(SELECTED_SCALE);
                        child.setAlpha(SELECTED_ALPHA);
                        child.setTranslationY(child.getHeight() * SELECTED_TRANS_Y);
                        textView.setAlpha(TEXTVIEW_SELECTED_ALPHA);

                    } else {
                        child.setScaleX(UNSELECTED_SCALE);
                        child.setScaleY(UNSELECTED_SCALE);
                        child.setAlpha(UNSELECTED_ALPHA);
                        child.setTranslationY(child.getHeight() * UNSELECTED_TRANS_Y);
                        textView.setAlpha(TEXTVIEW_UNSELECTED_ALPHA);
                    }
                }
            }
        }
    }

    /**
     * The background view is added first so it draws beneath the two covers, which follow it in
     * child order.
     */
    private void init(Context context) {
        mPaint = new Paint();

        mLeftSlidingView = new SlidingView(context);
        mRightSlidingView = new SlidingView(context);
        mBackgroundView = new BackgroundView(context);
        
        addView(mBackgroundView);
        addView(mLeftSlidingView);
        addView(mRightSlidingView);
    }

    public MainMenuLayout(Context context) {
        super(context);
        init(context);
    }

    public MainMenuLayout(Context context, AttributeSet attrs) {
        this (context, attrs, 0);
    }

    public MainMenuLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init (context);
    }

    @Override
    public void onViewAdded (View child) {
        super.onViewAdded(child);
        // The companion constructors register themselves and call addView; they are not
        // MainMenuItems, so this branch does not run again for them.
        if (child instanceof MainMenuItem) { 
            new MenuItemTextView (child.getContext(), (MainMenuItem)child);
            new MenuItemBadgeView (getContext(), (MainMenuItem)child);
        }
    }

    @Override
    public void onViewRemoved (View child) {
        super.onViewRemoved(child);
        // The companion views are detached first, then their map entries are dropped.
        if (child instanceof MainMenuItem) { 
            removeView(mTextViews.get((MainMenuItem)child));
            removeView(mBadgeViews.get((MainMenuItem)child));
            mTextViews.remove((MainMenuItem)child);
            mBadgeViews.remove((MainMenuItem)child);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // recreate our background
        if (mBackground == null || mBackground.getWidth() != ((r-l)) || mBackground.getHeight() != (b-t)) {
            if (mBackground != null)
                mBackground.recycle();
            // The bitmap is rebuilt only when the size changes, and the old one is recycled before
            // it is replaced.
            mBackground = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas (mBackground);
        }

        // The covers use the darker colour while the activity's drill-down stack holds any
        // entries.
        if(PQFActivity.getInstance().mDrillDownStack.size () > 0){
            mLeftSlidingView.setBackgroundColor(0xFF1B1824);
            mRightSlidingView.setBackgroundColor(0xFF1B1824);
        }else{
            mLeftSlidingView.setBackgroundColor(0xFF36314C);
            mRightSlidingView.setBackgroundColor(0xFF36314C);
        }

        // The whole bitmap is filled with the base colour before the item bands are painted over
        // it.
        mPaint.setColor(0xFF36314C);
        mCanvas.drawRect(0,0,getWidth(), getHeight(),mPaint);

        // lay out the children on the background
        float x;

        // first count the sum of their widths and lay them out evenly
        int totalWidth = 0;
        // Widths come straight from each visible item's layout params, not from measurement, and
        // gone items are skipped.
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);

            if (child.getVisibility() != View.GONE && child instanceof MainMenuItem) 
                totalWidth += child.getLayoutParams().width;
        }

        // Example: bar width 1000 and three items 200 wide give a start of 200, so the items sit
        // at 200 to 400, 400 to 600 and 600 to 800.
        x = (r-l-totalWidth)*0.5f;

        // now lay them all out
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);

            if (child instanceof MainMenuItem) {

                MenuItemTextView textView = mTextViews.get((MainMenuItem)child);
				// Label and badge copy the item's visibility on every layout, so hiding an item
				// hides both.
				textView.setVisibility (child.getVisibility());

                MenuItemBadgeView badgeView = mBadgeViews.get((MainMenuItem)child);
				badgeView.setVisibility (child.getVisibility());

                if (child.getVisibility() != View.GONE) {
					
                    // lay out the child
                    int cx = (int) x;
                    // Each item is placed at the top with the height from its layout params, while
                    // its colour band fills the full bar height.
                    int cy2 = child.getLayoutParams().height;

                    int right = cx + child.getLayoutParams().width;

					// draw the item background
                    mPaint.setColor(((MainMenuItem)child).getColor());
                    mCanvas.drawRect(x, 0, right, getHeight(), mPaint);
					
                    child.layout((int) x, 0, right, (int) cy2);

                    // draw the text (do our own text layout)
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (right - x) * 0.22f);

                    // The label's text size is 22 percent of the item width, for example 44 px for
                    // a 200 px item, and it is measured unconstrained to get its natural size.
                    textView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                    
                    float csw = (float) textView.getMeasuredWidth();
                    float csh = (float) textView.getMeasuredHeight();
                    // Centres the label horizontally over the item.
                    float csx = (x + right) * 0.5f - csw * 0.5f;

                    // draw the counts

                    badgeView.setTranslationX(x + child.getLayoutParams().width * 0.2f);
                    // The badge is laid out from -32 to 32, so these translations put its centre
                    // at 20 percent of the width from the item's left edge and top; for a 200 px
                    // item that is x + 40 and 40, and the scale turns its 64 px size into 15
                    // percent of the width, 30 px.
                    badgeView.setTranslationY(child.getLayoutParams().width * 0.2f);
                    badgeView.setScaleX(child.getLayoutParams().width * 0.15f / ((float) 64f));
                    badgeView.setScaleY(child.getLayoutParams().width * 0.15f / ((float) 64f));

                    // The label's bottom sits 2 dp above the bar's bottom.
                    textView.layout((int) csx, (int) (getHeight()-(int) ImageUtils.pxFromDp(2) - (int) csh), (int) (csx+csw), (int) (getHeight()-ImageUtils.pxFromDp(2)));

                    // The next visible item starts where this one ends, so items sit side by side
                    // with no gaps.
                    x = right;
                }
            }
        }
        mBackgroundView.layout(0,0,getWidth(),getHeight());
        mLeftSlidingView.layout(0,0,getWidth(),getHeight());
        mRightSlidingView.layout(0,0,getWidth(),getHeight());

        // Reapplied because the cover offsets and vertical shifts depend on the positions and
        // heights just set.
        selectMenuItem(mSelectedId);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The hit test checks only x against each item's left and right, and the first match in
        // child order is clicked.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int count = getChildCount();
            for (int i = 0; i < count; i++) {

                View view = getChildAt(i);
                if  (view instanceof MainMenuItem && view.getVisibility() == View.VISIBLE && ev.getX() >= view.getLeft() && ev.getX() <= view.getRight()) {
                    view.callOnClick();
                    return true;
                }
            }
        }
        // Every event is consumed, so the bar keeps the whole gesture.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Children never receive touches directly; all clicks come from onTouchEvent.
        return true;
    }

    class BackgroundView extends View {

        Paint mPaint = new Paint();

        BackgroundView (Context context) {
            super (context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(mBackground, 0, 0, mPaint);
        }
    }

    class SlidingView extends View {

        SlidingView (Context context) {
            super (context);
        }
    }

    class MenuItemTextView extends AppCompatTextView {
        MenuItemTextView (android.content.Context context, MainMenuItem menuItem) {
            super (context);

            mTextViews.put (menuItem, this);

            setTypeface(ZynappStyle.FontRegular());
            setText(menuItem.getText());
            setTextColor(Color.WHITE);

            addView (this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    class MenuItemBadgeView extends View {

        MenuItemBadgeView (android.content.Context context, MainMenuItem menuItem) {
            super (context);

            mBadgeViews.put (menuItem, this);

            addView (this);
            // Laid out as a 64 px square centred on the origin and kept invisible until
            // setBadgeAlpha raises its alpha.
            layout (-32, -32, 32, 32);
            setAlpha (0);
        }

        @Override
        public void draw (Canvas c) {

            // Draws a filled circle that touches the view's edges; overriding draw skips the
            // normal background drawing.
            Paint paint = new Paint();
            paint.setColor(0xFFF65334);
            c.drawCircle(getWidth()*0.5f, getHeight()*0.5f,getWidth()*0.5f,paint);
        }
    }
}
