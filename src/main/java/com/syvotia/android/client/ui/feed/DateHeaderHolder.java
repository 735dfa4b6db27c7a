/*
 * Binds a day header row: it shows the text CalendarUtils builds for the entry's day and sets a
 * checkbox from the adapter's report of none, some or all of that day selected. refresh redraws
 * the text, and the checkbox only while in selection mode. onBind must run before refresh or
 * setSelectedState, since it sets the adapter, the entry and the checkbox they read.
 */
package com.syvotia.android.client.ui.feed;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.syvotia.android.client.R;

public class DateHeaderHolder extends DentHolder {

    public DateHeaderHolder(ViewGroup itemView) {
        super(itemView, true);
    }

    DateHeaderEntry entry;

    @Override
    void setDentPreviewData() {
        // Unused.
    }

    @Override
    public void onBind(FeedAdapter adapter, int position) {
        mAdapter = adapter;
        // The cast relies on the adapter holding a DateHeaderEntry at this position for this
        // holder type.
        entry = (DateHeaderEntry) adapter.getItem(position);
        String headerText = CalendarUtils.getDateHeaderText(entry.getSeconds());
        TextView textView = itemView.findViewById(R.id.date_text);
        textView.setText(headerText);
        // The checkbox is looked up again on each bind, because recycled holders can be bound to
        // different entries.
        mCheckBox = itemView.findViewById(R.id.checkbox);
        setSelectedState();
    }

    CheckBox mCheckBox;

    @Override
    protected void refresh() {
        String headerText = CalendarUtils.getDateHeaderText(entry.getSeconds());
        TextView textView = itemView.findViewById(R.id.date_text);
        textView.setText(headerText);
        if (mSelectionMode)
            setSelectedState();
    }

    @Override
    protected void setSelectionMode(boolean selectionMode) {
        super.setSelectionMode(selectionMode);
    }

    @Override
    protected void setSelectedState() {
        // SOME shows a half-transparent check, ALL a full one, and any other answer an unchecked
        // box.
        switch (mAdapter.isDaySelected(entry)) {
            case SOME:
                mCheckBox.setChecked(true);
                mCheckBox.setAlpha(0.5f);
                break;
            case ALL:
                mCheckBox.setChecked(true);
                mCheckBox.setAlpha(1f);
                break;
            default:
                mCheckBox.setChecked(false);
                mCheckBox.setAlpha(1f);
                break;
        }
        // The day checkbox is always hidden.
        mCheckBox.setChecked(false);
        mCheckBox.setAlpha(0);
    }
}
