/*
 * Shows an integer stat with a threshold. The status line reads success once the value reaches the
 * threshold and otherwise shows the count still missing. The next-level line fills a string
 * template with the threshold and the stat title. setThresholdValue stores the threshold and
 * redraws; until it is called the threshold is 0.0, so any value of zero or more shows success.
 */
package com.cyririo.android.profile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.R;
import com.squareup.phrase.Phrase;

import java.text.DecimalFormat;

public class ProfileStatsIntNextLevelView extends ProfileStatsIntView {
    @InjectView(R.id.profileStatsNextLevelStatus) TextView nextLevelStatus;
    @InjectView(R.id.profileStatsNextLevelValue) TextView nextLevelValue;

    private double mThresholdValue;

    public ProfileStatsIntNextLevelView(Context context) {
        super(context);
    }

    public ProfileStatsIntNextLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProfileStatsIntNextLevelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void inflate(Context context) {
        LayoutInflater.from(context).inflate(R.layout.profile_stats_item_int_next_level, this, true);
        ButterKnife.inject(this);
    }

    @Override
    protected void updateView() {
        super.updateView();

        DecimalFormat percentFormat = new DecimalFormat("###,###,###");

        // Current level
        if (getValue() >= mThresholdValue) {
            nextLevelStatus.setText(getResources().getString(R.string.success));
            nextLevelStatus.setTextColor(getResources().getColor(R.color.cyririoGreen));
        } else {
            // The gap is truncated, not rounded, e.g. threshold 10 and value 7.5 give "2"; larger
            // gaps get grouping, e.g. 12345 becomes "12,345".
            nextLevelStatus.setText(percentFormat.format((int) (mThresholdValue - getValue())));
            nextLevelStatus.setTextColor(getResources().getColor(R.color.cyririoBlue));
        }

        // Phrase requires the template to contain both the next_level_value and stat_name keys.
        String nextLevelString = Phrase.from(getContext().getString(R.string.profile_stats_next_level_value))
                .put("next_level_value", percentFormat.format((int) mThresholdValue))
                .put("stat_name", getTitle())
                .format().toString();
        nextLevelValue.setText(nextLevelString);
    }

    public void setThresholdValue(double thresholdValue) {
        this.mThresholdValue = thresholdValue;

        updateView();
    }

    public double getThresholdValue() {
        return mThresholdValue;
    }
}
