/*
 * Draws a fraction stat as a two-slice ring chart plus a percentage label. inflate inflates the
 * layout, binds pie and then adds the two slices in createPieChart. updateView later rescales
 * slice 0 to the value share and slice 1 to the rest, sets colors through the overridable
 * setPieChartColor, and formats the label. setValue stores the value through the parent and
 * redraws at once. A NaN value means no data and shows a full gray ring.
 */
package com.cyririo.android.profile.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.echo.holographlibrary.PieGraph;
import com.echo.holographlibrary.PieSlice;
import com.cyririo.android.R;
import com.cyririo.android.errors.CyririoErrorHelper;

import java.text.DecimalFormat;

public class ProfileStatsFractionView extends ProfileStatsView {
    public static final String TAG = "ProfileStatsFractionView";

    @InjectView(R.id.progressPieChart) PieGraph pie;

    public ProfileStatsFractionView(Context context) {
        super(context);
    }

    public ProfileStatsFractionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProfileStatsFractionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void updateView() {
        super.updateView();

        // Update the pie chart
        if (!Double.isNaN(getValue())) {
            // Slices are in percent, e.g. 0.25 gives 25 and 75; the cast applies to getValue()
            // before the multiply.
            pie.getSlice(0).setValue((float) getValue() * 100);
            pie.getSlice(1).setValue((float) (1.0 - getValue()) * 100);

            setPieChartColor();
            // Requests a redraw so the new slice values and colors show.
            pie.invalidate();

            // Format the value
            value.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.profileFontXLarge));
            value.setTextColor(getResources().getColor(R.color.cyririoCharcoal));
            // 1.0 prints as "100%"; other values keep one decimal, e.g. 0.25 becomes "25.0%".
            String valueText = getValue() == 1.0 ? "100%" : new DecimalFormat("#0.0").format(getValue() * 100) + "%";
            SpannableString ss = new SpannableString(valueText);
            // Only the trailing "%" is shrunk to the medium size.
            ss.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.profileFontMedium)), ss.length() - 1, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            value.setText(ss);
        }
        else {
            // Show no data
            value.setText(getContext().getString(R.string.profile_stats_no_data).toUpperCase());
            value.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.profileFontMedium));
            value.setTextColor(getResources().getColor(R.color.cyririoBorderGray));
            // A 100/0 split draws a full ring, which setPieChartColor paints gray for NaN.
            pie.getSlice(0).setValue(100);
            pie.getSlice(1).setValue(0);
            setPieChartColor();
            pie.invalidate();
        }
    }

    protected void setPieChartColor() {
        // NaN is not less than 0.9, so missing data reaches the else branch and is colored gray
        // there; values below 0.9 are red and the rest green.
        if (getValue() < 0.9) {
            pie.getSlice(0).setColor(getResources().getColor(R.color.notificationRed));
            pie.getSlice(1).setColor(getResources().getColor(R.color.notificationRed40Percent));
        } else {

            // Set the pie chart color
            if (Double.isNaN(getValue())) {
                pie.getSlice(0).setColor(getResources().getColor(R.color.cyririoBorderGray));
                pie.getSlice(1).setColor(getResources().getColor(R.color.cyririoBorderGray));
            } else {
                pie.getSlice(0).setColor(getResources().getColor(R.color.cyririoGreen));
                pie.getSlice(1).setColor(getResources().getColor(R.color.cyririoGreen40Percent));
            }
        }
    }

    @Override
    protected void inflate(Context context) {
        LayoutInflater.from(context).inflate(R.layout.profile_stats_item_fraction, this, true);
        ButterKnife.inject(this);

        // Setup the pie chart
        createPieChart();
    }

    protected void createPieChart() {
        PieSlice slice = new PieSlice();
        // Initial slices use the raw fraction; updateView replaces them with percent values, which
        // keeps the same proportions.
        slice.setValue((float) getValue());
        slice.setColor(getResources().getColor(R.color.notificationRed));

        PieSlice slice2 = new PieSlice();
        slice2.setValue((float) (1.0 - getValue()));
        slice2.setColor(getResources().getColor(R.color.cyririoBlue));

        // Slice order matters: getSlice(0) is the value share and getSlice(1) the remainder
        // everywhere else in these views.
        pie.addSlice(slice);
        pie.addSlice(slice2);

        // Ring thickness of 13dp
        pie.setThickness((int) (13 * getResources().getDisplayMetrics().density));
    }

    @Override
    protected void initAttributes(Context context, AttributeSet attrs) {
        super.initAttributes(context, attrs);

        try {
            // Reads the ProfileStatsIntView attribute set; no attribute is handled here, and any
            // exception is logged rather than thrown.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProfileStatsIntView);

            final int count = a.getIndexCount();
            for (int i = 0; i < count; ++i) {
                int attr = a.getIndex(i);

                switch (attr) {
                    default:
                        break;
                }
            }
            a.recycle();
        } catch (Exception e) {
            CyririoErrorHelper.logException(TAG, null, e);
        }
    }

    @Override
    public void setValue(double value) {
        super.setValue(value);
        updateView();
    }
}
