package com.cyririo.android.lead.manageteam.views;

import android.content.Context;
import android.util.AttributeSet;

import com.cyririo.android.resources.LockableViewPager;

/**
 * The team screens' view pager whose swiping can be turned off, so pages change only through the
 * tabs or setCurrentItem.
 */
public class CustomViewPager extends LockableViewPager {

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeEnable(boolean swipeEnable) {
        setPagingEnabled(swipeEnable);
    }
}
