/*
 * Lists observation missions in a BaseAdapter, filling each row with airline logo, airport code,
 * form name, observer name, last-update date and status. Rows are recycled through a ViewHolder
 * kept in the view's tag. Lookups try local stores first and fall back to FirebaseObject callbacks
 * that write into the holder later. Tapping a row opens ObservationActivity, and long-pressing
 * offers deletion through ObservationServer. The missions list is filled by addItem and emptied by
 * clearAll, both called from ObservationEndlessAdapter.
 */
package com.cyririo.android.observation.controller.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.auditor.model.AuditableMember;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.observation.controller.firebase.FirebaseObject;
import com.cyririo.android.observation.dataaccess.ObservationServer;
import com.cyririo.android.observation.model.mission.ObservationMission;
import com.cyririo.android.observation.model.mission.ObservationMissionStatus;
import com.cyririo.android.observation.util.ObservationString;
import com.cyririo.android.observation.view.ObservationActivity;
import com.cyririo.android.profile.model.Airport;
import com.cyririo.android.resources.model.Airline;
import com.cyririo.android.retrofitservices.AuditServiceRetrofit;
import com.cyririo.android.server.ConfigurationService;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ObservationAdapter extends BaseAdapter implements ListAdapter {

    /**
     * Row order is the order of addItem calls, and positions index directly into this list.
     */
    private List<ObservationMission> missions;


    public ObservationAdapter() {
        missions = new ArrayList<>();
    }


    @Override
    public int getCount() {
        return missions.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself as a boxed Integer, not the mission at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Only a fresh row is inflated and tagged with its ViewHolder. A recycled view already
        // carries one, which populateViews reads back from the tag.
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.observation_item_layout, parent, false);
            view.setTag(new ViewHolder(view));
        }

        populateViews(position, view, parent);
        return view;
    }

    private void populateViews(final int position, View view, ViewGroup parent) {

        final ObservationMission mission = missions.get(position);
        if (mission == null)
            return;

        final ViewHolder holder = (ViewHolder) view.getTag();
        // A recycled row may still have a logo load in flight for an earlier mission, so that load
        // is cancelled and the icon and location are reset before any new lookup starts.
        Picasso.with(parent.getContext()).cancelRequest(holder.airlineIcon);
        holder.airlineIcon.setImageResource(R.drawable.default_airline);
        holder.location.setText("");
        // Tagging the location view with the mission lets the asynchronous airport callback check
        // that the row still shows this mission before writing a code into it.
        holder.location.setTag(mission);

        try {
            if (mission.getTags() != null) {
                if (mission.getTags().getProjectIds() != null) {
                    // Only the first project id is used, and it must parse as an integer. A
                    // non-numeric id throws NumberFormatException, which the AsyncRequestException
                    // catch below does not handle.
                    int projectId = Integer.parseInt(mission.getTags().getProjectIds().get(0));
                    Airline airline = ConfigurationService.getInstance().
                            getServicedAirlineByIdFromDb(projectId);
                    // Picasso runs only when a logo URL exists; otherwise the icon keeps the default.
                    if (airline != null && airline.logo != null) {
                        Picasso.with(parent.getContext())
                                .load(airline.logo)
                                .error(R.drawable.call_error)
                                .placeholder(R.drawable.default_airline)
                                .into(holder.airlineIcon);
                    }
                }
                if (mission.getTags().getLocationIds() != null) {
                    int locationId = Integer.parseInt(mission.getTags().getLocationIds().get(0));
                    Airport airport = ConfigurationService.getInstance().
                            getServicedAirportByIdFromDb(locationId);
                    // An airport missing from the local store is fetched through FirebaseObject,
                    // and its code arrives later in the callback. The identity check on the tag
                    // drops the result if the row was rebound to another mission in the meantime.
                    if (airport == null) {
                        FirebaseObject.getInstance().getAirportObject(locationId, new FirebaseObject.FirebaseObjectCallback() {
                            @Override
                            public void callback(Object object) {
                                if (object instanceof Airport && holder.location.getTag() == mission)
                                    holder.location.setText(((Airport) object).getCode());
                            }
                        });
                    } else {
                        holder.location.setText(airport.getCode());
                    }
                }
            }

            holder.observationName.setText(mission.getFormName());
            // Cleared first so a recycled row does not keep the previous observer's name while the
            // lookup below runs.
            holder.userName.setText("");
            UserContact myself = GlobalUserService.getInstance().getMe();
            // The current user's own missions are named from the logged-in contact without any
            // lookup. Other observers come from the local member store, and from FirebaseObject
            // when they are absent there.
            if (mission.getObserver() == myself.getUserId()) {
                String displayName = myself.getFirstName() + " " + myself.getLastName();
                holder.userName.setText(displayName);
            } else {
                AuditableMember observer = AuditServiceRetrofit.getInstance().
                        getAuditableMemberByIdFromDb(mission.getObserver());
                if (observer != null) {
                    String displayName = observer.getUserDisplayString();
                    holder.userName.setText(displayName);
                } else {
                    FirebaseObject.getInstance().getAuditableMemberObject(mission.getObserver(), new FirebaseObject.FirebaseObjectCallback() {
                        @Override
                        public void callback(Object object) {
                            if (object instanceof AuditableMember)
                                holder.userName.setText(((AuditableMember) object).getUserDisplayString());
                        }
                    });
                }
            }

            DateTimeFormatter dtf = DateTimeFormat.forPattern(ObservationString.ISO_DATE_FORMAT);
            // The date shown is the last update when there is one, otherwise the start date. It is
            // parsed with the ISO pattern and reprinted with the display pattern, and Joda's
            // parseDateTime throws IllegalArgumentException if the text does not match.
            String originalString = mission.getStartDate();
            if(mission.getUpdatedAt()!=null)
                originalString = mission.getUpdatedAt();
            DateTime datetime = dtf.parseDateTime(originalString);
            DateTimeFormatter fmt = DateTimeFormat.forPattern(ObservationString.DISPLAY_DATE_FORMAT);
            String dateTime = fmt.print(datetime);
            holder.lastSubmittedDate.setText(dateTime);

            // Status text is "-" when there is no current status, "Completed" only when the status
            // equals MISSION_STATUS_SUBMITTED, and "In Progress" for any other value, including a
            // null status, which Objects.equals compares without throwing.
            String status = "-";
            if(mission.getCurrentMissionStatus()!=null)
               status = Objects.equals(ObservationMissionStatus.MISSION_STATUS_SUBMITTED,mission.getCurrentMissionStatus().getStatus())?"Completed":"In Progress";
            holder.completeTime.setText(status);

            // Unfinished missions get the audit_green text colour and submitted ones black. When
            // there is no current status the colours are not set, so a recycled row keeps the
            // colours of the mission it showed before.
            if(mission.getCurrentMissionStatus()!=null){
                if (!Objects.equals(ObservationMissionStatus.MISSION_STATUS_SUBMITTED,mission.getCurrentMissionStatus().getStatus())) {
                    int color = ContextCompat.getColor(CyriRioApplication.getInstance().getApplicationContext(), R.color.audit_green);
                    holder.observationName.setTextColor(color);
                    holder.location.setTextColor(color);
                    holder.userName.setTextColor(color);
                    holder.lastSubmittedDate.setTextColor(color);
                    holder.completeTime.setTextColor(color);
                } else {
                    int color = ContextCompat.getColor(CyriRioApplication.getInstance().getApplicationContext(), R.color.black);
                    holder.observationName.setTextColor(color);
                    holder.location.setTextColor(color);
                    holder.userName.setTextColor(color);
                    holder.lastSubmittedDate.setTextColor(color);
                    holder.completeTime.setTextColor(color);
                }
            }

            // Listeners are set on every bind so they capture the mission the row now shows.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The intent is started from the application's current activity, not from the
                    // row's own context.
                    Context context = CyriRioApplication.getInstance().getCurrentActivity();
                    Intent intent = new Intent(context, ObservationActivity.class);
                    Integer missionId = mission.getId();
                    // Missions without an id are passed by their position in the sync list instead
                    if (missionId != null) {
                        intent.putExtra("id", missionId);
                    } else {
                        // indexOf returns -1 when the mission is not in the sync list.
                        intent.putExtra("position", ObservationServer.getInstance().getMissionsToSync().indexOf(mission));
                    }
                    context.startActivity(intent);
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning false leaves the long press unconsumed, and no dialog appears.
                    if(mission.isHasDeleteRight()){
                        showDeleteConfirmationDialog(mission);
                        return true;
                    }else{
                        return false;
                    }
                }
            });

        } catch (AsyncRequestException e) {
            e.printStackTrace();
        }

    }

    /**
     * Asks for confirmation in the current activity. OK sends the delete to ObservationServer by
     * mission id, and the row disappears only when the callback reports success. Cancel just
     * dismisses the dialog.
     */
    private void showDeleteConfirmationDialog(final ObservationMission mission){
        final Activity context = CyriRioApplication.getInstance().getCurrentActivity();
        AlertDialog.Builder confirmation = new AlertDialog.Builder(context,R.style.Theme_AlertDialogWithoutTitle);
        confirmation.setMessage("Are you sure you want to Delete?")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ObservationServer.getInstance().deleteObservationMission(mission.getId(), new ObservationServer.ObservationsSuccessCallback() {
                            @Override
                            public void callback(boolean successful) {
                                if(successful){
                                    // Removing the mission and calling notifyDataSetChanged
                                    // redraws the list without it. On failure the list is left
                                    // unchanged.
                                    missions.remove(mission);
                                    notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }).setNegativeButton(R.string.logout_confirmation_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
        confirmation.show();
    }

    /**
     * Null missions are ignored. Duplicates are not checked, so adding the same mission twice
     * shows it twice.
     */
    void addItem(ObservationMission mission) {
        if (missions != null && mission != null) {
            missions.add(mission);
        }
    }

    /**
     * Does not notify observers itself; ObservationEndlessAdapter.clearAll calls
     * notifyDataSetChanged right after.
     */
    public void clearAll() {
        if (missions != null)
            missions.clear();
    }

    /**
     * Fields are package-private so the injector class in this package can assign them.
     */
    public class ViewHolder {

        @InjectView(R.id.airlineIcon)
        ImageView airlineIcon;
        @InjectView(R.id.observationName)
        TextView observationName;
        @InjectView(R.id.second_text)
        TextView location;
        @InjectView(R.id.observationCompleteTime)
        TextView completeTime;
        @InjectView(R.id.userName)
        TextView userName;
        @InjectView(R.id.lastSubmittedDate)
        TextView lastSubmittedDate;


        public ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }
}
