/*
 * Lets the user pick an hour and minute on a given day, and rejects any time earlier than a limit.
 * A weekday-and-date label stays in step as the pickers wrap past midnight. Before showing, the
 * host sets the title, calendar, limit and warning text through setters; calendar must be non-null
 * because onCreateDialog reads it. On a valid choice, the hosting activity, which must implement
 * the nested OnTimeSetListener, receives the fragment tag and the chosen moment in epoch seconds.
 * Title, calendar, limit and warning survive recreation through the saved Bundle.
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import net.simonvt.numberpicker.NumberPicker;

public class DateTimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener{

    /**
     * Receives the fragment tag, so one activity can tell several pickers apart, and the picked
     * time in seconds since the epoch.
     */
    public interface OnTimeSetListener {
        void onTimeSet(String tag, long seconds);
    }

    private String dialogTitle;
    private Calendar calendar;
    private Calendar timeLimit;
    private String warningMessage;

    private TextView warning;
    private TextView dayLabel;
    private NumberPicker hourPicker;
    private NumberPicker minutesPicker;

    SimpleDateFormat dateFormat;

    private static final int HOUR_PICKER_TAG = 0;
    private static final int MINS_PICKER_TAG = 1;

    private static final String STATE_TITLE = "dialogTitle";
    private static final String STATE_CALENDAR = "calendar";
    private static final String STATE_TIME_LIMIT = "timeLimit";
    private static final String STATE_WARNING = "warningMessage";

    private String[] weekdays;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){

        // Restores only when the calendar key exists; otherwise the values given through the
        // setters stay in place.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_CALENDAR)){
            dialogTitle = savedInstanceState.getString(STATE_TITLE);
            calendar = (Calendar) savedInstanceState.getSerializable(STATE_CALENDAR);
            timeLimit = (Calendar) savedInstanceState.getSerializable(STATE_TIME_LIMIT);
            warningMessage = savedInstanceState.getString(STATE_WARNING);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialoglayout = inflater.inflate(R.layout.date_time_picker, null);

        builder.setTitle(dialogTitle)
                .setCancelable(false)
                .setPositiveButton(R.string.timepicker_set_label, null)
                .setNegativeButton(R.string.cancel, null)
                .setView(dialoglayout);

        weekdays = getActivity().getResources().getStringArray(R.array.weekdays);

        dateFormat = new SimpleDateFormat("MM/dd/yyy", Locale.getDefault());

        NumberPicker.OnValueChangeListener onChangeListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {

                warning.setVisibility(View.GONE);

                // Tags 0 and 1, set below, tell the two pickers apart; i is the old value and i1
                // the new one.
                if (numberPicker.getTag() == hourPicker.getTag()){
                    // An hour wrap from 23 to 0 rolls forward past midnight, so the date advances
                    // one day; a wrap from 0 to 23 goes back one day.
                    if (i == 23 && i1 == 0){
                        calendar.add(Calendar.DATE, 1);
                    }
                    if(i1 == 23 && i == 0){
                        calendar.add(Calendar.DATE, -1);
                    }
                }
                else if (numberPicker.getTag() == minutesPicker.getTag()){

                    // Minutes wrapping from 59 to 0 carry into the hour; if the hour was 23 this
                    // crosses midnight, so the date moves forward too, e.g. 23:59 becomes 00:00 of
                    // the next day.
                    if (i == 59 && i1 == 0){

                        if (hourPicker.getValue() == 23){
                            calendar.add(Calendar.DATE, 1);
                        }

                        hourPicker.setValue(hourPicker.getValue() + 1);
                    }
                    // Minutes wrapping from 0 to 59 borrow from the hour, moving back a day when
                    // the hour was 0.
                    if (i1 == 59 && i == 0){

                        if(hourPicker.getValue() == 0){
                            calendar.add(Calendar.DATE, -1);
                        }

                        hourPicker.setValue(hourPicker.getValue() - 1);
                    }
                }

                // Only the date part of calendar changes while picking; the hour and minute are
                // written into it on confirm.
                dayLabel.setText(getFormatedDate());

            }
        };

        TextView hourLabel = (TextView)dialoglayout.findViewById(R.id.hourLabel);
        TextView minutesLabel = (TextView)dialoglayout.findViewById(R.id.minutesLabel);
        warning = (TextView)dialoglayout.findViewById(R.id.timeWarning);
        dayLabel = (TextView)dialoglayout.findViewById(R.id.dayLabel);

        hourPicker = (NumberPicker)dialoglayout.findViewById(R.id.hourNumberPicker);
        minutesPicker = (NumberPicker)dialoglayout.findViewById(R.id.minutesNumberPicker);

        hourPicker.setTag(HOUR_PICKER_TAG);
        minutesPicker.setTag(MINS_PICKER_TAG);

        hourPicker.setOnValueChangedListener(onChangeListener);
        minutesPicker.setOnValueChangedListener(onChangeListener);

        hourPicker.setFocusable(true);
        hourPicker.setFocusableInTouchMode(true);

        minutesPicker.setFocusable(true);
        minutesPicker.setFocusableInTouchMode(true);

        dayLabel.setText(getFormatedDate());
        warning.setText(warningMessage);

        // The ranges are set before the calendar's hour and minute are loaded into the pickers.
        initValues();
        setMinimumValues();

        hourPicker.setValue(calendar.get(Calendar.HOUR_OF_DAY));
        minutesPicker.setValue(calendar.get(Calendar.MINUTE));

       final AlertDialog alertDialog = builder.create();
       // The positive button gets a null listener above and is wired here, after show, so a
       // rejected time leaves the dialog open instead of it being dismissed by default.
       alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
           @Override
           public void onShow(DialogInterface dialog) {

               Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
               positiveButton.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View view) {

                       int hour = hourPicker.getValue();
                       int minutes = minutesPicker.getValue();

                       calendar.set(Calendar.HOUR_OF_DAY, hour);
                       calendar.set(Calendar.MINUTE, minutes);
                       calendar.set(Calendar.SECOND, 0);

                       // Seconds are zeroed, so e.g. 14:30 compares as 14:30:00. With no limit
                       // set, getTimeLimit returns now, so any past time is rejected.
                       if (calendar.getTimeInMillis() < getTimeLimit().getTimeInMillis()){
                           warning.setVisibility(View.VISIBLE);
                           // The warning hides itself after five seconds, or sooner when a picker
                           // changes.
                           warning.postDelayed(new Runnable() {
                               @Override
                               public void run() {
                                   warning.setVisibility(View.GONE);
                               }
                           }, 5000);
                       }
                       else{
                           alertDialog.dismiss();
                           // Casts the host activity, so that activity must implement
                           // OnTimeSetListener.
                           OnTimeSetListener target = (OnTimeSetListener)getActivity();
                           target.onTimeSet(getTag(), calendar.getTimeInMillis() / 1000);
                       }
                   }
               });
           }
       });

        return alertDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (calendar != null){
            // A clone holds the picker values, so the live calendar keeps its own hour and minute
            // until confirm.
            Calendar saved = (Calendar) calendar.clone();
            if (hourPicker != null && minutesPicker != null){
                saved.set(Calendar.HOUR_OF_DAY, hourPicker.getValue());
                saved.set(Calendar.MINUTE, minutesPicker.getValue());
            }
            outState.putSerializable(STATE_CALENDAR, saved);
        }
        outState.putString(STATE_TITLE, dialogTitle);
        outState.putSerializable(STATE_TIME_LIMIT, timeLimit);
        outState.putString(STATE_WARNING, warningMessage);
    }

    private String getFormatedDate(){

        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so the weekdays array needs seven entries
        // starting with Sunday.
        return weekdays[calendar.get(Calendar.DAY_OF_WEEK) - 1] + " - " + dateFormat.format(calendar.getTime());
    }

    private void initValues() {
        hourPicker.setMaxValue(23);
        minutesPicker.setMaxValue(59);
    }

    private void setMinimumValues(){

        minutesPicker.setMinValue(0);
        hourPicker.setMinValue(0);
    }

    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
    }

    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }

    public void setTimeLimit(Calendar timeLimit) {
        this.timeLimit = timeLimit;
    }

    public void setWarningMessage(String warningMessage) {
        this.warningMessage = warningMessage;
    }

    /**
     * Returns the current moment when no limit was set, making now the default earliest time.
     */
    public Calendar getTimeLimit() {

        if (timeLimit == null){
            return Calendar.getInstance();
        }

        return timeLimit;
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {

    }
}
