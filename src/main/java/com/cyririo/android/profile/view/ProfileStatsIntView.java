/*
 * Shows a numeric stat with an icon and an optional smaller suffix such as a unit. Attributes
 * supply the icon resource and padding at construction. setValue(double) stores the number and
 * redraws through updateView, which formats it, while setValue(String) shows ready-made text
 * without changing the stored number. An icon bitmap, once set, takes precedence over the icon
 * resource on every redraw. The suffix and padding setters redraw immediately.
 */
package com.cyririo.android.profile.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.R;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;

public class ProfileStatsIntView extends ProfileStatsView {
    public static final String TAG = "ProfileStatsIntView";

    @InjectView(R.id.profileStatsIcon) ImageView icon;

    /**
     * Drawable id from the iconSrc attribute; 0 means none, and updateView() then skips it.
     */
    private int iconResource;
    private Bitmap iconBitmap;
    private int iconPadding;
    private String separator = null;
    private String suffixString = null;

    public ProfileStatsIntView(Context context) {
        super(context);
    }

    public ProfileStatsIntView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProfileStatsIntView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Shows the given text as is, with no number formatting, suffix or color change.
     */
    protected void updateView(String valueString) {
        super.updateView();

        // Set up the header
        if (iconBitmap == null) {
            // Unlike updateView(), this reapplies the resource even when it is 0.
            setIconResource(iconResource);
        } else {
            setIconBitmap(iconBitmap);
        }

        // Format the value
        value.setText(valueString);
        value.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.profileFontMedium));

        // Icon padding
        icon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
    }

    @Override
    protected void updateView() {
        super.updateView();

        // Set up the header
        if (iconBitmap == null) {
            if (iconResource != 0) {
                setIconResource(iconResource);
            }
        } else {
            setIconBitmap(iconBitmap);
        }

        // Format the value
        String valueString;
        // Groups thousands and keeps at most one decimal, e.g. 1234.56 gives "1,234.6" and 1234.0
        // gives "1,234".
        DecimalFormat df = new DecimalFormat("#,###.#");
        if (!Double.isNaN(getValue())) {
            valueString = df.format(getValue());
            value.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.profileFontMedium));
            value.setTextColor(getValueTextColor());
        }
        else {
            // Show no data
            valueString = getContext().getString(R.string.profile_stats_no_data).toUpperCase();
            value.setTextColor(getResources().getColor(R.color.cyririoBorderGray));
            value.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.profileFontMedium));
        }

        if (suffixString == null) {
            value.setText(valueString);
        } else {
            // The half-size span starts right after the number, so both separator and suffix
            // shrink, e.g. "1,234" + " " + "km" spans characters 5 to 8.
            SpannableString ss = new SpannableString(valueString + separator + suffixString);
            ss.setSpan(new RelativeSizeSpan(0.5f), valueString.length(), ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            value.setText(ss);
        }

        // Icon padding
        icon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
    }

    @Override
    protected void inflate(Context context) {
        LayoutInflater.from(context).inflate(R.layout.profile_stats_item_basic, this, true);
        ButterKnife.inject(this);
    }

    @Override
    protected void initAttributes(Context context, AttributeSet attrs) {
        super.initAttributes(context, attrs);

        try {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProfileStatsIntView);

            final int count = a.getIndexCount();
            for (int i = 0; i < count; ++i) {
                int attr = a.getIndex(i);

                switch (attr) {
                    // Icon attribute index
                    case R.styleable.ProfileStatsIntView_iconSrc:
                        // getResourceId falls back to footer_home_icon when the attribute is not a
                        // resource reference.
                        iconResource = a.getResourceId(attr, R.drawable.footer_home_icon);
                        break;
                    default:
                        break;
                }
            }
            a.recycle();
        } catch (Exception e) {
            CyririoErrorHelper.logException(TAG, null, e);
        }

        // Read after the try block so padding is set even when attribute parsing throws.
        iconPadding = getResources().getDimensionPixelOffset(R.dimen.profile_stats_icon_padding);
    }

    public int getIconResource() {
        return iconResource;
    }

    public void setIconResource(int iconResource) {
        this.iconResource = iconResource;
        // Needs icon to be bound already; before injection the field is null.
        icon.setImageResource(iconResource);
    }

    public void setIconBitmap(Bitmap iconBitmap) {
        this.iconBitmap = iconBitmap;
        icon.setImageBitmap(this.iconBitmap);
    }

    @Override
    public void setValue(double value) {
        super.setValue(value);
        updateView();
    }

    public void setValue(String valueString) {
        // Leaves the stored numeric value unchanged, so a later redraw from another setter
        // replaces this text with the formatted number.
        updateView(valueString);
    }

    public String getSuffixString() {
        return suffixString;
    }

    public void setSuffixString(String suffixString, String separator) {
        this.suffixString = suffixString;
        this.separator = separator;

        updateView();
    }

    public int getIconPadding() {
        return iconPadding;
    }

    public void setIconPadding(int iconPadding) {
        this.iconPadding = iconPadding;
        updateView();
    }

    /**
     * Shows the placeholder drawable while loading and the error drawable if the load fails; the
     * result is not kept in iconBitmap, so a later redraw with a non-zero iconResource sets that
     * resource again.
     */
    public void loadImageFromUrl(Picasso picasso, String userPhotoUrl) {
        picasso.load(userPhotoUrl)
                .error(R.drawable.task_icon_security_seal_blue)
                .placeholder(R.drawable.task_icon_security_seal)
                .into(icon);
    }
}
