/*
 * Shows one onboarding tool tip at a time over a translucent white backdrop, fading it in and out
 * from a Choreographer frame callback. Each public show method builds a ToolTipView and passes it
 * to showTooltip. A ToolTipView holds HTML text in a WebView, an optional looping animation and a
 * close icon. showTooltip replaces any current tip, sets SHOWING and starts doFrame, which raises
 * alpha over 1000 ms; hideToolTip switches to HIDING, and doFrame lowers alpha over 500 ms before
 * removing the tip and hiding the container. The container places the tip vertically by its Type,
 * and the tip builds its rounded, pointed outline on every layout with the nested Path helper. All
 * touches are taken by the container, so a tap anywhere starts the hide.
 */
package com.syvotia.android.client.ui.tooltips;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.ImageUtils;

/**
 * Implements FrameCallback so that doFrame can drive the fade; the callback reposts itself only
 * while a tip exists.
 */
public class ToolTipContainerView extends FrameLayout implements Choreographer.FrameCallback
{
    /*
        Tool tips have the following shape:

        _____|_
       |     | |__________
       |     __/          \
       |   ]|  [_           |
       |    |__  \_________|
       \______/

        The color, the pointer positions and an optional animation are given per tool tip.
        The text is centered vertically inside the bubble.
    */

    class Path extends android.graphics.Path
    {
        /**
         * Mutable point, used only to rotate the Bezier control points of a corner arc about its
         * centre.
         */
        class Point
        {
            float x, y;
            Point (float X, float Y)
            {
                x = X;
                y = Y;
            }
            /**
             * Moves the point to the anchor-relative frame, applies the standard 2D rotation by a
             * radians, then moves it back. Example: (1, 0) about (0, 0) by pi/2 gives s = 0 and t
             * = 1, so (0, 1). With screen y pointing down, a positive angle turns clockwise on
             * screen.
             */
            void rotate (float a, float anchor_x, float anchor_y)
            {
                float sin_a = (float) Math.sin(a);
                float cos_a = (float) Math.cos(a);
                x -= anchor_x;
                y -= anchor_y;
                float s = x*cos_a - y*sin_a;
                float t = x*sin_a + y*cos_a;
                x = s + anchor_x;
                y = t + anchor_y;
            }
        }

        /**
         * False until the first lineTo, which becomes a moveTo so that a path can start with
         * doCorner. An explicit moveTo does not set this, so the next lineTo still acts as a
         * moveTo.
         */
        boolean mInitialized;
        /**
         * Pen position kept by the moveTo, lineTo and cubicTo overrides; corner and doPointer
         * build their curves from it.
         */
        float mX, mY;

        @Override
        public void moveTo(float x, float y) {
            mX = x;
            mY = y;
            super.moveTo(x, y);
        }

        /**
         * The first call starts the contour; later calls draw a segment and update the pen.
         */
        @Override
        public void lineTo(float x, float y) {
            if (!mInitialized)
            {
                moveTo(x, y);
                mInitialized = true;
            }
            else
            {
                mX = x;
                mY = y;
                super.lineTo(x, y);
            }
        }

        /**
         * Only the end point becomes the new pen position; the control points do not.
         */
        @Override
        public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
            mX = x3;
            mY = y3;
            super.cubicTo(x1, y1, x2, y2, x3, y3);
        }

        /**
         * Draws a quarter circle around (cx, cy), with the radius taken from the pen's distance to
         * the centre. With angle 0 the arc runs from (cx + r, cy) to (cx, cy + r), using the
         * well-known 0.5522848 control-point factor for circular Bezier arcs; angle (in degrees)
         * then rotates all three points about the centre. The pen must already sit at the rotated
         * start point. Example: angle 90 rotates the start offset (r, 0) to (0, r) and the end
         * offset (0, r) to (-r, 0), so the arc goes from the bottom of the circle to its left,
         * which matches BOTTOM_LEFT in doCorner.
         */
        public void corner(float cx, float cy, float angle)
        {
            final double TWO_PI = 2 * 3.141592653589793;
            // Converts degrees to radians: 90 * 2pi / 360 = pi/2.
            float radian = (float) (angle * TWO_PI / 360.0);
            final float K = 0.5522848f;
            float radius = (float) Math.sqrt((mX-cx)*(mX-cx) + (mY-cy)*(mY-cy));
            Point p1 = new Point(cx + radius * 0.99f, cy + K * radius);
            Point p2 = new Point(cx + K * radius, cy + radius * 0.99f);
            Point p3 = new Point(cx, cy + radius);

            p1.rotate(radian, cx, cy);
            p2.rotate(radian, cx, cy);
            p3.rotate(radian, cx, cy);

            this.cubicTo(
                p1.x, p1.y,
                p2.x, p2.y,
                p3.x, p3.y
            );
        }

        /**
         * Each value is the rotation in degrees that doCorner passes to corner for that corner.
         * Calling them in the order TOP_RIGHT, BOTTOM_RIGHT, BOTTOM_LEFT, TOP_LEFT traces the
         * rectangle clockwise on screen.
         */
        static final int TOP_RIGHT = 270, BOTTOM_RIGHT = 0, TOP_LEFT = 180, BOTTOM_LEFT = 90;
        /**
         * Directions are screen angles in degrees with y pointing down, so DOWN is 90 and UP is
         * 270.
         */
        static final int DOWN = 90, UP = 270, RIGHT = 0, LEFT = 180;

        /**
         * Draws a straight edge to where this corner's arc starts, then the arc. Each arc ends
         * where the next corner's edge begins, so the calls must go in clockwise order. For the
         * first corner of a new path, the lineTo becomes the moveTo. A value that matches no case
         * adds nothing.
         */
        public void doCorner (RectF r, float radius, int corner)
        {
            switch (corner)
            {
                case Path.BOTTOM_RIGHT:
                    this.lineTo (r.right, r.bottom - radius);
                    this.corner(r.right - radius, r.bottom - radius, 0);
                    break;
                case Path.BOTTOM_LEFT:
                    this.lineTo (r.left + radius, r.bottom);
                    this.corner(r.left + radius, r.bottom - radius, 90);
                    break;
                case Path.TOP_LEFT:
                    this.lineTo (r.left, r.top + radius);
                    this.corner(r.left + radius, r.top + radius, 180);
                    break;
                case Path.TOP_RIGHT:
                    this.lineTo (r.right - radius, r.top);
                    this.corner(r.right - radius, r.top + radius, 270);
                    break;
            }
        }

