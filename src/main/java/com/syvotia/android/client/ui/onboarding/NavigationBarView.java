/*
 * Builds a top navigation bar as a ViewGroup that places its own children by hand: a full-size
 * background, a title with an optional icon centred as one group, a page number at the right edge
 * and a drawn back arrow at the left. The constructor reads the title, icon resource and page
 * number from XML attributes and hands them to init, which creates the children; onLayout then
 * positions each child on every layout pass. A transparent square over the arrow forwards taps to
 * the host Activity's back handling.
 */
package com.syvotia.android.client.ui.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.ZynappStyle;

public class NavigationBarView extends ViewGroup {
	int mTitleIconId;
	View mBackground;
	View mTitleIconView;
	TextView mTextView;
	TextView mPageNumberView;
	LeftArrowView mBackArrow;
	View mBackArrowClickHandler;
	public void setText(String text){
		mTextView.setText(text);
	}
	/**
	 * Any negative id hides the icon with GONE, which onLayout checks to leave out the icon width
	 * and gap when centring the title.
	 */
	public void setIcon(int iconId){
		if(iconId > -1){
			mTitleIconView.setVisibility(View.VISIBLE);
			mTitleIconView.setBackgroundResource(iconId);
		}else{
			mTitleIconView.setVisibility(View.GONE);
		}
	}
	public void setPageNumber(String text){
		mPageNumberView.setText(text);
	}
	/**
	 * The background is added first so it draws beneath the other children, and the click target
	 * is added after the arrow so it sits above it.
	 */
	private void init(String text, int iconId, String pageNumber){
		mBackground = new View(getContext());
		mBackground.setBackgroundColor(0xff36314c);
		addView(mBackground);
		mTitleIconId = iconId;
		mTextView =  new TextView(getContext());
		mTextView.setText(text);
		mTextView.setTypeface(ZynappStyle.FontLight());
		mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
		mTextView.setTextColor(0xffffffff);
		mTextView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(mTextView);
		
		mPageNumberView = new TextView(getContext());
		mPageNumberView.setText(pageNumber);
		mPageNumberView.setTypeface(ZynappStyle.FontLight());
		mPageNumberView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
		mPageNumberView.setTextColor(0xffffffff);
		mPageNumberView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(mPageNumberView);
		
		mBackArrow = new LeftArrowView(getContext());
		addView(mBackArrow);
		mBackArrowClickHandler = new View(getContext());
		mBackArrow.setBackgroundColor(0x00000000);
		addView(mBackArrowClickHandler);
		// The cast requires the view's context to be an Activity; any other context makes a tap
		// fail with a ClassCastException.
		mBackArrowClickHandler.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				((Activity)getContext()).onBackPressed();
			}
			
		});
		
		mTitleIconView = new View(getContext());
		addView(mTitleIconView);
		if(iconId > -1){
			mTitleIconView.setBackgroundResource(iconId);
		}else{
			mTitleIconView.setVisibility(View.GONE);
		}
	}
	int iconWidth, iconHeight;
	public NavigationBarView(Context context, AttributeSet attrs) {
		super(context,attrs);
		final Theme theme = context.getTheme();
		final TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.NavigationBarView, 0, 0);
		// styleable indices: 7 icon width, 5 icon height
		iconWidth = 	a.getDimensionPixelSize(7, (int) ImageUtils.pxFromDp( 24));
		iconHeight = 	a.getDimensionPixelSize(5, (int) ImageUtils.pxFromDp( 24));
		init(	a.getString(28),//text
				a.getResourceId(29 , -1),//icon
				a.getString(26)//pageNumber
				);
		a.recycle();
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		mBackground.layout(0, 0, getWidth(), getHeight());
		
		// Zero measure specs are UNSPECIFIED, so the text takes its natural size; it is laid out
		// at the origin and then moved with translations to be vertically centred and
		// right-aligned with an 8dp margin.
		mPageNumberView.measure(0, 0);
		mPageNumberView.layout(0, 0, mPageNumberView.getMeasuredWidth(), mPageNumberView.getMeasuredHeight());
		mPageNumberView.setTranslationY((getHeight()-mPageNumberView.getHeight())*.5f);
		mPageNumberView.setTranslationX(getWidth()-mPageNumberView.getWidth()-ImageUtils.pxFromDp(8));
		int iconTop = (getHeight() - iconHeight)/2;
		int padding;
		int iconW;
		if(mTitleIconView.getVisibility()!=View.GONE){
			padding = (int) ImageUtils.pxFromDp(6);
			iconW = iconWidth;
		}else{
			padding = 0;
			iconW = 0;
		}
		mTextView.measure(0, 0);
		int w = mTextView.getMeasuredWidth();
		int h = mTextView.getMeasuredHeight();
		
		// Icon, gap and text are centred as one block: for a width of 400, text 100, icon 24 and
		// gap 6, the offset is 135, so the icon spans 135–159 and the text 165–265.
		int offset = (getWidth()-w-iconW-padding)/2;
		
		int top = (getHeight() - h)/2;
		
		if(mTitleIconView != null)
			mTitleIconView.layout(offset, iconTop,iconWidth+ offset, iconTop+iconHeight);
		
		mTextView.layout(iconW+offset+padding,top, offset+w+iconW+padding,top+h);
		
		
		int arrowWidth = (int) ImageUtils.pxFromDp(15);
		int arrowHeight = (int) ImageUtils.pxFromDp(25);
		
		int arrowOffsetX = (int) ImageUtils.pxFromDp(10);
		int arrowOffsetY = (getHeight()-arrowHeight)/2;
		mBackArrow.layout(arrowOffsetX, arrowOffsetY, arrowOffsetX+arrowWidth, arrowOffsetY+arrowHeight);
		
		
		// The tap area is a square as wide as the bar is tall, anchored at the left, so it covers
		// the arrow (10dp to 25dp across) once the bar is at least 25dp tall.
		mBackArrowClickHandler.layout(0,0,getHeight(),getHeight());
	}
	class LeftArrowView extends View{
		Paint mPaint = new Paint();
		LeftArrowView(Context context) {
			super(context);
		}
		@Override
		protected void onDraw(Canvas canvas) {
			float lineStrokeWidth = ImageUtils.pxFromDp( 2);
			mPaint.setAntiAlias(true);
			mPaint.setColor(0xffffffff);
			mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			mPaint.setStrokeWidth(lineStrokeWidth);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			// Both strokes start at the middle of the left edge and run to the top-right and
			// bottom-right corners, inset by the stroke width so the round caps stay inside the
			// view.
			canvas.drawLine(lineStrokeWidth, (float)getHeight()*.5f, getWidth()-lineStrokeWidth, lineStrokeWidth, mPaint);
			canvas.drawLine(lineStrokeWidth, (float)getHeight()*.5f, getWidth()-lineStrokeWidth,getHeight()- lineStrokeWidth, mPaint);
		}
		
	}
}
