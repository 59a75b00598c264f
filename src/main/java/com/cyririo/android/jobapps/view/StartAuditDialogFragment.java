/*
 * Shows a dialog summarizing a mission audit before it starts: airline logo, gate, mission type,
 * arrival and departure airports and times, and tail number, with a start button and a cancel
 * button. The audit comes from setAudit, or, if it is still null in onCreate, from
 * GlobalAuditService, and it must be non-null by onCreateDialog. The content is built in
 * onCreateDialog. Both buttons notify the optional listener and then dismiss the dialog.
 */
package com.cyririo.android.jobapps.view;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.R;
import com.cyririo.android.auditor.controller.GlobalAuditService;
import com.cyririo.android.auditor.model.MissionAudit;
import com.cyririo.android.jobapps.missions.MissionListItemView;
import com.cyririo.android.util.DateUtil;
import com.cyririo.android.util.JsonDateHelper;
import com.cyririo.android.views.AutofitTextView;
import com.squareup.picasso.Picasso;

import java.util.Calendar;

/**
 * Contains audit information to be shown before audit to be started.
 * Includes 2 buttons.
 */
public class StartAuditDialogFragment extends DialogFragment {

    /**
     * May be null. The buttons still dismiss the dialog without notifying anyone.
     */
    private StartAuditListener startAuditListener;
    private MissionAudit audit;

    /**
     * Blank filler text shown in place of a segment airport that the flight does not have.
     */
    public static final String MISSING_AIRPORT_TEXT = "    ";

    @InjectView(R.id.gateName)
    TextView gateName;

    @InjectView(R.id.missionType)
    TextView missionType;

    @InjectView(R.id.arrivingAirportAircraft)
    TextView arrivingAirportAircraft;

    @InjectView(R.id.aircraftArrivalTime)
    TextView aircraftArrivalTime;

    @InjectView(R.id.departingAirportAircraft)
    TextView departingAirportAircraft;

    @InjectView(R.id.aircraftDepartureTime)
    TextView aircraftDepartureTime;

    @InjectView(R.id.airlineIcon)
    ImageView airlineIcon;

    @InjectView(R.id.auditStartButton)
    TextView auditStart;

    @InjectView(R.id.auditCancelButton)
    Button cancel;

    @InjectView(R.id.startAuditDialogTitle)
    TextView startAuditTitle;

    @InjectView(R.id.missionTailNumber)
    AutofitTextView tailNumber;

    @InjectView(R.id.createdByAuditor)
    TextView createdByAuditor;

    @InjectView(R.id.auditAirportsContainer)
    LinearLayout airportsContainer;



    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An audit passed through setAudit before onCreate takes priority over the one held by the
        // global service.
        if(audit == null)
            audit = GlobalAuditService.getInstance().getAudit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only delegates to the base class. The dialog's content is supplied by onCreateDialog
        // instead.
        View result = super.onCreateView(inflater, container, savedInstanceState);
        return result;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        android.view.View view = inflater.inflate(R.layout.audit_start_dialog, null);
        // Binds the fields against the freshly inflated view, not the fragment's own view.
        ButterKnife.inject(this, view);

        // Picasso shows the default airline image while loading and the error drawable if the logo
        // fails to load.
        Picasso.with(getActivity()).load(audit.getAirplaneConfiguration().getAirline().logo).error(R.drawable.call_error).placeholder(R.drawable.default_airline).into(airlineIcon);

        int textColor = getResources().getColor(R.color.cyririoGray);

        gateName.setText(audit.getAirportLocation().getName());
        missionType.setText(audit.getMissionType().getName());

        gateName.setTextColor(textColor);
        missionType.setTextColor(textColor);

