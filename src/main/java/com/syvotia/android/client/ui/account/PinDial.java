/*
 * Builds a PIN keypad from a symbol array and edits the PIN held by mPin when a cell is tapped.
 * init lays the symbols out row by row into DialCell views, with 1-pixel bars between cells and
 * between rows, and each cell's tag is its symbol. A tap appends the tag, or removes the last
 * character when the tag is the backspace symbol, which the cell shows as an icon instead of text.
 * setMargins and setSymbols change cells already built, so they need init to have run.
 */
package com.syvotia.android.client.ui.account;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.syvotia.android.client.R;

import java.util.ArrayList;
import java.util.List;

public class PinDial extends LinearLayout {

    /**
     * Backspace is the control character \b; it is matched against a cell's tag and never typed
     * into the PIN.
     */
    private static final String DEFAULT_BACKSPACE = "\b";
    private static final int DEFAULT_BACKSPACE_DRAWABLE = R.drawable.pin_left_arrow;
    /**
     * Four rows of three: 1 to 9, a blank cell, 0 and backspace; the blank tag is ignored on
     * click.
     */
    private static final String[] DEFAULT_SYMBOLS = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", DEFAULT_BACKSPACE};
    private static final int DEFAULT_COLUMNS = 3;

    List<DialCell> mCells = new ArrayList<>();
    String mBackspace = DEFAULT_BACKSPACE;
    int mBackspaceDrawable = DEFAULT_BACKSPACE_DRAWABLE;
    String[] mSymbols = DEFAULT_SYMBOLS;
    public PinScreen mPin;
    int mColumns = DEFAULT_COLUMNS;
    /**
     * Margins and text size are multiples of sdp_1, converted to pixels when cells are built.
     */
    int mHorizontalMargin = 85;
    int mVerticalMargin = 45;
    int mTextSize = 20;
    float mIconRatio = 0.7f;
    /**
     * Field initialisers run before the constructor body, so this is set before init builds any
     * cell.
     */
    private float sdp_1 = getResources().getDimension(R.dimen._1sdp);

    public PinDial(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PinDial(Context context) {
        super(context);
        init(context);
    }

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String tag = (String) v.getTag();
            // Empty tags (the blank cell) and taps before mPin is set do nothing.
            if(tag == null || tag.isEmpty() || mPin == null) return;
            final String cur = mPin.getPin();
            // Backspace on "123" gives "12" and does nothing on an empty PIN; a digit tag "5"
            // turns "12" into "125", with no length limit here.
            if(mBackspace.equals(tag)){
                if(cur.isEmpty()) return;
                mPin.setPin(cur.substring(0, cur.length() - 1));
            }else{
                mPin.setPin(cur + tag);
            }
        }
    };

    public void init(Context context){
        init(context, DEFAULT_COLUMNS, DEFAULT_SYMBOLS);
    };

    public void init(Context context, int cols, String[] symbols) {
        setOrientation(LinearLayout.VERTICAL);
        removeAllViews();
        mCells.clear();

        mSymbols = symbols;
        mColumns = cols;
        // Integer division: 12 symbols in 3 columns give 4 rows, while 10 symbols give only 3 rows
        // and 9 cells, so the last symbol is not shown.
        final int rows = mSymbols.length / mColumns;

        LayoutParams bar_h = new LayoutParams((int) getResources().getDimension(R.dimen._250sdp), 1);

        // A bar is added before each later row, so 4 rows get 3 bars.
        addView(createRow(context));
        for (int i = 0; i < rows - 1; i++) {
            addView(createBar(context), bar_h);
            addView(createRow(context));
        }
    }

    public LinearLayout createRow(Context context) {
        LayoutParams bar_v = new LayoutParams(1, LayoutParams.MATCH_PARENT);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);

        row.addView(createCell(context));

        for (int i = 0; i < mColumns - 1; i++) {
            row.addView(createBar(context), bar_v);
            row.addView(createCell(context));
        }
        return row;
    }

    public RelativeLayout createCell(Context context) {
        DialCell cell = new DialCell(context);
        cell.init(context, mHorizontalMargin, mVerticalMargin, mTextSize);
        // Label and tag come from mSymbols at the cell's creation index, row by row. The
        // tag is what onClick appends.
        cell.setText(mSymbols[mCells.size()]);
        cell.setTag(mSymbols[mCells.size()]);
        // The cell is added after the symbol lookup, so the next cell reads the next index.
        mCells.add(cell);
        cell.setOnClickListener(listener);
        return cell;
    }

    public View createBar(Context context) {
        View bar = new View(context);
        bar.setBackgroundColor(getResources().getColor(R.color.zynapp_white_30_alpha));
        return bar;
    }

    /**
     * Resizes each existing cell's spacer; the stored values apply to cells created later.
     */
    public void setMargins(int hMargin, int vMargin){
        for(DialCell cell: mCells){
            cell.mMargin.getLayoutParams().width= (int) (sdp_1*hMargin);
            cell.mMargin.getLayoutParams().height= (int) (sdp_1*vMargin);
        }
        mHorizontalMargin = hMargin;
        mVerticalMargin = vMargin;
    }

    /**
     * Relabels cells in creation order; symbols needs at least as many entries as there are cells.
     */
    public void setSymbols(String[] symbols){
        mSymbols = symbols;
        int i = 0;
        for(DialCell cell: mCells) {
            cell.setText(symbols[i++]);
        }
    }

    /**
     * As an inner class it reads the dial's sdp_1, mIconRatio, mBackspace and mBackspaceDrawable.
     */
    private class DialCell extends RelativeLayout{
        public DialCell(Context context) {
            super(context);
        }

        public DialCell(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public TextView mText;
        public ImageView mIcon;
        public View mMargin;

        /**
         * The spacer sized by the margins sets the cell size, 85 by 45 times sdp_1 by default. The
         * text and a square icon of size × mIconRatio (14 times sdp_1 at the defaults) are centred
         * over it.
         */
        public void init(Context context, int margin_h, int margin_v, int size) {
            RelativeLayout.LayoutParams margin = new RelativeLayout.LayoutParams(
                    (int) (sdp_1 * margin_h),
                    (int) (sdp_1 * margin_v));

            RelativeLayout.LayoutParams center_text = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // -1 is RelativeLayout.TRUE for this verb-only rule.
            center_text.addRule(CENTER_IN_PARENT, -1);

            RelativeLayout.LayoutParams center_icon = new RelativeLayout.LayoutParams(
                    (int) (sdp_1 * size * mIconRatio),
                    (int) (sdp_1 * size * mIconRatio));
            center_icon.addRule(CENTER_IN_PARENT, -1);

            mText = new TextView(context);
            mText.setTypeface(ResourcesCompat.getFont(context, R.font.proximanova_regular));
            mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, sdp_1 * size);
            mText.setTextColor(getResources().getColor(R.color.zynapp_white));
            mIcon = new ImageView(context);
            mIcon.setVisibility(GONE);
            mIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            mMargin = new View(context);

            addView(mMargin, margin);
            addView(mText, center_text);
            addView(mIcon, center_icon);
        }

        /**
         * The text is stored even for backspace, but it is hidden and the backspace drawable is
         * shown instead.
         */
        public void setText(String text){
            mText.setText(text);
            if(mBackspace.equals(text)){
                mText.setVisibility(GONE);
                mIcon.setImageDrawable(getResources().getDrawable(mBackspaceDrawable));
                mIcon.setVisibility(VISIBLE);
            }else{
                mText.setVisibility(VISIBLE);
                mIcon.setVisibility(GONE);
            }
        }
    }
}
