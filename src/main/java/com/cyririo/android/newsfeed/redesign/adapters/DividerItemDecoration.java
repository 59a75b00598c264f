/*
 * Draws a line drawable under every visible row of a RecyclerView, spanning the list's padded
 * width, with an optional extra indent on the left.
 */
package com.cyririo.android.newsfeed.redesign.adapters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyririo.android.R;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable mDivider;
    /**
     * Extra left inset added to the left padding; 0 starts the line at the padding.
     */
    private int leftMargin;

    public DividerItemDecoration(Context context, int leftMargin) {
        mDivider = ContextCompat.getDrawable(context, R.drawable.line_divider);
        this.leftMargin = leftMargin;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        // Example: left padding 16 and leftMargin 72 give left = 88, while right stays at width
        // minus right padding.
        if(leftMargin != 0) {
            left = parent.getPaddingLeft() + leftMargin;
            right = parent.getWidth() - parent.getPaddingRight();
        }

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The line starts just below each child's bottom margin and is as tall as the
            // drawable's intrinsic height; the last visible row gets one too.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + mDivider.getIntrinsicHeight();

            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

}
