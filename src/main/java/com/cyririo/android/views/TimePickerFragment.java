/*
 * Shows an alert dialog with hour, minute and second pickers and returns the chosen length in
 * seconds to the parent fragment. Call setMaximumTime and setMinimumTime before the dialog is
 * created, because onCreateDialog reads them once to set the picker ranges. Those ranges are
 * coarse: the positive-button handler checks the exact total against both bounds. It either shows
 * a warning that hides itself, or dismisses the dialog and calls onTimeSet on the parent, which
 * must implement OnTimeSetListener.
 */
package com.cyririo.android.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cyririo.android.R;

import net.simonvt.numberpicker.NumberPicker;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener
{

    /**
     * Both bounds stay at 0 unless they are set. With a maximum of 0, any nonzero selection is
     * rejected.
     */
    private int maxSeconds = 0;
    
    private int minSeconds = 0;
    
    private NumberPicker hourPicker;
    
    private NumberPicker minutesPicker;
    
    private NumberPicker secondsPicker;
    
    private TextView warning;
    
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AlertDialog);
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.time_picker, null);
		
		builder.setTitle(getString(R.string.mission_length))
        .setCancelable(false)
        .setPositiveButton(getString(R.string.set_time), null)
        .setNegativeButton(R.string.cancel, null)
        .setView(view);
		
		// Any change in any picker hides a showing warning at once.
		NumberPicker.OnValueChangeListener listener = new NumberPicker.OnValueChangeListener()
		{	
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal)
			{
				warning.setVisibility(View.GONE);
			}
		};
		TextView hourLabel = (TextView) view.findViewById(R.id.hourLabel);
		TextView minutesLabel = (TextView) view.findViewById(R.id.minutesLabel);
		TextView secondsLabel = (TextView) view.findViewById(R.id.secondsLabel);
		warning = (TextView) view.findViewById(R.id.timeWarning);
		hourPicker = (NumberPicker) view.findViewById(R.id.hourNumberPicker);
		minutesPicker = (NumberPicker) view.findViewById(R.id.minutesNumberPicker);
		secondsPicker = (NumberPicker) view.findViewById(R.id.secondsNumberPicker);
		
		hourPicker.setOnValueChangedListener(listener);
		minutesPicker.setOnValueChangedListener(listener);
		secondsPicker.setOnValueChangedListener(listener);
		
		hourPicker.setFocusable(true);
		hourPicker.setFocusableInTouchMode(true);
		minutesPicker.setFocusable(true);
		minutesPicker.setFocusableInTouchMode(true);
		secondsPicker.setFocusable(true);
		secondsPicker.setFocusableInTouchMode(true);
		
		setMaximumValues(maxSeconds);
		setMinimumValues(minSeconds);
		
		final AlertDialog alertDialog = builder.create();
		
		// the positive button validates the time itself so the dialog stays open on invalid input
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				
			    b.setOnClickListener(new View.OnClickListener()
			    {
			        @Override
			        public void onClick(View view)
			        {
						// Example: 1 h 2 min 5 s gives 3600 + 120 + 5 = 3725.
						int totalSeconds = hourPicker.getValue() * 3600 + minutesPicker.getValue() * 60	+ secondsPicker.getValue();
						
						if(totalSeconds > maxSeconds)
						{
							warning.setVisibility(View.VISIBLE);
							warning.setText(getString(R.string.mission_time_exceeded_warning));
							// The warning hides itself after 5 seconds, unless a picker change
							// hides it first.
							warning.postDelayed(new Runnable(){		
								@Override
								public void run() { warning.setVisibility(View.GONE); }}
							, 5000);
						}
						else if(totalSeconds < minSeconds )
						{
							warning.setVisibility(View.VISIBLE);
							warning.setText(getString(R.string.mission_time_too_low));
							warning.postDelayed(new Runnable(){		
								@Override
								public void run() { warning.setVisibility(View.GONE); }}
							, 5000);
						}
						else
						{
							alertDialog.dismiss();
							((OnTimeSetListener) getParentFragment()).onTimeSet(totalSeconds);
						}
			        }
			    });
			}
		});
		
		return alertDialog;
	}
	
	public void setMaximumTime(int seconds)
	{
		this.maxSeconds = seconds;
	}
	
	public void setMinimumTime(int seconds)
	{
		this.minSeconds = seconds;
	}
	
	/**
	 * Example: 5400 s sets hours up to 1 and minutes up to 59. 3600 disables the hour picker and
	 * leaves minutes at 59. 600 disables hours and sets minutes up to 10. Values of 60 or less
	 * change only the seconds limit, so combinations above the bound can still be picked, and the
	 * click check rejects them.
	 */
	private void setMaximumValues(int seconds)
	{
		if(seconds > 3600)
		{
			hourPicker.setMaxValue(seconds/3600);
			minutesPicker.setMaxValue(59);
		}
		else if(seconds == 3600)
		{
			hourPicker.setEnabled(false);
			minutesPicker.setMaxValue(59);
		}
		else if( seconds > 60 )
		{
			hourPicker.setEnabled(false);
			minutesPicker.setMaxValue((seconds / 60) % 60);
		}
		
		secondsPicker.setMaxValue(59);
	}
	
	/**
	 * The argument is not used: every minimum is 0, and the click handler enforces the real lower
	 * bound.
	 */
	private void setMinimumValues(int seconds)
	{
		secondsPicker.setMinValue(0);
		minutesPicker.setMinValue(0);
		hourPicker.setMinValue(0);
	}
	
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute)
    {
    }
    
    /**
     * The parent fragment must implement this interface, because the click handler casts
     * getParentFragment() to it. It receives the total in seconds.
     */
    public interface OnTimeSetListener
    {
        public void onTimeSet(int time);
    }
    
}
