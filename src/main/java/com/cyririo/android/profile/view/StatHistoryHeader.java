/*
 * Fragment header that shows one statistic: a name, a description, a number or percentage, a label
 * for the period it covers, and an optional switch that sets a 90% threshold. Its fields come from
 * arguments built by createArguments, or from saved state stored under the same keys. onCreateView
 * binds the views and draws the value through updateValueText, which updateValue also calls later.
 * Tapping the value or period opens a date type dialog, and each choice goes back to the host
 * activity as a date range request.
 */
package com.cyririo.android.profile.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.cyririo.android.R;
import com.cyririo.android.util.BundleBuilder;
import com.squareup.phrase.Phrase;

import java.text.DecimalFormat;

import org.joda.time.DateTime;
import org.joda.time.YearMonth;

public class StatHistoryHeader extends Fragment
{
	private StatsDateTypePickerDialogFragment.OnDateSelectedListener onDateSelectedListener;
	private OnThresholdChangedListener onThresholdChangedListener;

	public static final String EXTRA_DESCRIPTION = "EXTRA_DESCRIPTION";
	public static final String EXTRA_VALUE = "EXTRA_VALUE";
	public static final String EXTRA_TITLE = "EXTRA_TITLE";
	public static final String EXTRA_PERIOD = "EXTRA_PERIOD";
	public static final String EXTRA_DISPLAY_PERCENT = "extraDisplayPercent";
	public static final String EXTRA_DISPLAY_TOGGLE = "extraDisplayToggle";
	/**
	 * Private, so callers set it only through createArguments; when it is true, taps on the value
	 * and period open no dialog.
	 */
	private static final String EXTRA_DISABLE_FILTER = "extraDisableFilter";

	@InjectView(R.id.name)
	TextView nameText;
	@InjectView(R.id.description)
	TextView descriptionText;
	@InjectView(R.id.statValue)
	TextView valueText;
	@InjectView(R.id.statTimePeriod)
	TextView periodText;
	@InjectView(R.id.thresholdToggle)
	Switch thresholdToggle;

	public static final String MONTH_DIALOG_TAG = "monthDialogType";
	private static final String DATE_TYPE_TRANSACTION = "dateTypeDialogTransaction";
	private static final String MONTH_DIALOG_TRANSACTION = "monthDialogTransaction";
	private static final String STATS_DATE_TYPE_DIALOG_TAG = "dateTypeDialog";

	private String name;
	private String description;
	private double value;
	private String period;
	private boolean displayPercent = false;
	private boolean displayToggle = false;
	private boolean disableFitler = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Saved state wins over arguments, so a value changed after creation, such as one set
		// through updateValue, survives recreation; with neither bundle the fields keep their
		// defaults of null text, a value of 0 and false flags.
		if (savedInstanceState != null)
		{
			setValues(savedInstanceState);
		}
		else if (getArguments() != null)
		{
			setValues(getArguments());
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// These keys match the ones setValues reads, so the same method restores from either
		// bundle.
		outState.putString(EXTRA_TITLE, name);
		outState.putString(EXTRA_DESCRIPTION, description);
		outState.putDouble(EXTRA_VALUE, value);
		outState.putString(EXTRA_PERIOD, period);
		outState.putBoolean(EXTRA_DISPLAY_PERCENT, displayPercent);
		outState.putBoolean(EXTRA_DISPLAY_TOGGLE, displayToggle);
		outState.putBoolean(EXTRA_DISABLE_FILTER, disableFitler);
		
		super.onSaveInstanceState(outState);
	}

