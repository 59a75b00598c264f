/*
 * A compound view that inflates the observation_other_selector layout into itself and shows a
 * read-only label with an icon, or, after setEditable(true), an editable text field in the label's
 * place. The label's text colour also serves as the selection state: setSelectedColor paints it
 * and records isSet, and isSelected reads the colour back. setLabel keeps its text in labelString
 * so that reset can restore it after setValue has replaced what is shown. A rotating loading
 * indicator is shown and hidden through setLoading.
 */
package com.cyririo.android.observation.view;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyririo.android.R;

public class ObservationOtherSelector extends LinearLayout {

	private TextView label;
	private String labelString;
	private EditText editLabel;
	private ImageView icon;
	private boolean isLoading;
	private boolean isSet;

	private final ImageView loadAnimation;
	private final Animation rotate;

	// ===========================================================
	// Constructors
	// ===========================================================

	public ObservationOtherSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater li = LayoutInflater.from(context);
		li.inflate(R.layout.observation_other_selector, this);
		label = (TextView) findViewById(R.id.observationOtherSelectorLabel);
		editLabel = (EditText) findViewById(R.id.observationOtherSelectorEditLabel);
		// This must run after label is looked up because it writes to label; it starts the widget
		// in the unselected colour with isSet false.
		setSelectedColor(false);
		icon = (ImageView) findViewById(R.id.observationOtherSelectorIcon);

		isLoading = false;
		// The rotation animation is loaded once and reused by every setLoading(true) call.
		rotate = AnimationUtils.loadAnimation(context, R.anim.rotation);
		loadAnimation = (ImageView) findViewById(R.id.loadingAnimation);

	}

	public void setIconResource(int resId) {
		icon.setImageResource(resId);
	}

	public void setLabelClickListener(OnClickListener listener) {
		// The same listener goes on both label and icon, so a tap on either one triggers it.
		label.setOnClickListener(listener);
		icon.setOnClickListener(listener);
	}

	public String getLabel() {
		return labelString;
	}

	public void setLabel(String label) {
		// labelString keeps this text as the default that reset restores and getLabel returns.
		this.labelString = label;
		this.label.setText(label);
	}

	public void setValue(String value) {
		// Only the shown text changes; labelString, and so getLabel, still hold the value from
		// setLabel.
		label.setText(value);
	}

	// ===========================================================
	// Methods from SuperClass/Interfaces
	// ===========================================================

	@Override
	public void setEnabled(boolean isEnabled) {
		super.setEnabled(isEnabled);
		// The child views are enabled or disabled together with the container.
		label.setEnabled(isEnabled);
		icon.setEnabled(isEnabled);
	}

	public boolean isSet() {
		return isSet;
	}

	public void setEditable(boolean editEnabled) {
		// Only true has an effect: the label is hidden and the edit field shown. Passing false
		// leaves both views as they are.
		if (editEnabled) {
			label.setVisibility(View.GONE);
			editLabel.setVisibility(View.VISIBLE);
			editLabel.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					editLabel.getText();
				}
			});
		}
	}

	public void setEditHint(String hint) {
		editLabel.setHint(hint);
	}

	public void setEditLabelText(String s) {
		editLabel.setText(s);
	}

	public void setSelectedColor(boolean isSelected) {
		if (isSelected) {
			label.setTextColor(getResources().getColor(R.color.cyririoBlue));
		} else {
			label.setTextColor(getResources().getColor(R.color.cyririoVeryLightGray));
		}

		// isSet mirrors the chosen colour, so isSet() answers without reading the view.
		isSet = isSelected;
	}

	@Override
	public boolean isSelected() {
		// Selection is derived from the label's current colour, so this returns true only while
		// the label is painted with the selected colour.
		return label.getCurrentTextColor() == getResources().getColor(R.color.cyririoBlue);
	}

	public void reset() {
		// Puts back the text from setLabel and returns to the unselected colour, which also clears
		// isSet.
		label.setText(this.labelString);
		setSelectedColor(false);
	}

	// ===========================================================
	// Methods
	// ===========================================================

	public boolean isLoading() {
		return isLoading;
	}

	public void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
		// Starting shows the indicator and runs the rotation; stopping hides it and clears the
		// animation so that it is not left attached to the hidden view.
		if (this.isLoading) {
			loadAnimation.setVisibility(View.VISIBLE);
			loadAnimation.startAnimation(rotate);
		} else {
			loadAnimation.setVisibility(View.GONE);
			loadAnimation.clearAnimation();
		}
	}

	/**
	 * Wrap TextWatcher methods to get through.
	 */
	public void setOnTextChangedListener(TextWatcher watcher) {
		// Watchers are added, not replaced, so each call registers one more listener on the edit
		// field.
		editLabel.addTextChangedListener(watcher);
	}
}
