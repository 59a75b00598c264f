/*
 * Opens a time dialog at the hour and minute of the calendar passed by DatePickerFragment,
 * following the device's 12 or 24 hour setting. A chosen time is rejected with a toast when it
 * falls on a bound's day and is not strictly after the arrival or strictly before the departure.
 * Otherwise the time is written into the calendar, which is posted on the default EventBus to
 * subscribers of Calendar.
 */
package com.cyririo.android.auditor.view;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;
import android.widget.Toast;

import com.cyririo.android.R;
import com.cyririo.android.auditor.NewAuditActivity;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.Date;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    private Calendar calendar;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        calendar = (Calendar) getArguments().getSerializable(DatePickerFragment.CALENDAR);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {

        Date arrivalDate = new Date(getArguments().getLong(NewAuditActivity.ARRIVAL_DATE));
        Date departureDate = new Date(getArguments().getLong(NewAuditActivity.DEPARTURE_DATE));

        // The picked day at the picked time, compared with the bound.
        Calendar picked = (Calendar) calendar.clone();
        picked.set(Calendar.HOUR_OF_DAY, hour);
        picked.set(Calendar.MINUTE, minute);

        // With an arrival bound at 09:30, picking 09:30 on that day is rejected and 09:31 is
        // accepted. On other days the bound was already enforced by the date picker.
        if (getArguments().getLong(NewAuditActivity.ARRIVAL_DATE) > 0 && isSameDay(arrivalDate) && !picked.getTime().after(arrivalDate)) { // if the year and month and day matches and time is before or equal to selected then it is invalid
            Toast.makeText(getActivity(), getString(R.string.please_select_valid_date), Toast.LENGTH_SHORT).show();
            return;
        }

        if (getArguments().getLong(NewAuditActivity.DEPARTURE_DATE) > 0 && isSameDay(departureDate) && !picked.getTime().before(departureDate)) {
            Toast.makeText(getActivity(), getString(R.string.please_select_valid_date), Toast.LENGTH_SHORT).show();
            return;
        }

        // Seconds and milliseconds are left as they were in the calendar.
        calendar.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), hour, minute);
        EventBus.getDefault().post(calendar);
    }

    /**
     * Compares the bound's year, month and day with the picked day through Date's getters, which
     * read in the JVM default time zone.
     */
    private boolean isSameDay(Date date) {
        return date.getYear() == calendar.getTime().getYear() && date.getMonth() == calendar.getTime().getMonth() && date.getDate() == calendar.getTime().getDate();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
