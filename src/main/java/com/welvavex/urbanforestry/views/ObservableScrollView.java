/*
 * Vertical scroll view that passes each scroll change to an optional ScrollListener through
 * onScrollChanged, once the base ScrollView has handled it, with itself and the new and old
 * offsets; without a listener it behaves as a plain ScrollView.
 */
package com.welvavex.urbanforestry.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import app.ui.scroll.ScrollListener;

/**
 * Extends @ScrollView to report scroll changes to a listener
 */
public class ObservableScrollView extends ScrollView
{
    private ScrollListener scrollListener = null;

    public ObservableScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        if(scrollListener != null)
        {
            scrollListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    public void setScrollViewListener(ScrollListener scrollViewListener)
    {
        this.scrollListener = scrollViewListener;
    }
}
