/*
 * Horizontal row of dot images for a pager: addDot appends an unhighlighted dot, and
 * setSelectedDot highlights one dot by index while restoring the previously highlighted one.
 */
package com.cyririo.android.resources;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyririo.android.R;

import java.util.ArrayList;

public class DotPageIndicatorView extends LinearLayout  {
	private LinearLayout dotsHolder;
	ArrayList<ImageView> dots = new ArrayList<ImageView>();
	ImageView selectedDot;

	public DotPageIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void addDot() {
		LayoutParams params = new LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ImageView dot = new ImageView(getContext());
		// Each dot, including the first, gets a left margin of dot_indicator_padding.
		params.setMargins(getResources().getDimensionPixelSize(R.dimen.dot_indicator_padding), 0, 0, 0);
		dot.setImageResource(R.drawable.white_selection_dot);
		addView(dot, params);
		
		dots.add(dot);
	}

	public void setSelectedDot(int currentDot){
		if (selectedDot != null) {
			selectedDot.setImageResource(R.drawable.white_selection_dot);
		}
		
		// currentDot must be below the number of added dots, or get throws
		// IndexOutOfBoundsException.
		selectedDot = dots.get(currentDot);
		selectedDot.setImageResource(R.drawable.blue_selection_dot);
	}
}