	private void setValues(Bundle values)
	{
		name = values.getString(EXTRA_TITLE);
		description = values.getString(EXTRA_DESCRIPTION);
		value = values.getDouble(EXTRA_VALUE);
		period = values.getString(EXTRA_PERIOD);
		displayPercent = values.getBoolean(EXTRA_DISPLAY_PERCENT, false);
		displayToggle = values.getBoolean(EXTRA_DISPLAY_TOGGLE, false);
		disableFitler = values.getBoolean(EXTRA_DISABLE_FILTER, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.profile_stats_history_header, container, false);
		ButterKnife.inject(this, view);

		if (displayToggle)
		{
			thresholdToggle.setVisibility(View.VISIBLE);
			thresholdToggle.setTextOn(getString(R.string.profile_threshold_toggle_all_label));
			thresholdToggle.setSwitchTextAppearance(getActivity(), R.style.SwitchTextAppearance);
			thresholdToggle.setTextOff("<90%");
			// The switch is checked before its listener is attached, so building the view sends no
			// threshold callback; checked reports NaN and unchecked reports 90.
			thresholdToggle.setChecked(true);
			thresholdToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// The host activity must implement OnThresholdChangedListener, or the cast
					// throws when the switch is flipped.
					if (isChecked)
					{
						((OnThresholdChangedListener) getActivity()).onThresholdChanged(Double.NaN);
					}
					else
					{
						((OnThresholdChangedListener) getActivity()).onThresholdChanged(90);
					}
				}
			});
		}
		else
		{
			thresholdToggle.setVisibility(View.GONE);
		}

		nameText.setText(name);
		descriptionText.setText(description);
		updateValueText();
		periodText.setText(period);

		return view;
	}

	private void updateValueText()
	{
		// The pattern's decimal never shows, because every call formats a rounded long: 1234.6
		// rounds to 1235 and prints as 1,235.
		DecimalFormat format = new DecimalFormat("#,###.#");

		// A NaN value gets a blue background; as a percentage it shows --, otherwise
		// Math.round(NaN) is 0 and the text is 0.
		if (Double.isNaN(value))
		{
			valueText.setBackgroundColor(getResources().getColor(R.color.cyririoBlue));
			if (displayPercent)
			{
				valueText.setText("--");
			}
			else
			{
				valueText.setText(format.format(Math.round(value)));
			}
		}
		else if (displayPercent)
		{
			// The fraction is scaled to a whole percent: 0.876 becomes 87.6, rounds to 88 and
			// shows as 88%, with only the trailing % shrunk to 30% size.
			SpannableString string = new SpannableString(format.format(Math.round(value * 100.0)) + "%");
			string.setSpan(new RelativeSizeSpan(0.3f), string.length() - 1, string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			valueText.setText(string); // add a % symbol

			// Color stat based on threshold
			if (Math.round(value * 100.0) < 90)
			{
				valueText.setBackgroundColor(getResources().getColor(R.color.cyririoRed));
				periodText.setBackgroundColor(getResources().getColor(R.color.cyririoRed));
			}
			else
			{
				valueText.setBackgroundColor(getResources().getColor(R.color.cyririoGreen));
				periodText.setBackgroundColor(getResources().getColor(R.color.cyririoGreen));
			}
		}
		else // !displayPercent
		{
			valueText.setText(format.format(Math.round(value)));
		}
	}

	/**
	 * Builds the bundle that onCreate reads through setValues; when displayPercent is true, value
	 * is a fraction, for example 0.88 for 88%.
	 */
	public static Bundle createArguments(String name, String description, double value, String period, boolean displayPercent, boolean displayToggle, boolean disableFilter)
	{
		return new BundleBuilder().putString(EXTRA_TITLE, name).putString(EXTRA_DESCRIPTION, description).putDouble(EXTRA_VALUE, value)
				.putString(EXTRA_PERIOD, period).putBoolean(EXTRA_DISPLAY_PERCENT, displayPercent).putBoolean(EXTRA_DISPLAY_TOGGLE, displayToggle).putBoolean(EXTRA_DISABLE_FILTER, disableFilter).build();
	}

	@OnClick(R.id.statValue)
	public void onValueClicked()
	{
		displaySelectDateRangeDialog();
	}

	@OnClick(R.id.statTimePeriod)
	public void onPeriodClicked()
	{
		displaySelectDateRangeDialog();
	}

	/**
	 * Shows the date type dialog in a transaction added to the back stack under
	 * DATE_TYPE_TRANSACTION. Its listener handles last 90 days and career directly and hands the
	 * month choice to showMonthDialog.
	 */
	private void displaySelectDateRangeDialog()
	{
		if (disableFitler)
		{
			return;
		}
		final StatsDateTypePickerDialogFragment dateTypePickerDialogFragment = new StatsDateTypePickerDialogFragment();
		dateTypePickerDialogFragment.setOnDateSelectedListener(new StatsDateTypePickerDialogFragment.OnDateSelectedListener()
		{
			@Override
			public void onLast90Days()
			{
				// Blanks the value to -- before asking the host activity, which must implement
				// IRefreshDateRange, for the new range.
				clearFilteredValues();
				// The range spans 91 calendar days, from midnight 90 days ago through 23:59:59
				// today.
				DateTime start = new DateTime().minusDays(90).withTimeAtStartOfDay();
				DateTime end = new DateTime().withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59);
				((StatsMonthPickerDialogFragment.IRefreshDateRange) getActivity()).refreshDateRange(start, end);
				periodText.setText(Phrase.from(getResources().getString(R.string.last_x_days)).put("day_count", 90).format().toString());
			}

			@Override
			public void onSelectMonth()
			{
				showMonthDialog(this);
			}

			@Override
			public void onMonth(YearMonth month)
			{
			}

			@Override
			public void onCareer()
			{
				// Calls refreshDateRange with no start or end and labels the period with the
				// career string.
				clearFilteredValues();
				((StatsMonthPickerDialogFragment.IRefreshDateRange) getActivity()).refreshDateRange();
				periodText.setText(getResources().getString(R.string.career));
			}
		});

		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.addToBackStack(DATE_TYPE_TRANSACTION);
		dateTypePickerDialogFragment.show(transaction, STATS_DATE_TYPE_DIALOG_TAG);
	}

	private void clearFilteredValues()
	{
		valueText.setText("--");
	}

	/**
	 * Swaps the date type dialog for the month dialog in one transaction: the type dialog is
	 * removed and the change goes on the back stack above the DATE_TYPE_TRANSACTION entry.
	 */
	private void showMonthDialog(final StatsDateTypePickerDialogFragment.OnDateSelectedListener listener)
	{
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		// Finds the type dialog by the tag it was shown with; if it is already gone, the month
		// dialog is simply shown.
		Fragment dialog = getFragmentManager().findFragmentByTag(STATS_DATE_TYPE_DIALOG_TAG);
		if (dialog != null)
		{
			transaction.remove(dialog);
		}
		transaction.addToBackStack(null);
		StatsMonthPickerDialogFragment monthDialog = new StatsMonthPickerDialogFragment();
		monthDialog.setOnDateSelectedListener(new StatsDateTypePickerDialogFragment.OnDateSelectedListener()
		{
			@Override
			public void onLast90Days()
			{
			}

			@Override
			public void onSelectMonth()
			{
			}

			@Override
			public void onMonth(YearMonth yearMonth)
			{
				// An inclusive pop back to the date type transaction also removes the month
				// dialog's entry above it, so both dialogs close in one step.
				dismissAllDialogs();
				clearFilteredValues();
				Toast.makeText(getActivity(), yearMonth.toString(), Toast.LENGTH_SHORT).show();
				// The whole month: February 2024 gives 2024-02-01T00:00 to 2024-02-29T23:59:59.
				DateTime start = new DateTime().withYear(yearMonth.getYear()).withMonthOfYear(yearMonth.getMonthOfYear()).dayOfMonth().withMinimumValue().withTimeAtStartOfDay();
				DateTime end = new DateTime().withYear(yearMonth.getYear()).withMonthOfYear(yearMonth.getMonthOfYear()).dayOfMonth().withMaximumValue().withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59);
				((StatsMonthPickerDialogFragment.IRefreshDateRange) getActivity()).refreshDateRange(start, end);
				// Month labels come from the months array by zero-based index, so month 3 reads
				// index 2, followed by the year.
				periodText.setText(getResources().getStringArray(R.array.months)[yearMonth.getMonthOfYear() - 1] + " " + yearMonth.getYear());
			}

			@Override
			public void onCareer()
			{
			}
		});
		monthDialog.show(transaction, MONTH_DIALOG_TAG);
	}

	private void dismissAllDialogs()
	{
		getFragmentManager().popBackStack(DATE_TYPE_TRANSACTION, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	public void setOnDateSelectedListener(StatsDateTypePickerDialogFragment.OnDateSelectedListener onDateSelectedListener)
	{
		this.onDateSelectedListener = onDateSelectedListener;
	}

	/**
	 * Always stores the value, so a view created later shows it; the redraw runs only once
	 * onCreateView has bound the views that updateValueText writes to.
	 */
	public void updateValue(double statValue)
	{
		value = statValue;

		if (getView() != null) // If we have been created
		{
			updateValueText();
		}
	}

	public interface OnThresholdChangedListener
	{
		/**
		 * Receives 90 when the switch is turned off and NaN when it is turned on.
		 */
		public void onThresholdChanged(double threshold);
	}
}
