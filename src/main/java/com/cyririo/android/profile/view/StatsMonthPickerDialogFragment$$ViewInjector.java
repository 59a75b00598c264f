/*
 * Binds the month and year pickers and their two labels from the inflated picker view to the
 * dialog's fields by id, failing with the field name when an id is missing; reset sets all four
 * fields back to null.
 */
package com.cyririo.android.profile.view;

import android.view.View;

import butterknife.ButterKnife;

import com.cyririo.android.R;

public class StatsMonthPickerDialogFragment$$ViewInjector<T extends StatsMonthPickerDialogFragment>
		implements ButterKnife.Injector<T> {
	@Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
		View view;
		view = finder.findRequiredView(source, R.id.monthNumberPicker, "field 'monthNumberPicker'");
		target.monthNumberPicker = finder.castView(view, R.id.monthNumberPicker, "field 'monthNumberPicker'");
		view = finder.findRequiredView(source, R.id.yearNumberPicker, "field 'yearNumberPicker'");
		target.yearNumberPicker = finder.castView(view, R.id.yearNumberPicker, "field 'yearNumberPicker'");
		view = finder.findRequiredView(source, R.id.monthLabel, "field 'monthLabel'");
		target.monthLabel = finder.castView(view, R.id.monthLabel, "field 'monthLabel'");
		view = finder.findRequiredView(source, R.id.yearLabel, "field 'yearLabel'");
		target.yearLabel = finder.castView(view, R.id.yearLabel, "field 'yearLabel'");
	}

	/**
	 * Clears the four bindings so the fragment holds no view references.
	 */
	@Override public void reset(T target) {
		target.monthNumberPicker = null;
		target.yearNumberPicker = null;
		target.monthLabel = null;
		target.yearLabel = null;
	}
}
