/*
 * Shows a date dialog that opens on today's date in the user's airport time zone. When the
 * arguments carry a departure or arrival timestamp, the pick is limited to on or before that
 * departure or on or after that arrival. A pick that passes the day-level check is written into
 * the shared calendar. That calendar is then handed with both bounds to TimePickerFragment, where
 * the time of day is chosen and checked against the same bounds.
 */
package com.cyririo.android.auditor.view;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.Toast;

import com.cyririo.android.R;
import com.cyririo.android.auditor.NewAuditActivity;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.profile.model.UserAccountInfo;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {


    public static final String CALENDAR = "calendar";
    private Calendar calendar;
    private DatePickerDialog datePickerDialog;
    /**
     * Zero unless the departure argument was present; later checks treat zero as no upper bound.
     */
    private long selectedDepartureDate;
    private long selectedArrivalDate;
    private static final String TAG = DatePickerFragment.class.getCanonicalName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        calendar = Calendar.getInstance(TimeZone.getTimeZone(UserAccountInfo.getInstance().getAirport().getIanaTimeZone()));
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        datePickerDialog = new DatePickerDialog(getActivity(), this, year, month, day);

        // Departure is checked first, so when both keys are present only the departure bound is
        // applied and the arrival field stays zero.
        if (getArguments().get(NewAuditActivity.DEPARTURE_DATE) != null) {
            selectedDepartureDate = getArguments().getLong(NewAuditActivity.DEPARTURE_DATE);
            datePickerDialog.getDatePicker().setMaxDate(selectedDepartureDate);
        } else if (getArguments().get(NewAuditActivity.ARRIVAL_DATE) != null) {
            selectedArrivalDate = getArguments().getLong(NewAuditActivity.ARRIVAL_DATE);
            datePickerDialog.getDatePicker().setMinDate(selectedArrivalDate);
        }

        return datePickerDialog;
    }


    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Only the date changes; the hour and minute from Calendar.getInstance remain and become
        // the time picker's starting values.
        calendar.set(year, month , day);
        DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        Date dateCalendar;
        Date arrivalDate;
        Date departureDate;
        try {
            // Formatting to dd/MM/yyyy and parsing back drops the time of day. A pick at 18:00 and
            // a bound at 09:00 on the same day both become midnight, so after() and before() are
            // false and the same day is accepted here; the hour is checked by TimePickerFragment.
            dateCalendar = formatter.parse(formatter.format(calendar.getTime()));
            arrivalDate = formatter.parse(formatter.format(selectedArrivalDate));
            departureDate = formatter.parse(formatter.format(selectedDepartureDate));

            if (selectedArrivalDate > 0 && arrivalDate.after(dateCalendar)) { //departure date selected and it is before arrival
                Toast.makeText(getActivity(), getString(R.string.please_select_valid_date), Toast.LENGTH_SHORT).show();
                return;
            }

            if (selectedDepartureDate > 0 && departureDate.before(dateCalendar)) { //arrival date selected and it is after departure
                Toast.makeText(getActivity(), getString(R.string.please_select_valid_date), Toast.LENGTH_SHORT).show();
                return;
            }

        } catch (ParseException e) {
            // A parse failure is only logged, and control still falls through to the time picker.
            CyririoErrorHelper.logException(e);
        }

        showTimePickerDialog();
    }

    /**
     * Passes the calendar holding the picked date and both bounds, with zero for the one not set;
     * TimePickerFragment reads them back from its arguments.
     */
    public void showTimePickerDialog() {
        DialogFragment newFragment = new TimePickerFragment();
        Bundle args = new Bundle();
        args.putSerializable(CALENDAR, calendar);
        args.putLong(NewAuditActivity.ARRIVAL_DATE, selectedArrivalDate);
        args.putLong(NewAuditActivity.DEPARTURE_DATE, selectedDepartureDate);
        newFragment.setArguments(args);
        newFragment.show(getFragmentManager(), "timePicker");
    }

}
