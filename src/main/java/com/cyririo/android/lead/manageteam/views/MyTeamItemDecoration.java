package com.cyririo.android.lead.manageteam.views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyririo.android.R;

/**
 * While the rows close up after a teammate is swiped away, fills the gap between the rows above
 * and below the removed one with the delete colour, so the gap does not show as blank space.
 */
public class MyTeamItemDecoration extends RecyclerView.ItemDecoration {

    private Paint background;

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (parent.getItemAnimator() == null || !parent.getItemAnimator().isRunning()) {
            return;
        }
        if (background == null) {
            background = new Paint();
            background.setColor(ContextCompat.getColor(parent.getContext(), R.color.red_error));
        }

        // The last row still sliding down from above and the first row sliding up from below
        // bound the gap.
        View lastViewComingDown = null;
        View firstViewComingUp = null;
        for (int i = 0; i < parent.getLayoutManager().getChildCount(); i++) {
            View child = parent.getLayoutManager().getChildAt(i);
            if (child.getTranslationY() < 0) {
                lastViewComingDown = child;
            } else if (child.getTranslationY() > 0 && firstViewComingUp == null) {
                firstViewComingUp = child;
            }
        }

        int top = 0;
        int bottom = 0;
        if (lastViewComingDown != null && firstViewComingUp != null) {
            top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
            bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
        } else if (lastViewComingDown != null) {
            top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
            bottom = lastViewComingDown.getBottom();
        } else if (firstViewComingUp != null) {
            top = firstViewComingUp.getTop();
            bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
        }
        if (bottom > top) {
            c.drawRect(0, top, parent.getWidth(), bottom, background);
        }
    }
}