        /**
         * Extends the outline by pointerlength from the current pen position. UP and DOWN add a
         * straight line. RIGHT and LEFT add a smooth bump, half the length tall, that sits outside
         * a horizontal edge being traced in that direction.
         */
        public void doPointer (float pointerlength, int direction)
        {
            switch (direction)
            {
                case DOWN:
                    this.lineTo(mX, mY + pointerlength);
                    break;
                case UP:
                    this.lineTo(mX, mY - pointerlength);
                    break;
                case RIGHT:
                {
                    // Two curves that rise to a tip halfway along the pointer and come back down.
                    RectF pointer_bound = new RectF(
                            mX,
                            mY - pointerlength * 0.5f,
                            mX + pointerlength,
                            mY);
                    // Worked case with pen (0, 0) and length 40: the bound runs from (0, -20) to
                    // (40, 0). The first curve reaches the tip (20, -20) and the second returns to
                    // (40, 0), so the pen ends 40 to the right, back on the edge.
                    this.cubicTo(
                            pointer_bound.centerX(0.25f), pointer_bound.centerY(1f),
                            pointer_bound.centerX(0.25f), pointer_bound.centerY(0f),
                            pointer_bound.centerX(0.5f), pointer_bound.centerY(0f));
                    this.cubicTo(
                            pointer_bound.centerX(0.75f), pointer_bound.centerY(0f),
                            pointer_bound.centerX(0.75f), pointer_bound.centerY(1f),
                            pointer_bound.right, pointer_bound.bottom);
                    break;
                }
                // Mirror of RIGHT for the bottom edge: the pen moves left by the length, and the
                // bump rises half the length below the edge.
                case LEFT:
                {
                    RectF pointer_bound = new RectF(
                            mX - pointerlength,
                            mY,
                            mX,
                            mY + pointerlength * 0.5f
                    );
                    this.cubicTo(
                            pointer_bound.centerX(0.75f), pointer_bound.centerY(0.0f),
                            pointer_bound.centerX(0.75f), pointer_bound.centerY(1.0f),
                            pointer_bound.centerX(0.5f), pointer_bound.centerY(1.0f));
                    this.cubicTo(
                            pointer_bound.centerX(0.25f), pointer_bound.centerY(1.0f),
                            pointer_bound.centerX(0.25f), pointer_bound.centerY(0.0f),
                            pointer_bound.left, pointer_bound.top);
                    break;
                }
            }
        }
    }

    /**
     * Adds linear positions between the edges to android.graphics.RectF.
     */
    class RectF extends android.graphics.RectF
    {
        RectF (float left, float top, float right, float bottom)
        {
            super (left, top, right, bottom);
        }

        /**
         * Gives left at a = 0 and right at a = 1. Example: left 10, right 30, a = 0.25 gives 30 *
         * 0.25 + 0.75 * 10 = 15.
         */
        float centerX (float a)
        {
            return this.right * a + (1-a) * this.left;
        }
        float centerY (float a)
        {
            return this.bottom * a + (1-a) * this.top;
        }
    }

    /**
     * LATENT until the first show. SHOWING fades in and HIDING fades out; after the fade-out the
     * state stays HIDING while mToolTip is null.
     */
    enum State
    {
        LATENT,
        SHOWING,
        HIDING
    };
    /**
     * Chooses the vertical placement in getToolTipTop; LONG_PRESS has no case there and is centred
     * by the default branch.
     */
    enum Type
    {
        RANGE_BUTTON,
        LONG_PRESS,
        CONTENT_FILTERING,
        TIMELINE,
        FILTER_BAR
    }

    /**
     * The single tip currently shown, or null. doFrame and onLayout do nothing while it is null.
     */
    ToolTipView mToolTip;
    /**
     * Wall-clock time in ms when the current fade started; doFrame derives alpha from the time
     * elapsed since then.
     */
    long mToolTipStateChangeTime;
    Type mType;
    State mState;
    /**
     * Backdrop, added first in the constructor so that tips draw above it, and stretched over the
     * whole container by onLayout.
     */
    View mBackgroundView;

    /**
     * Returns the tip's top y in container pixels. Example for the bottom-anchored types: a 1600
     * px container, pxFromDp(131) = 262 and a 300 px tip give 1600 - 262 - 300 = 1038.
     */
    float getToolTipTop (float toolTipHeight)
    {
        switch (mType)
        {
            case TIMELINE:
                // onLayout passes the measured height as toolTipHeight, so this form and the
                // parameter agree.
                return (getHeight() - mToolTip.getMeasuredHeight()) * 0.5f;
            case FILTER_BAR:
                return ImageUtils.pxFromDp(96);
            case CONTENT_FILTERING:
            case RANGE_BUTTON:
                // the bottom of the tool tip sits 131dp above the bottom of the container.
                return getHeight() - ImageUtils.pxFromDp(131) - toolTipHeight;
            default:
                return (getHeight() - mToolTip.getMeasuredHeight()) * 0.5f;
        }
    }

    /**
     * Removes any previous tip at once, without fading it out. The new tip gets alpha 0 before it
     * is added, so it cannot appear for a frame at full opacity before doFrame starts fading it
     * in.
     */
    public void showTooltip (Type type, ToolTipView tooltip)
    {
        if (mToolTip != null)
        {
            this.removeView(mToolTip);
            mToolTip = null;
        }

        mType = type;
        mState = State.SHOWING;
        setVisibility (VISIBLE);
        mToolTip = tooltip;
        mToolTip.setAlpha(0);
        this.addView(mToolTip);
        // The fade-in is timed from here; doFrame reads this stamp.
        mToolTipStateChangeTime = System.currentTimeMillis();
        Choreographer.getInstance().postFrameCallback(ToolTipContainerView.this);
    }

    /**
     * Left inner padding 0, because the animation slot sits on that side. Pointer fractions of 0.5
     * put a pointer at the middle of both the top and bottom edges.
     */
    public void showTimelineTooltip ()
    {
        showTooltip (Type.TIMELINE,
            new ToolTipView(
            getContext(),
            0xFF147461,
            "<b>Pinch and zoom</b> in the timeline to find what you are looking for.",
            0, (int) ImageUtils.pxFromDp(24), (int) ImageUtils.pxFromDp(24), (int) ImageUtils.pxFromDp(24),
            0.5f, 0.5f, new PinchAndZoomAnimation(getContext())));
    }
    /**
     * Both pointer fractions are negative, and ToolTipView draws a pointer only for values >= 0,
     * so this bubble has no pointer.
     */
    public void showWhoIsThisFilterTooltip (float cx, float cy)
    {
        showTooltip (Type.CONTENT_FILTERING,
            new ToolTipView(
                getContext(),
                0xFF37738E,
                "We found some photos of people! Click on <b>Who?</b> to let Zynapp know who they are.",
                (int) ImageUtils.pxFromDp(24), (int) ImageUtils.pxFromDp(24), (int) ImageUtils.pxFromDp(24), (int) ImageUtils.pxFromDp(24),
                -1.f, -1.f, null));
    }
    /**
     * Only a bottom pointer, at 85% of the tip's width.
     */
    public void showCategoryFilterTooltip ()
    {
        showTooltip (Type.CONTENT_FILTERING,
            new ToolTipView(
                getContext(),
                    getResources().getColor(R.color.category_message),
                "<b>Press</b> this button to filter on specific categories.",
                (int) ImageUtils.pxFromDp(24), (int) ImageUtils.pxFromDp(24), (int) ImageUtils.pxFromDp(24), (int) ImageUtils.pxFromDp(24),
                -1.f, 0.85f, null));
    }


    /**
     * Only a top pointer, centred.
     */
    public void showFilterBarTooltip()
    {

        showTooltip (Type.FILTER_BAR,
                new ToolTipView(
                        getContext(),
                        0xFFF2B845,
                        "The <b>filter bar</b> shows you the different selections you have made. " +
                                "You can always fold it out for more details.",
                        (int) ImageUtils.pxFromDp(24), (int) ImageUtils.pxFromDp(24), (int) ImageUtils.pxFromDp(24), (int) ImageUtils.pxFromDp(24),
                        0.5f, -1.0f, null)
        );
    }

    /**
     * Same colour scheme slot, text size and placement as showFilterBarTooltip, plus a looping
     * long-press animation.
     */
    public void showFilterBarTooltip2()
    {

        showTooltip (Type.FILTER_BAR,
                new ToolTipView(
                        getContext(),
                        getResources().getColor(R.color.feed),
                        "<b>Long press</b> the filter bar to share, create a Topic &amp; more.",
                        (int) ImageUtils.pxFromDp(24), (int) ImageUtils.pxFromDp(24), (int) ImageUtils.pxFromDp(24), (int) ImageUtils.pxFromDp(24),
                        0.5f, -1.0f, new LongPressAnimation(getContext()))
        );
    }

    /**
     * Bottom pointer centred; the animation combines the short-press and long-press loops.
     */
    public void showRangeButtonTooltip ()
    {
        showTooltip (Type.RANGE_BUTTON,
            new ToolTipView(
                getContext(),
                0xFFF2B845,
                "<b>Shortpress or longpress</b> the select button to explore the content connected to the selected area.",
                0, (int) ImageUtils.pxFromDp(24), (int) ImageUtils.pxFromDp(24), (int) ImageUtils.pxFromDp(24),
                -1.0f, 0.5f, new ShortPressAndLongPressAnimation(getContext())
            )
        );
    }
    /**
     * LONG_PRESS falls to the centred default in getToolTipTop. The top pointer sits at 15% of the
     * width and the bottom pointer at 85%.
     */
    public void showLongPressTooltip ()
    {

        showTooltip (Type.LONG_PRESS,
                new ToolTipView(
                        getContext(),
                        0xFFD53668,
                        "<b>Longpress</b> any of your content and see what happens!",

                        0, (int) ImageUtils.pxFromDp(24), (int) ImageUtils.pxFromDp(24), (int) ImageUtils.pxFromDp(24),
                        0.15f, 0.85f, new LongPressAnimation(getContext()))
        );

    }

    /**
     * Replaces FrameLayout's layout, so only the backdrop and the tip are positioned. The tip is
     * pinned at x 0 and spans its measured width.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        if (mToolTip == null)
            return;

        int parentWidth = getWidth();
        int parentHeight = getHeight();
        mBackgroundView.layout(0, 0, parentWidth, parentHeight);
        // ToolTipView.onMeasure reads only MeasureSpec.getSize, so plain pixel sizes passed here
        // act as the available width and height.
        mToolTip.measure(parentWidth, parentHeight);
        mToolTip.layout(
                0,
                (int) getToolTipTop(mToolTip.getMeasuredHeight()),
                mToolTip.getMeasuredWidth(),
                (int) getToolTipTop(mToolTip.getMeasuredHeight()) + mToolTip.getMeasuredHeight());
    }


    /**
     * One bubble. An outer margin of mPadding on every side leaves room outside the rounded
     * rectangle for the shadow strokes and the pointer bumps. The text sits to the right of the
     * animation slot.
     */
    public class ToolTipView extends FrameLayout
    {
        // outer padding: the padding from the edge of the screen.
        int mPadding = (int)ImageUtils.pxFromDp(24);
        /**
         * Extra space inside the bubble. Left is added after the animation slot, before the text;
         * top and bottom only add to the height, because the text is centred vertically.
         */
        int mInternalPadding_left, mInternalPadding_top;
        int mInternalPadding_right, mInternalPadding_bottom;
        // paint for the background and its shadow.
        Paint mPaint = new Paint();
        final float roundedRadius = ImageUtils.pxFromDp(10);


        /**
         * Rebuilt on every onLayout. dispatchDraw strokes and fills it, so layout must run before
         * the tip is drawn.
         */
        Path mPath;
        View mAnimationView;
        int mColor;
        RichTextView mTextView;
        /**
         * Pointer centres as fractions of the tip's full width; a negative value means that edge
         * has no pointer.
         */
        float mTopPointer;
        float mBottomPointer;
        View mCloseIcon;


        /**
         * Side of the square animation slot: 80dp when an animation view is given, otherwise 0.
         * onMeasure and onLayout both include it.
         */
        int mAnimationWidth;
        /**
         * Children are added as text, then the optional animation, then the close icon. Later
         * children draw on top.
         */
        ToolTipView (Context c, int Color, String str, int paddingleft, int paddingtop, int paddingright, int paddingbottom, float topPointer, float bottomPointer, View animationView)
        {
            super (c);
            mInternalPadding_left = paddingleft;
            mInternalPadding_top = paddingtop;
            mInternalPadding_right = paddingright;
            mInternalPadding_bottom = paddingbottom;

            mColor = Color;

            // The text colour goes into the page CSS through RichTextView.
            mTextView = new RichTextView (c, str, 0xFFFFFF);
            mTextView.setLayoutParams(new FrameLayout.LayoutParams(0, FrameLayout.LayoutParams.WRAP_CONTENT));
            addView(mTextView);
            this.setLayoutParams(new FrameLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            mAnimationView = animationView;

            if (animationView != null)
                this.addView(mAnimationView);


            mTopPointer = topPointer;
            mBottomPointer = bottomPointer;

            mAnimationWidth = (int) (animationView == null ? 0 : ImageUtils.pxFromDp(80));

            mCloseIcon = new View(c);
            mCloseIcon.setBackgroundResource(R.drawable.mapviewcloseicon);
            this.addView(mCloseIcon);
        }

        /**
         * Draws a soft shadow, then the bubble fill, then the children. Ten black strokes at alpha
         * 3, 10dp down to 1dp wide, overlap most near the outline. A stroke of width w reaches w/2
         * outside, so a point 3dp out is covered only by the 6 to 10dp strokes (five layers),
         * while a point very close to the line gets all ten. The opaque fill that follows hides
         * the inner half of every stroke, so only the outer darkening shows.
         */
        @Override
        protected void dispatchDraw(Canvas canvas) {
            // draw the background shadow.
            mPaint.setAntiAlias(true);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(0xFF000000);
            // Set after setColor, because setColor replaces the alpha too.
            mPaint.setAlpha(3);

            // draw a linear layered shadow.
            mPaint.setStrokeWidth(ImageUtils.pxFromDp(10));
            canvas.drawPath(mPath, mPaint);
            mPaint.setStrokeWidth(ImageUtils.pxFromDp(9));
            canvas.drawPath(mPath, mPaint);
            mPaint.setStrokeWidth(ImageUtils.pxFromDp(8));
            canvas.drawPath(mPath, mPaint);
            mPaint.setStrokeWidth(ImageUtils.pxFromDp(7));
            canvas.drawPath(mPath, mPaint);
            mPaint.setStrokeWidth(ImageUtils.pxFromDp(6));
            canvas.drawPath(mPath, mPaint);
            mPaint.setStrokeWidth(ImageUtils.pxFromDp(5));
            canvas.drawPath(mPath, mPaint);
            mPaint.setStrokeWidth(ImageUtils.pxFromDp(4));
            canvas.drawPath(mPath, mPaint);
            mPaint.setStrokeWidth(ImageUtils.pxFromDp(3));
            canvas.drawPath(mPath, mPaint);
            mPaint.setStrokeWidth(ImageUtils.pxFromDp(2));
            canvas.drawPath(mPath, mPaint);
            mPaint.setStrokeWidth(ImageUtils.pxFromDp(1));
            canvas.drawPath(mPath, mPaint);

            // The alpha is restored to full, since it was lowered for the shadow passes.
            mPaint.setColor(mColor);
            mPaint.setAlpha(0xFF);
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawPath(mPath, mPaint);
            super.dispatchDraw(canvas);
        }

        /**
         * Places the text, rebuilds the outline, then places the animation and close icon. It
         * relies on the text already having been measured.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int w = mTextView.getMeasuredWidth();
            int h = mTextView.getMeasuredHeight();

            // Centres the text. The bubble's height already includes both inner paddings, so the
            // text sits at the midpoint whatever the top and bottom split is.
            int text_top = ((getHeight() - mTextView.getMeasuredHeight()) / 2);
            if (h < (getHeight() - mPadding * 2))
            {
                getHeight();
            }

            mTextView.layout (mPadding + mAnimationWidth + mInternalPadding_left, text_top, mPadding + mAnimationWidth + w + mInternalPadding_left, text_top + h);

            mPath = new Path();
            // Bubble body: the tip's bounds inset by the outer margin on every side.
            RectF rect = new RectF(
                    mPadding,
                    mPadding,
                    getWidth() - mPadding,
                    getHeight() - mPadding);
            // Goes clockwise from the top-right corner: the first lineTo inside doCorner becomes
            // the moveTo, and close() later joins the top edge back to this start.
            mPath.doCorner(rect, roundedRadius, Path.TOP_RIGHT);
            mPath.doCorner(rect, roundedRadius, Path.BOTTOM_RIGHT);
            // The pointer bump rises by half its length. Example: if pxFromDp gives 48 and 20 px,
            // the half length is 28, and a 56 px pointer bulges 28 px, inside the 48 px margin.
            final float halfpointerLength = mPadding - ImageUtils.pxFromDp(10);
            if (mBottomPointer >= 0)
            {
                // Moving left along the bottom edge, the pointer starts half a length right of its
                // centre and doPointer ends it half a length left. Example: width 1000, fraction
                // 0.5, half 28 gives 528 to 472, tip at 500.
                mPath.lineTo(getWidth() * mBottomPointer + halfpointerLength, rect.bottom);
                mPath.doPointer (2 * halfpointerLength, Path.LEFT);
            }
            mPath.doCorner(rect, roundedRadius, Path.BOTTOM_LEFT);
            mPath.doCorner(rect, roundedRadius, Path.TOP_LEFT);

            if (mTopPointer >= 0)
            {
                // Moving right along the top edge, the pointer starts half a length left of its
                // centre, so it is centred on width * mTopPointer.
                mPath.lineTo(getWidth() * mTopPointer - halfpointerLength, rect.top);
                mPath.doPointer (2 * halfpointerLength, Path.RIGHT);
            }

            mPath.close();

            // The square animation is centred vertically at the bubble's left inset; the inner
            // left padding applies only to the text.
            if (mAnimationView != null)
            {
                int animation_top = ((getHeight() - mAnimationWidth) / 2);
                mAnimationView.layout (
                        mPadding,
                        animation_top,
                        mPadding + mAnimationWidth,
                        animation_top + mAnimationWidth);
            }

            // close icon layout.
            int closeRight = getWidth() - mPadding - (int)ImageUtils.pxFromDp(10);
            int closeTop = mPadding + (int)ImageUtils.pxFromDp(10);
            int closeLeft = closeRight - (int)ImageUtils.pxFromDp(14);
            int closeBottom = closeTop + (int)ImageUtils.pxFromDp(14);
            // Gives a 14dp square icon set 10dp in from the bubble's top-right corner.
            mCloseIcon.layout(closeLeft, closeTop, closeRight, closeBottom);
        }

        /**
         * Gives the text an exact width equal to the available width minus both outer margins, the
         * animation slot and both inner side paddings. Adding those back makes the tip exactly as
         * wide as offered. Example: w 1080, margin 48, slot 0, inner 48 each side gives text 888
         * and total 1080. The animation view and close icon are not measured; the bounds set in
         * onLayout size them.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int w_spec = MeasureSpec.makeMeasureSpec(
                    w - 2 * mPadding - mAnimationWidth - mInternalPadding_right - mInternalPadding_left,
                    MeasureSpec.EXACTLY);
            int h_spec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST);

            mTextView.measure(w_spec, h_spec);

            int width_desired = mTextView.getMeasuredWidth() + mPadding * 2;
            int height_desired = mTextView.getMeasuredHeight() + mPadding * 2 + mInternalPadding_top + mInternalPadding_bottom;
            setMeasuredDimension(
                    mAnimationWidth + width_desired + mInternalPadding_left + mInternalPadding_right,
                    height_desired);
        }

    }
    /**
     * Reposts itself every frame while a tip exists, and returns without reposting once the tip is
     * gone.
     */
    @Override
    public void doFrame(long frameTimeMillis)
    {
        if (mToolTip == null)
            return;


        switch (mState)
        {
            case LATENT: break;
            case HIDING:
            {
                // Fades out over 500 ms: 250 ms after hideToolTip, alpha is 1 - 250/500 = 0.5. The
                // alpha is clamped at 0, so the exact check below is reached.
                float alpha =  1 - (System.currentTimeMillis() - mToolTipStateChangeTime) / 500.f;
                if (alpha < 0)
                {
                    alpha = 0;
                }
                mToolTip.setAlpha(alpha);

                if (alpha == 0)
                {
                    // Ends the cycle: the tip is dropped, the container goes GONE, and no further
                    // callback is posted.
                    removeView(mToolTip);
                    mToolTip = null;
                    this.setVisibility (GONE);
                    return;
                }
            }
            break;
            case SHOWING:
            {
                // Holds the fade until the WebView text has laid out with height. The elapsed time
                // still counts from showTooltip, so alpha can jump once the text appears.
                if (mToolTip.mTextView.getMeasuredHeight() == 0)
                    break;

                // Fades in over 1000 ms: 400 ms gives 0.4, clamped at 1.
                float alpha = (System.currentTimeMillis() - mToolTipStateChangeTime) / (1000.f);
                if (alpha > 1)
                {
                    alpha = 1;
                }
                mToolTip.setAlpha(alpha);
                break;
            }
        }

        Choreographer.getInstance().postFrameCallback(ToolTipContainerView.this);
    }
    /**
     * Starts a fade-out only when the tip is fully visible. Calls during the fade-in or during an
     * ongoing fade-out are ignored.
     */
    public void hideToolTip ()
    {
        if (mToolTip != null)
            if (mToolTip.getAlpha() == 1) {
            mState = State.HIDING;
            mToolTipStateChangeTime = System.currentTimeMillis();
            Choreographer.getInstance().postFrameCallback(ToolTipContainerView.this);
        }

    }

    public ToolTipContainerView (Context context, AttributeSet attr)
    {
        super (context, attr);


        mState = State.LATENT;
        // Any click the container receives starts the hide; onInterceptTouchEvent routes every
        // touch here.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideToolTip();
            }
        });

        mBackgroundView = new View(context);
        // Translucent white backdrop, added first so that each tip added later draws above it.
        mBackgroundView.setBackgroundColor(0x4DFFFFFF);
        addView(mBackgroundView);
    }


    /**
     * Claims every touch so that children such as the WebView never receive one; the container's
     * own click handling then runs hideToolTip.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mToolTip != null)
        {
            // Removes before posting so that at most one callback from this container stays queued
            // after a reattach.
            Choreographer.getInstance().removeFrameCallback(ToolTipContainerView.this);
            Choreographer.getInstance().postFrameCallback(ToolTipContainerView.this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Choreographer.getInstance().removeFrameCallback(ToolTipContainerView.this);
    }



    class RichTextView extends WebView
    {
        RichTextView(Context c, String text, int color)
        {
            super(c);

            String str_start = "<html><head><style>@font-face {font-family: 'MyFont';" +
                    "src: " +
                    "url('proximanova_regular.ttf')" +
                    ",url('proximanova_bold.ttf')" +
                    ";}";
            // %06x prints the colour as six hex digits for the CSS colour, and %% yields a literal
            // percent sign for line-height.
            String str_body = String.format ("body {color: #%06x; font-family: 'MyFont';line-height:125%%; margin:0px; padding: 0px;}",
                    Integer.valueOf(color)
            );
            String str_end = "</style></head>";

            String str_end_html = "</html>";

            String str = str_start + str_body + str_end + text + str_end_html;
            // The base URL lets the relative font urls in the style resolve against the app's font
            // resources.
            this.loadDataWithBaseURL("file:///android_res/font/", str, "text/html", "UTF-8", null);

            // Fixes text zoom at 100%, so the system font-size setting does not change the
            // WebView's text size; the transparent background lets the bubble colour show through.
            this.getSettings().setTextZoom(100);
            this.setBackgroundColor(0x00000000);
        }
    }
    /**
     * Base for the looping animations: it starts a frame callback on attach and removes it on
     * detach. Subclass doFrame methods must repost themselves. onLayout is empty, so children keep
     * the bounds set at creation and are moved only by translation and scale.
     */
    class AnimationView extends ViewGroup implements Choreographer.FrameCallback
    {
        /**
         * Maps x2 linearly from [x0, x1] onto [y0, y1], clamped to the ends. Example:
         * interpolate(31, 1, 36, 0, 33.5) gives a = 0.5, which returns 0.5.
         */
        float interpolate (float x0, float y0, float x1, float y1, float x2)
        {
            float a = (x2 - x0) / (x1 - x0);
            if (a < 0)
                a = 0;
            if (a > 1)
                a = 1;
            return (1 - a) * y0 + (y1) * a;
        }

        AnimationView (Context c)
        {
            super (c);

        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            Choreographer.getInstance().postFrameCallback(this);
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            Choreographer.getInstance().removeFrameCallback(this);
        }

        @Override
        public void doFrame (long frameTimeMillis)
        {
            Choreographer.getInstance().postFrameCallback(this);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {

        }
    }
    /**
     * A white filled circle inscribed in its bounds, with radius half the width. The animations
     * lay each circle out as a 63 px square around the parent's origin, so the default centre
     * pivot makes scaling grow it about its centre, and translation moves that centre.
     */
    class CircleView extends View
    {
        Paint mPaint =  new Paint();
        CircleView (Context c)
        {
            super (c);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            mPaint.setAntiAlias(true);
            mPaint.setColor(0xFFFFFFFF);
            canvas.drawCircle(
                    getWidth() * 0.5f,
                    getHeight() * 0.5f,
                    getWidth() * 0.5f,
                    mPaint);
        }
    }
    /**
     * Plays back a frame table of two circles; frames are interpolated and loop forever.
     */
    class PinchAndZoomAnimation extends AnimationView
    {
        // 9 values per frame: frame index, then colour, x, y and area of each of the two circles.
        int[] mPinchZoomAnimationPoints = {
            0, 0xFFFFFFFF, 197, 359, 32878, 0xFFFFFFFF, 357, 199, 32878,
            1, 0xFDFFFFFF, 195, 361, 32703, 0xFDFFFFFF, 359, 197, 32696,
            2, 0xF7FFFFFF, 189, 367, 31799, 0xF7FFFFFF, 365, 191, 31858,
            3, 0xEEFFFFFF, 180, 376, 30560, 0xEEFFFFFF, 375, 182, 30543,
            4, 0xE1FFFFFF, 166, 390, 28658, 0xE1FFFFFF, 389, 168, 28691,
            5, 0xD0FFFFFF, 150, 406, 26621, 0xD0FFFFFF, 407, 151, 26547,
            6, 0xC3FFFFFF, 136, 420, 24865, 0xC3FFFFFF, 421, 137, 24892,
            7, 0xBAFFFFFF, 127, 429, 23696, 0xBAFFFFFF, 431, 127, 23743,
            8, 0xB4FFFFFF, 121, 435, 23022, 0xB4FFFFFF, 437, 121, 23069,
            9, 0xB2FFFFFF, 119, 437, 22864, 0xB2FFFFFF, 439, 119, 22814,
            10, 0xB4FFFFFF, 121, 435, 22983, 0xB4FFFFFF, 437, 121, 23022,
            11, 0xB8FFFFFF, 125, 431, 23472, 0xB8FFFFFF, 432, 126, 23508,
            12, 0xC0FFFFFF, 133, 423, 24434, 0xC0FFFFFF, 424, 134, 24505,
            13, 0xCBFFFFFF, 144, 412, 25964, 0xCBFFFFFF, 413, 145, 25768,
            14, 0xD9FFFFFF, 158, 398, 27670, 0xD9FFFFFF, 398, 159, 27654,
            15, 0xE6FFFFFF, 172, 384, 29532, 0xE6FFFFFF, 383, 174, 29531,
            16, 0xF1FFFFFF, 183, 373, 31068, 0xF1FFFFFF, 372, 185, 30934,
            17, 0xF9FFFFFF, 191, 365, 32112, 0xF9FFFFFF, 364, 193, 32090,
            18, 0xFDFFFFFF, 195, 361, 32688, 0xFDFFFFFF, 359, 198, 32712,
            19, 0xFFFFFFFF, 197, 359, 32878, 0xFFFFFFFF, 357, 199, 32878,
            20, 0xFFFFFFFF, 197, 359, 32878, 0xFFFFFFFF, 357, 199, 32878,
            21, 0xFFFFFFFF, 197, 359, 32878, 0xFFFFFFFF, 357, 199, 32878,
            22, 0xFFFFFFFF, 197, 359, 32878, 0xFFFFFFFF, 357, 199, 32878,
            23, 0xFFFFFFFF, 197, 359, 32878, 0xFFFFFFFF, 357, 199, 32878,
            24, 0xFFFFFFFF, 197, 359, 32878, 0xFFFFFFFF, 357, 199, 32878,
            25, 0xFFFFFFFF, 197, 359, 32878, 0xFFFFFFFF, 357, 199, 32878,
            26, 0xFFFFFFFF, 197, 359, 32878, 0xFFFFFFFF, 357, 199, 32878,
            27, 0xFFFFFFFF, 197, 359, 32878, 0xFFFFFFFF, 357, 199, 32878,
            28, 0xFFFFFFFF, 197, 359, 32878, 0xFFFFFFFF, 357, 199, 32878,
            29, 0xFFFFFFFF, 197, 359, 32878, 0xFFFFFFFF, 357, 199, 32878,
            30, 0xFFFFFFFF, 197, 359, 32878, 0xFFFFFFFF, 357, 199, 32878,
            31, 0xFFFFFFFF, 197, 359, 32878, 0xFFFFFFFF, 357, 199, 32878,
            32, 0xFFFFFFFF, 197, 359, 32878, 0xFFFFFFFF, 357, 199, 32878,
            33, 0xFFFFFFFF, 197, 359, 32878, 0xFFFFFFFF, 357, 199, 32878,
            34, 0xFFFFFFFF, 197, 359, 32878, 0xFFFFFFFF, 357, 199, 32878,
            35, 0xFFFFFFFF, 197, 359, 32878, 0xFFFFFFFF, 357, 199, 32878,
            36, 0xFFFFFFFF, 197, 359, 32878, 0xFFFFFFFF, 357, 199, 32878,
            37, 0xFFFFFFFF, 197, 359, 32878, 0xFFFFFFFF, 357, 199, 32878,
            38, 0xFFFFFFFF, 197, 359, 32878, 0xFFFFFFFF, 357, 199, 32878,
            39, 0xFFFFFFFF, 197, 359, 32878, 0xFFFFFFFF, 357, 199, 32878,
            40, 0xFDFFFFFF, 195, 361, 32703, 0xFDFFFFFF, 359, 197, 32696,
            41, 0xF7FFFFFF, 189, 367, 31799, 0xF7FFFFFF, 365, 191, 31858,
            42, 0xEEFFFFFF, 180, 376, 30560, 0xEEFFFFFF, 375, 182, 30543,
            43, 0xE1FFFFFF, 166, 390, 28658, 0xE1FFFFFF, 389, 168, 28691,
            44, 0xD0FFFFFF, 150, 406, 26621, 0xD0FFFFFF, 407, 151, 26547,
            45, 0xC3FFFFFF, 136, 420, 24865, 0xC3FFFFFF, 421, 137, 24892,
            46, 0xBAFFFFFF, 127, 429, 23696, 0xBAFFFFFF, 431, 127, 23743,
            47, 0xB4FFFFFF, 121, 435, 23022, 0xB4FFFFFF, 437, 121, 23069,
            48, 0xB2FFFFFF, 119, 437, 22864, 0xB2FFFFFF, 439, 119, 22814,
            49, 0xB4FFFFFF, 121, 435, 22983, 0xB4FFFFFF, 437, 121, 23022,
            50, 0xB8FFFFFF, 125, 431, 23472, 0xB8FFFFFF, 432, 126, 23508,
            51, 0xC0FFFFFF, 133, 423, 24434, 0xC0FFFFFF, 424, 134, 24505,
            52, 0xCBFFFFFF, 144, 412, 25964, 0xCBFFFFFF, 413, 145, 25768,
            53, 0xD9FFFFFF, 158, 398, 27670, 0xD9FFFFFF, 398, 159, 27654,
            54, 0xE6FFFFFF, 172, 384, 29532, 0xE6FFFFFF, 383, 174, 29531,
            55, 0xF1FFFFFF, 183, 373, 31068, 0xF1FFFFFF, 372, 185, 30934,
            56, 0xF9FFFFFF, 191, 365, 32112, 0xF9FFFFFF, 364, 193, 32090,
            57, 0xFDFFFFFF, 195, 361, 32688, 0xFDFFFFFF, 359, 198, 32712,
            58, 0xFFFFFFFF, 197, 359, 32878, 0xFFFFFFFF, 357, 199, 32878,
            59, 0xFFFFFFFF, 197, 359, 32878, 0xFFFFFFFF, 357, 199, 32878,
            60, 0xFFFFFFFF, 197, 359, 32878, 0xFFFFFFFF, 357, 199, 32878,
            61, 0xFFFFFFFF, 197, 359, 32878, 0xFFFFFFFF, 357, 199, 32878,
            62, 0xFFFFFFFF, 197, 359, 32878, 0xFFFFFFFF, 357, 199, 32878,
            63, 0xFFFFFFFF, 197, 359, 32878, 0xFFFFFFFF, 357, 199, 32878,
            64, 0xFFFFFFFF, 197, 359, 32878, 0xFFFFFFFF, 357, 199, 32878,
            65, 0xFFFFFFFF, 197, 359, 32878, 0xFFFFFFFF, 357, 199, 32878,
            66, 0xFFFFFFFF, 197, 359, 32878, 0xFFFFFFFF, 357, 199, 32878,
            67, 0xFFFFFFFF, 197, 359, 32878, 0xFFFFFFFF, 357, 199, 32878,
            68, 0xFFFFFFFF, 197, 359, 32878, 0xFFFFFFFF, 357, 199, 32878,
            69, 0xFFFFFFFF, 197, 359, 32878, 0xFFFFFFFF, 357, 199, 32878,
            70, 0xFFFFFFFF, 197, 359, 32878, 0xFFFFFFFF, 357, 199, 32878,
            71, 0xFFFFFFFF, 197, 359, 32878, 0xFFFFFFFF, 357, 199, 32878,
            72, 0xFFFFFFFF, 197, 359, 32878, 0xFFFFFFFF, 357, 199, 32878,
            73, 0xFFFFFFFF, 197, 359, 32878, 0xFFFFFFFF, 357, 199, 32878,
            74, 0xFFFFFFFF, 197, 359, 32878, 0xFFFFFFFF, 357, 199, 32878};

        /**
         * Each table row lasts 42 ms on the wall clock, and the 75 rows loop every 3150 ms.
         * Example: t = 1000 gives frame 23 and milli 34, so rows 23 and 24 are blended with weight
         * 34/42, about 0.81, toward row 24. The last row blends back into row 0. store must hold
         * at least 9 values.
         */
        void getPinchZoomAnimationFrame (long millisecond, float[] store)
        {
            long frame = millisecond / 42;
            long milli = millisecond - 42 * frame;
            int lower_frame, upper_frame;
            lower_frame = (int) (frame % (mPinchZoomAnimationPoints.length / 9));
            upper_frame = (int) ((frame + 1) % (mPinchZoomAnimationPoints.length / 9));

            float alpha_a = (float) (milli) / 42;

            store[0] = ((1 - alpha_a) * mPinchZoomAnimationPoints[9 * lower_frame + 0] + alpha_a * mPinchZoomAnimationPoints[9 * upper_frame + 0]);
            // >>> 24 keeps only the top byte of the colour word, so the colour slots hold a 0 to
            // 255 alpha.
            store[1] = ((1 - alpha_a) * (mPinchZoomAnimationPoints[9 * lower_frame + 1] >>> 24)+ alpha_a * (mPinchZoomAnimationPoints[9 * upper_frame + 1] >>> 24));
            store[2] = ((1 - alpha_a) * mPinchZoomAnimationPoints[9 * lower_frame + 2] + alpha_a * mPinchZoomAnimationPoints[9 * upper_frame + 2]);
            store[3] = ((1 - alpha_a) * mPinchZoomAnimationPoints[9 * lower_frame + 3] + alpha_a * mPinchZoomAnimationPoints[9 * upper_frame + 3]);
            store[4] = ((1 - alpha_a) * mPinchZoomAnimationPoints[9 * lower_frame + 4] + alpha_a * mPinchZoomAnimationPoints[9 * upper_frame + 4]);
            store[5] = ((1 - alpha_a) * (mPinchZoomAnimationPoints[9 * lower_frame + 5] >>> 24)+ alpha_a * (mPinchZoomAnimationPoints[9 * upper_frame + 5] >>> 24));
            store[6] = ((1 - alpha_a) * mPinchZoomAnimationPoints[9 * lower_frame + 6] + alpha_a * mPinchZoomAnimationPoints[9 * upper_frame + 6]);
            store[7] = ((1 - alpha_a) * mPinchZoomAnimationPoints[9 * lower_frame + 7] + alpha_a * mPinchZoomAnimationPoints[9 * upper_frame + 7]);
            store[8] = ((1 - alpha_a) * mPinchZoomAnimationPoints[9 * lower_frame + 8] + alpha_a * mPinchZoomAnimationPoints[9 * upper_frame + 8]);
        }
        float[] mFrameData = new float[9];
        Paint mPaint = new Paint();

        CircleView mCircle1, mCircle2;
        PinchAndZoomAnimation(Context c)
        {
            super (c);
            mCircle1 = new CircleView (c);
            mCircle2 = new CircleView (c);
            addView (mCircle1);
            addView (mCircle2);

            mCircle1.layout (-32, -32, 31, 31);
            mCircle2.layout (-32, -32, 31, 31);
        }

        /**
         * Table coordinates use a 560-unit space scaled to the view's width. Each radius comes
         * from the stored area as sqrt(area / pi). Example: an area of 31416 gives r = 100, which
         * is 25 px at scale 0.25 and becomes a CircleView scale of 25/32.
         */
        @Override
        public void doFrame (long frameTimeMillis)
        {
            long time = System.currentTimeMillis();
            getPinchZoomAnimationFrame (time, mFrameData);

            mPaint.setColor(0xFF000000);
            mPaint.setColor(0xFFFFFFFF);
            mPaint.setAlpha((int)mFrameData[1]);

            float scale = getWidth() / 560.f;
            float C1X = mFrameData[2] * scale;
            float C1Y = mFrameData[3] * scale;
            float R1 =  (float) Math.sqrt(mFrameData[4] / 3.141592653589793);
            float C2X = mFrameData[6] * scale;
            float C2Y = mFrameData[7] * scale;
            float R2 = (float) Math.sqrt(mFrameData[8] / 3.141592653589793);
            R1*=scale;
            R2*=scale;
            // Both circles share the first circle's alpha slot; the second alpha slot, store[5],
            // is not read here.
            float alpha = mFrameData[1] / 255.f;
            mCircle1.setAlpha(alpha);
            mCircle1.setTranslationX(C1X);
            mCircle1.setTranslationY(C1Y);
            mCircle1.setScaleX(R1/32.f);
            mCircle1.setScaleY(R1/32.f);

            mCircle2.setAlpha(alpha);
            mCircle2.setTranslationX(C2X);
            mCircle2.setTranslationY(C2Y);
            mCircle2.setScaleX(R2/32.f);
            mCircle2.setScaleY(R2/32.f);


            Choreographer.getInstance().postFrameCallback(this);
        }
    }
    /**
     * Two concentric circles in a 42-frame loop (about 1764 ms). A half-transparent circle marks
     * the full size for frames 0 to 30. A solid circle grows from nothing to that size over the
     * same frames, holds until frame 31, fades out by frame 36, and stays invisible until the loop
     * restarts.
     */
    class LongPressAnimation extends AnimationView
    {
        CircleView mCircle1, mCircle2;
        LongPressAnimation (Context c)
        {
            super (c);
            mCircle1 = new CircleView (c);
            addView (mCircle1);
            mCircle1.layout (-32, -32, 31, 31);

            mCircle2 = new CircleView (c);
            addView (mCircle2);
            mCircle2.layout (-32, -32, 31, 31);

        }

        @Override
        public void doFrame (long frameTimeMillis)
        {
            long millisecond = System.currentTimeMillis();
            long frame = millisecond / 42;
            long milli = millisecond - 42 * frame;
            // Gives a fractional frame in [0, 42): the whole 42 ms tick count mod 42, plus the
            // fraction of the current tick.
            float animFrame = (frame % (42)) + (float) milli / 42;
            // A scale of width * 0.5 / 64 gives the 31.5 px radius circle a radius of about a
            // quarter of the view's width.
            mCircle1.setScaleX(getWidth() * 0.5f / 64.f);
            mCircle1.setScaleY(getWidth() * 0.5f / 64.f);
            mCircle2.setScaleX(getWidth() * 0.5f / 64.f);
            mCircle2.setScaleY(getWidth() * 0.5f / 64.f);

            if (animFrame < 30)
            {
                mCircle1.setAlpha(0.5f);
            } else {
                mCircle1.setAlpha(0);
            }
            mCircle2.setAlpha(1);

            float scale = interpolate(0, 0, 30, (getWidth() * 0.5f / 64.f), animFrame);
            if (animFrame > 30) {
                // Between frames 30 and 31 this stays 1 because of clamping; from 36 on it is 0.
                mCircle2.setAlpha(interpolate(31, 1, 36, 0, animFrame));
            }
            mCircle2.setScaleX(scale);
            mCircle2.setScaleY(scale);

            Choreographer.getInstance().postFrameCallback(this);
        }

        /**
         * Centres both circles. Width is used for both axes, since the view is laid out as a
         * square slot.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            mCircle1.setTranslationX (getWidth() * 0.5f);
            mCircle1.setTranslationY (getWidth() * 0.5f);
            mCircle2.setTranslationX (getWidth() * 0.5f);
            mCircle2.setTranslationY (getWidth() * 0.5f);
        }
    }
    /**
     * One circle that flashes at full opacity and fades to nothing over the first 6 of 24 frames
     * (about 252 ms of a 1008 ms loop), then stays hidden.
     */
    class ShortPressAnimation extends AnimationView
    {
        CircleView mCircleView;

        ShortPressAnimation (Context c)
        {
            super (c);
            mCircleView = new CircleView (c);
            mCircleView.layout (-32, -32, 31, 31);
            addView (mCircleView);
        }

        @Override
        public void doFrame (long frameTimeMillis)
        {
            long millisecond = System.currentTimeMillis();
            long frame = millisecond / 42;
            long milli = millisecond - 42 * frame;
            float animFrame = (frame % (24)) + (float) milli / 42;

            // Set on every frame because AnimationView's empty onLayout never positions this
            // child. The 0.4 factor gives a radius of about a fifth of the width.
            mCircleView.setTranslationX(getWidth() * 0.5f);
            mCircleView.setTranslationY(getWidth() * 0.5f);
            mCircleView.setScaleX(getWidth() * 0.4f / 64.f);
            mCircleView.setScaleY(getWidth() * 0.4f / 64.f);

            if (animFrame < 6)
            {
                mCircleView.setAlpha(interpolate(0, 1, 6, 0, animFrame));
            } else {
                mCircleView.setAlpha(0);
            }
            Choreographer.getInstance().postFrameCallback(this);
        }
    }
    /**
     * Stacks both animations at full size in the slot: the short press shifted up a quarter of the
     * height and shrunk to 80%, the long press shifted down a quarter.
     */
    class ShortPressAndLongPressAnimation extends FrameLayout
    {
        View mShortPressAnimation, mLongPressAnimation;
        ShortPressAndLongPressAnimation (Context c)
        {
            super (c);
            mShortPressAnimation = new ShortPressAnimation (c);
            mLongPressAnimation = new LongPressAnimation (c);
            addView (mShortPressAnimation);
            addView (mLongPressAnimation);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            mShortPressAnimation.layout(0,0, getWidth(), getHeight());
            mShortPressAnimation.setTranslationY (getHeight() * -0.25f);
            mShortPressAnimation.setScaleX(0.8f);
            mShortPressAnimation.setScaleY(0.8f);
            mLongPressAnimation.setTranslationY (getHeight() * 0.25f);
            mLongPressAnimation.layout (0, 0, getWidth(), getHeight());
        }
    }
}
