/*
 * Scorecard variant of the integer stat row. After the parent's inflate it hides the description,
 * stretches the title across the row, centres it vertically and enlarges the icon padding.
 */
package com.cyririo.android.profile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.cyririo.android.R;

public class ScorecardStatIntView extends ProfileStatsIntView {

    public ScorecardStatIntView(Context context) {
        super(context);
    }

    public ScorecardStatIntView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScorecardStatIntView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void inflate(Context context) {
        super.inflate(context);
        description.setVisibility(GONE);

        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        parms.gravity = Gravity.CENTER_VERTICAL;
        title.setLayoutParams(parms);

        // Padding is the icon padding dimension scaled by 1.3 and truncated to whole pixels: 10px
        // gives 13, and 7px gives 9 (from 9.1).
        double d = getResources().getDimension(R.dimen.profile_stats_icon_padding) * 1.3d;
        int p = (int)d;
        icon.setPadding(p, p, p, p);

    }

}
