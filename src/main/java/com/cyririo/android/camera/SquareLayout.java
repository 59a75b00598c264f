/*
 * Makes a FrameLayout square by measuring normally and then shrinking both sides to the smaller
 * one.
 */
package com.cyririo.android.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that measures itself as a square, using the smaller of its
 * measured width and height.
 * */
public class SquareLayout extends FrameLayout {

	public SquareLayout(Context context) {
		super(context);
	}

	public SquareLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children have already been measured against the original size when super returns.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		
		int prioritysize = 0;
		
		if(width > height) {
			prioritysize = height;
		} else {
			prioritysize = width;
		}
		
		// E.g. a measured 720×1280 becomes 720×720.
		setMeasuredDimension(prioritysize, prioritysize);
	}
}
