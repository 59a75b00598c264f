/*
 * Extends the fraction pie view with a threshold: the status line shows success or the percentage
 * points still missing, and the next-level line shows the threshold. The pie turns green, red or
 * gray by comparing the value against the threshold. ProfileStatsFractionView.updateView calls the
 * overridden setPieChartColor, so the colors follow the threshold rather than the base cutoff.
 * setThresholdValue and the inherited setValue both redraw, so they may be called in either order.
 */
package com.cyririo.android.profile.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.R;

import java.text.DecimalFormat;

public class ProfileStatsFractionNextLevelView extends ProfileStatsFractionView {
    @InjectView(R.id.profileStatsNextLevelStatus) TextView nextLevelStatus;
    @InjectView(R.id.profileStatsNextLevelValue) TextView nextLevelValue;

    /**
     * Threshold on the same fraction scale as the value (0.9 displays as "90.0%"); Java leaves it
     * 0.0 until setThresholdValue is called.
     */
    private double mThresholdValue;

    public ProfileStatsFractionNextLevelView(Context context) {
        super(context);
    }

    public ProfileStatsFractionNextLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProfileStatsFractionNextLevelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void inflate(Context context) {
        LayoutInflater.from(context).inflate(R.layout.profile_stats_item_fraction_next_level, this, true);
        // Binds the injected fields, including pie through the parent injector, so it must run
        // before createPieChart touches pie.
        ButterKnife.inject(this);

        // Setup the pie chart
        createPieChart();
    }

    @Override
    protected void updateView() {
        super.updateView();

        // With no threshold both lines show a dash placeholder, and the status color is left as it
        // was.
        if (Double.isNaN(mThresholdValue)) {
            nextLevelStatus.setText("--");
            nextLevelValue.setText("--");
        } else {
            // Current level
            if (getValue() >= mThresholdValue) {
                nextLevelStatus.setText(getResources().getString(R.string.success));
                nextLevelStatus.setTextColor(getResources().getColor(R.color.cyririoGreen));
            } else if (Double.isNaN(getValue())) {
                nextLevelStatus.setText("--");
            } else {

                // Gap in percentage points, e.g. threshold 0.9 and value 0.8 give "10.0%".
                String valueText = getValue() == 1.0 ? "100%" : new DecimalFormat("#0.0").format((mThresholdValue - getValue()) * 100) + "%";
                SpannableString ss = new SpannableString(valueText);
                ss.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.profileFontMedium)), ss.length() - 1, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                nextLevelStatus.setText(ss);
                nextLevelStatus.setTextColor(getResources().getColor(R.color.cyririoBlue));
            }

            // The threshold is appended with one decimal, e.g. 0.9 -> "90.0%".
            nextLevelValue.setText(getResources().getString(R.string.profile_stats_next_level_at) + new DecimalFormat("#0.0").format(mThresholdValue * 100) + "%");
        }
    }

    @Override
    protected void setPieChartColor() {
        // A NaN value or a NaN threshold makes this comparison false, so those cases fall through
        // to the red or gray branch below.
        if (getValue() >= mThresholdValue) {
            pie.getSlice(0).setColor(getResources().getColor(R.color.cyririoGreen));
            pie.getSlice(1).setColor(getResources().getColor(R.color.cyririoGreen40Percent));
        } else {

            // Set the pie chart color
            if (Double.isNaN(getValue())) {
                pie.getSlice(0).setColor(getResources().getColor(R.color.cyririoBorderGray));
                pie.getSlice(1).setColor(getResources().getColor(R.color.cyririoBorderGray));
            } else {
                pie.getSlice(0).setColor(getResources().getColor(R.color.cyririoRed));
                pie.getSlice(1).setColor(getResources().getColor(R.color.cyririoRed40Percent));
            }
        }
    }

    public double getThresholdValue() {
        return mThresholdValue;
    }

    public void setThresholdValue(double thresholdValue) {
        this.mThresholdValue = thresholdValue;

        updateView();
    }
}
