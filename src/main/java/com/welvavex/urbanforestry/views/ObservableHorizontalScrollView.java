/*
 * Horizontal scroll view that passes each scroll position change to an optional ScrollListener
 * through onHorizontalScrollChanged, after the base class has handled it, with itself and the new
 * and old offsets.
 */
package com.welvavex.urbanforestry.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import app.ui.scroll.ScrollListener;

/**
 * Extends @HorizontalScrollView to report scroll changes to a listener
 */
public class ObservableHorizontalScrollView extends HorizontalScrollView
{
    private ScrollListener scrollListener = null;

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        if(scrollListener != null)
        {
            scrollListener.onHorizontalScrollChanged(this, l, t, oldl, oldt);
        }
    }

    /**
     * Replaces any earlier listener; passing null stops the forwarding.
     */
    public void setScrollViewListener(ScrollListener scrollViewListener)
    {
        this.scrollListener = scrollViewListener;
    }
}
