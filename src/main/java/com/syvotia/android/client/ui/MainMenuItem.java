/*
 * An image button that carries a color and a text label, both read from the MainMenuItem styleable
 * attributes of its XML.
 */
package com.syvotia.android.client.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import com.syvotia.android.client.R;

public class MainMenuItem extends AppCompatImageButton
{
	private int mColor;
	private String mText;
	
	public int getColor() {
		return mColor;
	}
	
	public String getText() {
		return mText;
	}

	public MainMenuItem(Context context, AttributeSet attrs) {
		// Delegates with defStyle 0, then reads attributes: index 0 is the color (default 0),
		// index 1 the text, which is null if absent. The three-argument constructor reads neither.
		this(context, attrs, 0);
		
	    TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MainMenuItem, 0, 0);
        mColor = typedArray.getColor(0, 0);
	    mText = typedArray.getString(1);
	    typedArray.recycle();
	}
	
	public MainMenuItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
