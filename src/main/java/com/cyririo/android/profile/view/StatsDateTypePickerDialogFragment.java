/*
 * Dialog that lists kinds of date range and reports the tapped item to an OnDateSelectedListener.
 * If no listener is set before the dialog is built, taps go to one that does nothing.
 */
package com.cyririo.android.profile.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.cyririo.android.R;

import org.joda.time.YearMonth;

public class StatsDateTypePickerDialogFragment extends DialogFragment
{
	public enum DateType
	{
		None,
		Month,
		Last90Days,
		Career
	}
	
	/**
	 * This dialog calls only onSelectMonth, onCareer and onLast90Days; onMonth is left for the
	 * month picker.
	 */
	public interface OnDateSelectedListener
	{
		public void onSelectMonth();
		public void onMonth(YearMonth yearMonth);
		public void onLast90Days();
		public void onCareer();
	}

	private OnDateSelectedListener onDateSelectedListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		if (onDateSelectedListener == null)
		{
			onDateSelectedListener = new OnDateSelectedListener()
			{
				@Override
				public void onSelectMonth()
				{

				}

				@Override
				public void onMonth(YearMonth yearMonth)
				{
				}

				@Override
				public void onLast90Days()
				{
				}

				@Override
				public void onCareer()
				{
				}

			};
		}

		// The null listener on Cancel just closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
        .setTitle(getString(R.string.select_date))
        .setNegativeButton(R.string.cancel, null)
        .setItems(R.array.stats_date_options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Positions must follow the order of stats_date_options: 0 opens the month choice,
				// 1 selects career and 2 selects the last 90 days; any other index is ignored.
				switch (which) {
		        case 0:
		        	onDateSelectedListener.onSelectMonth();
					break;
		        case 1:
		        	onDateSelectedListener.onCareer();
		        	break;
		        case 2:
		        	onDateSelectedListener.onLast90Days();
		        	break;
				}
			}
        });
		return builder.create();
	}

	public void setOnDateSelectedListener(OnDateSelectedListener onDateSelectedListener)
	{
		this.onDateSelectedListener = onDateSelectedListener;
	}
}
