/*
 * Builds a dialog offering a subset of Join, Create and View, plus Cancel, for one flight. The
 * flight status, mission status string and agent type arrive as arguments made by createArguments.
 * setValues reads them in onCreate and works out optionSet, and onSaveInstanceState writes them
 * back so a recreated fragment reads them the same way. onCreateDialog shows only the buttons in
 * optionSet, with Create further gated by agent type and stored team settings. A click reports the
 * chosen Option to the registered listener and dismisses the dialog.
 */
package com.cyririo.android.jobapps.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.R;
import com.cyririo.android.login.model.AgentRightType;
import com.cyririo.android.missions.model.Flight;
import com.cyririo.android.missions.model.MissionStatus;
import com.cyririo.android.util.BundleBuilder;
import com.cyririo.android.util.PreferencesHelper;

import java.util.EnumSet;

/**
 * Use the {@link MissionOptionsDialogue#createArguments} factory method to
 * create a valid set of arguments for this {@link com.cyririo.android.jobapps.view.MissionOptionsDialogue}.
 */
public class MissionOptionsDialogue extends DialogFragment implements View.OnClickListener {
    /**
     * Bundle keys shared by createArguments, onSaveInstanceState and setValues; the two enum
     * values are stored as ordinals.
     */
    public static final String EXTRA_AGENT_TYPE = "extraAgentType";
    public static final String EXTRA_FLIGHT_STATUS = "extraFlightStatus";
    public static final String EXTRA_MISSION_STATUS = "extraMissionStatus";
    private static final String TAG = MissionOptionsDialogue.class.getName();
    private AgentRightType agentType;
    private Flight.MissionStatus flightStatus;
    private String missionStatus;

    private OnOptionClickedListener optionClickedListener;

    public enum Option {
        Join,
        Create,
        View
    }

    @InjectView(R.id.joinMissionButton)
    Button join;

    @InjectView(R.id.createMissionButton)
    Button create;

    @InjectView(R.id.viewMissionButton)
    Button view;

    @InjectView(R.id.cancelButton)
    Button cancel;

    /**
     * Options the state allows. It is null until setValues assigns it, and is left unassigned for
     * flight statuses other than Placeholder, Assigned and Completed.
     */
    private EnumSet<Option> optionSet;

    /**
     * The framework recreates the fragment through this no-argument constructor, which is why all
     * state travels in a bundle.
     */
    public MissionOptionsDialogue() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is read in preference to the arguments; with neither present the fields stay
        // unset.
        if (savedInstanceState != null) {
            setValues(savedInstanceState);
        } else if (getArguments() != null) {
            setValues(getArguments());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(EXTRA_MISSION_STATUS, missionStatus);
        // Enums are stored by ordinal and rebuilt with values()[ordinal], so reordering the
        // Flight.MissionStatus or AgentRightType constants changes what a stored bundle means.
        outState.putInt(EXTRA_FLIGHT_STATUS, flightStatus.ordinal());
        outState.putInt(EXTRA_AGENT_TYPE, agentType.ordinal());

        super.onSaveInstanceState(outState);
    }

