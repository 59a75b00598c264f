/*
 * Adapts a list of Mission objects to list rows drawn by MissionListItemView. addAll turns
 * incoming missions into rows: a flight that splits its segments becomes separate arrival and
 * departure rows, and it skips any segment the local database shows as already assigned to a
 * non-completed mission for that flight. Other flights become a single combined row. Placeholder
 * rows show an accept button that calls assignMission. On a successful server call, assignMission
 * removes the row and posts an event. Most mutators leave notifying the view to the caller; add,
 * addAllPlaceholderMission and removeItemWithId notify by themselves.
 */
package com.cyririo.android.jobapps.missions.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.jobapps.missions.MissionListItemView;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.model.MissionServerResult;
import com.cyririo.android.missions.model.MissionStatus;
import com.cyririo.android.missions.model.MissionType;
import com.cyririo.android.missions.model.ScheduleReferenceEnum;
import com.cyririo.android.missions.model.ScheduleReferences;
import com.cyririo.android.profile.model.UserAccountInfo;
import com.cyririo.android.retrofitservices.ErrorHandling;
import com.cyririo.android.retrofitservices.MissionServiceRetrofit;
import com.cyririo.android.server.MissionService;
import com.cyririo.android.util.PreferencesHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MissionListAdapter extends BaseAdapter implements ListAdapter {

    private ArrayList<Mission> missions;
    private MissionType defaultMissionType;

    /**
     * Copies the incoming items into a new list, so the adapter never holds the caller's list
     * object, though the Mission objects are shared.
     */
    public MissionListAdapter(ArrayList<Mission> missions) {
        ArrayList<Mission> list = new ArrayList<Mission>();
        list.addAll(missions);
        this.setMissions(list);
    }

    @Override
    public int getCount() {
        return missions.size();
    }

    @Override
    public Object getItem(int position) {
        return missions.get(position);
    }

    /**
     * The id is the position, so ids shift when rows are removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MissionListItemView holder;

        // A recycled view without a holder tag is treated as unusable and a new one is inflated.
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.mission_list_item_new, parent, false);
            holder = new MissionListItemView(parent.getContext(), convertView);
            convertView.setTag(holder);
        } else {
            holder = (MissionListItemView) convertView.getTag();
        }

        holder.setTimeEnabled(true);
        holder.setMissionData(missions.get(position));
        handlePlaceholderMissions(position, holder);
        return convertView;
    }

    /**
     * Only placeholder rows are changed here: they get the accept button, and their tail number
     * section is hidden.
     */
    private void handlePlaceholderMissions(final int position, MissionListItemView holder) {
        if (missions.get(position).statusIn(MissionStatus.PLACEHOLDER)) {
            holder.getAcceptMission().setVisibility(View.VISIBLE);
            holder.getAcceptMission().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The mission is looked up by position when the button is clicked, not when
                    // the row was bound.
                    assignMission(missions.get(position));
                }
            });
            holder.getTailNumberSection().setVisibility(View.GONE);
        }
    }

    /**
     * Returns the live list, so changes made through it bypass notifyDataSetChanged.
     */
    public ArrayList<Mission> getMissions() {
        return missions;
    }

    public void setMissions(ArrayList<Mission> missions) {
        this.missions = missions;
    }

    public void clearAll() {
        if (missions != null) {
            missions.clear();
        }
    }

    /**
     * Skips null items and completed missions. It does not notify the view.
     */
    public void addItem(Mission item) {
        boolean isItemValid = missions != null && item != null;
        if (isItemValid) {
            boolean isCompleted = item.getStatus().equals(Mission.Status.Completed.name());
            if (!isCompleted)
                missions.add(item);
        }

    }

    /**
     * Positions at or past the end are ignored. The caller must notify the view.
     */
    public void remove(int position) {
        if (position < missions.size()) {
            missions.remove(position);
        }
    }

    /**
     * Removes only the first row with this id. Split segments are separate rows and may share an
     * id.
     */
    public void removeItemWithId(int missionId) {
        for (int i = 0; i < missions.size(); i++) {
            if (missions.get(i).getId() == missionId) {
                missions.remove(i);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the first matching row, or null when none matches.
     */
    public Mission getItemWithId(int missionId) {
        for (int i = 0; i < missions.size(); i++) {
            if (missions.get(i).getId() == missionId) {
                return missions.get(i);
            }
        }
        return null;
    }

    /**
     * Searches the given list, not this adapter's rows, for a mission with that schedule reference
     * and flight id.
     */
    public boolean containsFlight(ArrayList<Mission> missionsList, int scheduleReferenceEnum, int flightId) {
        for (int i = 0; i < missionsList.size(); i++) {
            if (missionsList.get(i).getScheduleReference() == scheduleReferenceEnum) {
                if (flightId == missionsList.get(i).getFlight().getId())
                    return true;
            }

        }

        return false;
    }

    /**
     * A flight that splits segments goes to handleTeamMissions when its mission already has a
     * positive schedule reference, and to handleMissionsPerSegments otherwise. Any other flight is
     * forced to COMBINED_ARRIVAL_DEPARTURE and added as is. No notification is sent.
     */
    public void addAll(ArrayList<Mission> allMissions) {
        for (int i = 0; i < allMissions.size(); i++) {
            Mission mission = allMissions.get(i);
            if (mission.getFlight().shouldSplitSegments()) {
                if (mission.getScheduleReference() > 0)
                    handleTeamMissions(mission, allMissions);
                else
                    handleMissionsPerSegments(mission);
            } else {
                mission.setScheduleReference(ScheduleReferenceEnum.COMBINED_ARRIVAL_DEPARTURE.getCode());
                missions.add(mission);
            }
        }
    }

    /**
     * Adds one copy per segment the flight has, skipping the segment already assigned. Example:
     * the flight has arrival and departure and the database reports ARRIVAL assigned, so only a
     * DEPARTURE row is added.
     */
    private void handleMissionsPerSegments(Mission mission) {
        Integer assignedSegment = getAlreadyAssignedSegment(mission);
        if (mission.getFlight().hasScheduleReference(ScheduleReferenceEnum.ARRIVAL.getCode())) {
            if (assignedSegment == null || (assignedSegment != null && assignedSegment != ScheduleReferenceEnum.ARRIVAL.getCode()))
                addMission(mission, ScheduleReferenceEnum.ARRIVAL.getCode());
        }
        if (mission.getFlight().hasScheduleReference(ScheduleReferenceEnum.DEPARTURE.getCode())) {
            if (assignedSegment == null || (assignedSegment != null && assignedSegment != ScheduleReferenceEnum.DEPARTURE.getCode()))
                addMission(mission, ScheduleReferenceEnum.DEPARTURE.getCode());

        }
    }

    /**
     * The airport id comes from the UserAccountInfo singleton when it holds an airport, and from
     * stored preferences otherwise.
     */
    private Integer getAlreadyAssignedSegment(Mission mission) {
        int airportId = UserAccountInfo.getInstance() != null && UserAccountInfo.getInstance().getAirport() != null
                ? UserAccountInfo.getInstance().getAirport().getId()
                : PreferencesHelper.getUserAccountInfo(CyriRioApplication.getInstance().getApplicationContext()).getAirport().getId();

        ArrayList<Mission> list = new ArrayList<>();
        // A database error is logged and leaves the list empty, so no segment counts as assigned.
        try {
            list = MissionService.getInstance().getMissionListFromDb(airportId, PreferencesHelper.getCurrentJobId(CyriRioApplication.getInstance().getApplicationContext()));
        } catch (AsyncRequestException e) {
            CyririoErrorHelper.logException(e);
        }
        // Returns the first stored, non-completed mission for the same flight whose schedule
        // reference is one of the flight's references. This runs a database query for every
        // mission added.
        if (!list.isEmpty()) {
            for (Mission storedMission : list) {
                if (storedMission.getFlight().getId() == mission.getFlight().getId() && !storedMission.statusIn(MissionStatus.COMPLETED)) {
                    for (ScheduleReferences scheduleReferences : mission.getFlight().getScheduleReferences()) {
                        if (scheduleReferences.getScheduleReference() == storedMission.getScheduleReference())
                            return scheduleReferences.getScheduleReference();
                    }

                }
            }
        }
        return null;
    }

    /**
     * The mission already targets one segment, so its own row is added first. A reset copy is
     * added for the other segment only if the flight has it, no mission in the same batch covers
     * it, and it is not assigned. Example: an ARRIVAL mission with no DEPARTURE mission in the
     * batch yields an ARRIVAL row and a reset DEPARTURE row. Schedule references other than the
     * three known codes add nothing.
     */
    private void handleTeamMissions(Mission missionWithSpecificSegment, ArrayList<Mission> allMissions) {
        Integer assignedSegment = getAlreadyAssignedSegment(missionWithSpecificSegment);
        if (missionWithSpecificSegment.getScheduleReference() == ScheduleReferenceEnum.ARRIVAL.getCode()) {
            if (assignedSegment == null || (assignedSegment != null && assignedSegment != ScheduleReferenceEnum.ARRIVAL.getCode())) {
                addMission(missionWithSpecificSegment, ScheduleReferenceEnum.ARRIVAL.getCode());
                if (missionWithSpecificSegment.getFlight().hasScheduleReference(ScheduleReferenceEnum.DEPARTURE.getCode())) {
                    if (!containsFlight(allMissions, ScheduleReferenceEnum.DEPARTURE.getCode(), missionWithSpecificSegment.getFlight().getId()))
                        if (assignedSegment == null || (assignedSegment != null && assignedSegment != ScheduleReferenceEnum.DEPARTURE.getCode()))
                            addResetMissionPerSegment(missionWithSpecificSegment, ScheduleReferenceEnum.DEPARTURE.getCode());
                }
            }
        } else if (missionWithSpecificSegment.getScheduleReference() == ScheduleReferenceEnum.DEPARTURE.getCode()) {
            if (assignedSegment == null || (assignedSegment != null && assignedSegment != ScheduleReferenceEnum.DEPARTURE.getCode())) {
                addMission(missionWithSpecificSegment, ScheduleReferenceEnum.DEPARTURE.getCode());
                if (missionWithSpecificSegment.getFlight().hasScheduleReference(ScheduleReferenceEnum.ARRIVAL.getCode())) {
                    if (!containsFlight(allMissions, ScheduleReferenceEnum.ARRIVAL.getCode(), missionWithSpecificSegment.getFlight().getId()))
                        if (assignedSegment == null || (assignedSegment != null && assignedSegment != ScheduleReferenceEnum.ARRIVAL.getCode()))
                            addResetMissionPerSegment(missionWithSpecificSegment, ScheduleReferenceEnum.ARRIVAL.getCode());
                }
            }
        } else if (missionWithSpecificSegment.getScheduleReference() == ScheduleReferenceEnum.COMBINED_ARRIVAL_DEPARTURE.getCode())
            addMission(missionWithSpecificSegment, ScheduleReferenceEnum.COMBINED_ARRIVAL_DEPARTURE.getCode());

    }

    /**
     * Builds a new Mission from the source, so one source can produce several rows, each with its
     * own schedule reference.
     */
    private void addMission(Mission missionWithSpecificSegment, int scheduleReference) {
        Mission newMission = new Mission(missionWithSpecificSegment);
        newMission.setScheduleReference(scheduleReference);
        missions.add(newMission);
    }

    /**
     * Like addMission, but the copy is reset first, giving an unassigned row for the uncovered
     * segment.
     */
    private void addResetMissionPerSegment(Mission missionWithSpecificSegment, int scheduleReference) {
        Mission newMission = new Mission(missionWithSpecificSegment);
        newMission.resetMission();
        newMission.setScheduleReference(scheduleReference);
        missions.add(newMission);
    }

    /**
     * Sends the assign request asynchronously. On success it processes the result, removes the row
     * and posts true on the default EventBus. HTTP errors go to ErrorHandling, and network
     * failures are only logged, leaving the row in place.
     */
    public void assignMission(final Mission mission) {

        String token = PreferencesHelper.getToken(CyriRioApplication.getInstance().getApplicationContext());
        int jobId = PreferencesHelper.getCurrentJobId(CyriRioApplication.getInstance().getApplicationContext());

        Call<MissionServerResult> missionServerResultCall = MissionServiceRetrofit.getInstance().getApi().assignMission(token, mission.getId(), jobId);
        missionServerResultCall.enqueue(new Callback<MissionServerResult>() {
            @Override
            public void onResponse(Call<MissionServerResult> call, Response<MissionServerResult> response) {
                if (response.isSuccessful()) {
                    MissionServiceRetrofit.getInstance().handleAssignMission(response.body(), false);
                    MissionListAdapter.this.removeItemWithId(mission.getId());
                    MissionListAdapter.this.notifyDataSetChanged();
                    EventBus.getDefault().post(true);
                } else {
                    ErrorHandling.handleHttpsErrors(CyriRioApplication.getInstance().getApplicationContext(), response);
                }
            }

            @Override
            public void onFailure(Call<MissionServerResult> call, Throwable t) {
                CyririoErrorHelper.logException("AcceptMission failed", t);
            }
        });
    }

    public void add(Mission mission) {
        this.missions.add(mission);
        this.notifyDataSetChanged();
    }

    /**
     * Adds only the placeholder missions from the given list, then notifies the view once.
     */
    public void addAllPlaceholderMission(List<Mission> missions) {
        for (Mission mission : missions) {
            if (mission.statusIn(MissionStatus.PLACEHOLDER))
                this.missions.add(mission);
        }
        this.notifyDataSetChanged();
    }
}
