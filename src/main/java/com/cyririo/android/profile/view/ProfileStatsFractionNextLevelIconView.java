/*
 * Shows a fraction stat as a percentage against a threshold, reusing the parent's integer
 * next-level layout, icon and threshold field. updateView first lets the parent chain fill the
 * value, status and next-level text in integer form. It then overwrites all three with percentage
 * forms: the value as a percent, the status as the percentage points still missing, and the
 * next-level line from a string template. Values and thresholds are fractions where 1.0 prints as
 * 100%.
 */
package com.cyririo.android.profile.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.cyririo.android.R;
import com.squareup.phrase.Phrase;

import java.text.DecimalFormat;

public class ProfileStatsFractionNextLevelIconView extends ProfileStatsIntNextLevelView {
    public ProfileStatsFractionNextLevelIconView(Context context) {
        super(context);
    }

    public ProfileStatsFractionNextLevelIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProfileStatsFractionNextLevelIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void updateView() {
        // Runs first so that the percentage text set below replaces the integer text the parent
        // methods write into the same views.
        super.updateView();

        // Format the value
        if (!Double.isNaN(getValue())) {
            value.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.profileFontXLarge));
            value.setTextColor(getResources().getColor(R.color.cyririoCharcoal));
            // 1.0 is shown as "100%" with no decimal; any other value keeps one decimal, e.g.
            // 0.875 becomes "87.5%".
            String valueText = getValue() == 1.0 ? "100%" : new DecimalFormat("#0.0").format(getValue() * 100) + "%";
            SpannableString ss = new SpannableString(valueText);
            // Shrinks only the final "%" sign to the medium size, while the digits keep the extra
            // large size set above.
            ss.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.profileFontMedium)), ss.length() - 1, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            value.setText(ss);
        }
        else {
            value.setText(getContext().getString(R.string.profile_stats_no_data).toUpperCase());
            value.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.profileFontMedium));
            value.setTextColor(getResources().getColor(R.color.cyririoCharcoal));
        }

        DecimalFormat percentFormat = new DecimalFormat("###,###,###.0");

        // Current level
        if (getValue() >= getThresholdValue()) {
            nextLevelStatus.setText(getResources().getString(R.string.success));
            nextLevelStatus.setTextColor(getResources().getColor(R.color.cyririoGreen));
        } else {

            DecimalFormat df = new DecimalFormat("#0.0");
            String valueText;
            if (Double.isNaN(getValue())) {
                // With no data the whole threshold is shown as still needed, e.g. threshold 0.9
                // gives "90.0%".
                valueText = df.format(getThresholdValue() * 100) + "%";
            } else {
                // Gap in percentage points, e.g. threshold 0.9 and value 0.75 give "15.0%".
                valueText = df.format((getThresholdValue() - getValue()) * 100) + "%";
            }

            SpannableString ss = new SpannableString(valueText);
            ss.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.profileFontMedium)), ss.length() - 1, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            nextLevelStatus.setText(ss);
            nextLevelStatus.setTextColor(getResources().getColor(R.color.cyririoBlue));
        }

        // The threshold is inserted with one decimal, so 0.9 is inserted as "90.0".
        String nextLevelString = Phrase.from(getContext().getString(R.string.profile_stats_next_level_percent))
                .put("next_level_percent", new DecimalFormat("#0.0").format(getThresholdValue() * 100))
                .format().toString();
        nextLevelValue.setText(nextLevelString);
    }
}
