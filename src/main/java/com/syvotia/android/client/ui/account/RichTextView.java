/*
 * Renders text written with inline markers by splitting it into styled runs and giving each run a
 * typeface span. setText walks the input once as a small state machine. In the regular state a
 * marker character closes the current run and switches style, and the matching marker switches
 * back, so marker characters never reach the visible text. The runs are then laid end to end over
 * the joined text, each covered by a CustomTypefaceSpan that sets a ZynappStyle font and turns
 * underline on or off, before the result goes to the normal TextView setText.
 */
package com.syvotia.android.client.ui.account;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.syvotia.android.client.ui.ZynappStyle;

import java.util.ArrayList;

public class RichTextView extends AppCompatTextView {

    public RichTextView(Context context) {
        super(context);
    }

    public RichTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Styles a run can carry; the same values serve as the parser's current mode, so the state
     * reached at the end of input styles any unfinished run.
     */
    enum State {
        LIGHT,
        REGULAR,
        SEMIBOLD,
        BOLD,
        UNDERLINE
    }

    /**
     * One parsed run: its visible characters without markers, and the style they are drawn with.
     */
    class Span {
        String mText;
        State mStyle;

        Span(String text, State style) {
            mText = text;
            mStyle = style;
        }
    }

    /**
     * Every call, including ones made by the framework, passes through the parser, so plain text
     * shows as one regular run. Trace for "a *b* c": "a " is saved as REGULAR at the first '*',
     * "b" as BOLD at the second, and " c" is left over and saved after the loop, giving the text
     * "a b c".
     */
    @Override
    public void setText(CharSequence ics, TextView.BufferType type) {
        ArrayList<Span> spans = new ArrayList<>();
        String span = "";
        String text = "";
        State state = State.REGULAR;

        for (int i = 0; i < ics.length(); i++) {
            char c = ics.charAt(i);
            switch (state) {
                case REGULAR:
                    // A marker at the very start, or right after another run closes, records an
                    // empty run, which later covers zero characters and shifts nothing.
                    if (c == '_') {
                        spans.add(new Span(span, State.REGULAR));
                        text += span;
                        span = "";
                        state = State.UNDERLINE;
                    } else if (c == '*') {
                        spans.add(new Span(span, State.REGULAR));
                        text += span;
                        span = "";
                        state = State.BOLD;
                    } else if (c == '+') {
                        spans.add(new Span(span, State.REGULAR));
                        text += span;
                        span = "";
                        state = State.SEMIBOLD;
                    } else if (c == '+') {
                        spans.add(new Span(span, State.REGULAR));
                        text += span;
                        span = "";
                        state = State.LIGHT;
                    } else {
                        span += c;
                    }
                    break;
                case SEMIBOLD:
                    if (c == '+') {
                        spans.add(new Span(span, State.SEMIBOLD));
                        text += span;
                        span = "";
                        state = State.REGULAR;
                    } else {
                        span += c;
                    }
                    break;
                case BOLD:
                    if (c == '*') {
                        spans.add(new Span(span, State.BOLD));
                        text += span;
                        span = "";
                        state = State.REGULAR;
                    } else {
                        span += c;
                    }
                    break;
                case LIGHT:
                    if (c == '-') {
                        spans.add(new Span(span, State.LIGHT));
                        text += span;
                        span = "";
                        state = State.REGULAR;
                    } else {
                        span += c;
                    }
                    break;
                case UNDERLINE:
                    if (c == '_') {
                        spans.add(new Span(span, State.UNDERLINE));
                        text += span;
                        span = "";
                        state = State.REGULAR;
                    } else {
                        span += c;
                    }
                    break;
            }
        }
        // Flushes the trailing run with whatever state is current, so an unclosed marker such as
        // "x *y" still shows "y" in bold instead of losing it.
        if (span.length() > 0) {
            spans.add(new Span(span, state));
            text += span;
        }
        // start is the offset of the current run in the joined text; runs were appended to text in
        // this same order, so the span ranges line up exactly and never overlap.
        int start = 0;
        SpannableStringBuilder SS = new SpannableStringBuilder(text);
        for (Span s : spans) {
            switch (s.mStyle) {
                case REGULAR:
                    SS.setSpan(new CustomTypefaceSpan(ZynappStyle.FontRegular(), false), start, start + s.mText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    break;
                case SEMIBOLD:
                    SS.setSpan(new CustomTypefaceSpan(ZynappStyle.FontSemiBold(), false), start, start + s.mText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    break;
                case BOLD:
                    SS.setSpan(new CustomTypefaceSpan(ZynappStyle.FontBold(), false), start, start + s.mText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    break;
                case LIGHT:
                    SS.setSpan(new CustomTypefaceSpan(ZynappStyle.FontLight(), false), start, start + s.mText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    break;
                case UNDERLINE:
                    // Underlined runs keep the regular font and only add the underline flag.
                    SS.setSpan(new CustomTypefaceSpan(ZynappStyle.FontRegular(), true), start, start + s.mText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    break;
            }
            start += s.mText.length();
        }
        super.setText(SS, type);
    }

    /**
     * Measure and draw states both get the same typeface, so layout widths match what is painted.
     */
    public class CustomTypefaceSpan extends MetricAffectingSpan {
        private final Typeface typeface;
        boolean underline;

        public CustomTypefaceSpan(Typeface typeface, boolean underline) {
            this.typeface = typeface;
            this.underline = underline;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            applyCustomTypeFace(ds, typeface);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            applyCustomTypeFace(paint, typeface);
        }

        private void applyCustomTypeFace(Paint paint, Typeface tf) {
            paint.setTypeface(tf);
            if (underline) {
                paint.setFlags(paint.getFlags() | Paint.UNDERLINE_TEXT_FLAG);
            } else {
                // Clearing the flag explicitly stops an underline already on the paint from
                // carrying into runs that are not underlined.
                paint.setFlags(paint.getFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            }
        }
    }
}
