/*
 * Wraps an AlertDialog around an inflated layout, placed 56 dp from the top of the screen and not
 * closed by outside taps. Optional ok_click and cancel_click views dim their label while pressed,
 * then cancel the dialog and pass the clicked view to one shared listener. The layout needs
 * text_ok and text_cancel wherever the matching click area exists, since their alpha is changed on
 * touch.
 */
package com.syvotia.android.client.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.syvotia.android.client.R;

public class Dialog
{
	android.app.AlertDialog mDialog;
	View                    mView;

	public Dialog(Context context, int res, final View.OnClickListener onActionClick)
	{
        // Inflated with no root, so the root's layout_ attributes are not applied.
        mView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(res, null);
        final TextView textCancel = (TextView) mView.findViewById(R.id.text_cancel);
        final TextView textOk = (TextView) mView.findViewById(R.id.text_ok);
        mDialog = new AlertDialog.Builder(context).setView(mView).create();
        Window window = mDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        // With TOP gravity, y is the offset from the top edge.
        wlp.y = (int) ImageUtils.pxFromDp(56);
        wlp.gravity = Gravity.TOP;
        window.setAttributes(wlp);

        mDialog.setCanceledOnTouchOutside(false);

        View view = mView.findViewById(R.id.ok_click);
        if (view != null)
        {
            // The tag lets the shared listener reach this wrapper from the clicked view.
            view.setTag(this);
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Dims the label to 20% on press and restores it on release or cancel;
                    // returning false leaves click handling intact.
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        textOk.setAlpha(0.2f);
                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                            || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        textOk.setAlpha(1f);
                    }
                    return false;
                }
            });
            mView.findViewById(R.id.ok_click).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancels first, then reports; the listener receives the ok_click view itself.
                    mDialog.cancel();
                    onActionClick.onClick(view);
                }
            });
        }

        view = mView.findViewById(R.id.cancel_click);
        if(view != null)
        {
            view.setTag(this);
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        textCancel.setAlpha(0.2f);
                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                            || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        textCancel.setAlpha(1f);
                    }
                    return false;
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both buttons call the same listener, which receives the cancel_click view
                    // here.
                    mDialog.cancel();
                    onActionClick.onClick(view);
                }
            });
        }
    }

	public android.app.Dialog getDialog() { return mDialog; }

	public void show() {mDialog.show();}

	/**
	 * Searches the inflated layout, so it works before show() is called.
	 */
	public final View findViewById(int i) {return mView.findViewById(i);}
}
