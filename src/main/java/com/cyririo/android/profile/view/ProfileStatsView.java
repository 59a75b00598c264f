/*
 * Abstract base for a profile stat row: a LinearLayout with title, description and value text
 * views that subclasses lay out in inflate. The two- and three-argument constructors read the
 * statName and description XML attributes into fields, let the subclass inflate, then push those
 * strings into the views through updateView. The setters keep the backing fields and the text
 * views in step, except setValue, which only stores the number.
 */
package com.cyririo.android.profile.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.InjectView;

import com.cyririo.android.R;
import com.cyririo.android.errors.CyririoErrorHelper;

public abstract class ProfileStatsView extends LinearLayout {

	public static final String TAG = "ProfileStatsIntView";
	
    /**
     * These three fields are filled by ProfileStatsView$$ViewInjector from the matching ids.
     */
    @InjectView(R.id.profileStatsName)
    TextView title;

    @InjectView(R.id.profileStatsDescription)
    TextView description;

    @InjectView(R.id.profileStatsValue)
    TextView value;

    private double mValue;
    private String mTitle;
    private String mDescription;
    private int valueTextColor;

    /**
     * Attributes are read before inflate, and updateView writes into title and description, so
     * inflate must have bound those views first. Because inflate runs inside this constructor, a
     * subclass's inflate runs before the subclass's own field initializers.
     */
    public ProfileStatsView(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
        inflate(context);
        updateView();
    }

    public void setValueVisibility(int visibility) {
        value.setVisibility(visibility);
    }

    public void setDescriptionVisibility(int visibility) {
        description.setVisibility(visibility);
    }

    public void setValueTextColour(final int valueTextColor) {
        this.valueTextColor = valueTextColor;
        value.setTextColor(valueTextColor);
    }

    protected int getValueTextColor() {
        return valueTextColor;
    }

    protected void updateView() {
        setTitle(mTitle);
        setDescription(mDescription);
    }

    public ProfileStatsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
        inflate(context);
        updateView();
    }

    /**
     * Unrecognised attributes are skipped. Any exception while reading them is logged and
     * swallowed, which leaves the title or description null. The value colour is reset to the
     * charcoal resource either way, but it is not applied to the value view here.
     */
    protected void initAttributes(Context context, AttributeSet attrs) {
        try {
            TypedArray val = context.obtainStyledAttributes(attrs, R.styleable.ProfileStatsIntView);

            final int N = val.getIndexCount();
            for (int i = 0; i < N; i++) {
                int index = val.getIndex(i);
                // styleable indices: 3 = stat name, 0 = stat description
                switch (index) {
                    case R.styleable.ProfileStatsIntView_statName:
                        mTitle = val.getString(index);
                        break;

                    case R.styleable.ProfileStatsIntView_description:
                        mDescription = val.getString(index);
                        break;
                }
            }

            val.recycle();
        } catch (Exception e) {
            CyririoErrorHelper.logException(TAG, null, e);
        }

        valueTextColor = getResources().getColor(R.color.cyririoCharcoal);
    }

    protected abstract void inflate(Context context);

    /**
     * Skips attribute reading and updateView, so the title and description stay null and the value
     * colour stays 0 until they are set.
     */
    public ProfileStatsView(Context context) {
        super(context);
        inflate(context);
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
        this.title.setText(mTitle);
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String mDescription) {
        this.mDescription = mDescription;
        this.description.setText(mDescription);
    }

    public double getValue() {
        return mValue;
    }

    public void setValue(double mValue) {
        this.mValue = mValue;
    }
}
