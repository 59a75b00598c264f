/*
 * Compound selector view with a label, an icon and a spinner image. It keeps the original label
 * text so reset can restore it after setValue has shown a chosen value. It marks the "set" state
 * through the label's text colour and switches a rotating load animation on and off.
 */
package com.cyririo.android.jobapps.missions;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyririo.android.R;

public class MissionOtherSelector extends LinearLayout {

    private String labelString;
    private TextView label;
    private ImageView icon;
    private boolean isSet;
    private final ImageView loadAnimation;
    private final Animation rotate;
    private boolean isLoading;

    public MissionOtherSelector(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater
            .from(context)
            .inflate(R.layout.mission_other_selector, this);

        label = (TextView) this.findViewById(R.id.missionOtherSelectorLabel);
        // Called before the icon lookup; this works because setSelectedColor only touches the
        // label.
        setSelectedColor(false);

        icon = (ImageView) this.findViewById(R.id.missionOtherSelectorIcon);

        isLoading = false;
        rotate = AnimationUtils.loadAnimation(context, R.anim.rotation);
        loadAnimation = (ImageView) this.findViewById(R.id.loadingAnimation);
    }

    public void setIconResource(int resourceId) {
        icon.setImageResource(resourceId);
    }

    public void setLabelClickListener(OnClickListener onClick) {
        label.setOnClickListener(onClick);
        icon.setOnClickListener(onClick);
    }

    public String getLabel() {
        return labelString;
    }

    public void setLabel(String labelString) {
        this.labelString = labelString;
        label.setText(labelString);
    }

    /**
     * Only the shown text changes; labelString is kept so reset can put the label back.
     */
    public void setValue(String value) {
        label.setText(value);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        label.setEnabled(enabled);
        icon.setEnabled(enabled);
    }

    public boolean isSet() {
        return isSet;
    }

    /**
     * Selected text turns blue and unselected text very light gray; isSet records the same flag.
     */
    public void setSelectedColor(boolean selected) {
        if(selected) {
            label.setTextColor(getResources().getColor(R.color.cyririoBlue));
        } else {
            label.setTextColor(getResources().getColor(R.color.cyririoVeryLightGray));
        }

        this.isSet = selected;
    }

    /**
     * Reads the state from the current text colour rather than from isSet; the two agree only
     * while the colour is changed through setSelectedColor alone.
     */
    public boolean isSelected() {
        return label.getCurrentTextColor() == getResources().getColor(R.color.cyririoBlue);
    }

    public void reset() {
        label.setText(labelString);
        setSelectedColor(false);
    }


    public boolean isLoading() {
        return isLoading;
    }

    /**
     * true makes the spinner visible and starts the rotation; false hides it with GONE and clears
     * the animation.
     */
    public void setLoading(boolean loading) {
        this.isLoading = loading;
        if(this.isLoading) {
            loadAnimation.setVisibility(View.VISIBLE);
            loadAnimation.startAnimation(rotate);
        }
        else {
            loadAnimation.setVisibility(View.GONE);
            loadAnimation.clearAnimation();
        }
    }

}
