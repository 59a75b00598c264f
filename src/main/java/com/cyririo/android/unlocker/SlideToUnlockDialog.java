/*
 * Wraps the slide-to-unlock view in a dialog with a title, optional warning text, a cancel button
 * and a colour scheme that can switch to a warning look. The constructor inflates the layout and
 * caches each child view, so the later setters only forward to those cached views. Unlocking is
 * reported through the listener given to setOnUnlockListener, and resetUnlocker returns the handle
 * so the dialog can be shown again.
 */
package com.cyririo.android.unlocker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.cyririo.android.R;

public class SlideToUnlockDialog extends Dialog {
	private TextView title;
	private TextView warning;

	private SlideToUnlockView unlocker;
	private Button cancel;
	private OnUnlockListener unlockListener;

	private final View container;

	public SlideToUnlockDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.slide_dialog);
		// Colour 0 is fully transparent, so only the layout's own background shows around the
		// content.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));

		title = (TextView)findViewById(R.id.sliderTitle);
		warning = (TextView)findViewById(R.id.sliderWarning);
		unlocker = (SlideToUnlockView)findViewById(R.id.sliderUnlocker);
		// The view multiplies this by screen density, so 20 is in dp.
		unlocker.setMessageTextSize(20);
		cancel = (Button)findViewById(R.id.sliderCancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v
					) {
				SlideToUnlockDialog.this.cancel();
			}
		});
		unlocker.setOnUnlockListener(unlockListener);

		container = findViewById(R.id.slideDialogContainer);
	}

	public void setOnUnlockListener(OnUnlockListener listener) {
		unlocker.setOnUnlockListener(listener);
	}

	/**
	 * Locked places the handle just short of the unlock limit, then scrolls it back to the left
	 * edge.
	 */
	public void resetUnlocker() {
		unlocker.setSliderState(SlideToUnlockView.SliderState.Locked);
	}

	@Override
	public void setTitle(CharSequence title) {
		this.title.setText(title);
	}

	public String getTitle() {
		return title.getText().toString();
	}

	public void setWarning(String warning) {
		this.warning.setText(warning);

		// INVISIBLE keeps the warning's space, so the layout does not shift when text appears.
		if (warning == null || warning.length() <= 0)
			this.warning.setVisibility(View.INVISIBLE);
		else
			this.warning.setVisibility(View.VISIBLE);
	}

	public String getWarning() {
		return warning.getText().toString();
	}


	public void setUnlockerBackgroundResource(int resId) {
		unlocker.setBackgroundResource(resId);
	}

	public void setUnlockerSliderResource(int resId) {
		unlocker.setSliderDrawable(getContext().getResources().getDrawable(resId));
	}

	public void setUnlockerMessage(String message) {
		unlocker.setMessage(message);
	}

	public String getUnlockerMessage() {
		return unlocker.getMessage();
	}

	public void setUnlockerEnabled(boolean enabled) {
		// GONE hides the slider and frees its space in the layout.
		unlocker.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	public void setWarnMode(boolean warn) {
		if(warn) {
			// Background and warning text swap dark red and white, so the warning stays readable
			// in both modes.
			container.setBackgroundColor(getContext().getResources().getColor(R.color.cyririoDarkRed));
			warning.setTextColor(getContext().getResources().getColor(android.R.color.white));
		} else {
			container.setBackgroundColor(getContext().getResources().getColor(android.R.color.white));
			warning.setTextColor(getContext().getResources().getColor(R.color.cyririoDarkRed));
		}
	}
}
