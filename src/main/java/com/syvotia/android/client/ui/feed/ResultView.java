package com.syvotia.android.client.ui.feed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.PQFActivity;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A horizontally scrolling strip of search results at the top of the feed, one item per
 * DeetEntry, followed by a button. A line in getColor() joins the items at
 * getDotVerticalPosition() of their height and starts at a dot on the left. Tapping an item
 * drills the feed down to that entry. Subclasses give the layouts and fill each item in onBind.
 */
public abstract class ResultView extends FrameLayout {

    public static class ViewHolder {
        View mView;
        DeetEntry mEntry;

        ViewHolder(View view, DeetEntry entry) {
            mView = view;
            mEntry = entry;
        }
    }

    private LinearLayout mItems;
    private Paint mPaint = new Paint();

    public ResultView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(ImageUtils.pxFromDp(2));

        mItems = new LinearLayout(context) {
            @Override
            protected void dispatchDraw(Canvas canvas) {
                // The connector goes under the items.
                drawConnector(canvas);
                super.dispatchDraw(canvas);
            }
        };
        mItems.setOrientation(LinearLayout.HORIZONTAL);
        mItems.setPadding((int) ImageUtils.pxFromDp(16), 0, 0, 0);

        HorizontalScrollView scrollView = new HorizontalScrollView(context);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.addView(mItems, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Replaces the items with one per entry, followed by the button.
     */
    public void bind(ArrayList<DeetEntry> entries) {
        mItems.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());

        for (final DeetEntry entry : entries) {
            View view = inflater.inflate(getItemViewId(), mItems, false);
            onBind(new ViewHolder(view, entry), entry);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PQFActivity.getCurrentViewController().onDrillDownClick(new JSONObject[]{entry.getFilter().getJSONObject()});
                }
            });
            mItems.addView(view);
        }

        mItems.addView(inflater.inflate(getButtonLayoutId(), mItems, false));
    }

    private void drawConnector(Canvas canvas) {
        // Only the entry items are joined; the last child is the button.
        if (mItems.getChildCount() < 2) {
            return;
        }

        View first = mItems.getChildAt(0);
        View last = mItems.getChildAt(mItems.getChildCount() - 2);
        float y = first.getTop() + first.getHeight() * getDotVerticalPosition();
        float dotX = ImageUtils.pxFromDp(6);

        mPaint.setColor(getColor());
        canvas.drawLine(dotX, y, (last.getLeft() + last.getRight()) / 2f, y, mPaint);
        canvas.drawCircle(dotX, y, ImageUtils.pxFromDp(4), mPaint);
    }

    abstract void onBind(ViewHolder holder, DeetEntry entry);

    /**
     * Height of the connector as a fraction of an item's height, from 0 (top) to 1 (bottom).
     */
    abstract float getDotVerticalPosition();

    abstract int getButtonLayoutId();

    /**
     * ARGB color of the connector and its dot.
     */
    abstract int getColor();

    abstract int getItemViewId();
}
