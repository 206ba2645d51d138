/*
 * Changes only the height spec passed to ListView's measurement; width and drawing are untouched.
 */
package com.elmetro.evercross.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The challenge list. Given a height it scrolls like any ListView; left to wrap its content (as in a
 * scrolling parent) it measures all its rows.
 */
public class MyListView extends ListView {

    public MyListView(Context context) {
        super(context);
    }

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            // ListView measures every row only under AT_MOST. A wrap or unspecified height
            // therefore becomes AT_MOST, with a limit that still fits MeasureSpec's size bits.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