        // Only audits whose type equals the MissionAudit ordinal have a team mission flight to
        // describe. Other audits hide the airports container and show the created-by-auditor
        // label. INVISIBLE keeps the space that the hidden container takes up.
        if (audit.getType() == MissionAudit.AuditType.MissionAudit.ordinal()) {
            if (audit.getTeamMission().getFlight().getArrivingSegmentAirport() != null) {
                final String
                        flightData = MissionListItemView.getFormatedAirportAircraft(
                        audit.getTeamMission().getFlight().getArrivingSegmentAirport().getCode(),
                        audit.getTeamMission().getFlight().getArrivingSegmentNumber());
                arrivingAirportAircraft.setText(flightData);
            } else arrivingAirportAircraft.setText(MISSING_AIRPORT_TEXT);
            if (audit.getTeamMission().getFlight().getDepartingSegmentAirport() != null) {
                final String
                        flightData = MissionListItemView.getFormatedAirportAircraft(
                        audit.getTeamMission().getFlight().getDepartingSegmentAirport().getCode(),
                        audit.getTeamMission().getFlight().getDepartingSegmentNumber());
                departingAirportAircraft.setText(flightData);
            } else departingAirportAircraft.setText(MISSING_AIRPORT_TEXT);

            String aircraftArrivalTimeTxt;
            String aircraftDepartureTimeTxt;
            // One Calendar is reused for both times, and each setTime replaces the previous value.
            // A time that is missing leaves its text view as the layout defines it.
            Calendar calendar = Calendar.getInstance();
            if (audit != null && audit.getTeamMission() != null && audit.getTeamMission().getArrivalDate() != null) {
                calendar.setTime(JsonDateHelper.parseDate(audit.getTeamMission().getArrivalDate()));
                calendar = DateUtil.roundToClosestMinute(calendar);
                // The kk pattern gives a 24-hour clock. For example, a delayed arrival rounded to
                // 09:05 shows "09:05 (D)".
                aircraftArrivalTimeTxt = DateFormat.format("kk:mm", calendar).toString();
                aircraftArrivalTime.setText(aircraftArrivalTimeTxt + (audit.getTeamMission().getFlight().isArrivingSegmentDelayed() ? " (D)" : ""));
            }
            if (audit != null && audit.getTeamMission() != null && audit.getTeamMission().getDepartureDate() != null) {
                calendar.setTime(JsonDateHelper.parseDate(audit.getTeamMission().getDepartureDate()));
                calendar = DateUtil.roundToClosestMinute(calendar);
                aircraftDepartureTimeTxt = DateFormat.format("kk:mm", calendar).toString();
                aircraftDepartureTime.setText(aircraftDepartureTimeTxt + (audit.getTeamMission().getFlight().isDepartingSegmentDelayed() ? " (D)" : ""));
            }
        }else {
            airportsContainer.setVisibility(View.INVISIBLE);
            createdByAuditor.setVisibility(View.VISIBLE);
        }
            // Shows "--" when the airplane configuration has no tail number.
            final String airplaneText = audit.getAirplaneConfiguration().getTailNumber() != null ? audit.getAirplaneConfiguration().getTailNumber().getCode() : "--";
            tailNumber.setText(airplaneText);

        auditStart.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                if (startAuditListener != null)
                    startAuditListener.onStartAudit(view);
                dismiss();
            }
        });

        cancel.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                if (startAuditListener != null)
                    startAuditListener.onCancelAudit(view);
                dismiss();
            }
        });

        // The dialog uses the NoTitleDialog style and the inflated layout as its whole content.
        Dialog result = new Dialog(getActivity(), R.style.NoTitleDialog);
        result.setContentView(view);

        return result;
    }


    /**
     * Implemented by whoever shows the dialog, to learn whether the user started or cancelled the
     * audit.
     */
    public interface StartAuditListener {

        void onStartAudit(android.view.View view);

        void onCancelAudit(android.view.View view);

    }

    public void setStartAuditListener(StartAuditListener listener) {
        this.startAuditListener = listener;
    }

    public void setAudit(MissionAudit audit) {
        this.audit = audit;
    }

}
