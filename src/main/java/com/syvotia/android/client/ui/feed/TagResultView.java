/*
 * ResultView for tags: it supplies the row layout, button layout, color and dot position, and
 * fills each row's text and icon from its DeetEntry.
 */
package com.syvotia.android.client.ui.feed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.syvotia.android.client.R;

public class TagResultView extends ResultView {

    @Override
    void onBind(ViewHolder holder, DeetEntry deetEntry) {

        TextView text = (TextView) holder.mView.findViewById(R.id.text);

        // One deet name has its full name wrapped in asterisks; every other name shows the plain
        // full name.
        switch (deetEntry.mDeetName) {
            case "tagmalte":
                text.setText("*" + holder.mEntry.mFullName + "*");
                break;

            default:
                text.setText(holder.mEntry.mFullName);
                break;
        }

        // Category "2" gets the auto tag icon; every other category gets the plain tag icon.
        switch (deetEntry.mDeetCategory) {
            case "2":
                holder.mView.findViewById(R.id.icon).setBackgroundResource(R.drawable.tag_icon_auto);
                break;

            default:
                holder.mView.findViewById(R.id.icon).setBackgroundResource(R.drawable.tag_icon);
                break;
        }
    }

    @Override
    float getDotVerticalPosition() {
        return 0.5F;
    }

    @Override
    int getButtonLayoutId() {
        return R.layout.tag_item_button;
    }

    @Override
    int getColor() {
        return 0xFF347591;
    }

    public TagResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    int getItemViewId() {
        return R.layout.tag_result_item;
    }
}
