/*
 * Dialog that lets the user pick a month and year with two number pickers and, on OK, passes the
 * choice as a YearMonth to the listener set through setOnDateSelectedListener. The starting month
 * comes from arguments, else from saved state, else the current month, and it is saved as a string
 * for recreation. IRefreshDateRange is the type the header casts its host activity to when it asks
 * for a new date range.
 */
package com.cyririo.android.profile.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.R;

import net.simonvt.numberpicker.NumberPicker;

import org.joda.time.DateTime;
import org.joda.time.YearMonth;

public class StatsMonthPickerDialogFragment extends DialogFragment
{
	private StatsDateTypePickerDialogFragment.OnDateSelectedListener onDateSelectedListener;
	private YearMonth selectedMonth;
	/**
	 * The key is prefixed with the class's simple name; its value is the YearMonth string form,
	 * which the String constructor parses back.
	 */
	public static final String EXTRA_SELECTED_MONTH = StatsMonthPickerDialogFragment.class.getSimpleName() + "extraSelectedMonth";

	public interface IRefreshDateRange
	{
		public void refreshDateRange();

		public void refreshDateRange(DateTime start, DateTime end);
	}

	@InjectView(R.id.monthNumberPicker) NumberPicker monthNumberPicker;
	@InjectView(R.id.yearNumberPicker) NumberPicker yearNumberPicker;
	@InjectView(R.id.monthLabel) TextView monthLabel;
	@InjectView(R.id.yearLabel) TextView yearLabel;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Arguments are checked before saved state, so when both carry the key the argument month
		// wins over one saved at recreation.
		if (getArguments() != null && getArguments().containsKey(EXTRA_SELECTED_MONTH))
		{
			selectedMonth = new YearMonth(getArguments().getString(EXTRA_SELECTED_MONTH));
		}
		else if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_SELECTED_MONTH))
		{
			selectedMonth = new YearMonth(savedInstanceState.getString(EXTRA_SELECTED_MONTH));
		}
		else
		{
			selectedMonth = new YearMonth(new DateTime());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (selectedMonth != null)
		{
			outState.putString(EXTRA_SELECTED_MONTH, selectedMonth.toString());
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		View picker = LayoutInflater.from(getActivity()).inflate(R.layout.stats_date_range_picker, null);
		ButterKnife.inject(this, picker);

		// Picker values are zero-based month indexes from 0 to 11, shown with labels from the
		// months array; the OK handler adds 1 back.
		monthNumberPicker.setMaxValue(11);
		monthNumberPicker.setMinValue(0);
		monthNumberPicker.setDisplayedValues(getResources().getStringArray(R.array.months));
		monthNumberPicker.setValue(selectedMonth.getMonthOfYear() - 1);
		monthNumberPicker.setFocusable(true);
		monthNumberPicker.setFocusableInTouchMode(true);

		DateTime.Property yearProp = new DateTime().year();
		// There is one label per year after 2009 up to the current year, oldest first; with
		// current year Y there are Y − 2009 labels.
		String[] yearLabels = new String[yearProp.get() - 2009];

		for (int i = 0; i < yearLabels.length; ++i)
		{
			yearLabels[i] = String.valueOf(yearProp.get() - yearLabels.length + 1 + i);
		}

		// The minimum works out to 2010 and the maximum to the current year, so the range holds
		// exactly yearLabels.length values, as setDisplayedValues requires.
		yearNumberPicker.setMinValue(yearProp.get() - yearLabels.length + 1);
		yearNumberPicker.setMaxValue(yearProp.get());
		yearNumberPicker.setValue(yearProp.get());
		yearNumberPicker.setDisplayedValues(yearLabels);
		yearNumberPicker.setWrapSelectorWheel(false);
		yearNumberPicker.setValue(selectedMonth.getYear());

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.select_month)).setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						int month = monthNumberPicker.getValue() + 1;
						int year = yearNumberPicker.getValue();
						// Today's day of month may be clamped when the month changes, but only the
						// year and month carry into the YearMonth.
						DateTime date = new DateTime().withMonthOfYear(month).withYear(year);
						onDateSelectedListener.onMonth(new YearMonth(date));
					}
				}).setView(picker);

		return builder.create();
	}

	public void setOnDateSelectedListener(StatsDateTypePickerDialogFragment.OnDateSelectedListener onDateSelectedListener)
	{
		this.onDateSelectedListener = onDateSelectedListener;
	}
}