    /**
     * Rebuilds the fields from a bundle and derives optionSet. Example: flight Assigned with
     * mission status paused gives View, Join and then Create; audited gives View and Create; a
     * null mission status gives only Create; Placeholder gives only Create whatever the mission
     * status.
     */
    private void setValues(Bundle args) {
        flightStatus = Flight.MissionStatus.values()[args.getInt(EXTRA_FLIGHT_STATUS)];
        missionStatus = args.getString(EXTRA_MISSION_STATUS);
        agentType = AgentRightType.values()[args.getInt(EXTRA_AGENT_TYPE)];
        switch (flightStatus) {
            case Placeholder:
                optionSet = EnumSet.of(Option.Create);
                break;
            case Assigned:
            case Completed:
                // Null, completed and audited statuses, compared ignoring case, never get Join; of
                // these, only completed and audited get View.
                if (missionStatus == null || MissionStatus.COMPLETED.equalsIgnoreCase(missionStatus) || MissionStatus.AUDITED.equalsIgnoreCase(missionStatus)) {
                    if (missionStatus != null && (MissionStatus.COMPLETED.equalsIgnoreCase(missionStatus) || MissionStatus.AUDITED.equalsIgnoreCase(missionStatus))) {
                        optionSet = EnumSet.of(Option.View);
                    }
                } else {
                    optionSet = EnumSet.of(Option.View);
                    if (missionStatus != null) {
                        if (MissionStatus.STARTED.equalsIgnoreCase(missionStatus) || MissionStatus.PAUSED.equalsIgnoreCase(missionStatus)) {
                            optionSet.add(Option.Join);
                        }
                    }
                }

                // Create is added in every Assigned or Completed case, and the set is created here
                // when the null-status branch left it unassigned.
                if (optionSet != null) {
                    optionSet.add(Option.Create);
                } else {
                    optionSet = EnumSet.of(Option.Create);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View content = LayoutInflater.from(getActivity()).inflate(R.layout.mission_options_dialogue, null);
        ButterKnife.inject(this, content);
        // Icon edge length in pixels is the icon size dimension minus twice the padding dimension,
        // for example 48 and 8 give 32; each icon gets a square of that size.
        int padding = (getResources().getDimensionPixelOffset(R.dimen.profile_stats_icon_size) - getResources().getDimensionPixelOffset(R.dimen.profile_stats_icon_padding)*2);

        Drawable join_icon = getResources().getDrawable(R.drawable.mission_join_dark_icon);
        // If the join icon or any bound button is missing, the fragment dismisses itself and
        // returns a bare error dialog with only a cancel button.
        if (join_icon == null || join == null || create == null || view == null || cancel == null) {
            dismiss();
            return new AlertDialog.Builder(getActivity())
                    .setTitle("Error")
                    .setNegativeButton(R.string.cancel, null)
                    .create();
        }

        join_icon.setBounds(0, 0, padding, padding);
        join.setCompoundDrawables(join_icon, null, null, null);

        Drawable create_image = getResources().getDrawable(R.drawable.mission_create_dark_icon);
        create_image.setBounds(0, 0, padding, padding);
        create.setCompoundDrawables(create_image, null, null, null);

        Drawable view_image = getResources().getDrawable(R.drawable.mission_view_dark_icon);
        view_image.setBounds(0, 0, padding, padding);
        view.setCompoundDrawables(view_image, null, null, null);

        Drawable cancel_image = getResources().getDrawable(R.drawable.navigation_cancel_dark_round);
        cancel_image.setBounds(0, 0, padding, padding);
        cancel.setCompoundDrawables(cancel_image, null, null, null);

        join.setOnClickListener(this);
        create.setOnClickListener(this);
        view.setOnClickListener(this);
        cancel.setOnClickListener(this);

        // All option buttons start hidden and are shown only for members of optionSet; cancel is
        // never hidden here.
        join.setVisibility(View.GONE);
        create.setVisibility(View.GONE);
        view.setVisibility(View.GONE);

        if (optionSet.contains(Option.Join)) {
            join.setVisibility(View.VISIBLE);
        }
        // Create needs the Create option and the Lead agent type. It also needs either the stored
        // team-lead flag, or no other lead in the current team job group together with a stored
        // team job group id of -1.
        if (optionSet.contains(Option.Create) && (agentType == AgentRightType.Lead)
                && PreferencesHelper.getUserIsTeamLead(getActivity()) ) {
            create.setVisibility(View.VISIBLE);
        }else if(optionSet.contains(Option.Create)&&(agentType == AgentRightType.Lead)
                && !PreferencesHelper.getCurrentTeamJobGroupHasOtherLead(getActivity())
                && PreferencesHelper.getTeamJobGroupId(getActivity())==-1){
            create.setVisibility(View.VISIBLE);
        }
        if (optionSet.contains(Option.View)) {
            view.setVisibility(View.VISIBLE);
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.select_flight_options)
                .setView(content)
                .create();
    }

    @Override
    public void onClick(View v) {
        // Cancel only dismisses and never reaches the listener.
        if (v.getId() == R.id.cancelButton) {
            dismiss();
            return;
        }

        // Without a listener the option buttons do nothing and the dialog stays open, since this
        // returns before dismiss.
        if (optionClickedListener == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.joinMissionButton:
               optionClickedListener.optionSelected(Option.Join);
                break;
            case R.id.createMissionButton:
                optionClickedListener.optionSelected(Option.Create);
                break;
            case R.id.viewMissionButton:
                optionClickedListener.optionSelected(Option.View);
                break;
        }

        dismiss();
    }

    /**
     * The listener is not part of the saved state, so after recreation it is null until set again.
     */
    public void setOptionClickedListener(OnOptionClickedListener optionClickedListener) {
        this.optionClickedListener = optionClickedListener;
    }

    /**
     * Produces the arguments setValues expects; missionStatus may be null, which setValues treats
     * as a status offering neither Join nor View.
     */
    public static Bundle createArguments(Flight.MissionStatus flightStatus, String missionStatus, AgentRightType agentType) {
        return new BundleBuilder()
                .putInt(EXTRA_FLIGHT_STATUS, flightStatus.ordinal())
                .putString(EXTRA_MISSION_STATUS, missionStatus)
                .putInt(EXTRA_AGENT_TYPE, agentType.ordinal())
                .build();
    }

    /**
     * Receives the option the user picked in this dialogue.
     */
    public interface OnOptionClickedListener {
        public void optionSelected(Option option);
    }
}
