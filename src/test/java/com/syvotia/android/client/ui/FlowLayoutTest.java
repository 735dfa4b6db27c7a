package com.syvotia.android.client.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlowLayoutTest {

    private static View child(ViewGroup parent, int w, int h) {
        View v = new View(RuntimeEnvironment.getApplication());
        parent.addView(v, new ViewGroup.LayoutParams(w, h));
        return v;
    }

    private static void layout(ViewGroup g, int width) {
        g.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        g.layout(0, 0, g.getMeasuredWidth(), g.getMeasuredHeight());
    }

    /**
     * Children flow left to right with horizontalSpacing and wrap into a new row, verticalSpacing below the tallest
     * child of the row, when the next does not fit; GONE children take no place; the first row keeps the icon area
     * (iconsWidth, iconsHeight) free, later rows use the full width.
     */
    @Test
    public void childrenWrapIntoRows() {
        FlowLayout flow = new FlowLayoutSimple(RuntimeEnvironment.getApplication());   // 4 dp spacing
        int s = flow.horizontalSpacing;
        assertEquals(flow.horizontalSpacing, flow.verticalSpacing);
        View a = child(flow, 40, 20), b = child(flow, 40, 30), gone = child(flow, 40, 99), c = child(flow, 40, 10);
        gone.setVisibility(View.GONE);
        layout(flow, 80 + s + 10);
        assertEquals(0, a.getLeft());
        assertEquals(40 + s, b.getLeft());
        assertEquals(0, b.getTop());
        assertEquals(0, c.getLeft());
        assertEquals(30 + s, c.getTop());
        assertEquals(80 + s, flow.getMeasuredWidth());
        assertEquals(30 + s + 10, flow.getMeasuredHeight());

        FlowLayout icons = new FlowLayout(RuntimeEnvironment.getApplication()) {
            @Override protected void init() { horizontalSpacing = 5; verticalSpacing = 7; iconsWidth = 30; iconsHeight = 50; }
        };
        View d = child(icons, 40, 20), e = child(icons, 40, 20), f = child(icons, 40, 20);
        layout(icons, 100);       // first row: 100 - 30 for the icons, so only d fits
        assertEquals(0, e.getLeft());
        assertEquals(50 + 7, e.getTop());
        assertEquals(45, f.getLeft());
        assertEquals(50 + 7, f.getTop());
        assertEquals(50 + 7 + 20, icons.getMeasuredHeight());
        assertEquals(0, d.getTop());
    }
}
