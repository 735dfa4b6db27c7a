/*
 * Turns every hook into a no-op: header icons, clicks and preview data do nothing, and long clicks
 * return false, so they are not consumed.
 */
package com.syvotia.android.client.ui.feed;

import android.view.View;
import android.view.ViewGroup;

// Pretend holder for multi tagging.
public class MultiTagHolder extends DentHolder
{
    public MultiTagHolder(ViewGroup view)
    {
        super(view);
    }

    @Override
    protected void setHeaderIcons()
    {
    }

    @Override
    protected void onClick(View v)
    {
    }

    @Override
    protected boolean onLongClick(View v)
    {
        return false;
    }

    @Override
    void setDentPreviewData()
    {
    }
}
