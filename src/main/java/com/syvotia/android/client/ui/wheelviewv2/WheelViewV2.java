/*
 * Draws a radial menu as a ViewGroup: a centre icon sits at a fixed point, and category icons
 * (OVERVIEW) or action icons (ACTIONS) spread on a ring around it. Each icon is a 256×256
 * CircleIcon child whose position and scale are driven every frame by Choreographer through a
 * damped spring that chases a target point. WheelViewV2.onLayout sizes and snaps the icons,
 * refreshes visibility and counts from PQFViewController, and then calls arrangeButtons.
 * arrangeButtons only sets targets, and the per-frame springs do the actual motion. Category taps
 * push an inCategories filter and switch to the feed, or open the premium screen.
 */
package com.syvotia.android.client.ui.wheelviewv2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.android.volley.Response;
import com.syvotia.android.client.R;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.premium.PremiumActivity;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.PQFViewController;
import com.syvotia.android.client.ui.ZynappStyle;
import com.syvotia.android.client.ui.ZynappStyle.Category;

import java.util.ArrayList;

import org.json.JSONObject;

public class WheelViewV2 extends ViewGroup {

    /**
     * Draws a ring inside a square view: a translucent dark disc with a stroke of mColor over it,
     * both inset by the stroke width so the line stays in bounds.
     */
    class StrokeView extends View {
        Paint mPaint = new Paint();
        RectF rect = new RectF();
        int mColor;

