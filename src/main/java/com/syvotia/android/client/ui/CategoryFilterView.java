/*
 * Draws a floating main button that fans a set of category toggle buttons out over a gradient and
 * white backdrop and collapses them again, moving every view with a per-millisecond spring model.
 * setState drives the two states: popping out rebuilds the visible buttons, places them with
 * doPositions, loads the selection from PQFViewController.filterHandler.filterCategories and
 * starts staggered Animate objects; popping in runs mAfterCategoryFilterPopin and sends the
 * buttons back to the main button. Each Animate registers itself in mAnimates and is stepped by
 * doFrame, which reposts itself through Choreographer while mAnimationRunning counts down.
 * onLayout must run before the first pop-out, because doPositions reads the main button's default
 * position.
 */
package com.syvotia.android.client.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvotia.android.client.R;
import com.syvotia.android.client.filter.Filter;
import com.syvotia.android.client.premium.PremiumActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class CategoryFilterView extends FrameLayout implements Choreographer.FrameCallback
{
    /**
     * Every registered Animate, stepped in list order by doFrame; the Animate constructor appends
     * itself after removing any entry for the same view, so a view has at most one animation.
     */
    protected ArrayList<Animate> mAnimates = new ArrayList();
    /**
     * Frames left before doFrame stops reposting itself; each new Animate resets it to 5000 and
     * doFrame decrements it once per frame.
     */
    int mAnimationRunning;
    enum State
    {
        POPPED_IN,
        POPPED_OUT
    }
    State mState;
    /**
     * Run at the start of every pop-in, including main button taps, back presses and backdrop
     * taps, with no null check, so it must be assigned before the view can pop in.
     */
    public Runnable mAfterCategoryFilterPopin;
    ArrayList<CategoryButton> mCategoryButtons = new ArrayList(); // could change
    ArrayList<CategoryButton> mCategoryButtonsAll = new ArrayList(); // always the same
    /**
     * Category names read from the filter at the last pop-out; the baseline that has_change
     * compares against and that onBackPressed restores.
     */
    Set<String> mCategories = new HashSet<String>();
    CircleView mMainButton;
    View mGradient, mSolidWhite;
    Paint mPaint = new Paint();

    public CategoryFilterView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mPaint.setFlags(Paint.FILTER_BITMAP_FLAG);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTypeface(ZynappStyle.FontRegular());
        mGradient = new View(context);
        mGradient.setBackgroundResource(R.drawable.category_filter_gradient);
        addView(mGradient);
        mSolidWhite = new View(context);
        mSolidWhite.setBackgroundColor(0xffffffff);
        addView(mSolidWhite);
        mMainButton = new CircleView(context);
        mMainButton.setBackgroundResource(R.drawable.category_filter_button_icon);
        addView(mMainButton);
        // List order decides which grid slot each button gets in doPositions and the stagger order
        // in setState; the music entry may be skipped when popping out.
        mCategoryButtonsAll.add(new CategoryButton(context, R.drawable.category_filter_music,       "Music",        ZynappStyle.Category.music));
        mCategoryButtonsAll.add(new CategoryButton(context, R.drawable.category_filter_media,       "Images",   ZynappStyle.Category.media));
        mCategoryButtonsAll.add(new CategoryButton(context, R.drawable.category_filter_document,    "Documents",    ZynappStyle.Category.document));
        mCategoryButtonsAll.add(new CategoryButton(context, R.drawable.category_filter_message,     "Commu..",      ZynappStyle.Category.message));
        mCategoryButtonsAll.add(new CategoryButton(context, R.drawable.category_filter_event,       "Events",       ZynappStyle.Category.event));
        mCategoryButtonsAll.add(new CategoryButton(context, R.drawable.category_filter_contact,     "Contacts",     ZynappStyle.Category.contact));

        // Shared by all category buttons. A premium-only button only pulses its scale and opens
        // the premium screen; any other tap toggles selection and resizes buttons so unselected
        // ones show at 80% while a partial selection exists.
        OnClickListener categoryClickListener = new OnClickListener()
        {
            @Override
            public void onClick(View ignore)
            {
                CategoryButton view = (CategoryButton)ignore;

                if(view.mOnlyAvailableOnPremium)
                {
                    // Scale-only spring, since translation force and damping are zero; the
                    // positive vs kick makes the button swell briefly and spring back to its
                    // default scale.
                    Animate animate = new Animate(view, 0, new Point(view.getTranslationX(), view.getTranslationY()), view.getDefaultScale(), 0, 0, 1.00f * 0.0005f * 0.5f, 0.975f);
                    animate.vs = ImageUtils.pxFromDp(1) * 0.0125f * 0.5f;

                    PremiumActivity.startActivity(getContext());
                    return;
                }

                // None selected and all selected both count as unfiltered, so the state is sampled
                // before and after the toggle to detect entering or leaving it.
                boolean allselected0 = allCategoriesSelected();

                view.setSelected(!view.isSelected());

                boolean allselected1 = allCategoriesSelected();

                // Example with six buttons and none selected: tapping Music leaves one selected,
                // so the branch below shrinks the other five; selecting the last remaining one
                // makes six of six, which this branch clears back to none, all at full size.
                if(allselected1)
                {
                    for(CategoryButton view2 : mCategoryButtons)
                    {
                        view2.setSelected(false);

                        Animate animate = new Animate(view2, 0, new Point(view2.getTranslationX(), view2.getTranslationY()), view2.getDefaultScale(), 0, 0, 1.00f * 0.0005f * 0.5f, 0.975f);
                        animate.vs = ImageUtils.pxFromDp(1) * 0.0125f * 0.5f;
                    }
                } else
                if(allselected0)
                {
                    // Leaving the unfiltered state: every other button shrinks to 80% while the
                    // tapped one keeps its scale.
                    for(CategoryButton view2 : mCategoryButtons)
                    {
                        if(view2 == view)
                            continue;

                        Animate animate = new Animate(view2, 0, new Point(view2.getTranslationX(), view2.getTranslationY()), view2.getDefaultScale() * 0.80f, 0, 0, 1.00f * 0.0005f * 0.5f, 0.975f);
                        animate.vs = ImageUtils.pxFromDp(1) * 0.0125f * 0.5f;
                    }
                } else
                {
                    // A partial selection stays partial, so only the tapped button changes: full
                    // scale when now selected, 80% when not.
                    Animate animate = new Animate(view, 0, new Point(view.getTranslationX(), view.getTranslationY()), view.isSelected() ? view.getDefaultScale() : view.getDefaultScale() * 0.80f, 0, 0, 1.00f * 0.0005f * 0.5f, 0.975f);
                    animate.vs = ImageUtils.pxFromDp(1) * 0.0125f * 0.5f;
                }

                // Compares the edited selection with the one loaded at pop-out to choose the main
                // button icon.
                boolean has_change = false;

                for(CategoryButton button : mCategoryButtons)
                {
                    boolean old = mCategories.contains(button.mCategory.name());
                    boolean cur = button.isSelected();

                    if(old != cur)
                        has_change = true;
                }

                mMainButton.setBackgroundResource(has_change ? R.drawable.category_filter_folddown_select_big_90 : R.drawable.category_filter_folddown_select_big);
            }
        };

        for(CategoryButton view : mCategoryButtonsAll)
            view.setOnClickListener(categoryClickListener);

        mMainButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Popping in this way keeps the edited selections, unlike onBackPressed, which
                // restores them first.
                setState(mState == State.POPPED_IN ? State.POPPED_OUT : State.POPPED_IN);
            }
        });
        setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Taps on the backdrop act as back and discard the edits.
                onBackPressed();
            }
        });
        // setOnClickListener above makes the view clickable, so this must follow it; the empty
        // area takes no taps while popped in, and setState switches this with the state.
        setClickable(false);
        mState = State.POPPED_IN;
        mGradient.setVisibility(View.INVISIBLE);
        mSolidWhite.setVisibility(View.INVISIBLE);

    }

    @Override protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Starts the frame loop; with mAnimationRunning still zero the first doFrame does not
        // repost, so the loop idles until an Animate is created.
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        Choreographer.getInstance().removeFrameCallback(this);
    }

    long mNow, mBefore;
    /**
     * Steps all animations by the wall-clock milliseconds since the previous frame; frameTimeNanos
     * is not used.
     */
    @Override public void doFrame(long frameTimeNanos)
    {
        mBefore = mNow;
        mNow = System.currentTimeMillis();

        // Reposts before stepping, so the loop keeps running for up to 5000 frames after the last
        // Animate was created.
        if(--mAnimationRunning > 0)
            Choreographer.getInstance().postFrameCallback(this);

        for(Animate animate : mAnimates)
            animate.Execute(mNow, mBefore);
    }

    public State getState()
    {
        return mState;
    }

    public void setState(State state)
    {
        // Equal values make the next doFrame integrate only the time since this call, not any idle
        // gap before it.
        mNow = System.currentTimeMillis();
        mBefore = mNow;

        switch(state)
        {
            case POPPED_OUT:
            {
                // Buttons from the previous pop-out are still children, parked on the main button;
                // they are removed and the list is rebuilt from mCategoryButtonsAll.
                for(View view : mCategoryButtons)
                    removeView(view);

                mCategoryButtons.clear();

                for(CategoryButton view : mCategoryButtonsAll)
                {
                    // Music appears only when PQFActivity.isEnabled("music") is true.
                    if(view.mCategory == ZynappStyle.Category.music && !PQFActivity.isEnabled("music"))
                        continue;

                    mCategoryButtons.add(view);
                }

                // Music and media are always usable; other categories are marked premium-only
                // unless PQFActivity.getPremium() is true, which dims them and sends their taps to
                // the premium screen.
                for(CategoryButton view : mCategoryButtons)
                {
                    switch(view.mCategory)
                    {
                        case music:
                        case media:
                            view.mOnlyAvailableOnPremium = false;
                            break;
                        default:
                            view.mOnlyAvailableOnPremium = !PQFActivity.getPremium();
                            break;
                    }
                    addView(view);
                }

                // Needs mMainButton.mDefaultPos from onLayout; it also parks each button on the
                // main button at 10% scale, so the animations below grow them outward.
                doPositions();

                Filter pQF = PQFViewController.filterHandler.filterCategories;

                // An empty filter gives no categories, so every button starts unselected.
                JSONObject json = pQF.isEmpty() ? null : pQF.getJSONObject();

                mCategories.clear();

                // Names in the filter's categories array are matched against the enum constant
                // name of each button's category.
                for(int i = 0; json != null && i < json.optJSONArray("categories").length(); i++)
                    mCategories.add(json.optJSONArray("categories").optString(i));

                for(CategoryButton button : mCategoryButtons)
                    button.setSelected(mCategories.contains(button.mCategory.name()));

                mState = State.POPPED_OUT;

                for(int i = 0; i < mCategoryButtons.size(); i++)
                {
                    CategoryButton button = mCategoryButtons.get(i);

                    // Staggered start: with six buttons, index 5 starts at once and index 0 starts
                    // 250 ms later. Translation uses force 0.0002 with damping 0.97, scale uses
                    // force 0.0002 with damping 0.985.
                    Animate animate = new Animate(button, mNow + 50 * (mCategoryButtons.size() - i - 1), button.mDefaultPos, button.getDefaultScale(), 0.0002f, 0.97f, 0.0002f, 0.985f);
                    // A negative initial scale speed gives a brief dip before the scale springs
                    // toward its default.
                    animate.vs = -0.01f;
                }

                mGradient.setVisibility(View.VISIBLE);
                mSolidWhite.setVisibility(View.VISIBLE);
                setClickable(true);
                break;
            }
            case POPPED_IN:
            {
                // Runs before the state changes, and also when the view is already popped in.
                mAfterCategoryFilterPopin.run();

                mState = State.POPPED_IN;

                for(int i = 0; i < mCategoryButtons.size(); i++)
                {
                    CategoryButton button = mCategoryButtons.get(i);

                    // Buttons fly back to the main button's position at 10% of their default scale
                    // in the same stagger; they stay children until the next pop-out removes them.
                    Animate animate = new Animate(button, mNow + 50 * (mCategoryButtons.size() - i - 1), mMainButton.mDefaultPos, button.getDefaultScale() * 0.10f, 0.0002f, 0.97f, 0.0002f, 0.985f);
                    animate.vs = -0.01f;
                }

                mGradient.setVisibility(View.INVISIBLE);
                mSolidWhite.setVisibility(View.INVISIBLE);
                setClickable(false);

                break;
            }
        }

        // Main button: 80% of its default scale when popped out, full scale when popped in,
        // scale-only since translation force is zero.
        Animate animate = new Animate(mMainButton, 0, mMainButton.mDefaultPos, mState == State.POPPED_OUT ? mMainButton.getDefaultScale() * 0.80f : mMainButton.getDefaultScale(), 0, 0, 1.00f * 0.0005f * 0.5f, 0.975f);
        animate.vs = ImageUtils.pxFromDp(1) * 0.0125f * 0.5f;

        mMainButton.setBackgroundResource(mState == State.POPPED_OUT ? R.drawable.category_filter_folddown_select_big : R.drawable.category_filter_button_icon);
    }

    /**
     * Example: 2 of 6 selected gives false; 0 of 6 or 6 of 6 gives true; an empty list also gives
     * true.
     */
    boolean allCategoriesSelected()
    {
        int amount = 0;

        for(CategoryButton button : mCategoryButtons)
            if(button.isSelected())
                amount++;

        return amount == 0 || amount == mCategoryButtons.size();
    }

    /**
     * Discards edits by restoring selections from mCategories, then pops in.
     */
    void onBackPressed()
    {
        for(CategoryButton button : mCategoryButtons)
            button.setSelected(mCategories.contains(button.mCategory.name()));

        setState(State.POPPED_IN);
    }

    private class Point
    {
        float x, y;

        Point(float x, float y)
        {
            this.x = x;
            this.y = y;
        }

        /**
         * Squared distance, used only to compare, so no square root is needed.
         */
        float distance_squared(Point other)
        {
            return (other.x - x) * (other.x - x) + (other.y - y) * (other.y - y);
        }
    }

    /**
     * Builds one grid slot per visible button, starting one button height in from the right edge
     * and stacking upward above the main button; each button then takes the free slot nearest the
     * main button.
     */
    void doPositions()
    {
        float toolbar_height = getResources().getDimension(R.dimen.toolbar_height);
        float button_height = getResources().getDimension(R.dimen.explicit_filter_button_height);
        float between_margin = ImageUtils.pxFromDp(12);

        float start_x = getWidth() - button_height;
        // The first slot is one step, a button height plus two 12 dp margins, above a base row
        // half a button plus 12 dp above the toolbar area.
        float start_y = getHeight() - toolbar_height - between_margin - button_height * 0.5f - (between_margin * 2 + button_height);

        float x = start_x;
        float y = start_y;

        ArrayList<Point> buttonPositions = new ArrayList();

        for(int i = 0; i < mCategoryButtons.size(); i++)
        {
            Point pos = new Point(x, y);

            buttonPositions.add(pos);

            y -= between_margin * 2 + button_height;

            // When a column reaches within half a button of the top, the next slot starts a new
            // column one step left at start_y. Example: step 100, start_y 450, button height 60
            // gives slots at 450, 350, 250, 150 and 50, then -50 is below 30, so the sixth slot
            // goes to x minus 100 at 450.
            if(y < button_height * 0.5f)
            {
                y = start_y;
                x -= between_margin * 2 + button_height;
            }
        }

        // assign each button the free position closest to the main button
        for(int i = 0; i < mCategoryButtons.size(); i++)
        {
            // Any start value works, since the first slot is always taken while closest is null.
            float distance = getHeight()+getWidth();
            Point closest = null;
            for(Point point : buttonPositions)
                if(closest == null || point.distance_squared(mMainButton.mDefaultPos) < distance)
                {
                    distance = point.distance_squared(mMainButton.mDefaultPos);
                    closest = point;
                }

            CategoryButton button = mCategoryButtons.get(i);
            // Records the slot as the button's default position, then moves it onto the main
            // button; the 0.1 scale overrides the default scale that setDiameter applied.
            button.setDiameter(button_height);
            button.setPos(closest.x,                closest.y);
            button.setDefaultPos();
            button.setPos(mMainButton.mDefaultPos.x,mMainButton.mDefaultPos.y);
            button.setScaleX(0.1f);
            button.setScaleY(0.1f);
            // Removing the slot makes the next button take the nearest remaining one.
            buttonPositions.remove(closest);
        }
    }

    /**
     * Backdrop: gradient over the left 85%, solid white over the rest. The main button's default
     * position is fixed here, which doPositions and every pop animation rely on.
     */
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        float toolbar_height = getResources().getDimension(R.dimen.toolbar_height);
        float button_height = getResources().getDimension(R.dimen.explicit_filter_button_height);

        mGradient   .layout(0,                  0, (int)(getWidth() * 0.85f), getHeight());
        mSolidWhite .layout(mGradient.getRight(),                 0, getWidth(), getHeight());
        mMainButton .setDiameter(button_height);
        mMainButton .setPos(getWidth() - button_height, getHeight() - toolbar_height - getResources().getDimension(R.dimen.activity_horizontal_margin) - 0.5f * button_height);
        mMainButton .setDefaultPos();

        doPositions();
        // Category buttons are added after the main button, so this raises it above them on every
        // layout.
        mMainButton.bringToFront();
    }

    // spring/damper animation of a view's translation and scale towards a target
    private class Animate
    {
        View        mIcon;
        long        mStartTime;
        Point       mEndPoint;
        float       mEndScale;
        float       mTranslationForce;
        float       mTranslationDamping;
        float       mScaleForce;
        float       mScaleDamping;
        float       vx, vy, vs;

        /**
         * Creating one is enough to start it: the constructor registers itself and wakes the frame
         * loop, so callers keep no reference. A start_time of 0 starts at once; forces are scaled
         * by one dp in pixels, and dampings multiply velocity once per millisecond.
         */
        Animate(View icon, long start_time, Point end_point, float end_scale, float translating_force, float translating_damping, float scaling_force, float scaling_damping)
        {
            // A stopped loop left mNow stale; restart timing so the idle gap is not integrated.
            if(mAnimationRunning <= 0)
                mNow = System.currentTimeMillis();
            mAnimationRunning = 5000;
            Choreographer.getInstance().postFrameCallback(CategoryFilterView.this);

            // Walks backward so removals skip no entries; a new target for a view drops its old
            // animation together with its velocity.
            for(int i = mAnimates.size()-1; i >= 0; i--)
            {
                Animate animate = mAnimates.get(i);
                if(animate.mIcon != icon)
                    continue;

                mAnimates.remove(i);
            }

            mStartTime = start_time;
            mIcon = icon;
            mEndPoint = end_point;
            mEndScale = end_scale;
            mTranslationForce = ImageUtils.pxFromDp(1) * translating_force;
            mTranslationDamping = translating_damping;
            mScaleForce = ImageUtils.pxFromDp(1) * scaling_force;
            mScaleDamping = scaling_damping;

            mAnimates.add(this);
        }

        /**
         * Semi-implicit Euler with one step per elapsed millisecond: velocity gains force times
         * remaining distance, position moves by velocity, velocity is damped, force is recomputed.
         * Example: scale force 1.00 * 0.0005 * 0.5 = 0.00025 on a screen where one dp is 2 px
         * gives 0.0005 per ms per unit of scale error, damped by 0.975.
         */
        void Execute(long now, long before)
        {
            // Delayed animations wait for their start time; their velocities stay as set until
            // then.
            if(mStartTime != 0 && now < mStartTime)
                return;

            {
                // Zero damping marks a scale-only animation, so translation is left as it is.
                if(mTranslationDamping != 0)
                {
                    float translation_force = mTranslationForce;
                    float translation_friction = mTranslationDamping;
                    float fx = translation_force * (mEndPoint.x - mIcon.getTranslationX());
                    float fy = translation_force * (mEndPoint.y - mIcon.getTranslationY());

                    for(int j = 0; j < (now - before) ; j++)
                    {
                        vx += fx;
                        vy += fy;

                        mIcon.setTranslationX(mIcon.getTranslationX() + vx);
                        mIcon.setTranslationY(mIcon.getTranslationY() + vy);

                        vx *= translation_friction;
                        vy *= translation_friction;

                        fx = translation_force * (mEndPoint.x - mIcon.getTranslationX());
                        fy = translation_force * (mEndPoint.y - mIcon.getTranslationY());
                    }
                }

                // Tests the force rather than the damping; scaleX drives the error and scaleY
                // receives the same steps.
                if(mScaleForce != 0)
                {
                    float scale_force = mScaleForce;
                    float scale_friction = mScaleDamping;
                    float fs = scale_force * (mEndScale - mIcon.getScaleX());

                    for(int j = 0; j < (now - before); j++)
                    {
                        vs += fs;
                        mIcon.setScaleX(mIcon.getScaleX() + vs);
                        mIcon.setScaleY(mIcon.getScaleY() + vs);
                        vs *= scale_friction;
                        fs = scale_force * (mEndScale - mIcon.getScaleX());
                    }
                }
            }
        }
    }

    /**
     * Fixed 128 px box centred on the parent's origin, so translation places the centre and scale
     * sets the drawn size.
     */
    class ScaleView extends FrameLayout
    {
        float mDiameter;
        Point mDefaultPos;

        void setDefaultPos()
        {
            mDefaultPos = new Point(getTranslationX(), getTranslationY());
        }

        ScaleView(Context context)
        {
            super(context);
            layout(-64, -64, 64, 64);
        }

        void setPos(float x, float y)
        {
            setTranslationX(x);
            setTranslationY(y);
        }

        /**
         * Example: a diameter of 96 px gives scale 0.75 of the 128 px box.
         */
        float getDefaultScale()
        {
            return mDiameter / 128.0f;
        }

        void setDiameter(float diameter)
        {
            mDiameter = diameter;
            setScaleX(getDefaultScale());
            setScaleY(getDefaultScale());
        }


    }

    class CircleView extends ScaleView
    {
        int mColor;

        CircleView(Context context)
        {
            super(context);
        }

        /**
         * Positive values are drawable resource ids; anything else is kept as a color and drawn as
         * a filled circle. Colors with full alpha have the sign bit set, so they are negative
         * ints, which dispatchDraw tests for.
         */
        @Override public void setBackgroundResource(int resource)
        {
            if(resource > 0)
                super.setBackgroundResource(resource);
            else
                mColor = resource;
        }

        @Override protected void dispatchDraw(Canvas canvas)
        {
            if(mColor < 0)
            {
                mPaint.setColor(mColor);
                canvas.drawCircle(getWidth() * 0.5f, getHeight() * 0.5f, getWidth() * 0.5f, mPaint);
            }

            super.dispatchDraw(canvas);
        }
    }


    /**
     * Category toggle: an icon circle, a small colored check dot shown when selected, a label
     * below, and a premium star overlay drawn by hand.
     */
    class CategoryButton extends ScaleView
    {
        CircleView mButton;
        CircleView mCheck;
        TextView mText;
        boolean mSelected;
        ZynappStyle.Category mCategory;
        View mPremiumStar;
        boolean mOnlyAvailableOnPremium;
        
        CategoryButton(Context context, int resource_id, String string, ZynappStyle.Category category)
        {
            super(context);

            mCategory = category;
            mButton = new CircleView(context);
            mButton.setBackgroundResource(resource_id);
            addView(mButton);
            mCheck = new CircleView(context);
            addView(mCheck);
            mCheck.setBackgroundResource(ZynappStyle.mColorsArray[category.ordinal()]);
            mCheck.setVisibility(View.INVISIBLE);
            mText = new TextView(context);
            mText.setText(string);
            mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22);
            mText.setTypeface(ZynappStyle.FontRegular());
            mText.setTextColor(0xFF36314C);
            addView(mText);
            mPremiumStar = new View(context);
            mPremiumStar.setBackgroundResource(R.drawable.premium_icon_button);
            mPremiumStar.layout(0, 0, 64, 64);
            mPremiumStar.setScaleX(0.6f);
            mPremiumStar.setScaleY(0.6f);
            // A box 128 px wide and 152 px tall; the 24 px below the square hold the label. This
            // layout call runs onLayout, which places the children.
            layout(-72, -72, 56, 72 + 8);
        }

        @Override protected void dispatchDraw(Canvas canvas)
        {
            super.dispatchDraw(canvas);

            if(!mOnlyAvailableOnPremium)
               return;

            // Half-transparent white disc over the icon, then the star drawn in the top-left
            // corner scaled 0.6 about (32, 32); the star is never added as a child.
            mPaint.setColor(0x80ffffff);
            canvas.drawCircle(72, 72, 60, mPaint);
            canvas.save();
            canvas.scale(0.6f, 0.6f, 16 + 16, 16 + 16);
            mPremiumStar.draw(canvas);
            canvas.restore();
        }

        @Override
        public void setSelected(boolean selected)
        {
            // Kept in a field instead of the View selected state; the check dot's visibility
            // mirrors it.
            mSelected = selected;
            mCheck.setVisibility(mSelected ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public boolean isSelected()
        {
            return mSelected;
        }

        @Override protected void onLayout(boolean changed, int l, int t, int r, int b)
        {
            // ScaleView's constructor calls layout before the children exist, so that first pass
            // must do nothing.
            if(mButton == null)
                return;

            // With width 128: icon diameter 112 centred at (72, 72), check dot diameter 32 at (16,
            // 16), label centred on x 72 and shifted down 126 px.
            mButton.setDiameter(getWidth() * 0.875f);
            float button_x = getWidth() - getWidth() * 0.875f * 0.5f;
            mButton.setPos(button_x, getWidth() - getWidth() * 0.875f * 0.5f);
            mCheck.setDiameter(getWidth() * 0.250f);
            mCheck.setPos(getWidth() * 0.500f * 0.250f, getWidth() * 0.500f * 0.250f);
            mText .measure(getWidth(), getHeight() - getWidth());
            mText .layout((int)(button_x - mText.getMeasuredWidth() * 0.500f), 0, (int)(button_x - mText.getMeasuredWidth() * 0.500f) + mText.getMeasuredWidth(), getHeight() - getWidth());
            mText .setTranslationY(getWidth() - 2);
        }

        @Override
        float getDefaultScale()
        {
            // Equals diameter / 112, the icon circle's width inside the box, so the icon itself
            // appears at the given diameter: 112 px gives scale 1.
            return mDiameter * 8.000f / 896.000f;
        }
    }
}