        StrokeView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Raw pixels, unlike SpinnerView's dp-based width, so the ring's thickness depends on
            // screen density.
            final float w = 6;
            rect.set(w, w, getWidth()-w, getWidth()-w);
            mPaint.setStrokeWidth(w);
            mPaint.setAntiAlias(true);
            mPaint.setStrokeCap(Paint.Cap.SQUARE);
            // The first pass uses FILL to paint a 20% black backdrop disc. The second pass reuses
            // the same rect with STROKE for the coloured outline.
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(0x33000000);
            canvas.drawArc(rect, 0, 360, false, mPaint);
            mPaint.setColor(mColor);
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawArc(rect, 0, 360, false, mPaint);
        }
    }

    /**
     * A 45° arc used as a loading indicator; it only looks like a spinner while the owning icon's
     * rotateAnimation turns it.
     */
    class SpinnerView extends View {
        Paint mPaint = new Paint();
        RectF rect = new RectF();

        SpinnerView() {
            super(WheelViewV2.this.getContext());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            final float w = ImageUtils.pxFromDp(6);
            // Insetting by half the stroke keeps the stroke, which is centred on the rect edge,
            // inside the view. Height is taken from getWidth(), so the view is assumed square.
            rect.set(w*0.5f, w*0.5f, getWidth() - w*0.5f, getWidth() - w*0.5f);
            mPaint.setColor(0x80FFFFFF);
            mPaint.setStrokeWidth(w);
            mPaint.setAntiAlias(true);
            mPaint.setStrokeCap(Paint.Cap.SQUARE);
            mPaint.setStyle(Paint.Style.STROKE);
            // Starts at the top (-90°) and sweeps 45° clockwise.
            canvas.drawArc(rect, -90, 45, false, mPaint);
        }
    }

    /**
     * Supplies what the wheel displays for the current item. setActionIconsState and onLayout read
     * only getContentProperty and getContentDisplayValue, and a null result hides the call/SMS
     * actions or falls back to the filter description.
     */
    public interface Content {
        void getContentBitmap(Response.Listener<Bitmap> res);
        int getContentColor();
        String getContentProperty(String p);
        String getContentDisplayValue();
    }

    /**
     * Base for every wheel icon: a 256×256 group centred on its own origin, so translation sets
     * its centre and scale sets its size. It registers itself as a frame callback while attached.
     */
    class CircleIcon extends ViewGroup implements Choreographer.FrameCallback {

        /**
         * Scale factor, not pixels: setRadius converts a desired on-screen radius into the
         * multiplier applied to the 256 px box.
         */
        float mRadius;
        float mtx, mty; // target position
        float mx, my; // position
        float mvx, mvy; // velocity
        /**
         * A second spring: a touch sets mScaleV, and doFrame lets mScale overshoot and settle back
         * toward 1 for a small bounce.
         */
        float mScale = 1, mScaleV = 0;
        RotateAnimation rotateAnimation;
        boolean mPauseAnimation;

        CircleIcon(View parent) {
            super(parent.getContext());
            // Laying out from -128 to +128 makes getWidth() return 256 from here on. setRadius and
            // the subclasses' text sizes rely on that, and the icon's centre sits at its
            // translation point.
            layout(-128,-128,+128,+128);
            ((ViewGroup)parent).addView(this);
            // Returning false keeps the event flowing, so click listeners still fire. Only the
            // bounce impulse is added here.
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getActionMasked()==MotionEvent.ACTION_DOWN) {
                        mScaleV = 0.025f;
                    }
                    return false;
                }
            });
            // Each icon owns its own animation: one full turn per second around its centre,
            // restarting forever, applied to a SpinnerView by showSpinner.
            rotateAnimation = new RotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(1000); // 1000 mSec
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setRepeatMode(Animation.RESTART);
        }

        void setRadius(float radius) {
            // With the 256 px width, a wanted radius of 160 px gives 320/256 = 1.25 as the scale
            // factor.
            mRadius = radius*2 / getWidth();
        }

        /**
         * Snaps the icon to a point with zero velocity, so no spring motion follows. setTargetPos
         * is the animated counterpart.
         */
        void setPos(float x, float y) {
            mtx = x; mty = y;
            mx = x; my = y;
            mvx = 0; mvy = 0;
            setTranslationX(mx);
            setTranslationY(my);
        }

        @Override
        protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
            // empty. we handle layout in setPos and setRadius
        }

        /**
         * Only moves the goal; doFrame moves the icon there over the next frames.
         */
        void setTargetPos(float x, float y) {
            mtx = x; mty = y;
        }

        @Override
        public void doFrame(long l) {
            // Reposting first keeps the loop alive even when paused or returning early;
            // onDetachedFromWindow is what stops it.
            Choreographer.getInstance().postFrameCallback(this);
            if (mPauseAnimation) {
                return;
            }
            // opt is the spring stiffness and fri the per-frame velocity retention. Each frame the
            // velocity gains 8.5% of the distance to the target and then keeps 65%, so the icon
            // eases in with little overshoot.
            final float opt = 0.085f;
            final float fri = 0.650f;
            mx += mvx; my += mvy;
            mvx -= (mx-mtx) * opt; mvy -= (my-mty) * opt;
            mvx *= fri; mvy *= fri;
            setTranslationX(mx);
            setTranslationY(my);
            // The uniform radius scale times the bounce factor, reapplied every frame, so any
            // scale set elsewhere is overwritten.
            setScaleX(mRadius*mScale);
            setScaleY(mRadius*mScale);
            // The bounce spring pulls mScale back to 1 with stiffness 0.01 and damping 0.90. A
            // tap's 0.025 impulse grows the icon briefly before it settles.
            mScale += mScaleV;
            mScaleV -= (mScale-1) * 0.01f;
            mScaleV *= 0.90f;
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Pairing the post here with the removal on detach ties the frame loop to window
            // attachment.
            Choreographer.getInstance().postFrameCallback(this);
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            Choreographer.getInstance().removeFrameCallback(this);
        }
    }


    /**
     * A ring icon showing a drawable over a hidden spinner; the drawable id doubles as its tag so
     * setActionIconsState can tell the icons apart.
     */
    class ActionIcon extends CircleIcon {
        Matrix mMatrix = new Matrix();
        SpinnerView mSpinnerView = new SpinnerView();
        String mIntent;
        View mIcon;

        ActionIcon(int resId, View.OnClickListener click, View parent) {
            super(parent);
            mSpinnerView.layout(0, 0, 256, 256);
            addView(mSpinnerView);
            setOnClickListener(click);
            mIcon = new View(getContext());
            mIcon.setBackgroundResource(resId);
            mIcon.layout(0,0,256,256);
            addView(mIcon);
            // The tag holds a boxed Integer; setActionIconsState casts it back and switches on it.
            setTag(resId); // use resId to identify the ActionIcon later
            hideSpinner();
        }
        /**
         * While busy, the icon ignores clicks and dims to half opacity. The animation starts only
         * if it is not already running, so repeated calls don't restart it.
         */
        void showSpinner() {
            this.setClickable(false);
            mSpinnerView.setAlpha(1);
            mIcon.setAlpha(0.5f);
            if (!(rotateAnimation.hasStarted()) || rotateAnimation.hasEnded()) {
                mSpinnerView.startAnimation(rotateAnimation);
            }
        }
        void hideSpinner() {
            this.setClickable(true);
            mSpinnerView.setAlpha(0);
            mIcon.setAlpha(1);
            rotateAnimation.cancel();
        }
    }

    /**
     * The wheel's hub: a filled circle with an optional scaled bitmap, a total count label and a
     * spinner shown while no count is known.
     */
    class CenterIcon extends CircleIcon {
        Bitmap mBitmap;
        Paint mPaint = new Paint();
        int mColor = Color.WHITE;
        TextView mDentCount;
        SpinnerView mSpinnerView;

        CenterIcon(View parent) {
            super(parent);
            mDentCount = new TextView(parent.getContext());
            mDentCount.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mDentCount.setTextColor(0xFFFFFFFF);
            mDentCount.setTypeface(ZynappStyle.FontRegular());
            mDentCount.setShadowLayer(8, 0,0, 0xC0000000);
            // getWidth() is already 256 here, so the text is 76.8 px in the icon's own space, and
            // it grows and shrinks with the icon's scale.
            mDentCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, getWidth()*0.300f);
            this.addView(mDentCount);
            mSpinnerView = new SpinnerView();
            mSpinnerView.layout(0, 0, 256, 256);
            addView(mSpinnerView);
            hideSpinner();
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            mPaint.setColor(mColor);
            mPaint.setAntiAlias(true);
            // Radius 0.475 of the width leaves a small margin inside the 256 px box. Children such
            // as the label and spinner are drawn afterwards by super, on top.
            canvas.drawCircle(getWidth() * 0.5f, getWidth() * 0.5f, getWidth() * 0.475f, mPaint);
            if(mBitmap!=null) {
                Matrix m = new Matrix();
                // Both axes use the bitmap's width, which keeps its aspect ratio and makes it span
                // the full icon width.
                m.setScale(((float)getWidth())/mBitmap.getWidth(), ((float)getWidth())/mBitmap.getWidth());
                canvas.drawBitmap(mBitmap, m, mPaint);
            }
            super.dispatchDraw(canvas);
        }

        protected void doLayout() {
            // A total above 1 is shown as a number, exactly 1 shows no number, and 0 or less is
            // treated as still loading: a spinner is shown and clicks are disabled.
            if(PQFViewController.mDentCount > 0) {
                if(PQFViewController.mDentCount > 1) {
                    mDentCount.setText(String.format("%d", PQFViewController.mDentCount));
                } else {
                    mDentCount.setText("");
                }
                hideSpinner();
            } else {
                mDentCount.setText("");
                showSpinner();
            }
            // measure(0,0) passes UNSPECIFIED specs, so the label takes its natural size, and then
            // it is centred in the 256 px box.
            mDentCount.measure(0, 0);
            mDentCount.layout(0, 0, mDentCount.getMeasuredWidth(), mDentCount.getMeasuredHeight());
            mDentCount.setTranslationX((getWidth() - mDentCount.getMeasuredWidth()) * 0.5f);
            mDentCount.setTranslationY((getHeight() - mDentCount.getMeasuredHeight()) * 0.5f);
        }

        void showSpinner() {
            this.setClickable(false);
            if (!(rotateAnimation.hasStarted()) || rotateAnimation.hasEnded()) {
                mSpinnerView.startAnimation(rotateAnimation);
            }
            mSpinnerView.setAlpha(1);
        }
        void hideSpinner() {
            this.setClickable(true);
            mSpinnerView.setAlpha(0);
            rotateAnimation.cancel();
        }
    }

    /**
     * A ring icon for one Category, showing its coloured stroke, its premium or free drawable, its
     * result count at the bottom, and a spinner while the count is negative.
     */
    class CategoryIcon extends CircleIcon {
        int mCount;
        int mResId, mResIdFree;
        SpinnerView mSpinnerView;
        StrokeView mStrokeView;
        View mIcon;
        Category mCategory;
        TextView mDentCount;

        CategoryIcon(View parent, Category category, int resId, int resIdFree) {
            super(parent);
            mResId = resId;
            mResIdFree = resIdFree;
            mStrokeView = new StrokeView(parent.getContext());
            // ZynappStyle.mColorsArray must have an entry for every Category ordinal.
            mStrokeView.mColor = ZynappStyle.mColorsArray[category.ordinal()];
            mStrokeView.layout(0, 0, 256, 256);
            mStrokeView.setScaleX(0.70f);
            mStrokeView.setScaleY(0.70f);
            addView(mStrokeView);
            mIcon = new View(parent.getContext());
            mIcon.layout(0,0,256,256);
            mIcon.setScaleX(0.70f);
            mIcon.setScaleY(0.70f);
            addView(mIcon);
            mCategory = category;
            // Free users see mResIdFree. arrangeButtons repeats this choice when entering ACTIONS,
            // so a change in premium status shows up then.
            mIcon.setBackgroundResource(PQFActivity.getPremium() ? resId : resIdFree);
            mDentCount = new TextView(parent.getContext());
            mDentCount.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mDentCount.setTextColor(0xFFFFFFFF);
            mDentCount.setTypeface(ZynappStyle.FontRegular());
            // 0.12 × 256 = 30.72 px in unscaled icon space.
            mDentCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, getWidth()*0.120f);
            addView(mDentCount);
            mSpinnerView = new SpinnerView();
            mSpinnerView.layout(0, 0, 256, 256);
            mSpinnerView.setScaleX(0.70f);
            mSpinnerView.setScaleY(0.70f);
            addView(mSpinnerView);
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Equal premium and free drawables mark a category open to free users,
                        // such as images and music in the constructor's tables.
                        if(PQFActivity.getPremium() || mResId == mResIdFree) {
                            PQFViewController.filterHandler.save();
                            // Saves the current filter, then pushes a filter that limits results
                            // to this category's enum name, then shows the feed. The JSONObject
                            // constructor can throw JSONException, which is why the block is
                            // wrapped.
                            PQFViewController.filterHandler.push(new JSONObject(String.format("{\"operation\":\"inCategories\",\"categories\":[\"%s\"]}", mCategory.name())));
                            PQFActivity.getInstance().switchViewController(PQFActivity.ViewControllerType.FEED, true);
                            Mixpanel.trackFilter(getContext(), "overviewbutton", false, "wheel-overview");
                        } else {
                            PremiumActivity.startActivity(CategoryIcon.this.getContext());
                        }
                    } catch (Exception e) { }
                }
            });
        }

        /**
         * categoryCount gives 0 for a category absent from results; a negative count means it is
         * still loading.
         */
        void doLayout() {
            mCount = WheelViewV2.this.categoryCount(mCategory);
            if(mCount>=0) {
                hideSpinner();
                mDentCount.setText(String.format("%d", mCount));
            } else {
                showSpinner();
                mDentCount.setText("");
            }
            mDentCount.measure(0, 0);
            mDentCount.layout(0, 0, mDentCount.getMeasuredWidth(), mDentCount.getMeasuredHeight());
            mDentCount.setTranslationX((getWidth() - mDentCount.getMeasuredWidth()) * 0.5f);
            // The count is centred horizontally and sits on the bottom edge, below the icon.
            mDentCount.setTranslationY(getHeight() - mDentCount.getMeasuredHeight());
        }

        @Override
        public void doFrame(long l) {
            super.doFrame(l);
            // Re-applied every frame so the icon tracks count changes: with no results it shrinks
            // to 0.2 and moves up 32 px, and otherwise it returns to the 0.7 size it was given in
            // the constructor.
            if (mCount <= 0) {
                mIcon.setScaleX(0.2f);
                mIcon.setScaleY(0.2f);
                mIcon.setTranslationY(-32);
            } else {
                mIcon.setScaleX(0.7f);
                mIcon.setScaleY(0.7f);
                mIcon.setTranslationY(0);
            }
        }

        void showSpinner() {
            this.setClickable(false);
            mSpinnerView.setAlpha(1);
            mIcon.setAlpha(0.5f);
            if (!(rotateAnimation.hasStarted()) || rotateAnimation.hasEnded()) {
                mSpinnerView.startAnimation(rotateAnimation);
            }
        }
        void hideSpinner() {
            this.setClickable(true);
            mSpinnerView.setAlpha(0);
            mIcon.setAlpha(1);
            rotateAnimation.cancel();
        }
    }

    /**
     * Vertical position of the wheel centre as a fraction of view height; onLayout and
     * arrangeButtons both use it.
     */
    final float mWheelPos = 0.55f;
    TextView mFilterDescription;

    enum State {
        ACTIONS,
        OVERVIEW
    }
    /**
     * setSubMenu indexes State.values(), so the constant order fixes the meaning of indices 0
     * (ACTIONS) and 1 (OVERVIEW).
     */
    State mState = State.OVERVIEW;
    ArrayList<ActionIcon> mActionIcons = new ArrayList<ActionIcon>();
    ArrayList<CategoryIcon> mCategoryIcons = new ArrayList<CategoryIcon>();
    CenterIcon mWheelIcon;

    public WheelViewV2(Context context) {
        super(context);

        final int actionButtons[] = {
                R.drawable.wheel_view_action_view_button,
                R.drawable.wheel_view_action_send_button,
                R.drawable.wheel_view_action_plus_button,
                R.drawable.wheel_view_action_play_button,
                R.drawable.wheel_view_action_call,
                R.drawable.wheel_view_action_mail,
                R.drawable.wheel_view_action_sms,
        };

        // Both category tables are indexed by Category.ordinal(), so they need one entry per
        // Category in declaration order.
        final int categoryButtons[] = {
                R.drawable.wheel_image_null_image,
                R.drawable.wheel_event_null_image,
                R.drawable.wheel_docs_null_image,
                R.drawable.wheel_commu_null_image,
                R.drawable.wheel_contact_null_image,
                R.drawable.wheel_music_null_image,
        };

        final int categoryButtonsFree[] = {
                R.drawable.wheel_image_null_image,
                R.drawable.wheel_premium_events,
                R.drawable.wheel_premium_documents,
                R.drawable.wheel_premium_commu,
                R.drawable.wheel_premium_contacts,
                R.drawable.wheel_music_null_image,
        };

        // Children are added in this order: actions, then categories (in CircleIcon's
        // constructor), then the hub, then the description. Default child drawing follows that
        // order, so the hub draws over the icons that collapse behind it.
        for(int res : actionButtons) {
            mActionIcons.add(new ActionIcon(res, null, this));
        }
        for(Category category : Category.values()) {
            // Skipped categories leave mCategoryIcons shorter, and arrangeButtons spaces the ring
            // by its size.
            if(category != Category.music || PQFActivity.isEnabled("music")) { // hide music unless enabled
                mCategoryIcons.add(
                    new CategoryIcon(this, category,
                            categoryButtons[category.ordinal()],
                            categoryButtonsFree[category.ordinal()]));
            }
        }

        mWheelIcon = new CenterIcon(this);
        mWheelIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // save changes and push to news feed
                PQFViewController.filterHandler.save();
                PQFActivity.getInstance().switchViewController(PQFActivity.ViewControllerType.FEED, true);
            }
        });

        mFilterDescription = new TextView(getContext());
        mFilterDescription.setTypeface(ZynappStyle.FontLight());
        mFilterDescription.setTextColor(0xFFFFFFFF);
        mFilterDescription.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        this.addView(mFilterDescription);
    }

    /**
     * Reads the per-category count only when the category is in the results. A negative stored
     * value passes through and makes the CategoryIcon show its spinner.
     */
    int categoryCount(Category category) {
        return PQFViewController.isCategoryInResults(category.name()) ? PQFViewController.mDentCountPerCategory[category.ordinal()] : 0;
    }

    /**
     * Sets visibility only; arrangeButtons then moves GONE icons to the centre and keeps ring
     * slots for visible ones, so this must run before it.
     */
    public void setActionIconsState() {
        for (ActionIcon icon : mActionIcons) {
            // A tag that is not one of these drawables matches no case and keeps its current
            // visibility.
            int res = (Integer) icon.getTag();
            switch(res) {
                case R.drawable.wheel_view_action_view_button:
                case R.drawable.wheel_view_action_send_button:
                if(categoryCount(Category.media) > 0 || categoryCount(Category.document)>0) {
                    icon.setVisibility(View.VISIBLE);
                } else {
                    icon.setVisibility(View.GONE);
                }
                    break;
                case R.drawable.wheel_view_action_plus_button:
                    icon.setVisibility(View.VISIBLE);
                    break;
                case R.drawable.wheel_view_action_play_button:
                    if(categoryCount(Category.music) > 0) {
                        icon.setVisibility(View.VISIBLE);
                    } else {
                        icon.setVisibility(View.GONE);
                    }
                    break;
                case R.drawable.wheel_view_action_call:
                case R.drawable.wheel_view_action_sms:
                    if(PQFViewController.mWheelViewContent.getContentProperty("telephone_number") != null) {
                        icon.setVisibility(View.VISIBLE);
                    } else {
                        icon.setVisibility(View.GONE);
                    }
                    break;
                case R.drawable.wheel_view_action_mail:
                    icon.setVisibility(View.GONE); // disabled
                    break;
            }
        }
    }

    boolean firstLayout = true;

    @Override
    protected void onLayout(boolean b, int i, int i1, int i2, int i3) {

        // Runs on every layout pass, after which icon sizes, hub position, counts and description
        // are all recomputed from shared state.
        setBackgroundColor(0xFF4B475D);

        // Sizes are fractions of view width: hub 0.19, actions 0.11 and categories 0.16. With
        // width 1000, a category shows at radius 160.
        mWheelIcon.setRadius(this.getWidth() * 0.190f);
        mWheelIcon.setPos(getWidth() * 0.5f, getHeight() * mWheelPos);

        for(CircleIcon icon : mActionIcons) {
            icon.setRadius(this.getWidth() * 0.110f);
        }
        for(CircleIcon icon : mCategoryIcons) {
            icon.setRadius(this.getWidth() * 0.160f);
        }

        // On the first pass every icon is snapped to the hub, so the later target assignment makes
        // them spring outward. setSubMenu(0) then starts in ACTIONS, not the OVERVIEW default.
        if(firstLayout) {
            for (CircleIcon icon : mActionIcons) {
                icon.setPos(getWidth() * 0.5f, getHeight() * mWheelPos);
            }
            for (CircleIcon icon : mCategoryIcons) {
                icon.setPos(getWidth() * 0.5f, getHeight() * mWheelPos);
            }
            setSubMenu(0);
            firstLayout = false;
        }

        // The order matters: visibility first, then targets based on it, then labels and spinners.
        setActionIconsState(); // set the enabled states
        arrangeButtons(); // arranges the buttons according to submenu state
        mWheelIcon.doLayout();
        // CategoryIcons are direct children because CircleIcon adds itself to the parent passed
        // in.
        for(int k=0;k<getChildCount();k++) {
            if(getChildAt(k) instanceof CategoryIcon) {
                ((CategoryIcon)getChildAt(k)).doLayout();
            }
        }

        // Shows the content's display value when present and otherwise the active filter's
        // description.
        if(WheelViewController.mWheelViewContent.getContentDisplayValue() != null) {
            mFilterDescription.setText(WheelViewController.mWheelViewContent.getContentDisplayValue());
        } else {
            mFilterDescription.setText(PQFViewController.filterHandler.getFilterDescription());
        }
        mFilterDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, getWidth() * 0.06f);
        mFilterDescription.measure(0, 0);
        mFilterDescription.layout(0,0, mFilterDescription.getMeasuredWidth(), mFilterDescription.getMeasuredHeight());
        mFilterDescription.setTranslationY(ImageUtils.pxFromDp(56)*1.5f);
        // getWidth() is valid here because layout was just called with the measured size, so the
        // text is centred horizontally.
        mFilterDescription.setTranslationX((getWidth() - mFilterDescription.getWidth()) * 0.5f);

    }

    /**
     * Only 0 and 1 are valid; any other index throws from the values() lookup.
     */
    public void setSubMenu(int idx) {
        mState = State.values()[idx];
        arrangeButtons();
    }

    void arrangeButtons() {

        float cx = getWidth()*0.500f;
        float cy = getHeight()*mWheelPos;
        // Icon centres sit radius + elemrad = 0.36 × width from the hub, which is 360 px for a
        // width of 1000.
        float radius = getWidth() * 0.200f;
        float elemrad = getWidth() * 0.160f;

        switch (mState) {
            case ACTIONS:
                // ActionMenu: collapse CategoryIcons, arrange visible ActionIcons
                for(CategoryIcon it : mCategoryIcons) {
                    // Entering ACTIONS also refreshes each category's drawable for the current
                    // premium state before they collapse behind the hub.
                    it.mIcon.setBackgroundResource(PQFActivity.getPremium() ? it.mResId : it.mResIdFree);
                    CircleIcon icon = it;
                    icon.setTargetPos(cx, cy);
                }
                // n counts visible actions only, so hidden ones leave no gaps and the visible ones
                // fill slots clockwise from the top.
                int n = 0;
                for(CircleIcon it : mActionIcons) {
                    CircleIcon icon = it;
                    if(icon.getVisibility()==View.VISIBLE) {
                        // Slots are fixed at 45° (eight per circle) whatever the count. With width
                        // 1000, slot 0 is 360 px above centre and slot 2 is 360 px to the right,
                        // since screen y grows downward.
                        icon.setTargetPos(
                                cx + (radius + elemrad) * (float) Math.sin(n * 3.141592654 * 2 / 8.0),
                                cy - (radius + elemrad) * (float) Math.cos(n * 3.141592654 * 2 / 8.0));
                        n++;
                    } else {
                        icon.setTargetPos(cx, cy);
                    }
                }
                break;
            case OVERVIEW:
                // CategoryMenu: arrange CategoryIcons, collapse ActionIcons
                for (int k = 0; k < mCategoryIcons.size(); k++) {
                    CircleIcon icon = mCategoryIcons.get(k);
                    icon.setTargetPos(cx + (radius + elemrad) * (float) Math.sin(k * 3.141592654 * 2 / mCategoryIcons.size()),
                            cy - (radius + elemrad) * (float) Math.cos(k * 3.141592654 * 2 / mCategoryIcons.size()));
                }
                // In OVERVIEW every action icon collapses to the centre, behind the hub.
                for (CircleIcon icon : mActionIcons) {
                    icon.setTargetPos(cx, cy);
                }
                break;
        }
    }
}
